/*
 * Settings screen for the announcer. It keeps call, SMS and battery checkboxes and a one-time
 * guide overlay in the shared preferences file. Banner and interstitial ads load unless
 * remove_ads_status is set. A Billing instance drives the remove-ads purchase, and
 * onActivityResult hands purchase results to its static helper. Billing then calls the static
 * updateUi, which relies on the static view fields set here.
 */
package com.lanronor.callannouncer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends Activity implements View.OnClickListener{

	
   private TextView callTxt,smsTxt,batteryTxt;
   private CheckBox callBox,smsBox,batteryBox;
   /**
    * Static so the static updateUi can reach them. removeBtn is set in onCreate and mAdView in
    * loadAds.
    */
   private static AdView mAdView;
   private static final String PREFS_NAME="com.lanronor.callannouncer.announcer_status";
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private static final String CALL_STATUS="call_status";
	private static final String SMS_STATUS="sms_status";
	private static final String BATTERY_STATUS="battery_status";
	private static final String REMOVE_ADS_STATUS="remove_ads_status";
	private static final String REMOVE_GUIDE="remove_guide";
	private static InterstitialAd interstitialAds;
	private static Button removeBtn;
	/**
	 * Becomes true on the first onPause, so the interstitial is requested only on the first resume
	 * of this instance.
	 */
	private boolean isAdShown=false;
	private ImageView guideView;
	private Billing billing;
	
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_main);
		
		prefs=getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		editor=prefs.edit();
	     
		// init starts asynchronous billing setup. Its callbacks may later write remove_ads_status.
		billing=new Billing(this);
		billing.init();
		
	    Typeface type=Typeface.createFromAsset(this.getAssets(),"Hero.otf");

	    callTxt=(TextView)findViewById(R.id.call_txt);
	    callTxt.setTypeface(type);
	    smsTxt=(TextView)findViewById(R.id.sms_txt);
	    smsTxt.setTypeface(type);
	    batteryTxt=(TextView)findViewById(R.id.battery_txt);
	    batteryTxt.setTypeface(type);
        guideView=(ImageView)findViewById(R.id.guide);
	    guideView.setOnClickListener(this);
	    
	    // Stays hidden once dismissed by a tap or the back key.
	    if(prefs.getBoolean(REMOVE_GUIDE, false)){
	    	guideView.setVisibility(View.GONE);
	    }
	    
	    callBox=(CheckBox)findViewById(R.id.call_cb);
	    smsBox=(CheckBox)findViewById(R.id.sms_cb);
	    batteryBox=(CheckBox)findViewById(R.id.battery_cb);
	    

	        
	        removeBtn=(Button)findViewById(R.id.remove_ads);
	        removeBtn.setOnClickListener(this);
	        if(prefs.getBoolean(REMOVE_ADS_STATUS, false))
			{  
	        	removeBtn.setVisibility(View.GONE);
	        	
	        }
	    
	    
	    
	    callBox.setOnClickListener(this);
	    smsBox.setOnClickListener(this);
	    batteryBox.setOnClickListener(this);
	    
	    // Each box is restored from its own key, defaulting to unchecked.
	    callBox.setChecked(prefs.getBoolean(CALL_STATUS, false));
	    smsBox.setChecked(prefs.getBoolean(SMS_STATUS, false));
	    batteryBox.setChecked(prefs.getBoolean(BATTERY_STATUS, false));
	    
	    
	    
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		if(!prefs.getBoolean(REMOVE_ADS_STATUS, false))
		{   
			loadAds();
			
		if(!isAdShown){
			
			// Must follow loadAds, which has just created interstitialAds. Its listener shows the
			// ad once it loads.
			interstitialAds.loadAd(new AdRequest.Builder().build());
		}
		
		}
		
	}
	
	
	@Override
	protected void onPause() {
		
		super.onPause();
		// loadAds builds a new banner request on the next resume.
		
		isAdShown=true;
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mAdView stays null if loadAds never ran because ads were already removed.
		if(mAdView!=null)
		mAdView.destroy();
		
		// Disposes the helper and nulls Billing.mHelper, so pending billing callbacks return
		// early.
		billing.onDestroy();
	}

private void loadAds() {
		
		String adUnitId=getResources().getString(R.string.interstitial_ad_unit_id);
	
		
		mAdView= (AdView) findViewById(R.id.ad_view);
		mAdView.loadAd(new AdRequest.Builder().build());
		// The banner is shown only after an ad loads, and only if ads have not been removed in the
		// meantime.
		mAdView.setAdListener(new AdListener(){
			
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				if(!prefs.getBoolean(REMOVE_ADS_STATUS, false))
				mAdView.setVisibility(View.VISIBLE);
			}
			
		});
		// A fresh interstitial is built on each call, but onResume loads it only while isAdShown
		// is false.
		interstitialAds=new InterstitialAd(this);
		interstitialAds.setAdUnitId(adUnitId);
		interstitialAds.setAdListener(new InterstitialAdListener());
	}

	@Override
	public void onClick(View v) {
		
		// Views are matched by identity against the fields set in onCreate.
		if(v==removeBtn){
			Log.e(getClass().getSimpleName(), "removecalled");	
			billing.onRemoveAdsButtonClicked();
			
		}else if(v==callBox){
			// Each checkbox writes its own key, and commit saves it synchronously before the log
			// reads it back.
			editor.putBoolean(CALL_STATUS, callBox.isChecked());
			editor.commit();
			Log.e(getClass().getSimpleName(), ""+prefs.getBoolean(CALL_STATUS, false));
			
			
		}else if(v==smsBox){
			editor.putBoolean(SMS_STATUS, smsBox.isChecked());
			editor.commit();
		}else if(v==batteryBox){
			editor.putBoolean(BATTERY_STATUS, batteryBox.isChecked());
			editor.commit();
		}else if(v==guideView){
			guideView.setVisibility(View.GONE);
			editor.putBoolean(REMOVE_GUIDE,true);
			editor.commit();
			
		}
		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Before setup, or after billing.onDestroy, the result is not forwarded at all.
	    if (Billing.mHelper == null) return;

	    // Pass on the activity result to the helper for handling
	    if (!Billing.mHelper.handleActivityResult(requestCode, resultCode, data)) {
	        // not handled, so handle it ourselves (here's where you'd
	        // perform any handling of activity results not related to in-app
	        // billing...
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	    else {
	        Log.d(getClass().getSimpleName(), "onActivityResult handled by IABUtil.");
	    }
	}
	
	
	private class InterstitialAdListener extends AdListener {
		/**
		 * The interstitial is shown as soon as it loads unless ads were removed while it was
		 * loading.
		 */
		public void onAdLoaded() {
			super.onAdLoaded();
			if(!prefs.getBoolean(REMOVE_ADS_STATUS, false)){
			interstitialAds.show();
			}
		}
	}
	
	
	/**
	 * Called statically after a purchase. removeBtn and mAdView must already be set by onCreate
	 * and loadAds.
	 */
	public static void updateUi(){
		removeBtn.setVisibility(View.GONE);
		mAdView.setVisibility(View.GONE);
	}


@Override
public void onBackPressed() {
	
	// The first back press only dismisses the guide and records that. Later presses use the
	// default back behavior.
	if(guideView.getVisibility()==View.VISIBLE){
		guideView.setVisibility(View.GONE);
		editor.putBoolean(REMOVE_GUIDE,true);
		editor.commit();
		}else
	super.onBackPressed();
}

	
	
}
