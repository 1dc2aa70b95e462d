/*
 * Drives Announcer with accelerometer events and expects its manager field to stay null until
 * ring_status is true and the phone is tilted far enough face down. A z reading of a third of
 * gravity downward is not enough, half is, and music volume is then 0.
 */
package com.lanronor.callannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AnnouncerTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	@Test
	public void faceDownMutesMusicOnlyWhileRinging() {
		// The sensor is added before the service is set up, since events reach only listeners that
		// are already registered.
		shadowOf(sensors).addSensor(accelerometer);
		Announcer announcer = Robolectric.setupService(Announcer.class);

		// Fully face down while not ringing must change nothing.
		tilt(-SensorManager.GRAVITY_EARTH);
		assertNull(announcer.manager);

		// Writes the same preferences file SplashScreen reads, under the key the service checks.
		app.getSharedPreferences("com.lanronor.callannouncer.announcer_status", 0).edit().putBoolean("ring_status", true).commit();
		tilt(-SensorManager.GRAVITY_EARTH / 3);
		assertNull(announcer.manager);
		tilt(-SensorManager.GRAVITY_EARTH / 2);
		assertEquals(0, announcer.manager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/**
	 * x and y are zero, so only z describes the tilt. Negative z means the screen faces down.
	 */
	private void tilt(float z) {
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, z }).build());
	}
}
