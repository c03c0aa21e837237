/*
 * Drives the status screen's connect button against the stub gateway: a login and a logoff that
 * succeed, a login the gateway rejects and one where it can't be reached. Each test starts from a
 * fresh stub server, downloaded settings holding the account, and Wi-Fi connected to the managed
 * network with a scan already handled.
 */
package com.tordenix.connectionmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.tordenix.connectionmanager.Model.Model;
import com.tordenix.connectionmanager.Utils.T;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Login and logoff through the status screen's button, against the stub gateway. */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
	private StubServerProcess server;
	private Context context;
	private main activity;
	private TextView message;
	private Button button;

	@Before
	public void setUp() throws Exception {
		server = StubServerProcess.fresh();
		context = RuntimeEnvironment.getApplication();
		AppFixtures.downloadSettings(context);
		AppFixtures.connectWifi(context, T.WIFI_NAME);
		activity = Robolectric.buildActivity(main.class).setup().get();
		// Once the main looper idles, the screen processes the scan and shows the network's login
		// state before any click.
		context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		message = activity.findViewById(R.id.message);
		button = activity.findViewById(R.id.connect);
	}

	private void clickAndWaitFor(int text) throws Exception {
		button.performClick();
		// The click starts a background thread, so the test polls for the message rather than
		// idling once.
		StubServerProcess.waitFor(() -> message.getText().toString().equals(context.getString(text)));
	}

	@Test
	public void loginWithStoredAccountConnects() throws Exception {
		button.performClick();
		// The connecting message is set on the click itself, before the gateway answers.
		assertEquals(context.getString(R.string.connecting), message.getText().toString());
		StubServerProcess.waitFor(() -> message.getText().toString().equals(context.getString(R.string.connected_message)));
		assertEquals(context.getString(R.string.logoff), button.getText().toString());
		// The stored logoff address is the status URL with "status" replaced by "logoff", ending
		// in "/gateway/logoff".
		assertEquals(T.CONNECT_URL.replace("status", "logoff"),
				Model.retrieveModel(context, -1).getLogOff());
	}

	@Test
	public void loginWithWrongPasswordIsRejected() throws Exception {
		// Changes the account on the stub server so that the stored password no longer matches.
		server.writeAccount("zebra-user", "changed", "hours=1");
		clickAndWaitFor(R.string.regected_message);
	}

	@Test
	public void loginWithGatewayDownSaysNotConnected() throws Exception {
		// With the stub server stopped, the gateway cannot be reached.
		server.stop();
		clickAndWaitFor(R.string.not_connected_message);
	}

	@Test
	public void logoffDisconnectsAndRescans() throws Exception {
		clickAndWaitFor(R.string.connected_message);
		clickAndWaitFor(R.string.disconnected);

		// The rescan finds the gateway asking for a login again.
		context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.available_message), message.getText().toString());
		assertEquals(context.getString(R.string.login), button.getText().toString());
	}
}
