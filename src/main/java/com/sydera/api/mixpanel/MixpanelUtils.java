/*
 * Wraps one Mixpanel client in a lazily created, process-wide singleton so screens can record
 * analytics events. The constructor opens the client with Constants.KASH_TOKEN and seeds the
 * current user id from the app settings. identify replaces that id, aliases and identifies it, and
 * stores it as a people property. Each track call re-identifies the stored user, sends the event
 * and flushes at once.
 */
package com.sydera.api.mixpanel;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.Settings;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelUtils {
	private static MixpanelUtils sInstance;
	
	private MixpanelAPI mApi;
	private String mUserId;
	
	/**
	 * Synchronized so two threads calling this first cannot build two instances; the context
	 * passed after the first call is ignored.
	 */
	synchronized public static MixpanelUtils getInstance(Context context)
	{
		if( sInstance == null)
			sInstance = new MixpanelUtils(context);
		
		return sInstance;
	}
	
	private MixpanelUtils(Context context)
	{
		// Uses the application context so that the long-lived singleton does not keep an Activity
		// alive.
		initialize(context.getApplicationContext());
		
		Settings settings = KashApplication.getSettings();
		mUserId = settings.getUserId();
	}
	
	public void identify( String userId)
	{
		mUserId = userId;
		
		mApi.alias(userId, null);
		mApi.getPeople().identify(userId);
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("user_id", userId);
			
			mApi.getPeople().set(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mApi.flush();
	}
	
	public void track(String event)
	{
		identifyIfAny();
		mApi.track(event, null);
		mApi.flush();
	}
	
	public void track(String event, JSONObject properties)
	{
		identifyIfAny();
		mApi.track(event, properties);
		mApi.flush();
	}
	
	private void identifyIfAny()
	{
		// Until identify runs, or when settings hold no user id, events are sent without people
		// identification.
		if( mUserId != null)
			mApi.getPeople().identify(mUserId);
	}
	
	private void initialize(Context context)
	{
		mApi = MixpanelAPI.getInstance(context, Constants.KASH_TOKEN);
	}
}
