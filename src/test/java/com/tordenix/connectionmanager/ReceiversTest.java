/*
 * Exercises the manifest's receivers through real broadcasts and the update alarm. A connectivity
 * change adds the managed Wi-Fi profile once and runs a due update. The alarm updates the settings
 * and schedules the next run after the server's interval, or a five-minute retry on failure. A
 * Wi-Fi change sends the managed name or an empty text. Each test starts a fresh stub server.
 */
package com.tordenix.connectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.tordenix.connectionmanager.Model.Model;
import com.tordenix.connectionmanager.Receiver.AlarmReceiver;
import com.tordenix.connectionmanager.Utils.T;
import com.tordenix.connectionmanager.Utils.Utils;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

/** The receivers that the manifest registers, reached through broadcasts and the alarm. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	private StubServerProcess server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = StubServerProcess.fresh();
		context = RuntimeEnvironment.getApplication();
	}

	private List<WifiConfiguration> profiles() {
		return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks();
	}

	private void broadcast(String action) {
		context.sendBroadcast(new Intent(action));
		// Idling the main looper makes the receivers run before the test checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void connectivityChangeRegistersZebraAndUpdatesWhenDue() throws Exception {
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		assertEquals(1, profiles().size());
		// Android takes a network name in quotes; a bare one would be read as hexadecimal.
		assertEquals("\"" + T.WIFI_NAME + "\"", profiles().get(0).SSID);
		// The connectivity change also clears the widget text, as the log shows.
		assertTrue(logged("IncomingReceiver: we have to change text to - ''"));
		StubServerProcess.waitFor(() -> Model.retrieveModel(context, -1).getLastUpdateDate() != 0);
		long updated = Model.retrieveModel(context, -1).getLastUpdateDate();

		// A second change finds the profile, and the next update is not due yet.
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		// Gives any update this broadcast might start time to run, so an unchanged date means none
		// did.
		Thread.sleep(300);
		assertEquals(1, profiles().size());
		assertEquals(updated, (long) Model.retrieveModel(context, -1).getLastUpdateDate());
	}

	private ShadowAlarmManager.ScheduledAlarm fireAlarm() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// Firing the pending operation and idling runs AlarmReceiver's onReceive on the main
		// looper.
		alarms.peekNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ShadowPowerManager.getLatestWakeLock());
		// The wake lock is released when the update thread ends, so its release marks the update
		// as done.
		StubServerProcess.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
		return alarms.peekNextScheduledAlarm();
	}

	@Test
	public void updateAlarmUpdatesSettingsAndSetsTheNextAfterTheServersInterval() throws Exception {
		// A zero delay makes the alarm due at once.
		new AlarmReceiver().setAlarm(context, 0L);
		ShadowAlarmManager.ScheduledAlarm next = fireAlarm();

		assertEquals("zebra-user", Model.retrieveModel(context, -1).getLogin());
		long delay = next.getTriggerAtMs() - System.currentTimeMillis();
		// The next alarm is 12 hours out, the interval in the stub server's settings; the 60 s
		// window allows for the time the update took.
		assertTrue(delay > 12 * 3600000L - 60000 && delay <= 12 * 3600000L);
	}

	@Test
	public void failedUpdateRetriesInFiveMinutes() throws Exception {
		new AlarmReceiver().setAlarm(context, 0L);
		server.stop();
		ShadowAlarmManager.ScheduledAlarm next = fireAlarm();

		assertEquals(0L, (long) Model.retrieveModel(context, -1).getLastUpdateDate());
		long delay = next.getTriggerAtMs() - System.currentTimeMillis();
		// The retry comes five minutes, 300000 ms, after the failure, with a minute allowed for
		// the run.
		assertTrue(delay > 240000 && delay <= 300000);

		// An archive that can't be unpacked fails the update too, and is fetched again on the retry.
		server.start();
		File coordinates = new File(Utils.getCoordinatesFileName(context));
		// A directory at the coordinates file's path keeps the archive from being unpacked.
		assertTrue(coordinates.mkdirs());
		next = fireAlarm();
		assertEquals(0L, (long) Model.retrieveModel(context, -1).getLastUpdateDate());
		delay = next.getTriggerAtMs() - System.currentTimeMillis();
		assertTrue(delay > 240000 && delay <= 300000);
		// With the directory gone, the next alarm fetches the archive again and unpacks it.
		assertTrue(coordinates.delete());
		fireAlarm();
		assertTrue(Utils.readFileAsString(coordinates.getPath()).contains("Cathedral Square 1, Vilnius"));
	}

	@Test
	public void wifiChangeSendsTheZebraNameOrNothing() {
		AppFixtures.connectWifi(context, T.WIFI_NAME);
		broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION);
		assertTrue(logged("IncomingReceiver: we have to change text to - '\"Zebra\"'"));

		ShadowLog.clear();
		AppFixtures.connectWifi(context, "CoffeeShop");
		broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION);
		assertTrue(logged("IncomingReceiver: we have to change text to - ''"));
		// A foreign network's name is never sent; the empty text takes its place.
		assertFalse(logged("IncomingReceiver: we have to change text to - 'CoffeeShop'"));
	}

	private static boolean logged(String message) {
		// Matches the whole message under the app's tag, not a substring.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(T.DEBUG_MESSAGE)) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}
}
