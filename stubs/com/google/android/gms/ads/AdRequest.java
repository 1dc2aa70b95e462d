/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest, which no reachable registry serves. It asks
 * for nothing: loading any request succeeds.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {

	/** The load finishes later on the main thread, as the SDK's does, and then reports. */
	void load(Runnable report) {
		new Handler(Looper.getMainLooper()).post(report);
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
