/*
 * Calls Host.registerBilling before Host.launch, then reads the views of the launched MainActivity
 * and prints each option's label with on or off, followed by whether the guide, the Remove Ads
 * button and the banner are visible.
 */
package com.lanronor.callannouncer;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: `mvn -B -q test -Dtest=Start`. It launches the app as the
 * host would and prints what the settings screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Host.registerBilling();
		MainActivity main = Host.launch().get();
		// Each pair is a label id and then its checkbox id, so a checked box prints as "<label>:
		// on".
		int[][] options = { { R.id.call_txt, R.id.call_cb }, { R.id.sms_txt, R.id.sms_cb }, { R.id.battery_txt, R.id.battery_cb } };
		for (int[] option : options)
			System.out.println(((TextView) main.findViewById(option[0])).getText() + ": "
					+ (((CheckBox) main.findViewById(option[1])).isChecked() ? "on" : "off"));
		System.out.println("guide shown: " + shown(main, R.id.guide));
		System.out.println("Remove Ads button shown: " + shown(main, R.id.remove_ads));
		System.out.println("banner shown: " + shown(main, R.id.ad_view));
	}

	/**
	 * Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
	 */
	private static boolean shown(MainActivity main, int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
