// Stand-in for Google Play services' ConnectionResult: the result codes of a connection attempt.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	/** No error of this stand-in can be resolved by an activity of Play services. */
	public boolean hasResolution() {
		return false;
	}

	/**
	 * Always throws; the real one launches the resolution intent.
	 */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		throw new IntentSender.SendIntentException("No resolution");
	}
}
