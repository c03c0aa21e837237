/*
 * Schedules, cancels and handles a one-shot wake-up alarm that starts the settings update.
 * setAlarm and cancelAlarm build the same broadcast PendingIntent, so cancelAlarm removes whatever
 * setAlarm scheduled, and a second setAlarm replaces the first rather than adding another.
 */
package com.tordenix.connectionmanager.Receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.tordenix.connectionmanager.Utils.LogHelper;
import com.tordenix.connectionmanager.services.CredentialService;

/**
 * Runs the settings update when its alarm goes off, under a partial wake lock that the
 * CredentialService releases when it exits.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LogHelper.d(context, "AlarmReceiver: alarm received.", 1);
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "connectionmanager:update");
		wl.acquire();
		// start runs the update on its own thread, so onReceive returns at once and hands the lock
		// over.
		new CredentialService(context, wl, null).start();
	}

	public void setAlarm(Context context, Long delay) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The delay is in milliseconds from now on the wall clock; a null Long throws when
		// unboxed.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, getOperation(context));
	}

	public void cancelAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getOperation(context));
	}

	private PendingIntent getOperation(Context context) {
		return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
