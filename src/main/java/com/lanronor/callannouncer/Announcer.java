/*
 * Runs as a started service that watches the accelerometer and silences the music stream when the
 * device is turned face down. onCreate sets the tilt threshold and registers this class as the
 * sensor listener, and onDestroy removes it. Each reading goes to onSensorChanged, which reads the
 * stored ring_status flag on every event before changing the volume.
 */
package com.lanronor.callannouncer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.IBinder;
import android.util.Log;

public class Announcer extends Service implements SensorEventListener{

	AudioManager manager;
	 private SensorManager mySensorManager;
	  private Sensor myAccelerometer;
	  /**
	   * Set from SensorManager.GRAVITY_EARTH, about 9.81 m/s², so thresholdGravity is about 4.9
	   * m/s².
	   */
	  float standardGravity;
	  float thresholdGravity;
	  private SharedPreferences prefs;
	/**
	 * The same preferences file name is used by the other classes, so the flag read here is shared
	 * with them.
	 */
	private static final String PREFS_NAME="com.lanronor.callannouncer.announcer_status";
	private static final String RING_STATUS="ring_status";


	    public void onCreate() {
	        super.onCreate();
	     
	        standardGravity = SensorManager.GRAVITY_EARTH;
	        thresholdGravity = standardGravity / 2;
	        prefs=getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	        mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	        myAccelerometer = mySensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	        // The listener stays registered until onDestroy.
	        mySensorManager.registerListener(this, myAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
	      
	    }
	    public void onDestroy() {
	    	   // Unregisters this listener from every sensor it was registered for.
	    	   mySensorManager.unregisterListener(this);
	    }

	    @Override
	    public IBinder onBind(Intent intent) {
	        // Returning null means clients cannot bind, so the service only runs when started.
	        return null;
	    }
	    
	   
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
	      // values[2] is acceleration along the axis out of the screen: about +9.81 face up, about
	      // -9.81 face down.
	      float z = event.values[2];
	      // A reading of -4.9 or lower means the screen points within about 60 degrees of straight
	      // down, since cos 60° is 0.5.
	      if(z >= thresholdGravity){
	        
	      }else if(z <= -thresholdGravity){
	        // Device lies face down: mute the music stream if enabled
	        Log.e(getClass().getSimpleName(),"gravity "+prefs.getBoolean(RING_STATUS, false));
	    	  // The flag is read on each event, so a change takes effect without restarting the
	    	  // service.
	    	  if(prefs.getBoolean(RING_STATUS, false)){
	    		 
				try {
					manager=(AudioManager) createPackageContext("com.lanronor.callannouncer", 0).getSystemService(Context.AUDIO_SERVICE);
					 // Sets music volume to 0 and shows the system volume UI; this repeats on
					 // every face-down reading while the flag is set.
					 manager.setStreamVolume(AudioManager.STREAM_MUSIC,0, AudioManager.FLAG_SHOW_UI);
					 
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
	    	  }
	      }    
	  
		
		}


}
