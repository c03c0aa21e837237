/*
 * A TimerTask whose run only writes a log line using the context it was built with; it starts
 * nothing itself.
 */
package com.tordenix.connectionmanager.services;

import android.content.Context;

import com.tordenix.connectionmanager.Utils.LogHelper;

import java.util.TimerTask;

public class RunServiceTask extends TimerTask {
	
	private Context context;
	
	public RunServiceTask(Context context){
		this.context = context;
	}

	@Override
	public void run() {
		
		LogHelper.d(context,"RunServiceTask: timer executed.", 1);

	}

}
