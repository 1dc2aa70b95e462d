package com.lanronor.callannouncer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanronor.callannouncer.util.IabHelper;
import com.lanronor.callannouncer.util.IabResult;
import com.lanronor.callannouncer.util.Inventory;
import com.lanronor.callannouncer.util.Purchase;

/**
 * Wraps the purchase helper for the remove-ads product. Ownership is saved as remove_ads_status in
 * the same prefs file the other components read.
 */
public class Billing {

	Activity context;
	static final String TAG = "CallAnnouncer";

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// SKU for the remove-ads product
	static final String SKU_REMOVE_ADS = "callannouncer_remove_ads";
	// The helper object
	public static IabHelper mHelper;
	/**
	 * This must match the prefs name in MainActivity and Announcer, or the flags are not shared.
	 */
	private static final String PREFS_NAME = "com.lanronor.callannouncer.announcer_status";
	private static final String REMOVE_ADS_STATUS = "remove_ads_status";
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;
	String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	// Does the user have the premium upgrade?
	boolean mIsPremium = false;

	// Does the user own the remove-ads product?
	boolean mSubscribedToRemoveAds = false;

	public Billing(Activity context) {
		this.context = context;
		prefs = context.getSharedPreferences(PREFS_NAME, 0);
		editor = prefs.edit();

	}

	public void init() {

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		Log.d(TAG, "Creating IAB helper.");
		// mHelper is static so MainActivity.onActivityResult can reach it. Each new Billing
		// replaces the helper for every caller.
		mHelper = new IabHelper(context, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				// Inventory is queried only while the flag is unset. The flag is never cleared
				// here, so once it is set the purchase is not checked again.
				if (!prefs.getBoolean(REMOVE_ADS_STATUS, false))
					mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	public void onRemoveAdsButtonClicked() {
		
		Log.d(TAG, "Launching purchase flow for remove ads.");
	
		if (mHelper.subscriptionsSupported()) {
			String payload = "";
			mHelper.launchPurchaseFlow(context, SKU_REMOVE_ADS, RC_REQUEST,
					mPurchaseFinishedListener, payload);
		}
		
		
	}

	// Listener that's called when we finish querying the items and subscriptions
	// we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				return;
			}

			Log.d(TAG, "Query inventory was successful.");


			// Do we have the infinite gas plan?
			Purchase infiniteGasPurchase = inventory.getPurchase(SKU_REMOVE_ADS);
			// A null purchase means the SKU is not owned; any owned purchase counts.
			mSubscribedToRemoveAds = (infiniteGasPurchase != null);
			Log.i(TAG, "User " + (mSubscribedToRemoveAds ? "HAS" : "DOES NOT HAVE")
					+ " infinite gas subscription.");
			if (mSubscribedToRemoveAds) {
				
				editor.putBoolean(REMOVE_ADS_STATUS,true);
				editor.commit();
				// The flag is committed first, so the UI update reads the new value.
				SplashScreen.updateUI();
				}

		}
	};
	
	/**
	 * The null check makes repeated calls harmless. Nulling the helper lets pending setup and
	 * inventory callbacks see the disposal and return.
	 */
	public void onDestroy() {
		Log.d(TAG, "Destroying helper.");
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	// Callback for when a purchase is finished
		IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

				if (result.isFailure()) {
					return;
				}

				Log.d(TAG, "Purchase successful.");

				// Only a successful result reaches this point. Other SKUs return without saving
				// anything.
				if (purchase.getSku().equals(SKU_REMOVE_ADS)) {
					Log.d(TAG, "Infinite gas subscription purchased.");
					mSubscribedToRemoveAds = true;
					updateUi();
			     } else {
					Log.e(TAG, "Infinite gas subscription not purchased.");
					return;
				}

			}
		};
	
	public void updateUi() {
		
		// commit writes synchronously, so the flag is stored before the views are hidden.
		editor.putBoolean(REMOVE_ADS_STATUS, true);
		editor.commit();
		MainActivity.updateUi();
		
	}
	
	
	
}
