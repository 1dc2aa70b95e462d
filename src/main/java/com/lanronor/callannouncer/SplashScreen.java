/*
 * Shows the splash layout for SPLASH_TIME milliseconds, then starts MainActivity and finishes
 * itself. While remove_ads_status is unset or false it requests a banner and shows it only once
 * the banner has loaded. updateUI reaches the same view and preferences through the static fields,
 * so billing can hide the banner later without holding an instance.
 */
package com.lanronor.callannouncer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Launcher. Shows the app name, with a banner while remove_ads_status is false, then opens
 * MainActivity.
 */
public class SplashScreen extends Activity {

	private static final String PREFS_NAME = "com.lanronor.callannouncer.announcer_status";
	private static final String REMOVE_ADS_STATUS = "remove_ads_status";
	static final long SPLASH_TIME = 2000;
	/**
	 * Static so that updateUI can use it. It is assigned in onCreate just before mAdView, which is
	 * why updateUI only has to check mAdView for null.
	 */
	private static SharedPreferences prefs;
	private static AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		mAdView = (AdView) findViewById(R.id.splash_ad_view);
		if (!prefs.getBoolean(REMOVE_ADS_STATUS, false)) {
			mAdView.loadAd(new AdRequest.Builder().build());
			mAdView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					// The flag is read again here because a purchase may have been saved between
					// the request and the load.
					if (!prefs.getBoolean(REMOVE_ADS_STATUS, false))
						mAdView.setVisibility(View.VISIBLE);
				}
			});
		}

		// Posts to the main looper. After 2000 ms MainActivity starts, and finish() keeps the
		// splash off the back stack, so Back from MainActivity does not return here.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				startActivity(new Intent(SplashScreen.this, MainActivity.class));
				finish();
			}
		}, SPLASH_TIME);
	}

	/**
	 * Called by Billing once it has saved remove_ads_status, so the banner goes with the flag.
	 */
	public static void updateUI() {
		if (mAdView != null && prefs.getBoolean(REMOVE_ADS_STATUS, false))
			mAdView.setVisibility(View.GONE);
	}
}
