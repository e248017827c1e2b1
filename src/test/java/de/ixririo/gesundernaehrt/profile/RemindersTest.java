/*
 * End-to-end Robolectric test of the reminder screen, reached from the launched app through menu
 * icon 5. It fills date, time, frequency and description through the real dialogs and saves. It
 * then follows the reminder through its alarm, its firing, rescheduling after a boot broadcast, an
 * edit and a delete. Screens helpers show posted dialogs and press their buttons, and the shadow
 * AlarmManager and NotificationManager stand in for the device. The steps run in one method and
 * depend on their order, because each check reads the reminder and alarm state left by the step
 * before.
 */
package de.ixririo.gesundernaehrt.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.ixririo.gesundernaehrt.profile.Screens.dialog;
import static de.ixririo.gesundernaehrt.profile.Screens.press;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.RunApp;
import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.model.diary.Reminder;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    @Before
    public void reset() {
        // A static field keeps its value between tests in the same JVM, so it is cleared before
        // each test; the test expects the app to launch with it false.
        MainApplication.locked = false;
    }

    @Test
    public void dailyReminderIsCreatedScheduledFiredMovedOnEditedAndDeleted() throws Exception {
        // Launches the app; the menu icon with index 5 on the active fragment starts the reminders
        // activity, which Screens.next builds and shows.
        Activity main = RunApp.launch();
        ((BaseFragment) ((BaseActivity) main).getActiveFragment()).menuIconTouched(5);
        Activity screen = Screens.next(main);
        assertEquals("Erinnerungen", ((TextView) screen.findViewById(R.id.lblLayerTitle)).getText().toString());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE));
        ListView list = screen.findViewById(R.id.listView);

        // Nothing chosen yet: refused.
        screen.findViewById(R.id.btnSave).performClick();
        // Saving with nothing chosen is refused with a message dialog, and its neutral button
        // closes it before the real input.
        assertEquals("Bitte füllen Sie alle Felder aus.", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_NEUTRAL);

        // The target is tomorrow at 8:30. Seconds and milliseconds keep the current clock's
        // values, which is why the check further down compares whole minutes.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, 1);
        at.set(Calendar.HOUR_OF_DAY, 8);
        at.set(Calendar.MINUTE, 30);
        // Clicking the date field opens a DatePickerDialog, and confirming it opens a
        // TimePickerDialog, so the two dialogs are handled in that order.
        screen.findViewById(R.id.txtDate).performClick();
        ((DatePickerDialog) dialog()).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        press(DialogInterface.BUTTON_POSITIVE);
        ((TimePickerDialog) dialog()).updateTime(8, 30);
        press(DialogInterface.BUTTON_POSITIVE);
        screen.findViewById(R.id.txtFrequency).performClick();
        // List item 1 of the frequency dialog must give the label "täglich"; idle lets the posted
        // update reach the field first.
        shadowOf(dialog()).clickOnItem(1);
        Screens.idle();
        assertEquals("täglich", ((TextView) screen.findViewById(R.id.txtFrequency)).getText().toString());
        ((TextView) screen.findViewById(R.id.txtDescription)).setText("Vitamin D geben");
        screen.findViewById(R.id.btnSave).performClick();

        // After saving, the list adapter holds exactly the new reminder, and its date is read back
        // from there.
        assertEquals(1, list.getAdapter().getCount());
        Reminder saved = (Reminder) list.getAdapter().getItem(0);
        long first = saved.date.getTime();
        // Dividing by 60000 drops seconds and milliseconds, so 8:30:42 and 8:30:00 on the same day
        // compare equal.
        assertEquals(at.getTimeInMillis() / 60000, first / 60000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm fires at exactly the stored date, not at a rounded time.
        assertEquals(first, alarm.triggerAtTime);

        // The alarm goes off: notification, and the daily reminder moves on by a day.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The alarm's saved intent carries the description as DESC, which the receiver later shows
        // as the notification text.
        assertEquals("Vitamin D geben", fired.getStringExtra("DESC"));
        // send() delivers the alarm's broadcast, and idle lets the receiver run before the
        // notification and the stored date are checked.
        alarm.operation.send();
        Screens.idle();
        NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Vitamin D geben", shadowOf(nm).getNotification(87431).extras.getString("android.text"));
        // next is first + 86400000, exactly one day later.
        long next = first + 24L * 3600 * 1000;
        assertEquals(next, DiaryItemProvider.getItemById(Reminder.class, saved.id).date.getTime());
        assertEquals(next, alarms.peekNextScheduledAlarm().triggerAtTime);

        // After a restart of the device the alarm is set again.
        AlarmManager am = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
        // Cancelling the alarm stands for alarms being lost at a device restart; the boot
        // broadcast must set the same time again.
        am.cancel(alarms.peekNextScheduledAlarm().operation);
        assertNull(alarms.peekNextScheduledAlarm());
        screen.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Screens.idle();
        assertEquals(next, alarms.peekNextScheduledAlarm().triggerAtTime);

        // Edit keeps the id; delete removes it and its alarm.
        list.performItemClick(null, 0, 0);
        assertEquals("Vitamin D geben", ((TextView) screen.findViewById(R.id.txtDescription)).getText().toString());
        ((TextView) screen.findViewById(R.id.txtDescription)).setText("Vitamin D");
        screen.findViewById(R.id.btnSave).performClick();
        // After the edited save there is still one reminder with the same id, so editing changes
        // it in place instead of adding a second one.
        List<Reminder> all = DiaryItemProvider.getAllItems(Reminder.class);
        assertEquals(1, all.size());
        assertEquals(saved.id, all.get(0).id);
        assertEquals("Vitamin D", all.get(0).description);

        list.performItemClick(null, 0, 0);
        // Delete asks for confirmation; the positive button confirms it, after which both the list
        // entry and the alarm are gone.
        screen.findViewById(R.id.btnDelete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
