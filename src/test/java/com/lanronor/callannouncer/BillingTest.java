/*
 * Runs the billing flow from launch against a registered billing binder and the real IabHelper. It
 * checks that a purchase whose signature fails against the app's key is never saved, whether it
 * comes back from the purchase screen or from owned purchases. It also checks that the screen
 * still works when no billing service binds.
 */
package com.lanronor.callannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.android.vending.billing.BillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/**
	 * Purchase JSON that parses to this SKU. Below it is always paired with a signature that fails
	 * verification.
	 */
	private static final String REMOVE_ADS = "{\"productId\":\"callannouncer_remove_ads\",\"purchaseState\":0}";
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences("com.lanronor.callannouncer.announcer_status", 0);

	@Before
	public void setUp() {
		// Runs every AsyncTask on the calling thread, so queryInventoryAsync has finished by the
		// time Host.launch returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void removeAdsPurchaseIsRefusedUnlessSignedWithTheKey() {
		Host.registerBilling();
		MainActivity main = Host.launch().get();
		View remove = main.findViewById(R.id.remove_ads);

		remove.performClick();
		assertEquals(Billing.RC_REQUEST, shadowOf(main).getLastIntentSenderRequest().requestCode);
		// A success answer carrying the purchase, with a signature the helper's key rejects.
		Intent answer = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", REMOVE_ADS)
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		// False shows that 1 is not the pending request code. The listener stays set for the real
		// delivery on the next line.
		assertFalse(Billing.mHelper.handleActivityResult(1, Activity.RESULT_OK, answer));
		shadowOf(main).callOnActivityResult(Billing.RC_REQUEST, Activity.RESULT_OK, answer);
		assertTrue(logged("Purchase finished: IabResult: Purchase signature verification failed"));

		remove.performClick();
		// Null data with RESULT_CANCELED is reported as a user cancel.
		shadowOf(main).callOnActivityResult(Billing.RC_REQUEST, Activity.RESULT_CANCELED, null);
		assertTrue(logged("Purchase finished: IabResult: Purchase cancelled"));
		// Neither a refusal nor a cancel may set the flag or hide the button.
		assertFalse(prefs.getBoolean("remove_ads_status", false));
		assertEquals(View.VISIBLE, remove.getVisibility());
	}

	@Test
	public void ownedPurchaseIsRestoredOnlyIfSigned() {
		BillingService store = Host.registerBilling();
		// The owned purchase has a bad signature, so queryPurchases drops it and the app must
		// report the SKU as not owned.
		store.addOwnedPurchase(REMOVE_ADS, "c2lnbmF0dXJl");
		Host.launch();
		assertTrue(logged("User DOES NOT HAVE"));
		assertFalse(prefs.getBoolean("remove_ads_status", false));
	}

	@Test
	public void withoutBillingServiceTheScreenStillWorks() {
		// No billing binder is registered here. Setup is expected to finish without any inventory
		// query, checkboxes must still save, and the remove ads click must open no purchase
		// screen.
		MainActivity main = Host.launch().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logged("Setup finished."));
		assertFalse(logged("Querying inventory"));
		((CheckBox) main.findViewById(R.id.call_cb)).performClick();
		assertTrue(prefs.getBoolean("call_status", false));
		main.findViewById(R.id.remove_ads).performClick();
		assertEquals(null, shadowOf(main).getLastIntentSenderRequest());
	}

	/**
	 * Matches by prefix, because logged lines continue with the result text and code.
	 */
	private static boolean logged(String start) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.msg.startsWith(start))
				return true;
		return false;
	}
}
