/*
 * Wraps a Google Analytics tracker for one tracking id. initialize needs ActivityManager to hold a
 * main activity. Until initialize has run, logEvent and logScreen do nothing.
 */
package shared.analytics;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import shared.activity.ActivityManager;

public class GoogleAnalytics 
{
	private long _gaPointer;
	private Tracker _tracker;
	
	public static GoogleAnalytics Create(long gaPointer)
	{
		return new GoogleAnalytics(gaPointer);
	}
	
	public GoogleAnalytics(long gaPointer)
	{
	    _gaPointer = gaPointer;
	}
	
	public void initialize(String trackingId) 
	{
		Context context = ActivityManager.Instance.getMainActivity();
		com.google.android.gms.analytics.GoogleAnalytics instance = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context);
		_tracker = instance.newTracker(trackingId);
	}
	
	public void logEvent(String category, String action, String label, long value)
	{
		if (_tracker != null) {
			_tracker.send(new HitBuilders.EventBuilder()
	        	.setCategory(category)
	        	.setAction(action)
	        	.setLabel(label)
	        	.setValue(value) 
	        	.build());
		}
	}
	
	public void logScreen(String screenName)
	{
		if (_tracker != null) {
			_tracker.setScreenName(screenName);
			// The screen name stays set on the tracker, so later hits from it also carry that name
			// until it is changed.
			_tracker.send(new HitBuilders.AppViewBuilder().build());
		}
	}
}
