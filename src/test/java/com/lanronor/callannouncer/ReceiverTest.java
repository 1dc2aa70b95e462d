/*
 * Tests Receiver's announcements by sending broadcasts to the app package, with contact Asha at
 * 98765-43210 and a speech language available. A phone-state broadcast starts listening for call
 * states. RINGING then speaks the caller, starts Announcer, silences the ringer and raises music,
 * and OFFHOOK undoes all of it. SMS and battery broadcasts each speak one sentence. Every
 * announcement needs its preferences option on, and speech is read only after spoken() plays the
 * engine's init.
 */
package com.lanronor.callannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("com.lanronor.callannouncer.announcer_status", Context.MODE_PRIVATE);
	private final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

	@Before
	public void setUp() {
		// On its last ten digits this matches the caller +919876543210 used below.
		Host.contacts(new String[] { "1", "Asha", "98765-43210" });
		// Makes the default locale available to the speech shadow before anything is spoken.
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
	}

	@Test
	public void ringingCallIsAnnouncedUntilAnswered() {
		prefs.edit().putBoolean("call_status", true).commit();
		// The broadcast comes first because ringer() reads the manager of the receiver this
		// delivery set up.
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		AudioManager audio = ringer();
		// The music volume is recorded before the call, to check it is restored after answering.
		int music = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+919876543210");

		// While ringing, the sentence is expected 15 times.
		assertEquals(Collections.nCopies(15, "You have a call from Asha."), spoken());
		assertEquals(Announcer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(prefs.getBoolean("ring_status", false));
		// During the announcement ring is 0 and music is 20; after answering, ring returns to 5
		// and music to its recorded value.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(20, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "+919876543210");
		assertEquals(Announcer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(music, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// After answering, ring_status is false and calling is true; IDLE then clears calling.
		assertFalse(prefs.getBoolean("ring_status", true));
		assertTrue(prefs.getBoolean("calling", false));

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertFalse(prefs.getBoolean("calling", true));

		// Once idle, the listener is gone: the next call is the next broadcast's
		ShadowTextToSpeech.reset();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+919876543210");
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	@Test
	public void unknownCallerIsSpokenDigitByDigit() {
		prefs.edit().putBoolean("call_status", true).commit();
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		ringer();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+1555");
		// An unknown number is spoken with a space between its characters, so each digit is read
		// on its own. An empty number leaves nothing before the period.
		assertEquals("You have a call from + 1 5 5 5.", spoken().get(0));

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		// After IDLE the listener is gone, so a new broadcast and ringer are needed for the second
		// call.
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		ringer();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "");
		assertEquals("You have a call from .", spoken().get(0));
	}

	@Test
	public void smsIsAnnouncedOnceUnlessCalling() {
		prefs.edit().putBoolean("sms_status", true).commit();
		broadcast(sms());
		// One message gives one sentence. With calling true, no speech engine may be created at
		// all.
		assertEquals(Collections.singletonList("You received message from Asha."), spoken());

		ShadowTextToSpeech.reset();
		prefs.edit().putBoolean("calling", true).commit();
		app.sendBroadcast(sms().setPackage(app.getPackageName()));
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	@Test
	public void batteryLowAndOkayAreAnnounced() {
		prefs.edit().putBoolean("battery_status", true).commit();
		broadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		// spoken() reads only the latest engine, and each list holds a single sentence, so each
		// battery broadcast is spoken through its own engine.
		assertEquals(Collections.singletonList("Your phone's battery level is too low. Please plugin to charge."), spoken());
		broadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		assertEquals(Collections.singletonList("Your phone's battery level is okay again."), spoken());
	}

	@Test
	public void optionsOffAnnounceNothing() {
		// With every option off, the ringer stays at 5, no engine is created and no service is
		// started.
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		AudioManager audio = ringer();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+919876543210");
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
		broadcast(sms());
		broadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void serviceRunningIsReadFromActivityManager() {
		// A broadcast is delivered first, so the Receiver has run before its static check is
		// called.
		broadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, Announcer.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
		// Matches by class name against the running services list: Announcer is listed and gives
		// true, SplashScreen is not and gives false.
		assertTrue(Receiver.isServiceRunning(Announcer.class.getName()));
		assertFalse(Receiver.isServiceRunning(SplashScreen.class.getName()));
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent.setPackage(app.getPackageName()));
		// Idling the main looper delivers the broadcast to the receivers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Robolectric keeps volumes per AudioManager, where a phone keeps them in the system: this
	 * plays the system's ringer at 5 through the manager the Receiver's listener reads.
	 */
	private AudioManager ringer() {
		// The max is set to 25 so that the ring level of 5, and the music level of 20 expected
		// later, fit below it.
		AudioManager audio = ((Receiver) shadowOf(app).getRegisteredReceivers().get(0).broadcastReceiver).manager;
		shadowOf(audio).setStreamMaxVolume(25);
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		return audio;
	}

	/** Plays the speech engine's start, then returns what the Receiver spoke. */
	private static List<String> spoken() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Speech is requested before the engine starts, so onInit with SUCCESS is played before
		// the spoken list is read.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return shadowOf(tts).getSpokenTextList();
	}

	/** An SMS_RECEIVED broadcast with one 3GPP SMS-DELIVER PDU from +919876543210 saying "Hi". */
	private static Intent sms() {
		byte[] pdu = { 0x00, 0x04, 0x0C, (byte) 0x91, 0x19, (byte) 0x89, 0x67, 0x45, 0x23, 0x01, 0x00, 0x00,
				0x62, 0x21, 0x51, 0x22, 0x00, 0x00, 0x00, 0x02, (byte) 0xC8, 0x34 };
		// The pdus extra carries an Object array of byte arrays, the SMS_RECEIVED format.
		return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu });
	}
}
