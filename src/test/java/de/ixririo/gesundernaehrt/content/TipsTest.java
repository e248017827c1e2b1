/*
 * Checks the weekly tip screen that opens at launch once a new week has begun. A saved profile
 * with one child aged 59 weeks and 3 days, plus a stored last-start week unlike today's, makes the
 * main screen start the tip activity. The test reads the tip's title and page, rewrites the stored
 * content of an earlier tip and steps back to it. It then draws the scratch layer over the page
 * and sends touches to it.
 */
package de.ixririo.gesundernaehrt.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.RunApp;
import de.ixririo.gesundernaehrt.model.ChildData;
import de.ixririo.gesundernaehrt.model.Profile;
import de.ixririo.gesundernaehrt.model.ProfileProvider;
import de.ixririo.gesundernaehrt.ui.views.RubbingLayerView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TipsTest {

    @Test
    public void newWeekOpensTheTipOfTheChildsWeekUnderAScratchLayer() throws Exception {
        Screens.reset();
        Profile profile = new Profile();
        profile.children = new ArrayList<>();
        profile.children.add(new ChildData());
        // This is 59 weeks and 3 days in milliseconds; the long suffix keeps the product from
        // overflowing int, and the title below counts this age as week 60.
        profile.children.get(0).birthDate = new Date(System.currentTimeMillis() - (59 * 7 + 3) * 24 * 3600 * 1000L);
        ProfileProvider.saveProfile(profile);
        int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
        // For any week from 1 to 53, week % 52 + 1 differs from the current week (week 10 stores
        // 11, week 52 stores 1), so the launch sees a new week.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putInt("lastAppStart", week % 52 + 1).commit();

        Activity main = RunApp.launch();
        Activity tips = Screens.follow(main);
        View view = Screens.active(tips).getView();
        assertEquals("Tipp zur 60. Woche", RunApp.texts(tips.findViewById(R.id.lblLayerTitle)).get(0));
        assertTrue(Screens.shown((WebView) view.findViewById(R.id.present_webview)).contains("Gemeinsam essen"));
        // On the child's own week the next button is invisible; it becomes visible once the test
        // steps back.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.buttonNext).getVisibility());
        RunApp.awaitSync();
        // The file is rewritten only after the sync is awaited, and the page shown after stepping
        // back must contain the new text read from that file.
        Screens.store(tips, "tipp_56", "inhalt", "<h2>Trinken aus dem Becher</h2><p>Ein Becher kostet 3 $.</p>");
        // A single press on the previous button goes from week 60 to week 56.
        Screens.click(view.findViewById(R.id.buttonPrev));
        assertEquals("Tipp zur 56. Woche", RunApp.texts(tips.findViewById(R.id.lblLayerTitle)).get(0));
        assertTrue(Screens.shown((WebView) view.findViewById(R.id.present_webview)).contains("Ein Becher kostet 3 $."));
        assertEquals(View.VISIBLE, view.findViewById(R.id.buttonNext).getVisibility());

        // a touch on the covered layer rubs it open; a touch on a rubbed spot goes to the page below
        RubbingLayerView layer = (RubbingLayerView) view.findViewById(R.id.rubbingView);
        // Drawing once into an off-screen bitmap makes the layer render its cover before any
        // touch; native graphics mode makes this real drawing.
        layer.draw(new Canvas(Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888)));
        // The first DOWN at (100, 100) is consumed to rub the spot; after the UP, a DOWN on the
        // same spot returns false and is left to the views below.
        assertTrue(layer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100)));
        layer.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
        assertFalse(layer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100)));
    }

    /**
     * Builds a single-pointer event with down time and event time both set to now and no meta
     * state.
     */
    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }
}
