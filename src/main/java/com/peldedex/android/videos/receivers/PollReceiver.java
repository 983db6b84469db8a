package com.peldedex.android.videos.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Every broadcast it receives is handed straight to scheduleAlarms.
 */
public class PollReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		scheduleAlarms(context);
	}
	
	public static void scheduleAlarms(Context context) {
	}
}
