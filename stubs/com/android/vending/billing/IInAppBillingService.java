/*
 * Stand-in for the Play Store's in-app billing service interface, which cannot be had here: only
 * the calls that util.IabHelper makes, and a local Binder base. Answers are Bundles keyed as
 * IabHelper reads them (RESPONSE_CODE, BUY_INTENT, INAPP_PURCHASE_DATA_LIST,
 * INAPP_DATA_SIGNATURE_LIST).
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** Null for a null binder, which is what a failed bind hands over. */
		public static IInAppBillingService asInterface(IBinder binder) {
			// Only a binder from this process yields an interface; the real stub wraps a remote
			// binder in a proxy, but here that gives null.
			return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
