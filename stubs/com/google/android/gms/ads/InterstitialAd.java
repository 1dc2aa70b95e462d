/*
 * Stand-in for the Google Mobile Ads SDK's full-screen ad. Loading reports onAdLoaded to its
 * listener; show() opens a plain dialog with the word "Ad".
 */
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;

public class InterstitialAd {

	private final Context context;
	private AdListener listener;
	private String adUnitId;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		request.load(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onAdLoaded();
			}
		});
	}

	public void show() {
		// Opens even before any load, where the SDK shows nothing until a load finishes.
		new AlertDialog.Builder(context).setTitle(adUnitId).setMessage("Ad").show();
	}
}
