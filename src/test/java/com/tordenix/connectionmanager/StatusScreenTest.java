package com.tordenix.connectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.tordenix.connectionmanager.Model.Model;
import com.tordenix.connectionmanager.Utils.Utils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
		main activity = Robolectric.buildActivity(main.class).create().get();
		TextView message = activity.findViewById(R.id.message);
		assertEquals(context.getString(R.string.first_run), message.getText().toString());

		StubServerProcess.waitFor(() -> Model.retrieveModel(context, -1).getLastUpdateDate() != 0);
		StubServerProcess.waitFor(() -> message.getText().toString().equals(context.getString(R.string.scan_message)));

		Model model = Model.retrieveModel(context, -1);
		assertEquals("zebra-user", model.getLogin());
		assertEquals("zebra-pass", model.getPassword());
		assertTrue(Utils.readFileAsString(Utils.getTextsFileName(context)).contains("<item>"));
		assertTrue(Utils.readFileAsString(Utils.getCoordinatesFileName(context)).contains("Cathedral Square 1, Vilnius"));
		assertTrue(!new File(Utils.getCoordinatesArchiveName(context)).exists());
	}
}
