/*
 * Wraps the store's in-app billing service, which it binds over AIDL. startSetup must run first:
 * it binds the service and, once connected, checks in-app and subscription support. After that,
 * queryInventoryAsync and launchPurchaseFlow call the bound mService. A purchase started by
 * launchPurchaseFlow completes only when the host activity passes its result to
 * handleActivityResult, which matches it by the saved request code and listener. Owned and newly
 * bought purchases both pass through verifiedPurchase, so only data whose SHA1withRSA signature
 * checks against the constructor's key becomes a Purchase. dispose unbinds the service and clears
 * the shared state.
 */
package com.lanronor.callannouncer.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service: setup, owned purchases, and the purchase flow. A
 * purchase counts only if its signature verifies with the public key given to the constructor.
 */
public class IabHelper {

	/**
	 * Codes returned by the billing service. The helper's own codes below are negative, and
	 * IabResult treats only 0 as success.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	/**
	 * The billing API version sent on every service call.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String ITEM_TYPE_SUBS = "subs";
	static final String TAG = "IabHelper";

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	boolean mSubscriptionsSupported = false;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Request code and listener of the single pending purchase. The listener is nulled once the
	 * result is handled, and a second launch overwrites both.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is kept, so the helper does not hold the caller's activity while
		// the binding lives.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds the billing service; the listener hears once the service has answered whether in-app
	 * billing is supported, or at once when nothing binds.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The setup listener is called from onServiceConnected after checkBillingSupported, not
		// when bindService returns. A later disconnection only nulls mService.
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				listener.onIabSetupFinished(checkBillingSupported());
			}

			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The package restricts this implicit bind intent to the store app. Recent Android
		// versions refuse to bind services with implicit intents.
		intent.setPackage("com.android.vending");
		logDebug("Binding billing service.");
		// When bindService returns false no connection callback will come, so the listener is told
		// here. mServiceConn is cleared so that dispose does not unbind a connection that never
		// bound.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * An in-app failure code from the service is returned unchanged. Subscription support is asked
	 * only after in-app succeeds, and a failure there just leaves mSubscriptionsSupported false.
	 * For example, in-app 0 and subs 3 give success while subscriptionsSupported() is false.
	 */
	IabResult checkBillingSupported() {
		if (mService == null)
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service bound.");
		try {
			String packageName = mContext.getPackageName();
			int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return new IabResult(response, "In-app billing not supported.");
			mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service failed during setup.");
		}
	}

	public boolean subscriptionsSupported() {
		return mSubscriptionsSupported;
	}

	/**
	 * Asks the service for owned purchases off the main thread and reports on the main thread.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// The same Inventory is filled in doInBackground and handed to the listener in
		// onPostExecute on the main thread, so the listener sees every verified purchase.
		final Inventory inv = new Inventory();
		new AsyncTask<Void, Void, IabResult>() {
			@Override
			protected IabResult doInBackground(Void... params) {
				return queryPurchases(inv);
			}

			@Override
			protected void onPostExecute(IabResult result) {
				listener.onQueryInventoryFinished(result, inv);
			}
		}.execute();
	}

	/**
	 * Runs on the background thread. The two lists are parallel: entry i is signed by
	 * signatures.get(i). An entry that fails verification is skipped rather than reported. For
	 * example, two entries where the second has a bad signature give one purchase and an OK
	 * result.
	 */
	IabResult queryPurchases(Inventory inv) {
		try {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
			int response = owned.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK)
				return new IabResult(response, "Error refreshing inventory.");
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < data.size(); i++) {
				Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
				if (purchase != null)
					inv.addPurchase(purchase);
			}
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed.");
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service failed while refreshing inventory.");
		}
	}

	/**
	 * Starts the store's purchase screen; its answer comes back through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buy.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			// Stored before the store screen opens, because handleActivityResult recognises the
			// answer only through them.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			logDebug("Launching buy intent for " + sku);
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service failed."), null);
		} catch (IntentSender.SendIntentException e) {
			// No result will arrive after a failed send, so the pending listener is dropped before
			// reporting.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
	}

	/**
	 * Returns false for any result but the pending purchase's. For that one, the listener hears
	 * success only for RESULT_OK, a success response code and a verified signature.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		// The listener is taken and cleared before it is called, so a pending purchase is reported
		// only once, even if the same result is delivered twice.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// A missing RESPONSE_CODE extra counts as OK, and missing data counts as error 6. For
		// example, RESULT_OK with null data gives response 6, misses both branches below and
		// reports "Purchase failed" with code 6. RESULT_CANCELED with null data reports code 1.
		int response = data == null ? BILLING_RESPONSE_RESULT_ERROR
				: data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		Purchase purchase = null;
		IabResult result;
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			// When verification fails the listener gets code -1003 and a null purchase.
			purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			result = purchase != null ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase verified.")
					: new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed.");
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase cancelled.");
		} else {
			result = new IabResult(response, "Purchase failed.");
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Null unless the data is signed with the key this helper was given. */
	Purchase verifiedPurchase(String data, String signature) {
		if (data == null || signature == null)
			return null;
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(data.getBytes());
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT)))
				return new Purchase(data);
		} catch (Exception e) {
			Log.e(TAG, "Cannot verify purchase: " + e);
		}
		Log.e(TAG, "Purchase refused, signature does not verify: " + data);
		return null;
	}

	public void dispose() {
		logDebug("Disposing.");
		// Unbinds only when a bind succeeded. With mPurchaseListener cleared, any later
		// handleActivityResult returns false.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	void logDebug(String msg) {
		if (mDebugLog)
			Log.d(TAG, msg);
	}
}
