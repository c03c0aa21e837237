/*
 * Logs under the single tag T.DEBUG_MESSAGE, which the tests filter on; release builds print
 * nothing.
 */
package com.tordenix.connectionmanager.Utils;

import android.content.Context;
import android.util.Log;

import com.tordenix.connectionmanager.BuildConfig;

/**
 * Writes debug messages to the Android log while the build is a debug one.
 */
public class LogHelper {
	public static void d(Context context, String message, int level) {
		if (BuildConfig.DEBUG) {
			Log.d(T.DEBUG_MESSAGE, message);
		}
	}
}
