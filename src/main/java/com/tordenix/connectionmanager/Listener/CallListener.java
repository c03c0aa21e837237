/*
 * Starts a phone call to the stored number when its view is clicked.
 */
package com.tordenix.connectionmanager.Listener;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public class CallListener implements View.OnClickListener {

	private Context context;
	private String number;

	public CallListener(Context context, String number) {
		this.context = context;
		this.number = number;
	}

	@Override
	public void onClick(View view) {
		// Builds "tel:" plus the number as given, so "123" gives the URI "tel:123".
		context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
	}
}
