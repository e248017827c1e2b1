/*
 * Robolectric test of the diary week view, run with native graphics on a 360x640 dp screen so that
 * drawn pixels can be read. It stores a child and a weight entry, builds the main activity and
 * taps the first timeline entry to start the diary. It then checks the drawn lanes in DaysView and
 * measures a DaysView in Both mode. It also checks the bottom development text, swipes a week
 * forward and back, and opens and closes the notes layer. Finally it follows the bottom link back
 * to the home screen, which must show a DetailFragment.
 */
package de.ixririo.gesundernaehrt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.math.BigDecimal;
import java.util.Calendar;

import de.ixririo.gesundernaehrt.MainActivity;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.RunApp;
import de.ixririo.gesundernaehrt.model.diary.WeightItem;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;
import de.ixririo.gesundernaehrt.ui.fragments.DetailFragment;
import de.ixririo.gesundernaehrt.ui.fragments.diary.CommentsFragment;
import de.ixririo.gesundernaehrt.ui.views.DaysView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class DiaryActivityTest {

    @Rule
    public final TestRule fresh = DiaryTesting.freshApp();

    @Test
    public void weekViewMarksEntriesSwipesOpensLanesAndBottomLinkOpensItsPage() throws Exception {
        // The child's name, Mia, shows up later at the start of the bottom text.
        DiaryTesting.child("Mia", 30);
        WeightItem w = new WeightItem();
        w.weight = new BigDecimal("4.5");
        w.bodyheight = 55;
        DiaryItemProvider.storeItem(WeightItem.class, w);

        // setup() takes the activity through create, start and resume so that its views are laid
        // out, and settle lets timed work finish before the tap.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RunApp.settle(3000);
        ((ViewGroup) main.get().findViewById(R.id.timeline)).getChildAt(0).performClick();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        DiaryActivity diary = DiaryTesting.open(started);
        RunApp.settle(600);
        RunApp.screenshot(diary, "diary_week");

        // today's weight shows as a filled dot in the weight lane (lane 0), other days stay empty
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        Bitmap lanes = Bitmap.createBitmap(diary.daysView.getWidth(), diary.daysView.getHeight(), Bitmap.Config.ARGB_8888);
        diary.daysView.draw(new Canvas(lanes));
        // The width is split into 8 cells. Column 0 is skipped, so a day's column is today + 1,
        // and y = cell / 2 is the middle of the first lane's row.
        int cell = diary.daysView.getWidth() / 8;
        int dot = diary.getResources().getColor(R.color.laneCircleFillColor);
        assertEquals(dot, lanes.getPixel(cell * (today + 1) + cell / 2, cell / 2));
        // The next day's column must lack the fill colour; Sunday wraps to Monday, (6 + 1) % 7 + 1
        // = column 1.
        assertTrue(dot != lanes.getPixel(cell * ((today + 1) % 7 + 1) + cell / 2, cell / 2));

        // with circles and lanes in one view, it draws before its lanes are set and measures both
        DaysView both = new DaysView(diary);
        both.mode = DaysView.DayViewMode.Both;
        // Drawing happens before diaryLanes is set, so drawing without lanes must not fail.
        both.draw(new Canvas(lanes));
        both.diaryLanes = diary.daysView.diaryLanes;
        both.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        // At an exact width of 800 the measured height must be 20 + 60 + 24 + 6 * 100 = 704.
        assertEquals(20 + 60 + 24 + 6 * 100, both.getMeasuredHeight());

        // the bottom shows the development step of week 5 with the child's name
        assertEquals(View.VISIBLE, diary.findViewById(R.id.bottomImageWrapper).getVisibility());
        assertTrue(((TextView) diary.findViewById(R.id.bottomImageText)).getText().toString().startsWith("Mia trinkt"));

        // swiping left shows the next week, right goes back
        long monday = diary.daysView.firstDate.getTime();
        // A drag from x 600 to 200 swipes left to the next week, 7 * 86400000 ms later. The
        // one-hour tolerance covers a week with a daylight-saving switch, which is an hour shorter
        // or longer.
        DiaryTesting.touch(diary.daysView, 600, 200, cell / 2f);
        assertEquals(monday + 7 * 86400000L, diary.daysView.firstDate.getTime(), 3600000L);
        DiaryTesting.touch(diary.daysView, 200, 600, cell / 2f);
        // Swiping back must restore the exact earlier Monday.
        assertEquals(monday, diary.daysView.firstDate.getTime());

        // a tap on the notes lane opens its layer, a tap on the background closes it
        DiaryTesting.tapLane(diary, 1, 2);
        assertTrue(diary.diaryLayerFragment instanceof CommentsFragment);
        assertEquals("Notizen", ((TextView) diary.findViewById(R.id.diary_layer_title)).getText().toString());
        diary.findViewById(R.id.diary_layer_background).performClick();
        // Idle runs posted work so the layer has finished closing before its visibility is
        // checked.
        DiaryTesting.idle();
        assertEquals(View.GONE, diary.findViewById(R.id.diary_layer_background).getVisibility());

        // the bottom link closes the diary and the home screen opens the linked page
        diary.findViewById(R.id.bottomImageWrapper).performClick();
        // The bottom link finishes the diary. Pausing and resuming the main activity then lets the
        // home screen act on the link, which leaves a DetailFragment active.
        assertTrue(diary.isFinishing());
        DiaryTesting.idle();
        main.pause().resume();
        RunApp.settle(500);
        assertTrue(main.get().getActiveFragment() instanceof DetailFragment);
    }
}
