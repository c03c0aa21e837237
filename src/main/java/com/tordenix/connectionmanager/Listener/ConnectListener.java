/*
 * Click handler that shows a connecting message, then starts a NetworkService thread with the
 * context, a true flag and the handler.
 */
package com.tordenix.connectionmanager.Listener;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.tordenix.connectionmanager.R;
import com.tordenix.connectionmanager.main;
import com.tordenix.connectionmanager.services.NetworkService;

public class ConnectListener implements View.OnClickListener {
	
	private Context context;
	private Handler handler;

	public ConnectListener(Context context, Handler handler) {
		super();
		this.context = context;
		this.handler=handler;
	}

	@Override
	public void onClick(View arg0) {
		// The context must be a main instance because it is cast to find the message view. Each
		// click starts a separate thread.
		TextView text=((TextView)((main)context).findViewById(R.id.message));
		text.setText(R.string.connecting);	
		Thread nService=new NetworkService(context,true,handler);
		nService.start();
	}
}
