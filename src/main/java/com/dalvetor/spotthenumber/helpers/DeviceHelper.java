/*
 * Wraps Android device services for a Cocos2d-x game. Constructing it with the activity fills the
 * static state (activity, vibrator, version name, connectivity receiver and the installed-market
 * scan) that the static short-named entry points later read, so it has to be built before any of
 * them run. The entry points that start activities post their work to the UI thread, while network
 * status goes back to native code on the GL thread through nn. onResume registers the connectivity
 * receiver and onPause unregisters it; each connectivity broadcast leads to notifyNetwork. c()
 * checks the app's signing certificate against two stored digests, but returns true without
 * checking on Amazon devices or when the Amazon store is installed.
 */
package com.dalvetor.spotthenumber.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;

import com.rentalio.utils.ConnectivityReceiver;
import com.rentalio.utils.MarketDetect;
import com.dalvetor.spotthenumber.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.cocos2dx.lib.Cocos2dxActivity;

public final class DeviceHelper
{
	/**
	 * Set by updateVersion and returned by g(); stays null if the package lookup fails.
	 */
	private static String m_version;
	
	/**
	 * Created by the constructor; onResume and onPause register and unregister this single
	 * instance.
	 */
	private static ConnectivityReceiver m_ConnectivityReceiver = null;
	
    /**
     * Shared by all static entry points; n, notifyNetwork, sn, f, t, to, e, v and d dereference it
     * (or m_vibrator) without a null check, so they need the constructor to have run.
     */
    private static Cocos2dxActivity m_activity = null;
    private static Vibrator m_vibrator = null;
    /**
     * r() and s() call this without a null check, so setMarketRater must be called before them.
     */
    private static MarketRater m_market = null;

    // accepted SHA-1 digests of the signing certificate
    private static byte[] m_digest_d = {
        	 0x0F, 0x4A, (byte)0xA6 , 0x63, (byte)0xA6, (byte)0x9C, 0x4E, 0x13, 
        	 (byte)0xB8, (byte)0x99, 0x06, (byte)0x8F, (byte)0x86, 0x4C, (byte)0xDB , (byte)0xF0 ,
        	 0x6E, (byte)0xCF, 0x03, (byte)0xF4
        	 };
     private static byte[] m_digest_r = {
        	 (byte)0xB3, (byte)0xC0 , (byte)0x95, (byte)0xF5, 0x53, (byte)0xE3, 0x03, (byte)0xF0, 
        	 (byte)0xAF, 0x33, (byte)0x80, 0x48, 0x5A, 0x1A, 0x25, (byte)0x87, 
        	 (byte)0x8B, (byte)0xC8 , (byte)0xEB, (byte)0xB4
        	 };
     
     /**
      * Chooses which store URL to() appends; while false the Amazon URL is used.
      */
     private static boolean m_googlePlayBuild = false;
     private static String GOOGLE_PLAY_URL = "https://store-link.example/play";
     private static String AMAZON_URL = "https://store-link.example/amazon";  	
	
    /**
     * Besides the static fields, this fixes the hardware volume keys to the music stream and scans
     * the installed markets.
     */
    public DeviceHelper(Cocos2dxActivity activity)
    {
        m_activity = activity;
        setupVolumeHandler(m_activity);
        updateVersion(m_activity);
        
	    m_vibrator = (Vibrator)  activity.getSystemService(Context.VIBRATOR_SERVICE);
        MarketDetect.updateInstalledMarkets(activity);
    	m_ConnectivityReceiver = new ConnectivityReceiver();
    }
    
    public void setMarketRater(MarketRater market)
    {
    	m_market = market;
    }
    
    public void setGooglePlayBuild(boolean b)
    {
    	m_googlePlayBuild = b;
    }
    
    public void onResume()
    {
		// Skipped when no activity is set, so it is a no-op before construction.
		if (m_activity != null)
		{
			m_activity.runOnUiThread(
					new Runnable() {
					public void run()
					{
						if (m_ConnectivityReceiver != null)
						{
							// Unregistering first, and ignoring the IllegalArgumentException
							// raised for a receiver that is not registered, keeps repeated
							// onResume calls from registering it twice.
							try {
								m_activity.unregisterReceiver(m_ConnectivityReceiver);
							}
							catch (IllegalArgumentException e) {}
							
					    	IntentFilter filter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
					    	m_activity.registerReceiver(m_ConnectivityReceiver, filter);
						}
					}
			});
		}
    }
    
    public void onPause()
    {
		if (m_activity != null)
		{
			// Posted to the UI thread like the registration in onResume, so the two run on that
			// thread in the order they were called.
			m_activity.runOnUiThread(
					new Runnable() {
					public void run()
					{
						if (m_ConnectivityReceiver != null)
						{
							m_activity.unregisterReceiver(m_ConnectivityReceiver);
						}
					}
			});
		}
    }
    
    private void setupVolumeHandler(Activity activity)
    {
    	// While this activity is in front, the volume keys change the music stream that the game
    	// audio uses.
    	activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    
    private void updateVersion(Activity activity)
    {
        try {
        	PackageManager manager = activity.getPackageManager();
        	PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
        	m_version = info.versionName;
        } 
        catch (PackageManager.NameNotFoundException e) {}
    }
    
    public void updateVolume()
    {
    }
    
    
    /**
     * Exact, case-sensitive match on the manufacturer string.
     */
    public static Boolean isAmazonDevice() {
        return (
        		Build.MANUFACTURER.equals("Amazon")
        );
    }
    
    /**
     * Maps Kindle model codes to display names, for example "KFTT" gives "Kindle FireHD 7".
     * Several codes share a name, and any code not listed falls back to the default "Kindle Fire
     * 1".
     */
    private static String getAmazonDeviceType()
    {
    	String tablet = "Kindle Fire 1";
    	if (Build.MODEL.equals("KFOT")){
    		tablet = "Kindle Fire 2";
    	} else if (Build.MODEL.equals("KFTT")){
    		tablet = "Kindle FireHD 7";
    	} else if (Build.MODEL.equals("KFJWI")){
    		tablet = "Kindle FireHD 8.9";
    	} else if (Build.MODEL.equals("KFJWA")){
    		tablet = "Kindle FireHD 8.9";
    	} else if (Build.MODEL.equals("KFSOWI")){
    		tablet = "Kindle Fire 3";
    	} else if (Build.MODEL.equals("KFTHWA")){
    		tablet = "Kindle Fire HDX 7";
    	} else if (Build.MODEL.equals("KFTHWI")){
    		tablet = "Kindle Fire HDX 7";
    	} else if (Build.MODEL.equals("KFAPWA")){
    		tablet = "Kindle Fire HDX 8.9";
    	} else if (Build.MODEL.equals("KFAPWI")){
    		tablet = "Kindle Fire HDX 8.9";
    	}
    	return tablet;
    }
    
    /**
     * Amazon devices get the mapped name from getAmazonDeviceType; all others get the raw
     * Build.MODEL.
     */
    private static synchronized String getModel() {

    	return (
            	Build.MANUFACTURER.equals("Amazon")
               	? getAmazonDeviceType()
               	: Build.MODEL 
        );
    }
        
    public static synchronized String m()
    {
    	return getModel();
    }
    
    public static synchronized String g()
    {
    	return m_version;
    }
    
    /**
     * True only when an active network exists and is connected or connecting; no active network
     * gives false.
     */
    public static synchronized boolean n()
    {
    	ConnectivityManager cm = (ConnectivityManager) m_activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
    /**
     * Computes n() on the GL thread and passes the result to native nn, so native code receives it
     * on its own render thread.
     */
    public static void notifyNetwork()
    {
		m_activity.runOnGLThread(new Runnable() {
            public void run() {
                    DeviceHelper.nn(n());
            }
    });  
    }
    /**
     * Opens the Wi-Fi settings screen; if no activity can handle it, the exception is swallowed
     * and nothing happens.
     */
    public static synchronized void sn()
    {
		m_activity.runOnUiThread(
				new Runnable() 
				{
                	public void run()
                	{
    		    		try
    		    		{
    		    	    	Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
    		    	    	m_activity.startActivity(intent);
    		    		} 
    		    		catch (Exception e) 
    		    		{
    		    		}
                	}
				}
        );
    }
    
    /**
     * On other devices it takes the first signing certificate, hashes it with MessageDigest "SHA"
     * (SHA-1), and returns true if the digest matches either stored array. A missing activity,
     * package or algorithm leaves the result false.
     */
    public static synchronized boolean c()
    {
		boolean validity = false;
    	if ( !isAmazonDevice() && !MarketDetect.isAmazonInstalled())
		{
	    	try
	    	{
	    		// check the authenticity of the package
	    		if ( m_activity != null)
	    		{
	    			PackageInfo packageInfo 	= m_activity.getPackageManager().getPackageInfo(
	    																m_activity.getPackageName(),
	                                                                    PackageManager.GET_SIGNATURES
	                                                                );
	    			Signature sig  				= packageInfo.signatures[0];
	    			MessageDigest md			= MessageDigest.getInstance("SHA");
	    			md.update(sig.toByteArray());
	    			byte[] digest				= md.digest();
	    			
	    			// Both sides are Base64-encoded the same way, so the strings are equal exactly
	    			// when the digest bytes are equal.
	    			if ( 
	    				 (Base64.encodeToString(digest, Base64.DEFAULT).compareTo(Base64.encodeToString(m_digest_r,Base64.DEFAULT)) == 0 ) 
	    			  || (Base64.encodeToString(digest,Base64.DEFAULT).compareTo(Base64.encodeToString(m_digest_d,Base64.DEFAULT)) == 0 )
	    			   )	    				 
	    			{
	    				validity = true;
	    			}
	    		}
	    	}
	    	catch (PackageManager.NameNotFoundException e)
	    	{
	
	    	} 
	    	catch (NoSuchAlgorithmException e)
	    	{
	
	    	}
		}
		else
		{
			// Amazon devices, or devices with the Amazon store installed, pass without any
			// signature check.
			validity = true;
		}
    	return validity;
    }

    /**
     * Tries the Facebook app intent first; any failure in building or starting it falls back to
     * opening the page in a browser.
     */
    public static synchronized void f()
    {    	
    	m_activity.runOnUiThread(
    			new Runnable() 
    			{
                	public void run()
                	{
						try
						{
					    	Intent intent = newFacebookIntent();
					    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    	m_activity.startActivity(intent);
						} 
						catch (Exception e) 
						{
					    	openURL(m_activity, "https://www.facebook.com/ExampleGamePage");
						}
                	}
    			}
        );
    }
    
    public static Intent newFacebookIntent() 
    { 
    	String url = "https://www.facebook.com/ExampleGamePage";
    	Uri uri = Uri.parse(url); 
    	try 
    	{ 
    		ApplicationInfo applicationInfo = m_activity.getPackageManager().getApplicationInfo("com.facebook.katana", 0); 
    		if (applicationInfo.enabled) 
    		{ 
    			uri = Uri.parse("fb://facewebmodal/f?href=" + url); 
    		} 
    	} catch (PackageManager.NameNotFoundException ignored) {} 
    	return new Intent(Intent.ACTION_VIEW, uri); 
    }  
      
    public static synchronized void r()
    {
    	// Does nothing when no activity is set; the rating itself is delegated to the configured
    	// MarketRater.
    	if ( m_activity != null )
    	{
    		m_activity.runOnUiThread(
    				new Runnable() {
                      	public void run()
                      	{
                      		m_market.rateMarket(m_activity);
                      	}
    				}
            );
    	}
    }
    
    public static synchronized void s()
    {
    	if ( m_activity != null )
    	{
    		m_activity.runOnUiThread(
    				new Runnable() {
                      	public void run()
                      	{
                      		m_market.openSpotTheNumber(m_activity);
                      	}
    				}
            );
    	}
    }
    
    public static synchronized void t()
    {    	
    	m_activity.runOnUiThread(
    			new Runnable() {
    		public void run()
    		{ 	
				try
				{
					// getPackageInfo throws NameNotFoundException when the Twitter app is absent;
					// that is caught together with a failed start, and the web profile opens
					// instead.
					m_activity.getPackageManager().getPackageInfo("com.twitter.android", 0);
			    	Intent intent = new Intent(Intent.ACTION_VIEW);
			    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClassName("com.twitter.android", "com.twitter.android.ProfileActivity");
					intent.putExtra("user_id", 1234567890L);
			    	
			    	m_activity.startActivity(intent);
				} 
				catch (Exception e) 
				{
	      		  	openURL(m_activity, "https://twitter.com/ExampleGamePage");  
				}
    		}
    	    }
        );
    }
       
    /**
     * Shares plain text through a chooser titled title. The store URL is appended to message with
     * no separator, so message "Try it: " gives "Try it: " followed directly by the URL. If no app
     * can handle it, nothing happens.
     */
    public static synchronized void to(final String title, final String subject, final String message)
    {    	
    	m_activity.runOnUiThread(
    			new Runnable() 
    			{
                    public void run()
                    {
                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                    	String s = "";
                    	if (m_googlePlayBuild)
                    	{
                    		s = message + GOOGLE_PLAY_URL;
                    	}
                    	else
                    	{
                    		s = message + AMAZON_URL;
                    	}
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, s);
                        try
                        {
                            m_activity.startActivity(Intent.createChooser(shareIntent, title));
                        }
                        catch (ActivityNotFoundException ex)
                        {

                        }
                    }
    			}
            );
    }
    
    /**
     * Builds a send intent with a single recipient, subject and body, shown in a chooser titled
     * title. An ActivityNotFoundException is ignored.
     */
    public static synchronized void e(final String title, final String to, final String subject, final String message)
    {    	
    	m_activity.runOnUiThread(
    			new Runnable() 
    			{
                    public void run()
                    {
                        Intent i = new Intent(android.content.Intent.ACTION_SEND);
                        i.setType("application/octet-stream" );
                        i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {to} );
                        i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject );
                        i.putExtra(android.content.Intent.EXTRA_TEXT, message );
                        try
                        {
                        	m_activity.startActivity(Intent.createChooser(i, title ));
                        }
                        catch (ActivityNotFoundException ex)
                        {

                        }
                    }
    			}
            );
    }
    
	public static synchronized void v(long milliseconds) 
	{
		// Needs the vibrator fetched by the constructor; milliseconds is the vibration length.
		m_vibrator.vibrate(milliseconds);
	}
	
	public static synchronized boolean a()
	{
		return isAmazonDevice();
	}
	
	/**
	 * Returns a lowercase hex MD5 of ANDROID_ID, always 32 characters, or "" if ANDROID_ID or MD5
	 * is unavailable.
	 */
	public static synchronized String d()
	{	  
	    String id = "";
	    try
	    {
	      String android_id = Settings.Secure.getString(m_activity.getContentResolver(),
		          Settings.Secure.ANDROID_ID); 
	      if ( android_id == null )
	      {
	        return id;
	      }
	      MessageDigest md = MessageDigest.getInstance("MD5");
	      md.update(android_id.getBytes(),0,android_id.length());
	      for (byte b : md.digest())
	      {
	        // (b&0xff)+0x100 lies in 256..511, which is always three hex digits, and dropping the
	        // first digit gives a zero-padded pair. For example 0x0A becomes 0x10A, then "10a",
	        // then "0a". Sixteen digest bytes give 32 characters.
	        id += Integer.toString((b&0xff) + 0x100,16).substring(1);
	      }
	    }
	    catch(NoSuchAlgorithmException e)
	    {
	      e.printStackTrace();
	    }   
	    return id; 
	}
	
	/**
	 * Sends the whole task to the background without finishing the activity; a no-op when no
	 * activity is set.
	 */
	public static synchronized void obt()
	{
		if ( m_activity != null )
    	{
    		m_activity.runOnUiThread(
    				new Runnable() {
                      	public void run()
                      	{
            	    		m_activity.moveTaskToBack(true);
                      	}
    				}
            );
    	}
	}
	
	/**
	 * Opens url in the default viewer; any failure, such as having no handler, is swallowed.
	 */
	public static void openURL(Context context, String url) 
	{
		try{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			context.startActivity(i);
		}catch(Exception ex){}		
	}
	
	public static synchronized void saveUser(final String user)
	{
		if ( m_activity != null )
    	{
    		m_activity.runOnUiThread(
    				new Runnable() {
                      	public void run()
                      	{
                      	}
    				}
            );
    	}
	}
	
	/**
	 * Reads the isTablet boolean resource, and returns false when no activity is set.
	 */
	public static synchronized boolean it()
	{
    	boolean tablet = false;
    	if ( m_activity != null )
    	{
    		tablet = m_activity.getResources().getBoolean(R.bool.isTablet);
    	}
		return tablet;
	}
		
	// native functions
    private static native void nn(boolean connected);
}
