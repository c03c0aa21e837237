/*
 * Checks the Info tab built from the texts file that the settings download stored: its intro, its
 * headings and items, which items open, and the SMS and call buttons that some items carry. Each
 * test downloads fresh settings and clears the process-wide text cache so that the screen reads
 * the new file.
 */
package com.tordenix.connectionmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.tordenix.connectionmanager.Model.Model;
import com.tordenix.connectionmanager.activity.Info;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Info tab over the texts file that the settings update downloaded from the stub server. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {
	private Context context;
	private ExpandableListView list;
	private ExpandableListAdapter adapter;
	private Info info;

	@Before
	public void setUp() throws Exception {
		StubServerProcess.fresh();
		context = RuntimeEnvironment.getApplication();
		AppFixtures.downloadSettings(context);
		// The texts are cached once per process; a new process starts without them.
		Field cache = Model.class.getDeclaredField("resources");
		cache.setAccessible(true);
		// resources is a static field, so the target object is null, and setting it to null clears
		// the cache.
		cache.set(null, null);
		info = Robolectric.buildActivity(Info.class).setup().get();
		list = info.findViewById(R.id.list);
		adapter = list.getExpandableListAdapter();
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void showsIntroAndVisibleItemsUnderTheirHeadings() {
		assertEquals("Zebra Wi-Fi: your plan and how to reach us.", text(info.getWindow().getDecorView(), R.id.rate_plan_intro));
		// Items 1-3 of the file fall under the first heading, 4-6 under the second; item 3 is hidden.
		String[] rows = {"Rate plans", "Day pass", "Month pass", "Options", "Roaming", "Support"};
		// Headings and items are all group rows, six in all.
		assertEquals(rows.length, adapter.getGroupCount());
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i], text(adapter.getGroupView(i, false, null, list), R.id.title));
		}
		// A heading row has no children, so it cannot open.
		assertEquals(0, adapter.getChildrenCount(0));

		list.expandGroup(1);
		list.expandGroup(4);
		// The test expects group 1 to be closed once group 4 has been expanded after it.
		assertEquals(false, list.isGroupExpanded(1));
		View roaming = adapter.getChildView(4, 0, true, null, list);
		assertEquals("Your Zebra account works at partner hotspots abroad.", text(roaming, R.id.message));
		// The roaming item's action button is GONE rather than INVISIBLE, so it takes no space.
		assertEquals(View.GONE, roaming.findViewById(R.id.send_sms).getVisibility());
	}

	@Test
	public void smsAndCallButtons() {
		View day = adapter.getChildView(1, 0, true, null, list);
		assertEquals("Unlimited Wi-Fi at every Zebra hotspot for 24 hours.\nOrder it by SMS.", text(day, R.id.message));
		Button sms = day.findViewById(R.id.send_sms);
		assertEquals(context.getString(R.string.send_sms), sms.getText().toString());
		sms.performClick();
		// Robolectric's SmsManager records the last message instead of sending it, so its
		// destination and text can be checked.
		assertEquals("1234", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("DAY", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertEquals(context.getString(R.string.sms_sent_message), ShadowToast.getTextOfLatestToast());

		// The same send_sms view, relabelled, is the call button of group 5, which starts a call
		// instead.
		Button call = adapter.getChildView(5, 0, true, null, list).findViewById(R.id.send_sms);
		assertEquals(context.getString(R.string.call), call.getText().toString());
		call.performClick();
		// The call intent is recorded, not dispatched, and is read back from the activity's
		// shadow.
		Intent started = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, started.getAction());
		assertEquals("tel:+37060000000", started.getDataString());
	}
}
