/*
 * Drives the news screen as a person would under Robolectric. It opens the fifth menu entry from
 * the launched main screen, follows the activity that this starts and checks the list of published
 * news. It then taps one entry, reads the detail page and its web view, and goes back to the list.
 * The Screens helpers perform each tap and wait, so every step reads what the step before left
 * showing.
 */
package de.ixririo.gesundernaehrt.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.RunApp;
import de.ixririo.gesundernaehrt.ui.fragments.NewsDetailFragment;
import de.ixririo.gesundernaehrt.ui.fragments.NewsListFragment;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Test
    public void newsListsThePublishedNewsAndATapShowsOne() throws Exception {
        // Clears static flags that an earlier test in this JVM may have set, among them
        // SHOW_UNPUBLISHED, so only published entries are listed.
        Screens.reset();
        Activity main = RunApp.launch();
        // menu() counts entries from 1, so this taps the fifth menu icon.
        Screens.menu(main, 5);
        Activity news = Screens.follow(main);
        View view = Screens.active(news).getView();
        assertEquals("Neuigkeiten", RunApp.texts(view.findViewById(R.id.news_header_label)).get(0));
        ListView list = (ListView) view.findViewById(android.R.id.list);
        // Items are compared through their String.valueOf form, in adapter order.
        assertEquals(Arrays.asList("Neue Rezepte für Breie", "Die App ist da"), Screens.items(list));

        Screens.clickItem(list, "Die App ist da");
        assertTrue(Screens.active(news) instanceof NewsDetailFragment);
        view = Screens.active(news).getView();
        assertTrue(RunApp.texts(view).containsAll(Arrays.asList("Die App ist da", "15.11.2026")));
        WebView web = (WebView) view.findViewById(R.id.webview);
        assertTrue(Screens.shown(web).contains("begleitet Sie"));
        // a page the web view loads itself stays through the next layout
        web.loadDataWithBaseURL(null, "<p>Seite 2</p>", "text/html", "utf-8", null);
        // Forces a layout pass after the page swap; the assertion after settling checks that
        // layout does not replace the loaded page.
        view.requestLayout();
        RunApp.settle(100);
        assertEquals("<p>Seite 2</p>", Screens.shown(web));
        news.onBackPressed();
        RunApp.settle(600);
        assertTrue(Screens.fragments(news, NewsListFragment.class).get(0).isVisible());
        // An empty list means the detail fragment was removed from the fragment manager, not just
        // hidden.
        assertEquals(Arrays.asList(), Screens.fragments(news, NewsDetailFragment.class));
    }
}
