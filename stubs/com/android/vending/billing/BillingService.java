/*
 * Stand-in for the Play Store's billing service: billing and subscriptions are supported, nothing
 * is owned (unpaid) unless a test's own call adds a purchase, and a buy intent opens the store's
 * purchase screen, whose answer the host plays. Robolectric binds nothing by itself: the start and
 * the tests register this service's binder for the bind intent.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class BillingService extends Service {

	private final ArrayList<String> purchaseData = new ArrayList<String>();
	private final ArrayList<String> signatures = new ArrayList<String>();

	/** For tests only: the user owns this purchase from now on. */
	public void addOwnedPurchase(String data, String signature) {
		purchaseData.add(data);
		signatures.add(signature);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IInAppBillingService.Stub() {
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				// Answers 0 for any version and type, where Play checks them.
				return 0;
			}

			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				Intent purchase = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
				Bundle answer = new Bundle();
				// Always 0, even for an item that is already owned, which Play refuses.
				answer.putInt("RESPONSE_CODE", 0);
				answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
				return answer;
			}

			public Bundle getPurchases(int apiVersion, String packageName, String type) {
				Bundle answer = new Bundle();
				answer.putInt("RESPONSE_CODE", 0);
				// The type is ignored, and no INAPP_PURCHASE_ITEM_LIST or continuation token is
				// given, unlike Play.
				answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchaseData));
				answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures));
				return answer;
			}
		};
	}
}
