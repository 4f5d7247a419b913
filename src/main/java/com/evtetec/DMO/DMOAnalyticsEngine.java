/*
 * Keeps the activity, app key and secret in static fields so that every static call reaches one
 * analytics manager through getAnalyticsManager. initialize must run first: until it stores a
 * non-null activity, getAnalyticsManager returns null and every logging method does nothing. The
 * four lifecycle methods post their library call to the UI thread and only print any exception it
 * throws. The logEvent overloads call the manager directly on the caller's thread.
 */
package com.evtetec.DMO;

import android.app.Activity;
import android.util.Log;

import com.disneymobile.analytics.DMOAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class DMOAnalyticsEngine 
{
	/**
	 * Set only by initialize; while it is null, every method below does nothing.
	 */
	private static Activity _activity;
	private static String _appKey;
	private static String _secret;
	
	public static void initialize(Activity activity, String appKey, String secretKey)
	{
		_activity = activity;
		_appKey = appKey;
		_secret = secretKey;
		
		// Debug logging is turned on for the manager that getAnalyticsManager yields, before the
		// start event is posted.
		DMOAnalytics manager = getAnalyticsManager();
		manager.setDebugLogging(true);
		
		logApplicationOnStart();
	}
	
	/**
	 * Returns null when initialize has not stored an activity. Otherwise it prefers the shared
	 * instance and builds a new manager from the stored key and secret when that lookup throws or
	 * returns null.
	 */
	public static DMOAnalytics getAnalyticsManager()
	{
		DMOAnalytics manager = null;
		
		if(_activity != null)
		{
			//use the shared instance if there is one, otherwise create a new one
			try
			{
				manager = DMOAnalytics.sharedAnalyticsManager();
			}
			catch(Exception e)
			{
				manager = new DMOAnalytics(_activity, _appKey, _secret);
			}
			if(manager == null)
				manager = new DMOAnalytics(_activity, _appKey, _secret);
		}
		return manager;
	}
	
	public static void logApplicationOnStart()
	{
		if(_activity != null)
		{
			// The call is posted to the UI thread, so it runs after this method returns, and a
			// failure inside it is only printed.
			_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					DMOAnalytics manager = getAnalyticsManager();
					if (manager != null)
					{
						try
						{
							manager.logAnalyticsEventAppStart();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			});
		}
	}
	
	public static void logApplicationOnFinish()
	{
		if(_activity != null)
		{
			_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					DMOAnalytics manager = getAnalyticsManager();
					if (manager != null)
					{
						try
						{
							manager.stop();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			});
		}
	}
	
	public static void logApplicationOnPause()
	{
		Log.e("WMW", "try log on pause");
		if(_activity != null)
		{
			_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					DMOAnalytics manager = getAnalyticsManager();
					if (manager != null)
					{
						try
						{
							manager.logAnalyticsEventAppBackground();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			});	
		}
	}

	public static void logApplicationOnResume()
	{
		Log.e("WMW", "try log on resume");
		if(_activity != null)
		{
			_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					DMOAnalytics manager = getAnalyticsManager();
					if (manager != null)
					{
						try
						{
							manager.logAnalyticsEventAppForeground();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			});	
		}
	}
	
	/**
	 * The object is passed on unchanged, and no UI-thread posting or exception handling wraps the
	 * call.
	 */
	public static void logEvent(String eventName, JSONObject data)
	{
		DMOAnalytics manager = getAnalyticsManager();
		if (manager != null)
		{
			manager.logAnalyticsEventWithContext(eventName, data);
		}
	}
	
	/**
	 * An empty eventData logs a bare event. Any other text must parse as a JSON object:
	 * "{\"level\":3}" is sent as context for eventName, while unparsable text prints the exception
	 * and logs nothing.
	 */
	public static void logEvent(String eventName, String eventData)
	{
		DMOAnalytics manager = getAnalyticsManager();
		if (manager != null)
		{
			if(eventData.length() == 0 )
			{
				manager.logAnalyticsEvent(eventName);
			}
			else
			{
				try
				{
					JSONObject json = new JSONObject(eventData);
					manager.logAnalyticsEventWithContext(eventName, json);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
