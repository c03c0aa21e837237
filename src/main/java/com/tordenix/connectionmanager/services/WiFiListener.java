/*
 * Reacts to incoming broadcasts by reading the current Wi-Fi SSID and checking it against
 * T.WIFI_NAME. It then broadcasts a custom action carrying either that SSID or an empty string.
 * Every received broadcast produces exactly one outgoing broadcast.
 */
package com.tordenix.connectionmanager.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tordenix.connectionmanager.Utils.LogHelper;
import com.tordenix.connectionmanager.Utils.T;
import com.tordenix.connectionmanager.Utils.Utils;

public class WiFiListener extends BroadcastReceiver {

    public WiFiListener() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String WiFiName = getWiFiName(context);
        // Only the normalized SSID is compared, but the raw SSID is what gets sent on.
        if(T.WIFI_NAME.equals(Utils.getNormilizedName(WiFiName))){
            LogHelper.d(context, "WiFiListener.  "+
                    "the connection to " + T.WIFI_NAME + " wifi network is established.", 2);
        }
        else{
            LogHelper.d(context, "WiFiListener.  "+
                    "Another wifi network is connected. "+WiFiName, 2);
            // Clearing the name here means receivers get the same empty string as when the adapter
            // is off.
            WiFiName = "";
        }

        Intent i = new Intent();
        i.setAction("com.yzigo.custom.intent.action.change_message");
        // The extra is never null; an empty value signals that no matching network was found.
        i.putExtra("com.yzigo.custom.intent.message",WiFiName);
        context.sendBroadcast(i);
    }

    private String getWiFiName(Context context){
        // Получить доступ к текущей информации WiFi-соединении
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo;
        // Пустое имя, если Wi-Fi адаптер выключен
        String name = "";

        // With the adapter off, no connection info is read and the empty default is returned.
        if (wifiMgr.isWifiEnabled()) { // Wi-Fi адаптер включен
            wifiInfo = wifiMgr.getConnectionInfo();
            name = wifiInfo.getSSID();
        }

        return name;
    }
}
