/*
 * Stars the PDF subpage of "Der erste Brei" after storing a favorite for an item the content
 * lacks, then checks that the favorites list shows only the valid entry and that the stored list
 * afterwards keeps only "21.s23". The list entry opens the detail at that subpage, and starring it
 * again removes the favorite.
 */
package de.ixririo.gesundernaehrt.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.datamanager.FavoritesManager;
import de.ixririo.gesundernaehrt.ui.fragments.DetailFragment;
import de.ixririo.gesundernaehrt.ui.fragments.SubPageFragmentPDF;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Test
    public void starAddsAndRemovesAFavoriteThatTheListOpensAndStaleOnesAreDropped() throws Exception {
        Screens.reset();
        Activity main = DetailTest.openFirstPorridge();
        // Item 99 with subpage s99 does not exist; it is stored directly before the real star is
        // tapped.
        FavoritesManager.addFavorite(main, "99", "s99");
        ImageView star = (ImageView) DetailTest.page(main, SubPageFragmentPDF.class).getView().findViewById(R.id.btnFavorit);
        Screens.click(star);
        // The drawable's resource id tells whether the star is on or off.
        assertEquals(R.drawable.star_on, shadowOf(star.getDrawable()).getCreatedFromResId());

        Screens.click(Screens.active(main).getView().findViewById(R.id.favoritesBtn));
        Activity favorites = Screens.follow(main);
        ListView list = (ListView) Screens.active(favorites).getView().findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Merkblatt Beikost"), Screens.items(list));
        // Stored favorites read "itemId.subpageId"; the unknown "99.s99" is gone once the list has
        // loaded.
        assertEquals(Arrays.asList("21.s23"), FavoritesManager.loadFavorites(favorites, null));

        Screens.clickItem(list, "Merkblatt Beikost");
        assertTrue(Screens.active(favorites) instanceof DetailFragment);
        ViewPager pager = (ViewPager) Screens.active(favorites).getView().findViewById(R.id.detailPager);
        // The detail opens at the favorite's subpage, not at its first page.
        assertEquals("Merkblatt Beikost", pager.getAdapter().getPageTitle(pager.getCurrentItem()));

        star = (ImageView) DetailTest.page(favorites, SubPageFragmentPDF.class).getView().findViewById(R.id.btnFavorit);
        Screens.click(star);
        assertEquals(R.drawable.star_off, shadowOf(star.getDrawable()).getCreatedFromResId());
        // Unstarring leaves no favorites stored at all.
        assertEquals(Collections.emptyList(), FavoritesManager.loadFavorites(favorites, null));
    }
}
