/*
 * Static wrapper over the Flurry agent. Starting a session initializes the agent and opens a
 * session on ActivityManager's main activity, but only when an app key is known. EndSession closes
 * the active session and forgets the key. Events can carry parameters given as flat arrays of
 * alternating keys and values.
 */
package shared.analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import shared.Debug;
import shared.activity.ActivityManager;

public class FlurryAnalytics 
{
	/**
	 * Shared by all calls. The no-argument StartSession reuses this key, so it can only restart a
	 * session until EndSession clears it.
	 */
	private static String _appKey;
	
	public static void StartSession(String appKey)
	{
		_appKey = appKey;
		
		StartSession();
	}
	
	public static void StartSession()
	{
		Debug.Log("FlurryAnalytics::StartSession(" + _appKey + ")");
		
		// With no key stored, nothing is initialized and the call does nothing.
		if (_appKey != null) {
			
			Context context = ActivityManager.Instance.getMainActivity();
			FlurryAgent.init(context, _appKey);
			FlurryAgent.onStartSession(context, _appKey);
		}
	}
	
	public static void EndSession()
	{
		Debug.Log("FlurryAnalytics::EndSession()");
		
		if (_appKey != null && FlurryAgent.isSessionActive()) {
			
			FlurryAgent.onEndSession(ActivityManager.Instance.getMainActivity());
			_appKey = null;
		}
	}
	
	public static void LogEventWithInfo(String eventName, String [] infoList, boolean isTimed)
	{
		Map<String, String> infoMap = new HashMap<String, String>();
		
		// infoList holds alternating key/value pairs
		for (int i = 0; i < infoList.length - 1; i += 2) {
			infoMap.put(infoList[i], infoList[i + 1]);
		}
		
		FlurryAgent.logEvent(eventName, infoMap, isTimed);
	}
	
	public static void EndTimedEvent(String eventName, String [] infoList)
	{
		Map<String, String> infoMap = new HashMap<String, String>();
		
		// Uses the same pairing as LogEventWithInfo: the loop stops at length - 1, so a trailing
		// key without a value is dropped. For example, 5 entries give 2 pairs, and a repeated key
		// keeps its last value.
		for (int i = 0; i < infoList.length - 1; i += 2) {
			infoMap.put(infoList[i], infoList[i + 1]);
		}
		
		FlurryAgent.endTimedEvent(eventName, infoMap);
	}
	
	public static void LogEvent(String eventName)
	{
		FlurryAgent.logEvent(eventName);
	}
	
	public static void LogEvent(String eventName, boolean isTimed)
	{
		FlurryAgent.logEvent(eventName, isTimed);
	}

}
