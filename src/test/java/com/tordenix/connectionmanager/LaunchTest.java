/*
 * Launches the app as the launcher would and checks that it shows three tabs, each with a label,
 * an icon and its screen. It also checks that launching schedules the first settings-update alarm
 * for AlarmReceiver.
 */
package com.tordenix.connectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import com.tordenix.connectionmanager.Receiver.AlarmReceiver;
import com.tordenix.connectionmanager.activity.CustomTabActivity;
import com.tordenix.connectionmanager.activity.Info;
import com.tordenix.connectionmanager.activity.NearesHotspots;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherShowsThreeTabsAndSetsUpdateAlarm() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		CustomTabActivity host = Robolectric.buildActivity(CustomTabActivity.class, launch).setup().get();

		TabHost tabs = host.getTabHost();
		String[] titles = {context.getString(R.string.tab1_title), context.getString(R.string.tab2_title), context.getString(R.string.tab3_title)};
		// Screens in tab order: status, Info, nearest hotspots.
		Class<?>[] screens = {main.class, Info.class, NearesHotspots.class};
		for (int i = 0; i < 3; i++) {
			TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(titles[i]);
			assertEquals(titles[i], shadowOf(spec).getIndicatorLabel());
			assertNotNull(shadowOf(spec).getIndicatorIcon());
			assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}

		// Only the alarm's trigger time and target are read; the test does not fire it.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertNotNull(alarm);
		long delay = alarm.getTriggerAtMs() - System.currentTimeMillis();
		// A trigger set 300000 ms after launch passes as long as no more than 10 s pass before
		// this check.
		assertTrue(delay > 290000 && delay <= 300001);
		// The pending operation's saved intent names AlarmReceiver, so firing it reaches that
		// receiver.
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
