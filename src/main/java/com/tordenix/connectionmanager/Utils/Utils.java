/*
 * Small shared helpers: SSID normalization, URL encoding, whole-file reading, the private paths of
 * the downloaded data and a broadcast that clears the widget text.
 */
package com.tordenix.connectionmanager.Utils;

import android.content.Context;
import android.content.Intent;

import com.tordenix.connectionmanager.Model.Model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Utils {

	/**
	 * Android reports SSIDs in double quotes; this strips them, "\"Zebra\"" gives "Zebra".
	 */
	public static String getNormilizedName(String ssid) {
		// Only a value quoted at both ends changes; null, a lone quote or an unquoted name come
		// back as they are, and "\"\"" gives "".
		if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			return ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/**
	 * Sends the change-message broadcast with an empty text.
	 */
	public static void resetWidgetMessage(Context context) {
		// The intent names no component, so every receiver registered for the action gets it.
		Intent intent = new Intent();
		intent.setAction("com.yzigo.custom.intent.action.change_message");
		intent.putExtra("com.yzigo.custom.intent.message", "");
		context.sendBroadcast(intent);
	}

	public static String encode(String value) {
		try {
			// Form encoding, so "a b&c" becomes "a+b%26c"; Java always supports UTF-8, so the
			// fallback is never reached.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	public static String readFileAsString(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			// The buffer is sized to the file's length when reading starts, and only the bytes
			// actually read are decoded.
			byte[] data = new byte[(int) new File(path).length()];
			int offset = 0;
			int read;
			while (offset < data.length && (read = in.read(data, offset, data.length - offset)) > 0) {
				offset += read;
			}
			return new String(data, 0, offset, "UTF-8");
		} finally {
			in.close();
		}
	}

	public static String getTextsFileName(Context context) {
		return new File(context.getFilesDir(), "texts.xml").getPath();
	}

	public static String getCoordinatesArchiveName(Context context) {
		return new File(context.getFilesDir(), "coordinates.zip").getPath();
	}

	/**
	 * All three files live in the app's private files directory.
	 */
	public static String getCoordinatesFileName(Context context) {
		return new File(context.getFilesDir(), "coordinates.txt").getPath();
	}

	/**
	 * The update interval of the stored model, in milliseconds.
	 */
	public static Long getUpdateInterval(Context context) {
		return Model.retrieveModel(context, -1).getUpdateInterval();
	}
}
