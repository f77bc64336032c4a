/*
 * Static helpers that reach the platform through the main activity held by
 * ActivityManager.Instance: screen size, package name and version, installed-app checks and
 * launches, URL and store pages, and the music stream's state. Each call looks up the activity
 * afresh, so no helper keeps state of its own, and every helper needs that activity to exist when
 * it is called.
 */
package shared.native_;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import shared.Debug;
import shared.activity.ActivityManager;

public class NativeTool
{
	//
	// Static methods.
	//

	public static int[] GetScreenSize()
	{
		WindowManager wm = (WindowManager)ActivityManager.Instance.getMainActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The pair is returned as {width, height}, exactly as the default display reports the two
		// values.
		int width = display.getWidth();
		int height = display.getHeight();
		
		return new int[] { width, height };
	}
	
	public static int[] GetScreenSizeInOrientation()
	{
		WindowManager wm = (WindowManager)ActivityManager.Instance.getMainActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		int[] retValue;
		
        // Rotation 0 or 180 gives {height, width}, and rotation 90 or 270 gives {width, height}.
        // For example, a display that reports width 1080 and height 1920 at rotation 0 returns
        // {1920, 1080}.
        int orientation = display.getOrientation();
        if (orientation == Surface.ROTATION_180 || orientation == Surface.ROTATION_0)
        	retValue = new int[] { height, width };
        else
        	retValue = new int[] { width, height };

        return retValue;
	}
	
	public static String GetBundleId()
	{
		Activity activity = ActivityManager.Instance.getMainActivity();
		return activity.getPackageName();
	}
	
	public static void OpenUrl(String url)
	{
		// The string is parsed as given and handed to whichever activity handles a view action for
		// that URI.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		ActivityManager.Instance.getMainActivity().startActivity(browserIntent);
	}

	public static boolean GetIsExternalMediaPlaying()
	{
		AudioManager audioManager = 
    		 (AudioManager) ActivityManager.Instance.getMainActivity().getSystemService(Context.AUDIO_SERVICE);
		// True while any app is playing on the music stream, including this app.
		return audioManager.isMusicActive();
	}
	
	public static void PauseExternalMedia()
	{
		Debug.Log("NativeTool::PauseExternalMedia()");
		Activity activity = ActivityManager.Instance.getMainActivity();

		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		
		// Check whether your music player is playing
		if (audioManager.isMusicActive())
		{
		    Intent intent = new Intent("com.android.music.musicservicecommand");
		    intent.putExtra("command", "pause");
		    activity.sendBroadcast(intent);
		}
	}
	
	public static float GetExternalMediaVolume()
	{
		AudioManager audioManager = 
	    		 (AudioManager) ActivityManager.Instance.getMainActivity().getSystemService(Context.AUDIO_SERVICE);
		// The result is the music stream's volume index, an integer step between zero and the
		// stream's maximum, widened to float. It is not a 0-to-1 fraction.
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	
	public static String GetVersionName()
	{
		Activity activity = ActivityManager.Instance.getMainActivity();

		// An empty string is returned when the package lookup fails.
		String version = "";
		try
		{
			version = activity.getPackageManager().getPackageInfo(GetBundleId(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		return version;
	}
	
	public static boolean GetIsDownloadingExpansion()
	{
		return ActivityManager.Instance.getMainActivity().getIsDownloadingExpansion();
	}

	
	public static boolean CheckIsAppInstalled(String bundleId) {
		PackageManager pm = ActivityManager.Instance.getMainActivity().getPackageManager();
		Debug.Log("Checking is Installed for: " + bundleId);
		
		boolean retval = false;

		try {
			// A package counts as installed exactly when its info can be looked up. GET_ACTIVITIES
			// requests the activity list, which is then discarded.
			pm.getPackageInfo(bundleId, PackageManager.GET_ACTIVITIES);
			retval = true;
		} catch ( PackageManager.NameNotFoundException e) {
			retval = false;
		}

		return retval;
	}

	public static void OpenApp(String bundleId) {
		Debug.Log("Launching intent for :" + bundleId);
		Intent i = ActivityManager.Instance.getMainActivity().getPackageManager().getLaunchIntentForPackage(bundleId);
		// An app that is not installed or has no launcher activity gives no intent.
		if (i != null) {
			ActivityManager.Instance.getMainActivity().startActivity(i);
		}
	}

	public static void OpenAppStore(String bundleId) {
		Debug.Log("opening store for :" + bundleId);
		// The market scheme is tried first. If no activity handles it, the store's web page for
		// the same id is opened instead.
		try {
			ActivityManager.Instance.getMainActivity().startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+bundleId)));
		} catch (ActivityNotFoundException anfe) {
			ActivityManager.Instance.getMainActivity().startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+bundleId)));
		}
	}

}
