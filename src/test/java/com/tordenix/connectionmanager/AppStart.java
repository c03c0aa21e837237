/*
 * A manual run that launches the app through its launcher intent against a fresh stub server. It
 * waits for the first settings update and scan to finish, then prints the tabs, the status message
 * and the connect button's state. It asserts nothing; the output is for reading.
 */
package com.tordenix.connectionmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.tordenix.connectionmanager.Model.Model;
import com.tordenix.connectionmanager.activity.CustomTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, against the stub server, and prints its screen after the first
 * run: mvn -q test -Dtest=AppStart (the test command does not run it).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		StubServerProcess.fresh();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup drives the host through create, start and resume, as a real launch would.
		CustomTabActivity host = Robolectric.buildActivity(CustomTabActivity.class, launch).setup().get();

		// Robolectric's TabHost does not start a tab's activity: the host's part is done here.
		TabHost tabs = host.getTabHost();
		String[] titles = {context.getString(R.string.tab1_title), context.getString(R.string.tab2_title), context.getString(R.string.tab3_title)};
		// The first tab's content intent names the status screen; building from it matches what
		// that tab would start.
		Intent statusTab = shadowOf(shadowOf(tabs).getSpecByTag(titles[0])).getContentAsIntent();
		main status = Robolectric.buildActivity(main.class, statusTab).setup().get();
		TextView message = status.findViewById(R.id.message);
		// Both must hold: the update has stored its date and the screen has moved on to the scan
		// message.
		StubServerProcess.waitFor(() -> Model.retrieveModel(context, -1).getLastUpdateDate() != 0
				&& message.getText().toString().equals(context.getString(R.string.scan_message)));

		Button button = status.findViewById(R.id.connect);
		StringBuilder labels = new StringBuilder("Tabs:");
		for (String title : titles) {
			labels.append(" [").append(shadowOf(shadowOf(tabs).getSpecByTag(title)).getIndicatorLabel()).append("]");
		}
		System.out.println(labels);
		System.out.println("Status after the first run: " + message.getText());
		// Hidden and disabled are printed only when they apply, so a plain button prints just its
		// label.
		System.out.println("Button: " + button.getText() + (button.getVisibility() == View.VISIBLE ? "" : " (hidden)")
				+ (button.isEnabled() ? "" : " (disabled)"));
	}
}
