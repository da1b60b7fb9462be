/*
 * Bridges the Facebook SDK's Session API to native game code. The constructor stores the activity
 * and itself in statics, and every static entry point dereferences these. The login, logout,
 * permission and invite entry points run on the UI thread and use this instance as the session
 * callback. A session state change goes through call to onSessionStateChange; a newly opened
 * session triggers a "me" request, and onCompleted then sets m_SessionOpened and reports login,
 * publish permission and tracking. Results reach native code through ak, pp and fi, posted to the
 * GL thread. The activity must forward onActivityResult here for login and permission dialogs to
 * complete.
 */
package com.dalvetor.spotthenumber.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.dalvetor.spotthenumber.R;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;

public final class FacebookHelper implements Session.StatusCallback, Request.GraphUserCallback 
{
	/**
	 * Set by the constructor and never cleared; static entry points other than il(String) and i()
	 * use it without a null check.
	 */
	private static Cocos2dxActivity m_activity = null;
	private static FacebookHelper m_helper = null;
	/**
	 * Holds the last login status reported to native code. The callbacks only report login when
	 * this flag changes; while it stays true, each event of the open session reports the publish
	 * permission status.
	 */
	private static boolean m_SessionOpened = false;
	/**
	 * The permission p() asks for, and the one hasPublishPermission tests.
	 */
	private static final List<String> publish_permissions = Arrays.asList("publish_actions");
	private static final List<String> read_permissions = Arrays.asList("user_birthday");

	public FacebookHelper(Cocos2dxActivity activity)
	{
		m_activity = activity;
		m_helper = this;
	}
	
	/**
	 * Asynchronous; the result arrives in onCompleted on this same instance.
	 */
	private void RequestMe(Session session)
	{
		Request request = Request.newMeRequest(session, this);
		request.executeAsync();
	}
	
    public void onResume(Context context) 
    {
        // Logs an app activation using the Facebook app id from the string resources.
        AppEventsLogger.activateApp(context, context.getString(R.string.fb_app_id));
    }
    
	/**
	 * Only states with a cached or updated token reopen silently. An opened session reports the
	 * saved status, and every other state reports "not logged in" without prompting.
	 */
	private static void initSession(FacebookHelper helper)
	{
		Session session = Session.getActiveSession();
		if (session == null)
		{
		    session = new Session(m_activity);
		    Session.setActiveSession(session);
		}
        switch (session.getState())
        {
	        case CLOSED:
	        	sendAuthStatus(false);
				break;
			case CREATED:
				sendAuthStatus(false);
				break;
	        case CREATED_TOKEN_LOADED:
	        	Session.openActiveSession(m_activity, true, helper);
				break;
			case CLOSED_LOGIN_FAILED:
				sendAuthStatus(false);
				break;
			case OPENING:
				sendAuthStatus(false);
				break;
			case OPENED_TOKEN_UPDATED:
				Session.openActiveSession(m_activity, true, helper);
				break;
			case OPENED:
				// Reports the saved flag rather than true, because the flag only becomes true once
				// a "me" request has succeeded in onCompleted.
				sendAuthStatus(m_SessionOpened);
				break;
			default:
				sendAuthStatus(false);
				break;
	    }
	}

	/**
	 * On error it clears the flag and reports not logged in, with a login_nok event, even if the
	 * flag was already false. On success it reports only when the flag changes from false to true.
	 * A success while already marked open does nothing.
	 */
	@Override
	public void onCompleted(GraphUser user, Response response) 
	{
		FacebookRequestError error = response.getError();
		if ( error != null )
		{
			if ( m_SessionOpened )
			{
				m_SessionOpened = false;
			}
			sendAuthStatus(false);
			TrackingHelper.sendEvent("fb_login", "login_nok", "", 0L);
		}
		else
		{
			// was closed before, update status
			if ( !m_SessionOpened )
			{
				m_SessionOpened = true;
				sendAuthStatus(true);
				
				// send publish permissions status
				sendPublishPermissionsStatus(hasPublishPermission(Session.getActiveSession()));
				
				// send tracking
				if ( hasPublishPermission(Session.getActiveSession()) )
				{
					TrackingHelper.sendEvent("fb_extended", "publish_permissions", "active", 0L);
				}
				// send tracking
				TrackingHelper.sendEvent("fb_login", "login_ok", "", 0L);		
			}
		}
	}	

	/**
	 * Session.StatusCallback entry, registered by li, initSession and p.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) 
	{
		onSessionStateChange( session, state, exception);
	}
	
    /**
     * Returns false when there is no active session; otherwise it returns what the session's own
     * onActivityResult returns.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) 
    {
        Session session = Session.getActiveSession();
        boolean ret = false;
        if ( session != null )
        {
        	ret = session.onActivityResult(activity, requestCode, resultCode, data);
        }
        return ret;
    }
	
    /**
     * For a closed or missing session, logout is reported only on the change from open to closed.
     * For an open session that is not yet marked open, the user is fetched first, so login is
     * reported only after a successful "me" request; once marked open, a state change is taken as
     * a permission answer.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) 
    {
        if ( session == null || !session.isOpened() )
        {
        	if ( m_SessionOpened )
        	{
        		 m_SessionOpened = false;
        		 TrackingHelper.sendEvent("fb_login", "login_nok", "", 0L);
        		 sendAuthStatus(false);
				 sendPublishPermissionsStatus(false);
        	}
        }
        else
        {
        	if ( !m_SessionOpened )
        	{
        		// request facebook user info
        		RequestMe(session);
        	}
        	else
        	{
        		// a permission request was answered
        		sendPublishPermissionsStatus(hasPublishPermission(session));
        	}
        }
    }
	
	/**
	 * Runs initSession on the UI thread to report or restore the cached login state.
	 */
	public static synchronized void is()
	{
		m_activity.runOnUiThread(
				new Runnable() {
                  	public void run()
                  	{
                  		initSession(m_helper);
                  	}
				}
        );
	}
	
	/**
	 * Tracks the login attempt first. Without an open session, it replaces the active session with
	 * a new one and opens it for read with a friends default audience; otherwise it calls
	 * openActiveSession on the existing session. State changes come back through call.
	 */
	public static synchronized void li()
	{
		m_activity.runOnUiThread(
				new Runnable() {
                  	public void run()
                  	{
                  		TrackingHelper.sendEvent("fb_login", "login", "", 0L);
                  		Session session = Session.getActiveSession();
                  		if (session == null || !session.isOpened()) 
                  		{               
                  		    session = new Session(m_activity);
                  		    Session.setActiveSession(session);               
                            Session.OpenRequest request = new Session.OpenRequest(m_activity);
                            request.setCallback(m_helper);
                            request.setDefaultAudience(SessionDefaultAudience.FRIENDS);
                            session.openForRead(request);
                        } else {
                        	Session.openActiveSession(m_activity, true, m_helper);
                        }
                  	}
				}
        );
	}
	
	/**
	 * Closing the session clears its cached token; the resulting state change reaches
	 * onSessionStateChange, which reports logout only if the flag was set.
	 */
	public static synchronized void lo()
	{
		m_activity.runOnUiThread(
				new Runnable() {
                  	public void run()
                  	{
                  		TrackingHelper.sendEvent("fb_login", "logoff", "", 0L);
                  		Session session = Session.getActiveSession();
                  		if ( session != null )
                  		{
                            session.closeAndClearTokenInformation();
                  		}
                  	}
				}
        );
	}
	
	/**
	 * Runs on the caller's thread; returns "" unless there is an open session.
	 */
	public static synchronized String a()
	{
		String token = "";
		Session session = Session.getActiveSession();
		if ( session != null && session.isOpened() )
		{
			token = session.getAccessToken();
		}
		return token;
	}
	
	/**
	 * Returns true when the user is NOT logged in, that is, when there is no session or it is not
	 * open.
	 */
	public static synchronized boolean il()
	{
		Session session = Session.getActiveSession();
		return ( session == null || !session.isOpened() );
	}
	
	/**
	 * Collects the values of the "to[n]" keys as a comma list with a trailing comma. For example
	 * {request:"r", to[0]:"11", to[1]:"22"} has size 3 and gives "11,22," in keySet iteration
	 * order. If only one key is present, it reports false with null.
	 */
	private static void extractFriends(Bundle values)
	{
		int size = values.size();
		if ( size - 1 > 0 )
		{
			Set<String> keys = values.keySet();
			Iterator<String> it = keys.iterator();
			String ids = "";
			while (it.hasNext())
			{
				String key = it.next();
				// The whole key must match, so "to[0]" counts but "to" or "request" does not.
				if(key.matches("(to\\[\\d+\\])"))
				{
					ids = ids + values.getString(key) + ",";
				}
			}
			sendFriendsInvited(true, ids);			
		}else{
			sendFriendsInvited(false, null);
		}
	}
	
	/**
	 * Does nothing without an open session. A null ids opens the dialog without preset recipients.
	 */
	private static void inviteFriends(String ids)
	{
		Session session = Session.getActiveSession();
		if ( session != null && session.isOpened() )
		{
			Bundle params = new Bundle();
			params.putString("frictionless", "1");
			WebDialog.RequestsDialogBuilder requestsDialog = 
					new WebDialog.RequestsDialogBuilder(m_activity, Session.getActiveSession(), params);
			requestsDialog.setMessage("Get 25 Free Coins in Match 2 Win!");
			requestsDialog.setTitle("Match 2 Win");
			if ( ids != null )
			{
				requestsDialog.setTo(ids);
			}
			requestsDialog.setOnCompleteListener(new WebDialog.OnCompleteListener() {
				
	            public void onComplete(Bundle values, FacebookException error) {
	            	// A null result, or one without a "request" id, reports nothing to native
	            	// code; the error argument is not read.
	            	if ( values != null )
	            	{
		            	 String requestId = values.getString("request");
		                 if (requestId != null) 
		                 {
		                	 extractFriends(values);
		                 }
	            	}
	            }
	        });
	
			WebDialog webDialog = requestsDialog.build();
			webDialog.setCancelable(true);
			webDialog.show();
		}
	}
	
	/**
	 * Same as i() but with preset recipients; ids is passed straight to setTo.
	 */
	public static synchronized void il(final String ids)
	{
		if ( m_activity != null )
    	{
    		m_activity.runOnUiThread(
    				new Runnable() {
                      	public void run()
                      	{
                      		inviteFriends(ids);
                      	}
    				}
            );
    	}
	}
	
	public static synchronized void i()
	{
		if ( m_activity != null )
    	{
    		m_activity.runOnUiThread(
    				new Runnable() {
                      	public void run()
                      	{
                      		inviteFriends(null);
                      	}
    				}
            );
    	}
	}
	
	/**
	 * False for a null session; otherwise checks the session's granted permission list.
	 */
	private static boolean hasPublishPermission(Session session)
	{
		return session != null && session.getPermissions().contains("publish_actions");
	}
	
	/**
	 * If the permission is already granted, it reports true at once. Otherwise it asks for it, and
	 * the answer arrives through call, where the set flag routes it to
	 * sendPublishPermissionsStatus. A thrown request reports false. With no open session, nothing
	 * is reported.
	 */
	public static void p() 
	{
		m_activity.runOnUiThread
		(
			new Runnable() 
			{
              	public void run()
              	{
              		// send tracking
              		TrackingHelper.sendEvent("fb_extended", "publish_permissions", "request", 0L);
              		
              		Session session = Session.getActiveSession();
              		if (session != null && session.isOpened()) 
              		{
		                // Check for publish permissions    
		                if (!hasPublishPermission( session )) 
		                {
		                    Session.NewPermissionsRequest newPermissionsRequest = new Session
		                            .NewPermissionsRequest(m_activity, publish_permissions);
		                    newPermissionsRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
		                    newPermissionsRequest.setCallback(m_helper);
		                    try
		                    {
		                    	session.requestNewPublishPermissions(newPermissionsRequest);
		                    } 
		                    catch (Exception e) 
		                    {
		                    	sendPublishPermissionsStatus(false);
		                    }
	                } 
	                else 
	                {
	                	sendPublishPermissionsStatus(true);
	                }
	            }
			}
		}
		);
    }
	
	 public static void x()
	 {
		 
	 }
	
	/**
	 * Like the other send methods, it posts to the GL thread so the native callback runs on the
	 * render thread.
	 */
	private static void sendFriendsInvited(final boolean invited, final String friends)
	{
		m_activity.runOnGLThread(new Runnable() {
            public void run() {
                    FacebookHelper.fi(invited, friends);
            }
    });
	}
	
	private static void sendAuthStatus(final boolean authOK)
	{
		m_activity.runOnGLThread(new Runnable() {
            public void run() {
                    FacebookHelper.ak(authOK);
            }
		    });
		}
	
	private static void sendPublishPermissionsStatus(final boolean active)
	{
		m_activity.runOnGLThread(new Runnable() {
            public void run() {
                    FacebookHelper.pp(active);
            
            }
    });
	}
	
    private static native void ak(boolean authOK);
	private static native void fi(boolean invited, String friends);
    private static native void pp(boolean active);
}
