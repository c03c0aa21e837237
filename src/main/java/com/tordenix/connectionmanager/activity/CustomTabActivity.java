/*
 * Builds the app's three-tab screen, one tab each for the main, Info and NearesHotspots
 * activities, each started from an Intent inside the TabHost. Each time onCreate runs, it also
 * sets the AlarmReceiver alarm using the update interval from Utils.
 */
package com.tordenix.connectionmanager.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.tordenix.connectionmanager.R;
import com.tordenix.connectionmanager.Receiver.AlarmReceiver;
import com.tordenix.connectionmanager.Utils.Utils;
import com.tordenix.connectionmanager.main;

public class CustomTabActivity extends TabActivity
{    
    AlarmReceiver alarm = new AlarmReceiver();
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabhost);

        TabHost tabHost = getTabHost();
        // This runs on every creation of the activity, including re-creation, not just the first
        // launch.
        alarm.setAlarm(this, Utils.getUpdateInterval(this));

        // The same string resource serves as both the tab's tag and its visible label.
        TabHost.TabSpec tabSpec1 = tabHost.newTabSpec(getResources().getString(R.string.tab1_title));
        tabSpec1.setIndicator(getResources().getString(R.string.tab1_title), getResources().getDrawable(R.drawable.tab1_selector));
        Intent intent = new Intent(this, main.class);
        tabSpec1.setContent(intent);

        TabHost.TabSpec tabSpec2 = tabHost.newTabSpec(getResources().getString(R.string.tab2_title));
        tabSpec2.setIndicator(getResources().getString(R.string.tab2_title), getResources().getDrawable(R.drawable.tab2_selector));
        intent = new Intent(this, Info.class);
        tabSpec2.setContent(intent);

        TabHost.TabSpec tabSpec3 = tabHost.newTabSpec(getResources().getString(R.string.tab3_title));
        tabSpec3.setIndicator(getResources().getString(R.string.tab3_title), getResources().getDrawable(R.drawable.tab3_selector));
        intent = new Intent(this, NearesHotspots.class);
        tabSpec3.setContent(intent);
        
        // The tabs appear in the order they are added, and the first one added is the one shown on
        // entry.
        tabHost.addTab(tabSpec1);
        tabHost.addTab(tabSpec2);
        tabHost.addTab(tabSpec3);
    }
}
