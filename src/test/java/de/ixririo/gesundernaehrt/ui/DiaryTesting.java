package de.ixririo.gesundernaehrt.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.RunApp;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.model.ChildData;
import de.ixririo.gesundernaehrt.model.Profile;
import de.ixririo.gesundernaehrt.model.ProfileProvider;

/** Test helpers for the diary: a child in the profile, opening the diary, touches on its views. */
public class DiaryTesting {

    /**
     * Before and after each test, puts back the process-wide state of the app that a test changes
     * (statics outlive a test): the cached storage path, the FileProvider's cached folders, the
     * splash flag, the link to open.
     */
    public static TestRule freshApp() {
        return new ExternalResource() {
            @Override protected void before() throws Exception { reset(); }
            @Override protected void after() { try { reset(); } catch (Exception e) { throw new RuntimeException(e); } }
        };
    }

    private static void reset() throws Exception {
        java.lang.reflect.Field path = FileHelper.class.getDeclaredField("externalStoragePath");
        path.setAccessible(true);
        path.set(null, null);
        java.lang.reflect.Field folders = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((java.util.Map<?, ?>) folders.get(null)).clear();
        MainApplication.splashShown = false;
        MainApplication.urlToOpen = null;
    }

    /** Stores a profile with one child, born the given number of days ago, as the profile screen does. */
    public static void child(String name, int daysOld) {
        MainApplication.locked = false;
        Profile.currentChildIndex = 0;
        Profile p = ProfileProvider.loadProfile();
        p.children = new ArrayList<>();
        ChildData c = new ChildData();
        c.name = name;
        c.birthDate = new Date(System.currentTimeMillis() - daysOld * 86400000L);
        p.children.add(c);
        ProfileProvider.saveProfile(p);
    }

    /** Starts the diary with the given intent (as started by the app) and lets it settle. */
    public static DiaryActivity open(Intent intent) {
        DiaryActivity a = Robolectric.buildActivity(DiaryActivity.class, intent).setup().get();
        idle();
        return a;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger going down at (x1,y), moving to (x2,y) and up: a tap when x1 == x2. */
    public static void touch(View v, float x1, float x2, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x2, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y, 0));
        idle();
    }

    /** Taps the given lane of the week view on the given day column (0 = Monday). */
    public static void tapLane(DiaryActivity a, int lane, int day) {
        float cell = a.daysView.getWidth() / 8f;
        touch(a.daysView, cell * (day + 1.5f), cell * (day + 1.5f), cell * (lane + 0.5f));
    }

    /** Types text into the field with the given id. */
    public static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** Clicks the date field with the given id and sets the given day in the picker that opens. */
    public static void pickDate(View root, int id, Calendar day) {
        click(root, id);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Answers the dialog that shows with its positive button. */
    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The texts of each row of the list, one string per row. */
    public static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(String.join(" | ", RunApp.texts(list.getAdapter().getView(i, null, list))));
        }
        return out;
    }

    /** Taps the given row of the list, as a finger would. */
    public static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    public static Calendar daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -days);
        return c;
    }

    /** Opens the diary as the timeline does and taps the given lane (0 weight .. 5 food). */
    public static DiaryActivity openLane(int lane) {
        DiaryActivity a = open(new Intent(MainApplication.getAppContext(), DiaryActivity.class));
        tapLane(a, lane, 0);
        return a;
    }

    /** The intent inside the chooser the activity started last. */
    public static Intent shared(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
