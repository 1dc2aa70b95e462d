/*
 * Stand-in for the Google Mobile Ads SDK's banner view: a plain text view that the layout styles
 * as the banner. Loading reports onAdLoaded to its listener; a destroyed banner hides and loads
 * no more.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

	private AdListener listener;
	private boolean destroyed;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		request.load(new Runnable() {
			public void run() {
				if (listener != null && !destroyed)
					listener.onAdLoaded();
			}
		});
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void destroy() {
		destroyed = true;
		setVisibility(GONE);
	}
}
