/*
 * Reacts to each broadcast it receives. With no active connected network it clears the widget
 * message. It adds the network named by T.WIFI_NAME when no saved configuration matches. It then
 * starts CredentialService on a new thread once the update interval has passed. CredentialService
 * checks the interval and its own running flag again, so starting it here is only a first filter.
 */
package com.tordenix.connectionmanager.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.tordenix.connectionmanager.Model.Model;
import com.tordenix.connectionmanager.Utils.LogHelper;
import com.tordenix.connectionmanager.Utils.T;
import com.tordenix.connectionmanager.Utils.Utils;

import java.util.Date;
import java.util.List;

public class NetworkListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection at all, so both cases clear the message.
		if(cm.getActiveNetworkInfo()== null ||
			!cm.getActiveNetworkInfo().isConnected()){
			Utils.resetWidgetMessage(context);
		}

		// registerZebraWiFiNetwork if necessary
		if (!isWifiRegistered(context)) {
			registerZebraWiFiNetwork(context);
			Utils.resetWidgetMessage(context);
		}

		// start credential service if needed.
		Model model = Model.retrieveModel(context,
				-1);
		if (model != null) {
			Long currentDate = new Date().getTime();
			// Unlike CredentialService, this check ignores whether the last update failed; after a
			// failure the alarm from errorHasHappened drives the retries.
			if (currentDate > model.getLastUpdateDate()
					+ model.getUpdateInterval()) {
				// time out is finished, so we have to update settings.
				LogHelper.d(context, "NetworkListener: Start credential service.",
						1);
				// A null wake lock and handler make CredentialService skip the release and the
				// result message.
				Thread authorizationService = new Thread(new CredentialService(
						context, null, null));

				authorizationService.start();
			} else {
				LogHelper.d(context, "NetworkListener: Update is not necessary yet."
						+ (model.getLastUpdateDate() + model
								.getUpdateInterval() - currentDate),
						1);
			}

		}
	}

	/**
	 * Compares each saved SSID, normalized by Utils.getNormilizedName, with T.WIFI_NAME. A null
	 * list counts as not registered.
	 */
	private boolean isWifiRegistered(Context context) {

		WifiManager wManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> configuredWifiNetworks = wManager
				.getConfiguredNetworks();
		if (configuredWifiNetworks != null) {
			int index = 0;
			while (index < configuredWifiNetworks.size()) {
				if (T.WIFI_NAME.equals(Utils.getNormilizedName(configuredWifiNetworks
						.get(index).SSID))) {
					LogHelper.d(context, "NetworkListener: " + T.WIFI_NAME
							+ " wifi network is registered already.",
							1);
					return true;
				}
				index++;
			}
		}

		return false;
	}

	// registerNetWorks
	private void registerZebraWiFiNetwork(Context context) {

		WifiConfiguration zebraWiFiNetwork = new WifiConfiguration();

		zebraWiFiNetwork.allowedAuthAlgorithms.set(0);
		// Android takes a network name in quotes; a bare one is read as hexadecimal.
		zebraWiFiNetwork.SSID = "\"" + T.WIFI_NAME + "\"";
		zebraWiFiNetwork.hiddenSSID = true;
		zebraWiFiNetwork.status = 2;
		zebraWiFiNetwork.allowedGroupCiphers.set(2);
		zebraWiFiNetwork.allowedGroupCiphers.set(3);
		zebraWiFiNetwork.allowedKeyManagement.set(0); // no key management
		zebraWiFiNetwork.allowedPairwiseCiphers.set(1);
		zebraWiFiNetwork.allowedPairwiseCiphers.set(2);
		zebraWiFiNetwork.allowedProtocols.set(1); // RSN
		// This later assignment overrides the true set above, so the saved configuration is not
		// marked hidden.
		zebraWiFiNetwork.hiddenSSID = false;
		WifiManager wManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// addNetwork returns -1 when the configuration is refused, and then nothing is enabled or
		// saved.
		int INetId = wManager.addNetwork(zebraWiFiNetwork);
		if (INetId != -1) {
			// Enable it so that android can connect
			wManager.setWifiEnabled(true);
			LogHelper.d(context, "INetId :" + INetId, 1);
			// Passing true also asks Android to disable the other saved networks so that this one
			// is tried.
			boolean result = wManager.enableNetwork(INetId, true);
			LogHelper.d(context, "result :" + result, 1);
			// Save it
			wManager.saveConfiguration();
		}
	}
}
