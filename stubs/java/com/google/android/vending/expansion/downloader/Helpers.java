/*
 * Stand-in for the Play APK expansion downloader library: where the expansion files lie, and the
 * text of each download state (string resources shipped in the app's res).
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public class Helpers
{
	/**
	 * <external storage>/Android/obb/<package>/<type>.<versionCode>.<package>.obb
	 */
	public static File getExpansionFile(Context context, String type) throws PackageManager.NameNotFoundException
	{
		String packageName = context.getPackageName();
		int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
		return new File(folder, type + "." + versionCode + "." + packageName + ".obb");
	}

	public static int getDownloaderStringResourceIDFromState(int state)
	{
		switch (state) {
		case IDownloaderClient.STATE_CONNECTING:
			return R.string.state_connecting;
		case IDownloaderClient.STATE_DOWNLOADING:
			return R.string.state_downloading;
		case IDownloaderClient.STATE_COMPLETED:
			return R.string.state_completed;
		case IDownloaderClient.STATE_FAILED_UNLICENSED:
			return R.string.state_failed_unlicensed;
		default:
			return R.string.state_unknown;
		}
	}
}
