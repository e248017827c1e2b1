/*
 * Fires reminder notifications from alarms and keeps at most one pending alarm, set for the
 * soonest future reminder. onReceive reads the reminder id and text from the intent extras,
 * advances a daily reminder's stored date by one day, may suppress the daily visit reminder, shows
 * notification, toast, sound and vibration, and finally calls scheduleNextRemider.
 * scheduleNextRemider reads the reminders as DiaryItemProvider stores them, newest first, and
 * replaces any pending alarm with one for the earliest reminder still in the future. The date must
 * be stored before rescheduling, or the reminder that just fired would not be in the future and
 * could not be picked again.
 */
package de.ixririo.gesundernaehrt.receiver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import de.ixririo.gesundernaehrt.MainActivity;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.IConstants;
import de.ixririo.gesundernaehrt.model.diary.Reminder;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The alarm receiver receives the alarms from the alarm-service and shows the
 * corresponding reminder
 */
public class ReminderAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        final String reminderId = intent.getStringExtra("ID");
        boolean doReminder=true;

        String reminderTitle = "Schwanger & Essen - Erinnerung";

        Log.d("ALARM", "received alarm: " + reminderId);

        // Special handling of daily NF visit reminder:
        // Don't show reminder, if NF was visited today already
        if ("dailyReminderID".equals(reminderId)) {
            SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // The -1 default marks a missing value, so the same-day check only runs once a
            // positive timestamp has been saved.
            long millis = prefs.getLong("rubbingLayerLastVisit", -1);
            if (millis>0) {
                Date lastVisited = new Date(millis);
                Log.d("ALARM", "found last visit:" + CommonHelper.getDateFormatter().format(lastVisited));

                // Same-day test done by comparing the formatted last-visit time and the current
                // time as strings; the reminder is skipped only when both strings are identical.
                if (CommonHelper.getDateFormatter().format(lastVisited).equals(CommonHelper.getDateFormatter().format(new Date())))
                {
                    Log.d("ALARM", "skipped! last visit:" + CommonHelper.getDateFormatter().format(lastVisited));
                    doReminder = false;
                } else {
                    Log.d("ALARM", "not skipping!");
                }
            } else {
                Log.d("ALARM",  "no last visit date found!");
            }
        }

        // set the next alarm - i.e. add one day to date (this is necessary before possibly skipping the reminder)
        Reminder r = DiaryItemProvider.getItemById(Reminder.class, reminderId);
        // The date advances even when the notification is suppressed, so the next daily alarm
        // still lands a day later.
        if (r != null) {
            // Only frequency 1 moves forward; for any other value the stored date stays, so after
            // firing it is no longer in the future and scheduleNextRemider passes it over.
            if (r.frequency == 1) // daily
            {
                GregorianCalendar c = new GregorianCalendar();
                c.setTime(r.date);
                // Adds one calendar day to the old due time, not to now: a reminder due at 08:00
                // is next due at 08:00 on the following day.
                c.add(GregorianCalendar.DAY_OF_YEAR, 1);
                r.date=c.getTime();
                DiaryItemProvider.storeItem(Reminder.class, r);
            }
        }

        // actually show reminder (display notification, play sound and vibrate); only if daily reminder has not been skipped
        if (doReminder) {
            String reminderDescription = intent.getStringExtra("DESC");
            sendNotification(context, reminderTitle, reminderDescription);
            Toast.makeText(context, reminderTitle + ": " + reminderDescription, Toast.LENGTH_LONG).show();

            // Any exception from looking up or playing the notification sound is printed, and
            // vibration still follows.
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone ring = RingtoneManager.getRingtone(context, notification);
                ring.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 500 milliseconds.
            v.vibrate(500);
        }

        scheduleNextRemider(context);
    }


    /**
     * Relies on the list being sorted newest first, as storeItem keeps it: the loop overwrites
     * nextReminder while dates are in the future and stops at the first date not after now, so the
     * last future entry seen is the soonest. Example: due times 30, 20, 10 with now at 15 select
     * 20. Entries without a date are skipped; a null or empty list leaves nextReminder null.
     */
    public static void scheduleNextRemider (Context c) {

        Reminder nextReminder = null;
        List<Reminder> allReminders = DiaryItemProvider.getAllItems(Reminder.class);
        Date now = new Date();
        if (allReminders != null && allReminders.size() > 0) {
            for (Reminder r : allReminders) {
                if (r.date != null) {
                    if (r.date.after(now)) {
                        nextReminder = r;
                    } else {
                        break;
                    }
                }
            }
        }

        // (re-)schedule alarms for next reminder
        Intent cancelIntent = new Intent(c, ReminderAlarmReceiver.class);
        // Extras are ignored when pending intents are matched, so this request-code-0 intent
        // matches any earlier alarm of this receiver, and the old alarm is removed even when no
        // next reminder exists.
        PendingIntent cancelPending = PendingIntent.getBroadcast(c, 0,cancelIntent,PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(cancelPending);

        if (nextReminder != null) {
            Log.d("ALARM", "next fire timestamp: " + nextReminder.date);
            Intent intent = new Intent(c, ReminderAlarmReceiver.class);
            intent.putExtra("DESC", nextReminder.description);
            intent.putExtra("ID", nextReminder.id);
            // FLAG_CANCEL_CURRENT replaces the matching pending intent so the new ID and DESC
            // extras take effect; RTC_WAKEUP wakes the device at the reminder's wall-clock time.
            PendingIntent pending = PendingIntent.getBroadcast(c, 0,intent,PendingIntent.FLAG_CANCEL_CURRENT);
            alarmMgr.cancel(pending);
            alarmMgr.set(AlarmManager.RTC_WAKEUP, nextReminder.date.getTime(), pending);
        } else {
            Log.d("ALARM", "no next reminder scheduled!");
        }


    }

    private void sendNotification(Context c, String title, String text) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(c)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title).setContentText(text);

        Intent notificationIntent = new Intent(c, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // NEW_TASK is needed to start an activity from a receiver context; REORDER_TO_FRONT brings
        // an existing MainActivity forward instead of stacking a new one.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent pending = PendingIntent.getActivity(c, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(pending);
        NotificationManager mNotificationManager =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed notification id makes each new reminder replace the previous notification
        // instead of adding another.
        mNotificationManager.notify(IConstants.REMINDER_NOTIFICATION_ID, mBuilder.build());
    }
}
