/*
 * Receives broadcasts and, when the action matches the custom change-message action, reads the
 * message string extra from the intent.
 */
package com.tordenix.connectionmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IncomingReceiver extends BroadcastReceiver {
	/**
	 * Same action and extra key that main's updateView broadcasts when the status code is 1.
	 */
	public final String CUSTOM_INTENT = "com.yzigo.custom.intent.action.change_message";
	public final String CUSTOM_PARAMETR = "com.yzigo.custom.intent.message";

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(CUSTOM_INTENT)){
			intent.getStringExtra(CUSTOM_PARAMETR);
		}
	}
	
}
