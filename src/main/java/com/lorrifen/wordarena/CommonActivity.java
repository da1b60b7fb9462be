/*
 * Shared base activity for the Cocos2d-x game. onCreate sets up the plugin wrapper, startup
 * notification, device and tracking helpers, then calls the subclass hooks for market rater, ads
 * and payments, and finally reports how the app was launched. The later lifecycle callbacks
 * forward to the same helpers and to PaymentsManager, keep the screen on while resumed, and
 * reapply the fullscreen flags. The helpers live in static fields set in onCreate, so every other
 * callback relies on onCreate having run first.
 */
package com.lorrifen.wordarena;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.dalvetor.spotthenumber.helpers.DeviceHelper;
import com.dalvetor.spotthenumber.helpers.FacebookHelper;
import com.dalvetor.spotthenumber.helpers.TrackingHelper;
import com.dalvetor.spotthenumber.notifications.StartupHandler;
import com.dalvetor.spotthenumber.payments.PaymentsManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.plugin.PluginWrapper;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CommonActivity extends Cocos2dxActivity {

    public static final String PUSH_NOTIFICATION = "push_notification";
	public static final String DAILY_BONUS = "daily_bonus";
	public static final String DAILY_BONUS_TEXT = "daily_bonus_text";
	/**
	 * Static, so one value is shared by all instances; each onCreate replaces it, and the later
	 * callbacks expect it to be set already.
	 */
	protected static DeviceHelper m_DeviceHelper = null;
	protected static FacebookHelper m_FacebookHelper = null;

	
	static {
		// Runs once when the class is initialised, before any onCreate.
		System.loadLibrary("game");
	}
			

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PluginWrapper.init(this);
        PluginWrapper.setGLSurfaceView(Cocos2dxGLSurfaceView.getInstance());
        
		StartupHandler.programNotification(this);

		// Created before initMarketProvider because subclasses store their rater on it there.
		m_DeviceHelper = new DeviceHelper(this);
		TrackingHelper.setActivity(this);
		
		initMarketProvider();
		
		initAds(savedInstanceState);
		
		m_FacebookHelper = new FacebookHelper(this);
		
		initPaymentsProvider();
	    // Comes after initPaymentsProvider, so the subclass provider is already registered when
	    // this runs.
	    PaymentsManager.onCreate(this);
	    
	   checkIntentSource();
	}
	
	/**
	 * Daily bonus and push data are checked independently, so one intent may report both. If
	 * extras exist without either, nothing is sent. Only an intent with no extras at all reports a
	 * normal start.
	 */
	protected void checkIntentSource()
	{
	   Bundle extras = getIntent().getExtras();
	   if( extras != null )
	   {
		   // A missing key reads as false.
		   boolean dailyBonus = extras.getBoolean(DAILY_BONUS);
		   if( dailyBonus )
		   {
			   TrackingHelper.sendScreenView(DAILY_BONUS);
			   String action = extras.getString(DAILY_BONUS_TEXT);
			   TrackingHelper.sendEvent("app_flow", "start_app_daily", action, 0L);
		   }
	   
		   String pushData = extras.getString("com.parse.Data");
		   if( pushData != null && ! pushData.isEmpty())
		   {
			   TrackingHelper.sendScreenView(PUSH_NOTIFICATION);
	
			   JSONObject dataJson;
			   try {
				   // Bad JSON or a missing "alert" throws and is ignored; the sendScreenView call above has
				   // already run.
				   dataJson = new JSONObject(pushData);
				   String action = dataJson.getString("alert");
				   TrackingHelper.sendEvent("app_flow", "start_app_push", action, 0L);
				   
			   } catch (JSONException e) {
			   }
		   }
	   }
	   else
	   {
		   TrackingHelper.sendEvent("app_flow", "start_app_normal", "", 0L);
	   }
	}
	
	@Override
	protected void onNewIntent (Intent intent)
	{
	   super.onNewIntent(intent);
	   // checkIntentSource reads getIntent(), so the new intent must be stored first or the old
	   // launch would be reported again.
	   setIntent(intent);
	   
	   checkIntentSource();
	}
	
	@Override
	protected void onDestroy () {
		
		PaymentsManager.onDestroy(this);
		
		super.onDestroy();
		
	}

	private void initAds(Bundle savedInstanceState) {
		
		initSpecificAds();
		
	}
	
	protected abstract void initPaymentsProvider();
	protected abstract void initMarketProvider();
	protected abstract void initSpecificAds();
	
	@Override
	protected void onStart() {
	  super.onStart();
	
	  TrackingHelper.onStart();
	  PaymentsManager.onStart(this);
	}
	
	@Override
	protected void onStop() {
	  super.onStop();
	  
	  TrackingHelper.onStop();
	  PaymentsManager.onStop(this);
	}
		
	@Override 
	protected void onResume() {
	   super.onResume();
	   
	   setUIVisibility();
	   
	   m_DeviceHelper.onResume();
	   m_FacebookHelper.onResume(this);
	   
	   // The screen stays on only between onResume and onPause, which clears the flag.
	   getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	   
	   PaymentsManager.onResume(this);
	}
	
	@Override
	 protected void onPause() {
	   super.onPause(); 
	   
	   m_DeviceHelper.onPause();
	   PaymentsManager.onPause(this);

	   getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{	
		// Facebook gets first claim on the result, payments only if Facebook declines, and super
		// only if neither handles it.
		if (m_FacebookHelper.onActivityResult(this, requestCode, resultCode, data))
			return;
		else if (PaymentsManager.onActivityResult(this, requestCode, resultCode, data)) 
			return;
		
		super.onActivityResult(requestCode, resultCode, data);	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The result from super is returned unchanged; volume keys also refresh the helper's
		// volume and reapply the fullscreen flags.
		boolean result = super.onKeyDown(keyCode, event);
		
		if( (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ||
			(keyCode == KeyEvent.KEYCODE_VOLUME_UP) )
		{
			m_DeviceHelper.updateVolume();
			setUIVisibility();
		}
		
		return result;
	}
	
	@SuppressLint("NewApi")
	private void setUIVisibility() {
		
		// Flags by API level: 19 and up get sticky immersive fullscreen, 16 to 18 stable
		// fullscreen with low profile, and 14 to 15 low profile only. Levels 11 to 13 set 0, and
		// below 11 nothing is set. For example, API 17 takes the second branch.
		if(Build.VERSION.SDK_INT >= 11) {
			
			int flags = 0;
			
	        if (Build.VERSION.SDK_INT >= 19 ) {
	            flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	            		| View.SYSTEM_UI_FLAG_FULLSCREEN
	                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	                    | View.SYSTEM_UI_FLAG_LOW_PROFILE
	                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	        } 
	        else if (Build.VERSION.SDK_INT >= 16 ) {
	            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
	            		View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
	            		View.SYSTEM_UI_FLAG_FULLSCREEN |
	            		View.SYSTEM_UI_FLAG_LOW_PROFILE;
	        }
	        else if (Build.VERSION.SDK_INT >= 14) {
	        	flags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
	        }
        		        	
			getWindow().getDecorView().setSystemUiVisibility(flags);
		}		
	}
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		super.onWindowFocusChanged(hasFocus);
		
		// Reapplied on every focus change, whether focus is gained or lost.
		setUIVisibility();
	}	
}
