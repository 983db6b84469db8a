/*
 * Schedules a repeating, inexact daily alarm that starts ScheduleService, and sets it again on
 * each broadcast the receiver gets.
 */
package com.peldedex.android.videos.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peldedex.android.videos.services.ScheduleService;

/**
 * Every broadcast it receives is handed straight to scheduleAlarms.
 */
public class PollReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		scheduleAlarms(context);
	}
	
	public static void scheduleAlarms(Context context) {
		// Video of the Day
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, ScheduleService.class);
		long day = AlarmManager.INTERVAL_DAY;
		// The first run comes one day from now. RTC does not wake a sleeping device. An equal
		// PendingIntent is built on each call, so scheduling again replaces the earlier alarm
		// instead of adding another.
		mgr.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + day, day,
				PendingIntent.getService(context, 0, i, 0));
	}
}
