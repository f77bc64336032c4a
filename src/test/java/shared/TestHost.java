package shared;


import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.raldanex.rewind.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import shared.activity.DownloaderService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What the tests share: the start as the program runs it, and what reached the engine's native side
 * (the stand-in in stubs/native logs each call under the tag "Native") or a stand-in's own log.
 */
public final class TestHost
{
	public static final String PACKAGE = "com.raldanex.rewind";

	public static List<String> calls(String tag)
	{
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			calls.add(item.msg);
		}
		return calls;
	}

	public static List<String> calls()
	{
		return calls("Native");
	}

	/** The main expansion file of this version; a Play install without it starts a download. */
	public static File mainObb()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + PACKAGE + "/main.1." + PACKAGE + ".obb");
	}

	/** The download service that binds reach, as Android runs the declared service. */
	public static DownloaderService downloaderService;

	/** Starts the app as installed by installer (null: sideloaded); the log starts empty after it. */
	public static ActivityController<UnityPlayerActivity> launch(String installer)
	{
		Application app = RuntimeEnvironment.getApplication();
		app.getPackageManager().setInstallerPackageName(PACKAGE, installer);
		downloaderService = Robolectric.setupService(DownloaderService.class);
		Intent bind = new Intent(app, DownloaderService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), downloaderService.onBind(bind));
		ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		ShadowLog.clear();
		return controller;
	}
}
