/*
 * Opens the FAQ through menu entry 2 as a LayeredActivity and checks three rows, a hidden header,
 * a row opening with its answer, and a back press after pause and resume that closes the row
 * instead of finishing. It then opens the glossary at item g2 from the main screen, where that row
 * is open on arrival and back finishes the screen.
 */
package de.ixririo.gesundernaehrt.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.RunApp;
import de.ixririo.gesundernaehrt.ui.LayeredActivity;

@RunWith(RobolectricTestRunner.class)
public class FaqGlossaryTest {

    @Test
    public void faqRowsOpenAndCloseAndGlossaryOpensAtItsItem() throws Exception {
        Screens.reset();
        Activity main = RunApp.launch();
        Screens.menu(main, 2);
        ActivityController<LayeredActivity> controller =
                Robolectric.buildActivity(LayeredActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Activity faq = controller.get();
        assertEquals("FAQs", RunApp.texts(faq.findViewById(R.id.lblLayerTitle)).get(0));
        View view = Screens.active(faq).getView();
        ViewGroup rows = (ViewGroup) view.findViewById(R.id.subpage_accordion_wrapper);
        assertEquals(3, rows.getChildCount());
        assertEquals(View.GONE, view.findViewById(R.id.detail_header_label).getVisibility());

        // Tapping the first row shows the shared detail wrapper with that row's question.
        Screens.click(rows.getChildAt(0));
        View open = view.findViewById(R.id.subpage_accordion_detail_wrapper);
        // Only the question is a text view; the answer is in the webview.
        assertEquals(Arrays.asList("Ab wann braucht mein Kind Beikost?"), RunApp.texts(open));
        assertTrue(Screens.shown((WebView) open.findViewById(R.id.subpage_accordion_cell_webview)).contains("7. Monat"));
        // leaving the app and coming back: back still closes the row
        controller.pause().resume();
        faq.onBackPressed();
        assertEquals(View.GONE, open.getVisibility());
        // The back press was used up closing the row, so the FAQ stays open.
        assertFalse(faq.isFinishing());

        // The item id makes the glossary open with that row already showing.
        Screens.active(main).openGlossar("g2");
        Activity glossary = Screens.follow(main);
        open = Screens.active(glossary).getView().findViewById(R.id.subpage_accordion_detail_wrapper);
        assertEquals(Arrays.asList("Eisen"), RunApp.texts(open));
        glossary.onBackPressed();
        // Unlike the FAQ row, the row opened by the item id does not hold back: the first back
        // finishes the glossary.
        assertTrue(glossary.isFinishing());
    }
}
