/*
 * Posts a test element carrying the device code to T.CONNECT_URL, pulls the LoginURL value out of
 * the reply and reports to the caller's Handler through Message.arg1. arg1 is 1 when a login URL
 * was found or the request failed, and 0 when the reply has no URL. The static flag lets only one
 * check run at a time across instances; a run that loses the race sends no message.
 */
package com.tordenix.connectionmanager.services;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.tordenix.connectionmanager.Utils.LogHelper;
import com.tordenix.connectionmanager.Utils.T;
import com.tordenix.connectionmanager.exceptions.UpdateErrorException;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class CheckInternetService extends BaseNetworkService implements Runnable {
	/**
	 * Static, so it holds the URL from the latest check of any instance.
	 */
	private static String logInUrl = "";
	/**
	 * Static flag shared by all instances; it is checked and set in one atomic step.
	 */
	private static final AtomicBoolean isServiceStarted = new AtomicBoolean(false);

	private String tagLogInStart = "<LoginURL>";
	private String tagLogInFinish = "</LoginURL>";

	private Handler handler;

	public CheckInternetService(Context context, Handler handler) {
		super(context);
		this.handler = handler;
	}

	@Override
	public void run() {
		LogHelper.d(context, " --- Start --- CheckInternet service started.", 2);

		// Only the caller that flips the flag from false to true runs the check.
		if (isServiceStarted.compareAndSet(false, true)) {
			Message m = new Message();
			try {
				m.arg1 = readConnectInformation();
			} catch (UpdateErrorException e) {
				LogHelper.d(context, "CheckInternet: error has happened.", 2);
				// A failed request reports the same 1 as a found URL.
				m.arg1 = 1;
			}
			handler.sendMessage(m);
			LogHelper.d(context, " --- Stop --- CheckInternet service stop. Response code:" + m.arg1, 2);
			isServiceStarted.set(false);
		}
	}

	public int readConnectInformation() throws UpdateErrorException {
		HttpPost httppost = new HttpPost(T.CONNECT_URL);
		LogHelper.d(context, "Try to get LogIn URL. send request to: " + T.CONNECT_URL, 2);
		StringEntity entity = null;
		try {
			// The device code goes in the id attribute of a single test element.
			String body = BODY_START + "<test id=\"" + code + "\" />" + BODY_FINISH;
			entity = new StringEntity(body);
			LogHelper.d(context, "Body: \n" + body, 2);
		} catch (UnsupportedEncodingException e) {
			LogHelper.d(context, "Service: unsupported encoding exception", 2);
			e.printStackTrace();
		}
		String result = executeHttpAndGetString(httppost, entity);
		LogHelper.d(context, "Response: \n" + result + "\n\n ", 2);

		// parsing the response
		if (result == null || result.length() < 1) {
			// An empty or unreadable reply becomes an exception, which run reports as 1.
			LogHelper.d(context, "readLoginUrl: Cannot load settings.", 2);
			throw new UpdateErrorException();
		}
		
		logInUrl = getTagValue(result, tagLogInStart, tagLogInFinish);
		LogHelper.d(context, "parse the response: connection url found. " + logInUrl, 2);

		if (logInUrl.length() > 0) {
			return 1;
		}else{
			return 0;
		}
	}
	
	/**
	 * Returns the text between the first start tag and the first end tag. It returns an empty
	 * string when either tag is missing, sits at index 0 or 1, or the end tag comes first.
	 * Example: in <r><LoginURL>x</LoginURL></r> the start is at 3 and the end at 14, giving x.
	 */
	private String getTagValue(String data, String start, String finish){
		int tempStart = data.indexOf(start);
		int tempFinish = data.indexOf(finish);
		if (tempStart > 1 && tempFinish > 1 && tempStart < tempFinish) {
			return data.substring(start.length() + tempStart, tempFinish);
		} else {
			return "";
		}
	}
	
}
