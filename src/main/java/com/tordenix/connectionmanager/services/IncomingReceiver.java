/*
 * Logs the text carried by a change-message broadcast, such as the empty one NetworkService sends
 * after logging off; it changes no text itself.
 */
package com.tordenix.connectionmanager.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tordenix.connectionmanager.Utils.LogHelper;

public class IncomingReceiver extends BroadcastReceiver{

    public final String CUSTOM_INTENT = "com.yzigo.custom.intent.action.change_message";
    public final String CUSTOM_PARAMETR = "com.yzigo.custom.intent.message";

	@Override
	public void onReceive(Context context, Intent intent) {

        // Only this action is handled; the extra name matches the one the broadcast sender uses.
        if(intent.getAction().equals(CUSTOM_INTENT)){
            String msg = intent.getStringExtra(CUSTOM_PARAMETR);
            LogHelper.d(context, "IncomingReceiver: we have to change text to - '" + msg + "'", 1);
        }
    }
}
