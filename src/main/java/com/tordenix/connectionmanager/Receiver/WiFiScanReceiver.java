/*
 * Bridges the broadcast system to a handler that the caller owns.
 */
package com.tordenix.connectionmanager.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Hands each Wi-Fi scan-results broadcast on to the handler.
 */
public class WiFiScanReceiver extends BroadcastReceiver {
	private Handler handler;

	public WiFiScanReceiver(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The message's what is 0 and its obj is the intent itself, so the handler's thread can
		// read the action and its extras.
		handler.sendMessage(handler.obtainMessage(0, intent));
	}
}
