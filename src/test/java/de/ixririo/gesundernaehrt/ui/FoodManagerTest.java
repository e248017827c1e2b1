package de.ixririo.gesundernaehrt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.RunApp;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.model.ChildData;
import de.ixririo.gesundernaehrt.model.diary.DiaryLaneModel;
import de.ixririo.gesundernaehrt.model.Profile;
import de.ixririo.gesundernaehrt.model.ProfileProvider;
import de.ixririo.gesundernaehrt.model.diary.FoodManagerItem;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;
import de.ixririo.gesundernaehrt.ui.fragments.FoodManagerPageFragment;
import de.ixririo.gesundernaehrt.ui.views.FoodManagerResultView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FoodManagerTest {

    /**
     * The launched home activity: links go through its active fragment, and the activities it
     * starts are read from its shadow.
     */
    Activity main;

    @Before
    public void startWithChild() throws Exception {
        // The bundled content, as the first start installs it: the sync task installs it only if
        // it runs before the home screen creates the data directory, and it queues behind the
        // tasks earlier tests left.
        Application app = RuntimeEnvironment.getApplication();
        FileHelper.unzip(app, "content.zip", FileHelper.getDataDirectory(app));
        main = RunApp.launch();
        // The profile is saved after the launch and holds a single child with a fixed id.
        Profile profile = new Profile();
        ChildData child = new ChildData();
        child.id = "k1";
        child.name = "Mia";
        profile.children = new ArrayList<>(Arrays.asList(child));
        ProfileProvider.saveProfile(profile);
    }

    @Test
    public void foodCheckFromLinkShowsPyramidAndOverwritesSameDayInDiary() throws Exception {
        // Stored at midnight three days ago with ten counts (5 on the first eight steps, 0 on the
        // last two); the later date pick chooses this same day so that saving collides with it.
        FoodManagerItem earlier = stored(3, 5, 5, 5, 5, 5, 5, 5, 5, 0, 0);
        // The drinks page reads its text from this file as Base64 of HTML; the check on the web
        // view confirms the text, including the "$", arrives as written.
        Files.write(new File(FileHelper.getDataDirectory(main), "fm_getraenke.json").toPath(),
                Base64.getEncoder().encode("<p>Ein Glas Saft kostet 1 $.</p>".getBytes("UTF-8")));

        ((BaseFragment) ((BaseActivity) main).getActiveFragment()).handleLink("food://");
        // handleLink only records the started intent on the shadow, so the test builds the
        // activity from that intent itself.
        FoodManagerActivity food = Robolectric.buildActivity(FoodManagerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RunApp.settle(300);

        View drinks = page(food, 0);
        TextView count = drinks.findViewById(R.id.foodmanager_text_portions);
        assertTrue(shadowOf((WebView) drinks.findViewById(R.id.foodmanager_webview)).getLastLoadDataWithBaseURL().data.contains("Ein Glas Saft kostet 1 $."));
        // Seven plus presses give "7 Portionen" and show the red badge; tapping the first icon in
        // the icon row brings the count back to 1 and hides the badge.
        for (int i = 0; i < 7; i++) drinks.findViewById(R.id.btnPlus).performClick();
        assertEquals("7 Portionen", count.getText().toString());
        assertEquals(View.VISIBLE, drinks.findViewById(R.id.foodmanager_red_badge).getVisibility());
        ((LinearLayout) drinks.findViewById(R.id.foodmanager_layout_food_icons)).getChildAt(0).performClick();
        assertEquals("1 Portion", count.getText().toString());
        assertEquals(View.GONE, drinks.findViewById(R.id.foodmanager_red_badge).getVisibility());
        // Two minus presses from 1 end at "0 Portionen", so the count stops at zero and never goes
        // negative.
        drinks.findViewById(R.id.btnMinus).performClick();
        drinks.findViewById(R.id.btnMinus).performClick();
        assertEquals("0 Portionen", count.getText().toString());

        // Seven nextPage calls move from step 0 to step 7; two portions are added there, and one
        // more nextPage reaches the result page, step 99.
        for (int i = 0; i < 7; i++) food.nextPage(null);
        RunApp.settle(300);
        page(food, 7).findViewById(R.id.btnPlus).performClick();
        page(food, 7).findViewById(R.id.btnPlus).performClick();
        food.nextPage(null);
        RunApp.settle(1000);
        RunApp.screenshot(food, "food_result");

        // Warnings: too little to drink, vegetables, fruit, bread, milk, and too many sweets.
        FoodManagerResultView pyramid = page(food, 99).findViewById(R.id.foodmanager_resultview);
        // warningsToPlace may repeat a warning, so the distinct ones are counted through a
        // HashSet.
        assertEquals(6, new java.util.HashSet<>(pyramid.warningsToPlace).size());
        // Step 7's icon in the pyramid opens the overlay with the header of its food group, here
        // sweets.
        tap(pyramid, 7);
        assertEquals(View.VISIBLE, page(food, 99).findViewById(R.id.foodmanager_result_overlay).getVisibility());
        assertEquals("Süßes und Knabbereien", ((TextView) page(food, 99).findViewById(R.id.foodmanager_result_overlay_header_label)).getText().toString());
        page(food, 99).findViewById(R.id.btnFoodManagerResultOk).performClick();

        food.nextPage(null);
        RunApp.settle(1000);
        // Storing opens a date picker; picking the earlier item's day brings up a question, where
        // the negative button returns to a new date picker and the neutral button overwrites the
        // item and closes the activity.
        page(food, 100).findViewById(R.id.btnStoreInDiary).performClick();
        pickDate(earlier);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        pickDate(earlier);
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(food.isFinishing());

        // Still one item on the earlier date, now with the new counts: the drinks page went back
        // to 0 and only step 7 kept 2 portions, so the old item was replaced, not added to.
        List<FoodManagerItem> items = DiaryItemProvider.getAllItems(FoodManagerItem.class);
        assertEquals(1, items.size());
        assertEquals(earlier.date, items.get(0).date);
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, 0, 2, 0, 0), items.get(0).results);
    }

    @Test
    public void storedResultOpensFromDiaryAndSavesChanges() throws Exception {
        // Four days ago, with ten counts starting 6, 3, 2, 4, 3, 1, 2, 2.
        FoodManagerItem item = stored(4, 6, 3, 2, 4, 3, 1, 2, 2, 0, 0);
        // initialLayer picks the diary's starting lane by the ordinal of the Food item type.
        Intent toDiary = new Intent(main, DiaryActivity.class).putExtra("initialLayer", DiaryLaneModel.DiaryItemType.Food.ordinal());
        Activity diary = Robolectric.buildActivity(DiaryActivity.class, toDiary).setup().get();
        RunApp.settle(300);
        ListView list = diary.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        FoodManagerActivity food = Robolectric.buildActivity(FoodManagerActivity.class,
                shadowOf(diary).getNextStartedActivity()).setup().get();
        RunApp.settle(1000);
        // Opened from a stored result, the pager starts at position 8, right after the eight step
        // pages 0 to 7, which is the result page.
        assertEquals(8, ((android.support.v4.view.ViewPager) food.findViewById(R.id.foodManagerPager)).getCurrentItem());
        RunApp.screenshot(food, "food_result_stored");
        // The hint is left open on purpose, so the check further down can show that coming back to
        // the result page closes it.
        tap(page(food, 99).findViewById(R.id.foodmanager_resultview), 7);
        page(food, 99).findViewById(R.id.btnBack).performClick();
        RunApp.settle(1000);
        // Step 7 goes from 2 to 1 portions; with that change the result page shows no warnings.
        page(food, 7).findViewById(R.id.btnMinus).performClick();
        food.nextPage(null);
        RunApp.settle(1000);
        RunApp.screenshot(food, "food_result_edited");
        // coming back to the result page closes the hint left open on it
        assertEquals(View.GONE, page(food, 99).findViewById(R.id.foodmanager_result_overlay).getVisibility());
        assertTrue(((FoodManagerResultView) page(food, 99).findViewById(R.id.foodmanager_resultview)).warningsToPlace.isEmpty());
        // Closing with changes asks whether to save; the positive button saves over the same item,
        // keeping its date.
        food.close(null);
        RunApp.settle(100);
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        assertTrue(food.isFinishing());
        List<FoodManagerItem> items = DiaryItemProvider.getAllItems(FoodManagerItem.class);
        assertEquals(1, items.size());
        assertEquals(item.date, items.get(0).date);
        // Only index 7 changed, from 2 to 1; the other nine counts are the stored ones.
        assertEquals(Arrays.asList(6, 3, 2, 4, 3, 1, 2, 1, 0, 0), items.get(0).results);

        // opened for its result only, the pager's first position is the result page
        FoodManagerActivity.resultOnly = true;
        try {
            FoodManagerActivity only = Robolectric.buildActivity(FoodManagerActivity.class, new Intent(main, FoodManagerActivity.class)).setup().get();
            RunApp.settle(1000);
            assertEquals(0, ((android.support.v4.view.ViewPager) only.findViewById(R.id.foodManagerPager)).getCurrentItem());
        } finally {
            FoodManagerActivity.resultOnly = false;
        }
    }

    @Test
    public void linkOnAnUnsavedPageOpensAfterNo() throws Exception {
        ((BaseFragment) ((BaseActivity) main).getActiveFragment()).handleLink("food://");
        FoodManagerActivity food = Robolectric.buildActivity(FoodManagerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RunApp.settle(300);
        // The link goes to the first page fragment with a view; since the check isn't saved, a
        // question shows first.
        for (Fragment f : food.getFragmentManager().getFragments()) {
            if (f instanceof FoodManagerPageFragment && f.getView() != null) {
                ((FoodManagerPageFragment) f).handleLink("faq://f3");
                break;
            }
        }
        // The neutral button leaves without saving: the link stays in urlToOpen and the activity
        // finishes.
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("faq://f3", MainApplication.urlToOpen);
        assertTrue(food.isFinishing());
    }

    /**
     * Varargs after daysAgo become the counts, copied into a mutable list; the date is that day's
     * midnight.
     */
    private static FoodManagerItem stored(int daysAgo, Integer... portions) {
        FoodManagerItem item = new FoodManagerItem();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        // set(y, m, d, 0, 0, 0) clears the time of day but not the milliseconds, so those are
        // cleared on the next line to get an exact midnight.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        item.date = c.getTime();
        item.results = new ArrayList<>(Arrays.asList(portions));
        DiaryItemProvider.storeItem(FoodManagerItem.class, item);
        return item;
    }

    /**
     * Sets the latest dialog, which must be a date picker, to the item's day and confirms it.
     */
    private static void pickDate(FoodManagerItem sameDayAs) throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTime(sameDayAs.date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The latest dialog must be an AlertDialog (a DatePickerDialog is one), or the cast fails.
     */
    private static void clickDialog(int which) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        RunApp.settle(100);
    }

    /**
     * touchPlaces maps each icon's rectangle to its step; down and up at the centre of the first
     * match make a tap, and an AssertionError means the step has no icon.
     */
    private static void tap(View view, int stepNr) {
        for (Map.Entry<Rect, Integer> e : ((FoodManagerResultView) view).touchPlaces.entrySet()) {
            if (e.getValue() == stepNr) {
                long t = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, e.getKey().centerX(), e.getKey().centerY(), 0));
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, e.getKey().centerX(), e.getKey().centerY(), 0));
                return;
            }
        }
        throw new AssertionError("no icon of step " + stepNr);
    }

    /**
     * Fragments without a view are skipped, since nothing could be looked up in them; an
     * AssertionError reports a missing page.
     */
    private static View page(FoodManagerActivity food, int stepNr) {
        for (Fragment f : food.getFragmentManager().getFragments()) {
            if (f instanceof FoodManagerPageFragment && ((FoodManagerPageFragment) f).page.stepNr == stepNr && f.getView() != null) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + stepNr);
    }
}
