/*
 * Robolectric tests that call ReminderAlarmReceiver and OnBootReceiver directly, and read the
 * outcome back from DiaryItemProvider and from the shadow AlarmManager and NotificationManager.
 * store saves a reminder at an offset from the current clock. fire calls the receiver's onReceive
 * with the ID and DESC extras that a scheduled alarm's intent carries. The tests check four
 * things: only the earliest future reminder gets an alarm; a fired daily reminder moves on by a
 * day and a one-off keeps its date; a daily reminder missed for two days moves on twice at boot;
 * and the tip reminder posts nothing once a visit is stored for today.
 */
package de.ixririo.gesundernaehrt.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Date;

import de.ixririo.gesundernaehrt.model.diary.Reminder;
import de.ixririo.gesundernaehrt.receiver.OnBootReceiver;
import de.ixririo.gesundernaehrt.receiver.ReminderAlarmReceiver;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;

/** The rules the reminder alarms rest on: which reminder comes next, and what a fired one does. */
@RunWith(RobolectricTestRunner.class)
public class ReminderRulesTest {

    /**
     * MIN is one minute in milliseconds (60000) and DAY is 24 * 60 of those, 86400000, the step by
     * which a daily reminder is expected to move.
     */
    private static final long MIN = 60000L, DAY = 24 * 60 * MIN;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadows are built per test instance from the application's own services, so they see
     * whatever the receivers schedule or post through that context.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * The date is relative to the current clock, so a negative fromNow gives a reminder already
     * due. The tests use frequency 0 for a one-off and 1 for daily, and the description matches
     * the DESC text that fire sends.
     */
    private static Reminder store(String id, long fromNow, int frequency) {
        Reminder r = new Reminder();
        r.id = id;
        r.date = new Date(System.currentTimeMillis() + fromNow);
        r.description = "Erinnerung " + id;
        r.frequency = frequency;
        DiaryItemProvider.storeItem(Reminder.class, r);
        return r;
    }

    /**
     * Calls onReceive directly with a plain Intent, so no alarm has to go off; the extras have the
     * same keys that the first test reads from the scheduled PendingIntent.
     */
    private void fire(Reminder r) {
        new ReminderAlarmReceiver().onReceive(app, new Intent().putExtra("ID", r.id).putExtra("DESC", "Erinnerung " + r.id));
    }

    @Test
    public void theEarliestFutureReminderIsScheduledAndNoneWhenAllArePast() {
        // The reminders are stored out of date order, so the check shows the choice is made by
        // date and not by insertion order; the one a day in the past must be skipped.
        store("past", -DAY, 0);
        store("later", 10 * DAY, 0);
        Reminder soon = store("soon", 3 * DAY, 0);
        store("middle", 7 * DAY, 0);
        ReminderAlarmReceiver.scheduleNextRemider(app);
        assertEquals(soon.date.getTime(), alarms.peekNextScheduledAlarm().triggerAtTime);
        // Exactly one alarm is set, not one per future reminder.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("soon", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("ID"));

        // Removing the three future reminders leaves only the past one, so there is nothing left
        // to schedule and no alarm may remain.
        for (String id : new String[]{"later", "soon", "middle"}) {
            DiaryItemProvider.removeItem(Reminder.class, DiaryItemProvider.getItemById(Reminder.class, id));
        }
        ReminderAlarmReceiver.scheduleNextRemider(app);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void aFiredDailyReminderMovesOnByADayAndAOneOffStays() {
        // Both start in the past, the daily one a minute ago and the one-off two minutes ago, so
        // at first neither is a future reminder to schedule.
        Reminder daily = store("daily", -MIN, 1);
        Reminder once = store("once", -2 * MIN, 0);

        // The one-off fires first: its date stays unchanged, notification 87431 shows the DESC
        // text, and no alarm is set because the daily reminder is still in the past.
        fire(once);
        assertEquals(once.date, DiaryItemProvider.getItemById(Reminder.class, "once").date);
        assertEquals("Erinnerung once", notes.getNotification(87431).extras.getString("android.text"));
        assertNull(alarms.peekNextScheduledAlarm());

        fire(daily);
        // The daily date moves by exactly DAY from its stored value: now - 1 min becomes now + 1
        // day - 1 min, which is in the future and becomes the next alarm.
        long next = daily.date.getTime() + DAY;
        assertEquals(next, DiaryItemProvider.getItemById(Reminder.class, "daily").date.getTime());
        assertEquals(next, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void aDailyReminderMissedWhileTheDeviceWasOffMovesOnAtBoot() {
        // The date is now - 2 days + 1 min. One day later is still past (now - 1 day + 1 min) and
        // two days later is now + 1 min, the first future time, so boot must advance it by 2 *
        // DAY.
        Reminder daily = store("daily", -2 * DAY + MIN, 1);
        new OnBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(daily.date.getTime() + 2 * DAY, DiaryItemProvider.getItemById(Reminder.class, "daily").date.getTime());
        assertEquals(daily.date.getTime() + 2 * DAY, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void theDailyTipReminderIsSilentAfterTodaysVisitButStillMovesOn() {
        // "dailyReminderID" is the id the settings switch stores its daily reminder under. The
        // visit time goes into the "prefs" file under "rubbingLayerLastVisit", set to now.
        Reminder tip = store("dailyReminderID", -MIN, 1);
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putLong("rubbingLayerLastVisit", System.currentTimeMillis()).commit();

        fire(tip);
        // No notification is posted, yet the date still moves one day forward and the alarm is set
        // for it.
        assertEquals(0, notes.size());
        assertEquals(tip.date.getTime() + DAY, alarms.peekNextScheduledAlarm().triggerAtTime);
    }
}
