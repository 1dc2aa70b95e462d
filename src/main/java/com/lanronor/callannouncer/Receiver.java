/*
 * Speaks announcements through text-to-speech for incoming SMS, low or okay battery broadcasts and
 * ringing calls, each switched on by its own boolean in a private preferences file. onReceive
 * reads the switches, builds the announce text and creates a TextToSpeech whose onInit callback
 * calls speakOut. For calls it registers a PhoneStateListener that, on ringing, starts the
 * Announcer service, silences the ringer and raises music volume, then restores both on offhook or
 * idle. The CALLING preference, written by that listener, keeps SMS and repeated call
 * announcements quiet while a call is in progress.
 */
package com.lanronor.callannouncer;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public class Receiver extends BroadcastReceiver implements TextToSpeech.OnInitListener {
	private SharedPreferences prefs;
	/**
	 * Keys in the shared preferences file: RING_STATUS is true while a call announcement is
	 * playing, and CALLING is true from offhook until idle.
	 */
	private static final String PREFS_NAME = "com.lanronor.callannouncer.announcer_status";
	private static final String RING_STATUS = "ring_status";
	private static final String CALL_STATUS = "call_status";
	private static final String SMS_STATUS = "sms_status";
	private static final String BATTERY_STATUS = "battery_status";
	private static final String CALLING = "calling";
	private TelephonyManager telephony;
	private SharedPreferences.Editor edit;
	private TextToSpeech tts;
	private Context ttsContext;
	private String announce;
	AudioManager manager;
	static Context mContext;
	/**
	 * These mark this receiver instance as handling an SMS or battery announcement, so its
	 * listener and speakOut never treat that speech as a call announcement.
	 */
	private boolean isSMS = false;
	private boolean isBattery = false;
	private boolean isSmsChecked;
	private boolean isBatteryChecked;
	/**
	 * Saved when ringing starts and written back by the same listener instance on offhook or idle.
	 */
	private int ringVolume;
	private int musicVolume;

	@Override
	public void onReceive(final Context context, Intent intent) {

		mContext = context;
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		edit = prefs.edit();
		isSmsChecked = prefs.getBoolean(SMS_STATUS, false);
		isBatteryChecked = prefs.getBoolean(BATTERY_STATUS, false);

		// If the package lookup throws, ttsContext and manager stay unset for this broadcast.
		try {
			ttsContext = context.createPackageContext(
					"com.lanronor.callannouncer", 0);
			manager = (AudioManager) ttsContext.getSystemService(
					Context.AUDIO_SERVICE);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String action = intent.getAction();
		if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
			if (isSmsChecked) {
				// While CALLING is true, meaning during a call, the SMS is not announced.
				if (!prefs.getBoolean(CALLING, false)) {
					Object[] messages = (Object[]) intent.getExtras().get(
							"pdus");
					SmsMessage[] smsMessage = new SmsMessage[messages.length];

					for (int n = 0; n < messages.length; n++) {
						smsMessage[n] = SmsMessage
								.createFromPdu((byte[]) messages[n]);
					}

					// The sender is taken from the first PDU only.
					String incomingNumber = smsMessage[0]
							.getDisplayOriginatingAddress();

					ContactDetailMatchTask matchTask = new ContactDetailMatchTask(
							context, incomingNumber);
					String name = matchTask.getContactName(incomingNumber);
					// A raw number such as "5551234" becomes "5 5 5 1 2 3 4", so it is read digit
					// by digit.
					name = getContact(name);
					announce = "You received message from " + name + ".";
					isSMS = true;
					Log.e(getClass().getSimpleName(), "sms recieved");
					// The engine initializes asynchronously, so the speech starts later in onInit,
					// not here.
					tts = new TextToSpeech(ttsContext, this);
				}
			}
		}

		// These are separate ifs, so the battery checks also run after the SMS branch.
		if (action.equals("android.intent.action.BATTERY_LOW") && isBatteryChecked) {

			isBattery = true;
			announce = "Your phone's battery level is too low. Please plugin to charge.";
			Log.e(getClass().getSimpleName(), "btry low");
			tts = new TextToSpeech(ttsContext, this);

		}

		if (action.equals("android.intent.action.BATTERY_OKAY") && isBatteryChecked)
		{
			isBattery = true;
			announce = "Your phone's battery level is okay again.";
			Log.e(getClass().getSimpleName(), "btry okey");
			tts = new TextToSpeech(ttsContext, this);

		}
		telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// A new listener is registered on every broadcast this receiver gets, whatever the action.
		// It stops listening once the phone is idle.
		PhoneStateListener phoneListener = new PhoneStateListener() {

			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				super.onCallStateChanged(state, incomingNumber);
				// Built on each callback. stopService matches it by component, so a new instance
				// stops the running service.
				Intent myIntent = new Intent(context,
						Announcer.class);
				switch (state) {

				case TelephonyManager.CALL_STATE_RINGING:
					Log.e(getClass().getSimpleName(), "ringing "
							+ manager.getStreamVolume(AudioManager.STREAM_RING) + " " + prefs.getBoolean(CALLING, false));
					if (prefs.getBoolean(
							CALL_STATUS,
							false)) {

						// A listener registered from an SMS or battery broadcast never announces a
						// call. One registered while CALLING is already set does not announce
						// either.
						if (!isSMS && !isBattery && !prefs.getBoolean(CALLING, false)) {
							// A ring volume of 0, as in silent or vibrate, means no announcement.
							if (manager
									.getStreamVolume(AudioManager.STREAM_RING) > 0) {
								Log.d(getClass().getSimpleName(), "calling ");
								context.startService(myIntent);
								edit.putBoolean(RING_STATUS, true);
								edit.commit();
								// The volumes are saved before they are changed, so the offhook
								// and idle branches can put them back.
								ringVolume = manager.getStreamVolume(AudioManager.STREAM_RING);
								musicVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
								// Silence the ringer so the announcement can be heard
								manager.setStreamVolume(
										AudioManager.STREAM_RING,
										0,
										AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
								// TextToSpeech plays on the music stream by default, so that
								// stream is raised for the announcement.
								manager.setStreamVolume(
										AudioManager.STREAM_MUSIC,
										20,
										AudioManager.FLAG_SHOW_UI);
								ContactDetailMatchTask matchTask = new ContactDetailMatchTask(
										context, incomingNumber);
								String name = matchTask
										.getContactName(incomingNumber);
								name = getContact(name);
								announce = "You have a call from " + name + ".";
								// Receiver.this is needed because inside the listener, this is the
								// PhoneStateListener.
								tts = new TextToSpeech(ttsContext, Receiver.this);
								Log.i(getClass().getSimpleName(), "calling ");
							}
						}
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Log.e(getClass().getSimpleName(), "call received");
					// tts is non-null only if this instance started a call announcement. Shutting
					// it down stops the 15 queued repeats.
					if (tts != null && !isSMS && !isBattery) {

						tts.shutdown();
						tts = null;
						context.stopService(myIntent);
						// The ringer goes back to its saved level only if it is still 0, so a volume
						// the user changed during the announcement is kept. Music goes back too.
						if (manager.getStreamVolume(AudioManager.STREAM_RING) == 0)
							manager.setStreamVolume(
									AudioManager.STREAM_RING,
									ringVolume,
									AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
						manager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
						edit.putBoolean(RING_STATUS, false);
					}
					// This is set even when nothing was announced, so any offhook marks a call in
					// progress.
					edit.putBoolean(CALLING, true);
					edit.commit();
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					Log.e(getClass().getSimpleName(), "call rejected ");
					// The same restore as on answer runs when the call is rejected or ends while
					// the announcement is playing.
					if (tts != null && !isSMS && !isBattery) {
						tts.shutdown();
						tts = null;
						context.stopService(myIntent);
						Log.e(getClass().getSimpleName(), "call rejected tts not null ");
						if (manager.getStreamVolume(AudioManager.STREAM_RING) == 0)
							manager.setStreamVolume(
									AudioManager.STREAM_RING,
									ringVolume,
									AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
						manager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
						edit.putBoolean(RING_STATUS, false);
					}
					edit.putBoolean(CALLING, false);
					edit.commit();
					// Only this listener is unregistered. Listeners added by other broadcasts keep
					// their own registration.
					telephony.listen(this, PhoneStateListener.LISTEN_NONE);
					break;

				}
			}

		};
		telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

	}

	// Spaces out digits of a phone number so TTS reads them one by one
	private String getContact(String name) {
		// A leading "+" needs at least one more character, or charAt throws. A withheld number is
		// empty.
		if (name.startsWith("+")) {
			if (Character.isDigit(name.charAt(1))) {
				name = getFilteredNumber(name);
			}
		} else {
			if (!name.isEmpty() && Character.isDigit(name.charAt(0))) {
				name = getFilteredNumber(name);
			}
		}
		return name;
	}

	/**
	 * A space goes after every character except the last, so "123" becomes "1 2 3" with no
	 * trailing space.
	 */
	private String getFilteredNumber(String name) {
		StringBuilder filtered = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			filtered.append(name.charAt(i));
			if (i == (name.length() - 1))
				break;
			else
				filtered.append(' ');
		}
		return filtered.toString();
	}

	@SuppressWarnings("deprecation")
	private void speakOut() {

		// SMS and battery texts are spoken once. A call text is queued 15 times, so it repeats
		// until offhook or idle shuts the engine down.
		if (isSMS || isBattery) {
			tts.speak(announce, TextToSpeech.QUEUE_ADD, null);
		} else {
			for (int i = 0; i < 15; i++) {
				Log.e(getClass().getSimpleName(), "text " + announce);
				tts.speak(announce, TextToSpeech.QUEUE_ADD, null);
			}
		}
	}

	@Override
	public void onInit(int status) {
		// Pitch and rate are fixed at normal, and the device's default locale is used.
		if (status == TextToSpeech.SUCCESS) {
			tts.setPitch(1.0f);
			tts.setSpeechRate(1.0f);
			tts.setLanguage(Locale.getDefault());
			int result = tts.setLanguage(Locale.getDefault());
			// If language data is missing or the locale is unsupported, nothing is spoken.
			if (result != TextToSpeech.LANG_MISSING_DATA
					&& result != TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.d("TTS", "Initilized...");
				speakOut();
			} else
				Log.e("TTS", "This Language is not supported");
		} else {
			Log.e("TTS", "Initilization Failed!");
		}

	}

	/**
	 * Compares the fully qualified class name of every running service. It needs mContext, so
	 * onReceive must have run before this is called.
	 */
	public static boolean isServiceRunning(String serviceName) {
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
			if (runningServiceInfo.service.getClassName().equals(serviceName)) {
				return true;
			}
		}
		return false;
	}

}
