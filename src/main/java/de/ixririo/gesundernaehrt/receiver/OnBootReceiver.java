package de.ixririo.gesundernaehrt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * If the user switches on the cellphone, OnBoot will schedule the next
 * pending reminder alarm
 */
public class OnBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        // AlarmManager alarms are lost when the device restarts, so the next pending reminder is
        // set again here.
        ReminderAlarmReceiver.scheduleNextRemider(context);
	}

}
