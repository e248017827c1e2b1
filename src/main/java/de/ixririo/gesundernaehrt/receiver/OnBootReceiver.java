package de.ixririo.gesundernaehrt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.ixririo.gesundernaehrt.model.diary.Reminder;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * If the user switches on the cellphone, OnBoot will schedule the next
 * pending reminder alarm
 */
public class OnBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        // A daily reminder whose alarm was due while the device was off moves on to its next
        // time, as a fired one would; else it stays in the past and is never scheduled again.
        List<Reminder> reminders = DiaryItemProvider.getAllItems(Reminder.class);
        if (reminders != null) {
            for (Reminder r : reminders) {
                if (r.frequency == 1 && r.date != null && !r.date.after(new Date())) {
                    GregorianCalendar c = new GregorianCalendar();
                    c.setTime(r.date);
                    while (!c.getTime().after(new Date())) {
                        c.add(GregorianCalendar.DAY_OF_YEAR, 1);
                    }
                    r.date = c.getTime();
                    DiaryItemProvider.storeItem(Reminder.class, r);
                }
            }
        }
        // AlarmManager alarms are lost when the device restarts, so the next pending reminder is
        // set again here.
        ReminderAlarmReceiver.scheduleNextRemider(context);
	}

}
