/*
 * Stand-in for Google Analytics for Android: a tracker logs each hit it is sent, with its
 * tracking id and current screen name, under the tag "GoogleAnalytics".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker
{
	private final String _trackingId;
	private String _screenName;

	Tracker(String trackingId)
	{
		_trackingId = trackingId;
	}

	public void setScreenName(String screenName)
	{
		_screenName = screenName;
	}

	public void send(Map<String, String> hit)
	{
		Map<String, String> params = new TreeMap<String, String>(hit);
		params.put("tid", _trackingId);
		if (_screenName != null) {
			params.put("screen", _screenName);
		}
		Log.i("GoogleAnalytics", "send" + params);
	}
}
