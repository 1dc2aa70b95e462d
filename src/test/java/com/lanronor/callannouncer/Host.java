/*
 * Test helper shared by the test classes. registerBilling must run before launch so the app's bind
 * reaches a service. launch runs the real splash timer, then builds MainActivity from the intent
 * the splash started. It idles the main looper so that work MainActivity posted during setup has
 * run when launch returns.
 */
package com.lanronor.callannouncer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.android.providers.contacts.ContactsProvider;
import com.android.vending.billing.BillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Plays the part of the Android host that Robolectric leaves out: it binds the billing stand-in,
 * registers the contacts stand-in, and starts the app from its launcher as the system would.
 */
class Host {

	static BillingService registerBilling() {
		BillingService service = Robolectric.setupService(BillingService.class);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Keyed on the exact action and package that IabHelper.startSetup binds with, so the
		// helper receives this service's binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", BillingService.class.getName()), service.onBind(bind));
		return service;
	}

	/** Registers the contacts stand-in with these contacts, each as id, name, number. */
	static void contacts(String[]... rows) {
		// Rows sharing an id become several numbers of one contact, as ContactDetailMatchTaskTest
		// does with id 2.
		ContactsProvider provider = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		for (String[] row : rows) {
			ContentValues values = new ContentValues();
			values.put(Phone.CONTACT_ID, row[0]);
			values.put(Phone.DISPLAY_NAME, row[1]);
			values.put(Phone.NUMBER, row[2]);
			provider.insert(Phone.CONTENT_URI, values);
		}
	}

	/** Launches SplashScreen, waits out the splash, then starts the activity it asked for. */
	static ActivityController<MainActivity> launch() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Advancing by exactly SPLASH_TIME fires the splash's delayed runnable, which records the
		// MainActivity intent read below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashScreen.SPLASH_TIME));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup();
		// Runs what MainActivity posted while it was being set up.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}
}
