package de.ixririo.gesundernaehrt.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import de.ixririo.gesundernaehrt.MainActivity;
import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.RunApp;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.ui.LayeredActivity;
import de.ixririo.gesundernaehrt.ui.fragments.DetailFragment;
import de.ixririo.gesundernaehrt.ui.fragments.ListNavigationFragment;
import de.ixririo.gesundernaehrt.ui.fragments.SubPageFragmentHTML;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    @Test
    public void linksInAPageOpenTheirScreensAndOtherLinksTheBrowser() throws Exception {
        Screens.reset();
        Activity main = DetailTest.openFirstPorridge();
        WebView page = (WebView) DetailTest.page(main, SubPageFragmentHTML.class).getView().findViewById(R.id.detail_webview);
        // Calling shouldOverrideUrlLoading directly acts as a tap on a link in the page.
        WebViewClient client = shadowOf(page).getWebViewClient();

        client.shouldOverrideUrlLoading(page, "glossar://g1");
        assertLayer(main, LayeredActivity.LayerFragmentType.Glossary, "g1");
        client.shouldOverrideUrlLoading(page, "bmi://");
        assertLayer(main, LayeredActivity.LayerFragmentType.BMI, null);
        client.shouldOverrideUrlLoading(page, "https://www.example.org/beikost");
        // The page does not handle an outside address; it starts a view intent with the same
        // address.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/beikost", browser.getDataString());

        client.shouldOverrideUrlLoading(page, "group://2.23");
        RunApp.settle(600);
        assertTrue(Screens.active(main) instanceof ListNavigationFragment);
        ListView list = (ListView) Screens.active(main).getView().findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Hirse-Obst-Brei"), Screens.items(list));

        // a detail link in another screen goes back to the main screen, which opens it
        client.shouldOverrideUrlLoading(page, "faq://f2");
        Activity faq = Screens.follow(main);
        Screens.active(faq).handleLink("detail://2.23:231");
        assertTrue(faq.isFinishing());
        Intent back = shadowOf(faq).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The flag brings the existing main screen to the front instead of stacking a new one
        // above.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // A new MainActivity built from that intent must open the detail itself once set up and
        // settled.
        Activity again = org.robolectric.Robolectric.buildActivity(MainActivity.class, back).setup().get();
        RunApp.settle(1000);
        BaseFragment shown = Screens.active(again);
        assertTrue(shown instanceof DetailFragment);
        assertEquals("231", ((DetailFragment) shown).itemId);
        // A link left pending in MainApplication.urlToOpen would fail here; it must be null once
        // the detail shows.
        assertEquals(null, MainApplication.urlToOpen);
    }

    /**
     * Consumes the next started intent, so each call checks the intent of the link handled just
     * before it.
     */
    private static void assertLayer(Activity from, LayeredActivity.LayerFragmentType type, String itemId) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(LayeredActivity.class.getName(), intent.getComponent().getClassName());
        // The layer type travels as the enum's ordinal; the default of -1 fails if the extra is
        // missing.
        assertEquals(type.ordinal(), intent.getIntExtra("LAYER_TYPE", -1));
        assertEquals(itemId, intent.getStringExtra("ITEM_ID"));
    }
}
