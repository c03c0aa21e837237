/*
 * Test helpers that put the app and the Robolectric device into a known state: a completed
 * settings download and a connected Wi-Fi network.
 */
package com.tordenix.connectionmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tordenix.connectionmanager.Model.Model;
import com.tordenix.connectionmanager.services.CredentialService;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** What the device and the servers hold before a test's job starts. */
final class AppFixtures {

	/** The settings update as the app runs it, against the stub server, once the last one is due. */
	static void downloadSettings(Context context) {
		Model model = Model.retrieveModel(context, -1);
		model.setLastUpdateDate(0L);
		model.savePreferences(context);
		// run, not start, keeps the download on the test thread, so it has finished when this
		// returns; no wake lock and no handler are passed.
		new CredentialService(context, null, null).run();
	}

	/** Wi-Fi connected to the network of that name. */
	static void connectWifi(Context context, String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setConnectionInfo(info);
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Also marks the Wi-Fi network type connected and available, so connectivity queries agree
		// with the Wi-Fi manager.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}
}
