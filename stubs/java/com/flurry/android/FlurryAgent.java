/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent); the served versions lack
 * init and onStartSession(Context, String). It sends nothing: it logs what it is given under the
 * tag "Flurry", and its session is active between onStartSession and onEndSession.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent
{
	private static final String TAG = "Flurry";
	private static boolean _sessionActive;

	public static void init(Context context, String apiKey)
	{
		Log.i(TAG, "init(" + apiKey + ")");
	}

	public static void onStartSession(Context context, String apiKey)
	{
		_sessionActive = true;
		Log.i(TAG, "onStartSession(" + apiKey + ")");
	}

	public static void onEndSession(Context context)
	{
		_sessionActive = false;
		Log.i(TAG, "onEndSession()");
	}

	public static boolean isSessionActive()
	{
		return _sessionActive;
	}

	public static void logEvent(String eventId)
	{
		Log.i(TAG, "logEvent(" + eventId + ")");
	}

	public static void logEvent(String eventId, boolean timed)
	{
		Log.i(TAG, "logEvent(" + eventId + ", " + timed + ")");
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed)
	{
		Log.i(TAG, "logEvent(" + eventId + ", " + new TreeMap<String, String>(parameters) + ", " + timed + ")");
	}

	public static void endTimedEvent(String eventId, Map<String, String> parameters)
	{
		Log.i(TAG, "endTimedEvent(" + eventId + ", " + new TreeMap<String, String>(parameters) + ")");
	}
}
