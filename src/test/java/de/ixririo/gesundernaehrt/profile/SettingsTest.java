/*
 * Robolectric test of the settings screen, opened from the main fragment's settings button. Each
 * switch is clicked, and its effect is read back from the "prefs" SharedPreferences, the diary
 * store and the shadow AlarmManager. Turning the daily reminder on goes through a time picker,
 * then stores a daily reminder under a fixed id and sets its alarm. Turning it off removes the
 * pref key, the reminder and the alarm. Close finishes the activity.
 */
package de.ixririo.gesundernaehrt.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.ixririo.gesundernaehrt.profile.Screens.dialog;
import static de.ixririo.gesundernaehrt.profile.Screens.press;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.RunApp;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.model.diary.Reminder;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void reset() {
        // Cleared before each test because a static field keeps its value between tests in one
        // JVM.
        MainApplication.locked = false;
    }

    @Test
    public void switchesSetStatisticsAndTheDailyReminderAndCloseLeaves() throws Exception {
        Activity main = RunApp.launch();
        ((BaseFragment) ((BaseActivity) main).getActiveFragment()).menuSettingsButtonTouched();
        Activity settings = Screens.next(main);
        // RunApp.texts gathers the texts of the view tree, so the title is found wherever it sits.
        assertTrue(RunApp.texts(settings.getWindow().getDecorView()).contains("Einstellungen"));
        SharedPreferences prefs = settings.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE));

        ToggleButton stats = settings.findViewById(R.id.switchStats);
        // The current value is read first, so the check holds whatever the default is: one click
        // must flip it.
        boolean before = prefs.getBoolean("writeStatistics", false);
        stats.performClick();
        assertEquals(!before, prefs.getBoolean("writeStatistics", false));

        // Daily reminder: the switch asks for a time and schedules it.
        settings.findViewById(R.id.switchDailyReminderBtn).performClick();
        ((TimePickerDialog) dialog()).updateTime(7, 5);
        // After 7:05 is confirmed, the label shows the hour without a leading zero ("7:05").
        press(DialogInterface.BUTTON_POSITIVE);
        TextView label = settings.findViewById(R.id.dailyReminderInputDate);
        assertEquals("Täglich um 7:05 Uhr", label.getText().toString());
        assertTrue(prefs.getBoolean("dailyReminder", false));
        // The switch stores its reminder under the fixed id "dailyReminderID" with frequency 1;
        // only the hour of its date is checked, not the day.
        Reminder daily = DiaryItemProvider.getItemById(Reminder.class, "dailyReminderID");
        assertEquals(1, daily.frequency);
        Calendar at = Calendar.getInstance();
        at.setTime(daily.date);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(daily.date.getTime(), alarms.peekNextScheduledAlarm().triggerAtTime);

        // A second click turns it off. The label is hidden, the pref key is removed entirely
        // rather than set to false, the reminder is deleted and no alarm remains.
        settings.findViewById(R.id.switchDailyReminderBtn).performClick();
        assertEquals(View.GONE, label.getVisibility());
        assertFalse(prefs.contains("dailyReminder"));
        assertNull(DiaryItemProvider.getItemById(Reminder.class, "dailyReminderID"));
        assertNull(alarms.peekNextScheduledAlarm());

        settings.findViewById(R.id.btnClose).performClick();
        // Close finishes the settings activity.
        assertTrue(settings.isFinishing());
    }
}
