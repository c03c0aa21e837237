/*
 * Drives a settings download against the stub server and reads the update interval back from a
 * newly retrieved model. It then checks that the model's preferences survive a save and retrieve,
 * and what the model reads from stored text that isn't a number.
 */
package com.tordenix.connectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordenix.connectionmanager.Model.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the settings update: the server's interval, and the model's save and restore. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Rewrites the account file, which the running server rereads on each request, so one server
	 * serves every call; the result is in milliseconds.
	 */
	private long intervalAfterUpdate(StubServerProcess server, String interval) throws Exception {
		server.writeAccount("zebra-user", "zebra-pass", interval);
		AppFixtures.downloadSettings(context);
		return Model.retrieveModel(context, -1).getUpdateInterval();
	}

	@Test
	public void intervalAddsItsPartsAndFallsBackToThirtySeconds() throws Exception {
		StubServerProcess server = StubServerProcess.fresh();
		// 1 day, 2 hours and 3 minutes give (24 + 2) * 60 + 3 = 1563 minutes, or 93,780,000 ms.
		assertEquals(((24 + 2) * 60 + 3) * 60000L, intervalAfterUpdate(server, "days=1\nhours=2\nminutes=3"));
		// A part that doesn't parse counts as zero.
		assertEquals(5 * 60000L, intervalAfterUpdate(server, "hours=two\nminutes=5"));
		// All parts zero give 30,000 ms, not zero.
		assertEquals(30000L, intervalAfterUpdate(server, "days=0\nhours=0\nminutes=0"));
	}

	@Test
	public void modelKeepsLogOffUrlAndFallsBackOnNumbersThatDoNotParse() {
		Model model = Model.retrieveModel(context, -1);
		model.setLogOff("http://127.0.0.1:1/gateway/logoff");
		model.savePreferences(context);
		assertEquals("http://127.0.0.1:1/gateway/logoff", Model.retrieveModel(context, -1).getLogOff());

		SharedPreferences prefs = context.getSharedPreferences("com.tordenix.connectionmanager.connectionManager", Context.MODE_PRIVATE);
		// The stored preference is not the plain URL, yet the model gives the URL back unchanged.
		assertNotEquals("http://127.0.0.1:1/gateway/logoff", prefs.getString("log.off.message.-1", null));
		// Keys end in the model id, here -1. These values skip savePreferences, and commit writes
		// them at once, so the next retrieve reads them.
		prefs.edit().putString("last.update.date.-1", "soon").putString("last.update.interval.-1", "").commit();
		model = Model.retrieveModel(context, -1);
		assertEquals(0L, (long) model.getLastUpdateDate());
		assertEquals(300001L, (long) model.getUpdateInterval());
	}
}
