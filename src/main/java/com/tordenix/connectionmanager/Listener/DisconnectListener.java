/*
 * Starts the network log-off when its view is clicked, passing on the context and the handler that
 * receives the outcome.
 */
package com.tordenix.connectionmanager.Listener;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.tordenix.connectionmanager.services.NetworkService;

public class DisconnectListener implements View.OnClickListener {

	private Context context;
	/**
	 * Kept only to hand to each NetworkService that a click starts.
	 */
	private Handler handler;

	public DisconnectListener(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	public void onClick(View view) {
		// The log-off runs on its own thread; the result comes back through the handler.
		new NetworkService(context, false, handler).start();
	}
}
