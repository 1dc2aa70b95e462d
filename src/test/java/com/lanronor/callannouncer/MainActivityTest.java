/*
 * Tests the launch path and MainActivity's settings screen through Host.launch, using the shared
 * preferences file as the record of state. That state covers saved checkbox options, the guide
 * overlay's remove_guide flag, and remove_ads_status, which removes the banner, the remove-ads
 * button and the dialog. Robolectric starts each test with fresh application state, so preferences
 * are empty unless a test writes them.
 */
package com.lanronor.callannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences("com.lanronor.callannouncer.announcer_status", Context.MODE_PRIVATE);

	@Test
	public void launchShowsSplashThenOpensSettings() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// idle runs pending work without advancing the clock, so the 2000 ms runnable has not
		// fired yet. With no flag set, the banner is expected to show while the splash is still
		// up.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_ad_view).getVisibility());
		assertFalse(splash.isFinishing());

		// Advancing by SPLASH_TIME fires the runnable: MainActivity is started and the splash is
		// finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashScreen.SPLASH_TIME));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void settingsShowSavedOptionsInHeroFont() {
		// Only sms_status is set before launch, so only that box may start checked.
		prefs.edit().putBoolean("sms_status", true).commit();
		MainActivity main = Host.launch().get();

		assertFalse(box(main, R.id.call_cb).isChecked());
		assertTrue(box(main, R.id.sms_cb).isChecked());
		assertFalse(box(main, R.id.battery_cb).isChecked());
		// Each option label is expected to use the Hero.otf typeface.
		for (int label : new int[] { R.id.call_txt, R.id.sms_txt, R.id.battery_txt })
			assertEquals("Hero.otf", shadowOf(((TextView) main.findViewById(label)).getTypeface()).getFontDescription().getFamilyName());
	}

	@Test
	public void tappedOptionsAreSavedAndShownAgain() {
		MainActivity main = Host.launch().get();
		for (int id : new int[] { R.id.call_cb, R.id.sms_cb, R.id.battery_cb })
			box(main, id).performClick();
		assertTrue(prefs.getBoolean("call_status", false));
		assertTrue(prefs.getBoolean("sms_status", false));
		assertTrue(prefs.getBoolean("battery_status", false));

		// Unchecking is saved too; a second launch must read all three states back.
		box(main, R.id.sms_cb).performClick();
		MainActivity again = Host.launch().get();
		assertTrue(box(again, R.id.call_cb).isChecked());
		assertFalse(box(again, R.id.sms_cb).isChecked());
		assertTrue(box(again, R.id.battery_cb).isChecked());
	}

	@Test
	public void guideHidesOnTapOrFirstBackAndStaysHidden() {
		MainActivity main = Host.launch().get();
		View guide = main.findViewById(R.id.guide);
		assertEquals(View.VISIBLE, guide.getVisibility());
		guide.performClick();
		assertEquals(View.GONE, guide.getVisibility());
		assertEquals(View.GONE, Host.launch().get().findViewById(R.id.guide).getVisibility());

		// Clearing the preferences brings the guide back. The first Back then hides it and saves
		// remove_guide instead of finishing, and the second Back finishes.
		prefs.edit().clear().commit();
		main = Host.launch().get();
		main.onBackPressed();
		assertEquals(View.GONE, main.findViewById(R.id.guide).getVisibility());
		assertFalse(main.isFinishing());
		assertTrue(prefs.getBoolean("remove_guide", false));
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void adsShowUntilRemoved() {
		ActivityController<MainActivity> controller = Host.launch();
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.ad_view).getVisibility());
		// With ads on, exactly one dialog shows at launch, and pause then resume must not show a
		// second one.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.ad_view).getVisibility());

		prefs.edit().putBoolean("remove_ads_status", true).commit();
		// Clears the earlier dialog so the count for this launch starts at zero.
		ShadowDialog.reset();
		MainActivity main = Host.launch().get();
		// With the flag saved before launch, the banner, the remove-ads button and the dialog must
		// all be absent.
		assertEquals(View.GONE, main.findViewById(R.id.ad_view).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.remove_ads).getVisibility());
		assertEquals(0, ShadowDialog.getShownDialogs().size());
	}

	private static CheckBox box(MainActivity main, int id) {
		return (CheckBox) main.findViewById(id);
	}
}
