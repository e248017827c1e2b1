package de.ixririo.gesundernaehrt.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.RunApp;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.ui.fragments.DetailFragment;
import de.ixririo.gesundernaehrt.ui.fragments.SubPageFragmentAccordion;

@RunWith(RobolectricTestRunner.class)
public class ContentRulesTest {

    @Test
    public void detailLinksWalkTheGroupsAndOpenTheSubpageAndAccordionRow() throws Exception {
        Screens.reset();
        Activity main = RunApp.launch();

        // The part after ':' becomes the opened DetailFragment's itemId, here "231" inside group
        // 2.23.
        Screens.active(main).handleLink("detail://2.23:231");
        RunApp.settle(600);
        assertEquals("231", ((DetailFragment) Screens.active(main)).itemId);

        // from a detail: back to home first, then the link's detail at its subpage (the unpublished
        // one before it does not count) with the accordion row open
        Screens.active(main).handleLink("detail://2:21#s22|a2");
        RunApp.settle(600);
        BaseFragment detail = Screens.active(main);
        // A detail-to-detail jump leaves exactly two back stack entries, so the earlier detail is
        // not kept beneath the new one.
        assertEquals(2, main.getFragmentManager().getBackStackEntryCount());
        // The pager's current page is the subpage named after '#', here s22.
        assertEquals("Checkliste: Brei selbst kochen", title(detail));
        SubPageFragmentAccordion checklist = Screens.fragments(main, SubPageFragmentAccordion.class).get(0);
        // "a2" after '|' opens the row of that id, and openRow returns only the texts of the open
        // row.
        assertEquals(Arrays.asList("Im Topf dünsten"), openRow(checklist));

        // a link to another row of the same accordion opens that row in place
        checklist.handleLink("detail://2:21#s22%7Ca1");
        // %7C is the encoded '|', so this link means row a1 of s22 and must behave like the plain
        // form.
        RunApp.settle(600);
        // assertSame proves the detail fragment was reused rather than replaced by a new one.
        assertSame(detail, Screens.active(main));
        assertEquals(Arrays.asList("Gemüse waschen und schälen"), openRow(checklist));

        // An item 99 that group 2 lacks, item 231 under group 2.9, and a link with no ':' item
        // part; each must show the alert.
        for (String bad : new String[]{"detail://2:99", "detail://2.9:231", "detail://21"}) {
            Screens.active(main).handleLink(bad);
            RunApp.settle(300);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            // The link is the failure message, naming which of the three failed.
            assertEquals(bad, "Die Detailseite konnte nicht geladen werden!", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
            // Dismissed so the next link starts without this alert still showing.
            alert.dismiss();
            assertSame(detail, Screens.active(main));
        }
    }

    @Test
    public void unpublishedPagesAndNewsShowOnlyInDeveloperMode() throws Exception {
        Screens.reset();
        Activity main = RunApp.launch();
        // Set after launch but before the link, so the detail built next includes unpublished
        // subpages.
        MainApplication.SHOW_UNPUBLISHED = true;
        Screens.active(main).handleLink("detail://2:21#s20");
        RunApp.settle(600);
        ViewPager pager = (ViewPager) Screens.active(main).getView().findViewById(R.id.detailPager);
        // Six pages with the flag, one more than DetailTest counts for detail 21 without it; the
        // link opens at s20, titled "Breifahrplan".
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("Breifahrplan", title(Screens.active(main)));

        Screens.menu(main, 5);
        Activity news = Screens.follow(main);
        // The preview news item is listed only because the flag is set.
        assertTrue(Screens.items((android.widget.ListView) Screens.active(news).getView().findViewById(android.R.id.list))
                .contains("Vorschau: Familienkost"));
    }

    /**
     * Returns the adapter's title for the page the pager currently shows.
     */
    private static String title(BaseFragment detail) {
        ViewPager pager = (ViewPager) detail.getView().findViewById(R.id.detailPager);
        return pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString();
    }

    private static java.util.List<String> openRow(SubPageFragmentAccordion accordion) {
        View open = accordion.getView().findViewById(R.id.subpage_accordion_detail_wrapper);
        // A hidden detail wrapper yields an empty list, so a closed accordion compares equal to an
        // empty list instead of exposing leftover texts.
        return open.getVisibility() == View.VISIBLE ? RunApp.texts(open) : Arrays.asList();
    }
}
