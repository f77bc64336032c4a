/*
 * Starts crash reporting by initializing Fabric with a Crashlytics kit on ActivityManager's main
 * activity, so that activity must be set first.
 */
package shared.analytics;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import shared.Debug;
import shared.activity.ActivityManager;

public class CrashlyticsManager 
{
	public static void StartCrashlytics()
	{
		Debug.Log("CrashlyticsManager::StartCrashlytics()");
		
		Context context = ActivityManager.Instance.getMainActivity();
		Fabric.with(context, new Crashlytics());
	}

}
