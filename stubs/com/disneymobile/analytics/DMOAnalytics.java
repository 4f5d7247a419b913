package com.disneymobile.analytics;

import android.app.Activity;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * STAND-IN for the maker's analytics SDK, which is not served. It does the SDK's local work: each
 * event, with its name, its context and its time, is appended as one JSON line to
 * dmo_analytics.jsonl in the app's files folder, and logged while debug logging is on. Nothing is
 * sent anywhere.
 */
public class DMOAnalytics {

	private static final String TAG = "DMOAnalytics";
	private static DMOAnalytics sSharedInstance;

	private final File mEventLog;
	private final String mAppKey;
	private boolean mDebugLogging;

	public DMOAnalytics(Activity activity, String appKey, String secretKey) {
		mEventLog = new File(activity.getFilesDir(), "dmo_analytics.jsonl");
		mAppKey = appKey;
		sSharedInstance = this;
	}

	/** The instance made last, or null before one is made. */
	public static DMOAnalytics sharedAnalyticsManager() {
		return sSharedInstance;
	}

	public void setDebugLogging(boolean enabled) {
		mDebugLogging = enabled;
	}

	/** The file that holds the recorded events, one JSON object a line. */
	public File getEventLog() {
		return mEventLog;
	}

	public void logAnalyticsEventAppStart() {
		record("app_start", null);
	}

	public void logAnalyticsEventAppBackground() {
		record("app_background", null);
	}

	public void logAnalyticsEventAppForeground() {
		record("app_foreground", null);
	}

	public void stop() {
		record("app_stop", null);
	}

	public void logAnalyticsEvent(String eventName) {
		record(eventName, null);
	}

	public void logAnalyticsEventWithContext(String eventName, JSONObject context) {
		record(eventName, context);
	}

	private synchronized void record(String eventName, JSONObject context) {
		try {
			JSONObject event = new JSONObject();
			event.put("event", eventName);
			event.put("app_key", mAppKey);
			event.put("time", System.currentTimeMillis());
			if (context != null) {
				event.put("context", context);
			}
			mEventLog.getParentFile().mkdirs();
			Writer out = new FileWriter(mEventLog, true);
			try {
				out.write(event.toString() + "\n");
			} finally {
				out.close();
			}
			if (mDebugLogging) {
				Log.d(TAG, event.toString());
			}
		} catch (JSONException e) {
			Log.e(TAG, "Cannot record " + eventName, e);
		} catch (IOException e) {
			Log.e(TAG, "Cannot record " + eventName, e);
		}
	}
}
