/*
 * Stores help and imprint contents containing '$', opens each screen and checks that it shows them
 * literally. Help has three pages, opens at the first one from the menu and at the page matching a
 * keyword from openHelp; the imprint title carries the version.
 */
package de.ixririo.gesundernaehrt.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.RunApp;
import de.ixririo.gesundernaehrt.ui.fragments.HelpPageFragment;

@RunWith(RobolectricTestRunner.class)
public class HelpImprintTest {

    @Test
    public void helpShowsItsPagesAndOpensAtTheKeyword() throws Exception {
        Screens.reset();
        Activity main = RunApp.launch();
        RunApp.awaitSync();
        // Stored after the sync and before help opens, so the first help page shows this text.
        Screens.store(main, "hilfe_start", "inhalt", "<p>Die Startseite nennt Preise in $ und Euro.</p>");
        Screens.menu(main, 3);
        Activity help = Screens.follow(main);
        ViewPager pager = (ViewPager) help.findViewById(R.id.helpPager);
        // Opened from menu entry 3, help shows three pages and starts at the first.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        List<String> texts = RunApp.texts(help.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Über die App") && texts.contains("Willkommen"));
        View first = Screens.fragments(help, HelpPageFragment.class).get(0).getView();
        assertTrue(Screens.shown((WebView) first.findViewById(R.id.help_webview)).contains("Startseite nennt Preise in $ und Euro."));

        Screens.active(main).openHelp("suche");
        help = Screens.follow(main);
        // The keyword "suche" opens help at the third page, index 2.
        assertEquals(2, ((ViewPager) help.findViewById(R.id.helpPager)).getCurrentItem());
    }

    @Test
    public void imprintShowsItsTextWithTheVersion() throws Exception {
        Screens.reset();
        Activity main = RunApp.launch();
        RunApp.awaitSync();
        Screens.store(main, "impressum", "inhalt", "<h2>Herausgeber</h2><p>Musterträger e.V., Spenden ab 5 $</p>");
        Screens.click(Screens.active(main).getView().findViewById(R.id.imprintBtn));
        Activity imprint = Screens.follow(main);
        View view = Screens.active(imprint).getView();
        // The title joins "Impressum", the version name after 'v' and the version code in
        // parentheses: "v1.2.3(38)".
        assertEquals("Impressum v1.2.3(38)", RunApp.texts(view.findViewById(R.id.title_label)).get(0));
        assertTrue(Screens.shown((WebView) view.findViewById(R.id.webview)).contains("Musterträger e.V., Spenden ab 5 $"));
    }
}
