/*
 * Opens the "Der erste Brei" detail, whose pager holds one subpage of each type, and checks them
 * one by one: HTML text, the accordion intro with rows that open, close and get checked, the PDF
 * viewer page written to the files directory and its page buttons, the video embed, the empty page
 * and the share intent. Contents containing '$' and '\' are stored with Screens.store before the
 * detail opens, so each page must show them literally. openFirstPorridge and page are
 * package-level helpers that FavoritesTest and LinksTest reuse. The test ends by saving state and
 * destroying the activity.
 */
package de.ixririo.gesundernaehrt.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Base64;
import java.util.List;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.RunApp;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.ui.fragments.SubPageFragment;
import de.ixririo.gesundernaehrt.ui.fragments.SubPageFragmentAccordion;
import de.ixririo.gesundernaehrt.ui.fragments.SubPageFragmentEmpty;
import de.ixririo.gesundernaehrt.ui.fragments.SubPageFragmentHTML;
import de.ixririo.gesundernaehrt.ui.fragments.SubPageFragmentPDF;
import de.ixririo.gesundernaehrt.ui.fragments.SubPageFragmentVideo;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    /** Home, "Beikost", "Der erste Brei": the detail with a subpage of every type. */
    static Activity openFirstPorridge() throws Exception {
        // Launches a fresh app and delegates to the overload below.
        return openFirstPorridge(RunApp.launch());
    }

    /**
     * Taking an already launched activity lets a test store contents first, so the detail opens
     * with them.
     */
    static Activity openFirstPorridge(Activity activity) throws Exception {
        // The label sits inside the tappable home circle, so the click goes to its parent view.
        Screens.click((View) Screens.withText(Screens.active(activity).getView(), "Beikost").getParent());
        Screens.clickItem((ListView) Screens.active(activity).getView().findViewById(android.R.id.list), "Der erste Brei");
        return activity;
    }

    /**
     * Returns the first fragment of the type; get(0) throws if none is shown.
     */
    static <T extends SubPageFragment> T page(Activity activity, Class<T> type) {
        return Screens.fragments(activity, type).get(0);
    }

    @Test
    public void detailShowsEachSubpageTypeAndSharesThePage() throws Exception {
        Screens.reset();
        Activity activity = RunApp.launch();
        RunApp.awaitSync();
        // "$" and "\" in the content are plain text
        Screens.store(activity, "s21", "contents", "<h2>Der erste Brei</h2><p>Frühestens mit Beginn des 5. Monats. Ein Glas kostet 1 $.</p>");
        Screens.store(activity, "s22", "contents", "<p>Haken Sie ab, was in C:\\Rezepte steht.</p>");
        // Row contents are stored as Base64 of the UTF-8 HTML, while the row title in titel stays
        // plain text.
        String a1 = Base64.getEncoder().encodeToString("<p>Karotten für 2 $.</p>".getBytes("UTF-8"));
        Screens.store(activity, "s22", "accordionContents", "[{\"id\": \"a1\", \"titel\": \"Gemüse waschen und schälen\", \"inhalt\": \"" + a1 + "\"}]");
        openFirstPorridge(activity);
        ViewPager pager = (ViewPager) Screens.active(activity).getView().findViewById(R.id.detailPager);
        // Five subpages: HTML, accordion, PDF, video and empty, checked below in that order.
        assertEquals(5, pager.getAdapter().getCount());

        View html = page(activity, SubPageFragmentHTML.class).getView();
        assertTrue(Screens.shown((WebView) html.findViewById(R.id.detail_webview)).contains("Frühestens mit Beginn des 5. Monats. Ein Glas kostet 1 $."));

        SubPageFragmentAccordion checklist = page(activity, SubPageFragmentAccordion.class);
        View rows = checklist.getView();
        assertTrue(Screens.shown((WebView) rows.findViewById(R.id.subpage_accordion_intro_webview)).contains("Haken Sie ab, was in C:\\Rezepte steht."));
        android.view.ViewGroup list = (android.view.ViewGroup) rows.findViewById(R.id.subpage_accordion_wrapper);
        // The first text of a row view is its title.
        assertEquals("Gemüse waschen und schälen", RunApp.texts(list.getChildAt(0)).get(0));
        // Tapping the row shows the shared detail wrapper with that row's contents.
        Screens.click(list.getChildAt(0));
        View open = rows.findViewById(R.id.subpage_accordion_detail_wrapper);
        assertEquals(View.VISIBLE, open.getVisibility());
        assertTrue(Screens.shown((WebView) open.findViewById(R.id.subpage_accordion_cell_webview)).contains("Karotten für 2 $."));
        // The arrow inside the open wrapper hides it again.
        Screens.click(open.findViewById(R.id.accordion_arrow));
        assertEquals(View.GONE, open.getVisibility());
        // a link to the closed row opens it again
        checklist.handleLink("detail://2:21#s22|a1");
        // Checked straight after the link with no settle, so the row opens synchronously.
        assertEquals(View.VISIBLE, open.getVisibility());
        // Tapping the row's checkmark stores its id "a1", which loadCheckedItems reads back.
        Screens.click(list.getChildAt(0).findViewById(R.id.accordion_checkmark));
        assertTrue(checklist.loadCheckedItems().contains("a1"));

        // The PDF page's webview loads the local index.html viewer instead of the PDF file.
        WebView pdf = (WebView) page(activity, SubPageFragmentPDF.class).getView().findViewById(R.id.detail_webview);
        assertEquals("file://" + activity.getFilesDir() + "/index.html", Screens.shown(pdf));
        String viewer = new String(java.nio.file.Files.readAllBytes(new File(activity.getFilesDir(), "index.html").toPath()), "UTF-8");
        File pdfFile = new File(FileHelper.getDataDirectory(activity) + "/merkblatt_beikost.pdf");
        // The viewer must name the PDF by its quoted absolute path in the data directory, and that
        // file must exist with content.
        assertTrue(viewer.contains("\"" + pdfFile + "\"") && pdfFile.length() > 0);
        // The page buttons drive the viewer through javascript: URLs, so the last loaded URL shows
        // which function ran.
        Screens.click(page(activity, SubPageFragmentPDF.class).getView().findViewById(R.id.buttonNext));
        assertEquals("javascript:onNextPage()", shadowOf(pdf).getLastLoadedUrl());
        Screens.click(page(activity, SubPageFragmentPDF.class).getView().findViewById(R.id.buttonBack));
        assertEquals("javascript:onPrevPage()", shadowOf(pdf).getLastLoadedUrl());

        View video = page(activity, SubPageFragmentVideo.class).getView();
        // The video wrapper stays hidden and the webview shows the embed address.
        assertEquals(View.GONE, video.findViewById(R.id.video_wrapper).getVisibility());
        assertTrue(Screens.shown((WebView) video.findViewById(R.id.webview)).contains("youtube.com/embed/M7lc1UVf-VE"));

        List<String> empty = RunApp.texts(page(activity, SubPageFragmentEmpty.class).getView());
        assertEquals("Weitere Rezepte folgen", empty.get(0));

        // Sharing from the first page shares that page's title and text.
        pager.setCurrentItem(0);
        Screens.click(Screens.active(activity).getView().findViewById(R.id.btnDetaiLShare));
        // The started intent is a chooser that wraps the share intent under EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The text begins with the title, contains the stored text with its '$', and ends up with
        // the closing line.
        assertTrue(text, text.startsWith("Der erste Brei") && text.contains("kostet 1 $.") && text.contains("Geteilt aus der App"));

        // the activity goes away after saving its state, as on rotation: the video page lets go of its player
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // No assertion follows; saving and then destroying must simply not throw.
        system.callActivityOnSaveInstanceState(activity, new Bundle());
        system.callActivityOnDestroy(activity);
    }
}
