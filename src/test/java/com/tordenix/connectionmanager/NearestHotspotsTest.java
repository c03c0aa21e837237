/*
 * Tests the nearest-hotspots map screen. A location fix pins the three hotspots from the
 * downloaded coordinates nearest to it, plus the device, and frames them. Behind a gateway that
 * asks for a login, the screen turns Wi-Fi off while shown and back on when paused. Settings, with
 * the coordinates file, are downloaded before each test.
 */
package com.tordenix.connectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.tordenix.connectionmanager.Utils.T;
import com.tordenix.connectionmanager.activity.NearesHotspots;
import com.tordenix.connectionmanager.services.CheckInternetService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NearestHotspotsTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		StubServerProcess.fresh();
		context = RuntimeEnvironment.getApplication();
		AppFixtures.downloadSettings(context);
	}

	/**
	 * Rounds through float before scaling by 1E6, so the expected microdegrees truncate the same
	 * way as a float coordinate scaled like this.
	 */
	private static int e6(double degrees) {
		return (int) ((float) degrees * 1E6);
	}

	@Test
	public void fixPinsTheThreeNearestHotspotsAndFramesThem() throws Exception {
		NearesHotspots screen = Robolectric.buildActivity(NearesHotspots.class).setup().get();
		// A configuration change refreshes the position with a new progress dialog.
		screen.onConfigurationChanged(screen.getResources().getConfiguration());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(54.6800);
		fix.setLongitude(25.2900);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Idling delivers the fix on the main looper; after that no dialog, the progress one
		// included, may still be showing.
		shadowOf(Looper.getMainLooper()).idle();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}

		MapView map = screen.findViewById(R.id.mapview);
		List<Overlay> overlays = map.getOverlays();
		// Drawn C, B, A, then the device on top; A is the nearest, whatever the file's order.
		String[] pins = {"Cathedral Square 1, Vilnius", "Vilnius Railway Station, Geležinkelio 16",
				"Old Town Hall, Didžioji 31, Vilnius", ""};
		// Three hotspot overlays and the device's own, each holding one item.
		assertEquals(pins.length, overlays.size());
		for (int i = 0; i < pins.length; i++) {
			assertEquals(pins[i], ((ItemizedOverlay<?>) overlays.get(i)).getItem(0).getSnippet());
		}
		// The last overlay is the device, at the fix's latitude.
		assertEquals(e6(54.6800), ((ItemizedOverlay<?>) overlays.get(3)).getItem(0).getPoint().getLatitudeE6());

		// Framed on the middle of the southernmost (station) and northernmost (cathedral) points.
		assertEquals((e6(54.6720) + e6(54.6872)) / 2, map.getMapCenter().getLatitudeE6());
		assertEquals((e6(25.2797) + e6(25.2900)) / 2, map.getMapCenter().getLongitudeE6());
		// The latitude span is twice the pins' spread, which leaves a margin around them.
		assertEquals(2 * (e6(54.6872) - e6(54.6720)), map.getLatitudeSpan());
	}

	@Test
	public void wifiOffBehindTheGatewayAndBackOnWhenPaused() throws Exception {
		AppFixtures.connectWifi(context, T.WIFI_NAME);
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		ActivityController<NearesHotspots> controller = Robolectric.buildActivity(NearesHotspots.class).setup();
		// Behind the stub gateway the screen turns Wi-Fi off from a background check, so the test
		// polls.
		StubServerProcess.waitFor(() -> !wifi.isWifiEnabled());

		controller.pause();
		assertTrue(wifi.isWifiEnabled());

		// A check that reports after the screen has paused leaves Wi-Fi on.
		controller.resume().pause();
		// Joins every CheckInternetService thread still alive, so its late result is posted before
		// the looper idles.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof CheckInternetService) {
				thread.join();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(wifi.isWifiEnabled());
	}
}
