/*
 * Sends a fixed text by SMS to a fixed number on each click, then shows a short confirmation
 * toast.
 */
package com.tordenix.connectionmanager.Listener;

import android.content.Context;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Toast;

import com.tordenix.connectionmanager.R;

public class SendSMSListener implements View.OnClickListener {

	private Context context;
	private String number;
	private String text;

	public SendSMSListener(Context context, String number, String text) {
		this.context = context;
		this.number = number;
		this.text = text;
	}

	@Override
	public void onClick(View view) {
		// With both intents null no sent or delivery report comes back; the toast follows straight
		// after this call.
		SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
		Toast.makeText(context, R.string.sms_sent_message, Toast.LENGTH_SHORT).show();
	}
}
