/*
 * Drives the main activity under Robolectric against the stub server and checks its message text
 * and connect button in each state. The states are: first run, a scan on T.WIFI_NAME before and
 * after login, a scan on another network, a phone without an account, and the activity's Wi-Fi
 * handling on start and stop. setUp relaunches the server with its shipped data before every test,
 * so no test sees another's logins or account edits. A scan is faked by broadcasting
 * SCAN_RESULTS_AVAILABLE_ACTION and idling the main looper, so the receiver has run before the
 * assertions.
 */
package com.tordenix.connectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.tordenix.connectionmanager.Model.Model;
import com.tordenix.connectionmanager.Utils.T;
import com.tordenix.connectionmanager.Utils.Utils;
import com.tordenix.connectionmanager.services.NetworkService;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StatusScreenTest {
	private StubServerProcess server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = StubServerProcess.fresh();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void firstRunDownloadsSettingsThenScans() throws Exception {
		// A CDMA phone reports its MEID, in hexadecimal.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("A10000049A4F3C");
		// Only create() runs, so the first-run message is checked before the activity is started
		// or resumed.
		main activity = Robolectric.buildActivity(main.class).create().get();
		TextView message = activity.findViewById(R.id.message);
		assertEquals(context.getString(R.string.first_run), message.getText().toString());

		// The download runs in the background; waitFor idles the main looper between polls so the
		// posted UI updates land. It first waits for a stored update date, then for the scan
		// message.
		StubServerProcess.waitFor(() -> Model.retrieveModel(context, -1).getLastUpdateDate() != 0);
		StubServerProcess.waitFor(() -> message.getText().toString().equals(context.getString(R.string.scan_message)));

		Model model = Model.retrieveModel(context, -1);
		assertEquals("zebra-user", model.getLogin());
		assertEquals("zebra-pass", model.getPassword());
		// The texts file must hold items, and the coordinates file must hold an address from the
		// shipped hotspot list, while the coordinates archive must not be left on disk.
		assertTrue(Utils.readFileAsString(Utils.getTextsFileName(context)).contains("<item>"));
		assertTrue(Utils.readFileAsString(Utils.getCoordinatesFileName(context)).contains("Cathedral Square 1, Vilnius"));
		assertTrue(!new File(Utils.getCoordinatesArchiveName(context)).exists());
		// Every debug log line is searched so the password is never written to the log.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(T.DEBUG_MESSAGE)) {
			assertFalse(item.msg, item.msg.contains("zebra-pass"));
		}
	}

	/**
	 * setup() carries the activity through create, start and resume before the broadcast; idling
	 * the looper then runs the scan receiver and any work it posts.
	 */
	private main startWithScanResult() {
		main activity = Robolectric.buildActivity(main.class).setup().get();
		context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void scanResultOnZebraOffersLoginThenLogoffOnceOnline() throws Exception {
		// Settings and a Wi-Fi connection to T.WIFI_NAME exist before the activity starts, so the
		// first scan finds the hotspot.
		AppFixtures.downloadSettings(context);
		AppFixtures.connectWifi(context, T.WIFI_NAME);

		main activity = startWithScanResult();
		TextView message = activity.findViewById(R.id.message);
		Button button = activity.findViewById(R.id.connect);
		assertEquals(context.getString(R.string.available_message), message.getText().toString());
		assertEquals(context.getString(R.string.login), button.getText().toString());
		assertEquals(View.VISIBLE, button.getVisibility());

		// run() is called on the test thread, so whatever the service does with the gateway has
		// finished before the second activity is built.
		new NetworkService(context, true, new Handler()).run();
		activity = startWithScanResult();
		assertEquals(context.getString(R.string.connected_message), ((TextView) activity.findViewById(R.id.message)).getText().toString());
		assertEquals(context.getString(R.string.logoff), ((Button) activity.findViewById(R.id.connect)).getText().toString());
	}

	@Test
	public void scanResultOnOtherNetworkSaysNotAvailable() throws Exception {
		AppFixtures.downloadSettings(context);
		// Any SSID other than T.WIFI_NAME counts as another network.
		AppFixtures.connectWifi(context, "CoffeeShop");

		main activity = startWithScanResult();
		assertEquals(context.getString(R.string.not_available_message), ((TextView) activity.findViewById(R.id.message)).getText().toString());
		// The button is hidden with INVISIBLE, not GONE, so it keeps its place in the layout.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.connect).getVisibility());
	}

	@Test
	public void noAccountShowsServerMessageAndDisablesButton() throws Exception {
		// With an empty login and password, the server's settings answer is nok and carries this
		// message, which the activity must then show.
		server.writeAccount("", "", "hours=1");
		ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
		TextView message = controller.get().findViewById(R.id.message);
		StubServerProcess.waitFor(() -> message.getText().toString().equals("No account for this phone."));

		AppFixtures.connectWifi(context, T.WIFI_NAME);
		controller.pause().resume();
		context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// With no account, a scan on the right network keeps the message and leaves the button
		// disabled.
		assertFalse(controller.get().findViewById(R.id.connect).isEnabled());
		assertEquals("No account for this phone.", message.getText().toString());

		// Once an account arrives, the next scan result enables the button again.
		server.writeAccount("zebra-user", "zebra-pass", "hours=1");
		// The same activity, neither paused nor recreated, must pick up the new account on its
		// next scan.
		AppFixtures.downloadSettings(context);
		context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().findViewById(R.id.connect).isEnabled());
		assertEquals(context.getString(R.string.available_message), message.getText().toString());
	}

	@Test
	public void startRemovesObsoleteProfileAndStopRestoresWifi() throws Exception {
		AppFixtures.downloadSettings(context);
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// An obsolete profile and an unrelated one are stored with Wi-Fi switched off, to see what
		// starting the activity changes.
		WifiConfiguration obsolete = new WifiConfiguration();
		obsolete.SSID = T.WIFI_NAME_OBSOLETE;
		wifi.addNetwork(obsolete);
		WifiConfiguration other = new WifiConfiguration();
		other.SSID = "\"Home\"";
		wifi.addNetwork(other);
		wifi.setWifiEnabled(false);

		ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
		// Startup turns Wi-Fi on and deletes only the obsolete profile.
		assertTrue(wifi.isWifiEnabled());
		assertEquals(1, wifi.getConfiguredNetworks().size());
		assertEquals("\"Home\"", wifi.getConfiguredNetworks().get(0).SSID);

		// Stopping the activity switches Wi-Fi off again, as it was before start.
		controller.pause().stop();
		assertFalse(wifi.isWifiEnabled());
	}
}
