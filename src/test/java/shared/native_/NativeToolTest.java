/*
 * Tests NativeTool's static queries and actions on a launched app. It covers screen size and its
 * swapped orientation form, package id and version, and installed-app checks. It also covers music
 * volume and playback, and launching URLs, apps and the store with a web fallback. Finally it
 * checks the analytics wrappers, whose calls are read from the log under the Flurry,
 * GoogleAnalytics and Fabric tags.
 */
package shared.native_;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import shared.TestHost;
import shared.analytics.CrashlyticsManager;
import shared.analytics.FlurryAnalytics;
import shared.analytics.GoogleAnalytics;

@RunWith(RobolectricTestRunner.class)
public class NativeToolTest
{
	private final Application _app = RuntimeEnvironment.getApplication();

	@Test
	public void answersAboutTheDeviceAndTheApp()
	{
		TestHost.launch(null);
		DisplayMetrics screen = _app.getResources().getDisplayMetrics();
		assertArrayEquals(new int[] { screen.widthPixels, screen.heightPixels }, NativeTool.GetScreenSize());
		// The orientation form swaps the two sizes relative to GetScreenSize in this
		// configuration.
		assertArrayEquals(new int[] { screen.heightPixels, screen.widthPixels }, NativeTool.GetScreenSizeInOrientation());
		assertEquals(TestHost.PACKAGE, NativeTool.GetBundleId());
		assertEquals("1.0", NativeTool.GetVersionName());
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(_app.getPackageManager()).installPackage(other);
		assertTrue(NativeTool.CheckIsAppInstalled("com.example.other"));
		assertFalse(NativeTool.CheckIsAppInstalled("com.example.missing"));
		assertFalse(NativeTool.GetIsDownloadingExpansion());

		AudioManager audio = (AudioManager) _app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		// Volume step 7 on STREAM_MUSIC reads back as 7.0, so the value is the raw step, not a
		// fraction of the maximum.
		assertEquals(7f, NativeTool.GetExternalMediaVolume(), 0);
		shadowOf(audio).setIsMusicActive(true);
		assertTrue(NativeTool.GetIsExternalMediaPlaying());
		NativeTool.PauseExternalMedia();
		// Pausing is sent as a broadcast whose command extra is pause.
		assertEquals("pause", shadowOf(_app).getBroadcastIntents().get(0).getStringExtra("command"));
	}

	@Test
	public void opensUrlsAppsAndTheStore()
	{
		ShadowActivity activity = shadowOf(TestHost.launch(null).get());
		NativeTool.OpenUrl("https://example.com/");
		assertEquals("https://example.com/", activity.getNextStartedActivity().getDataString());
		NativeTool.OpenApp(TestHost.PACKAGE);
		assertEquals("com.raldanex.rewind.UnityPlayerActivity", activity.getNextStartedActivity().getComponent().getClassName());
		// A package that is not installed must not make OpenApp throw.
		NativeTool.OpenApp("com.example.missing");

		NativeTool.OpenAppStore("com.example.other");
		assertEquals("market://details?id=com.example.other", activity.getNextStartedActivity().getDataString());
		// No market app answers: the store opens on the web.
		shadowOf(_app).checkActivities(true);
		String web = "http://play.google.com/store/apps/details?id=com.example.other";
		shadowOf(_app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
		NativeTool.OpenAppStore("com.example.other");
		assertEquals(web, activity.getNextStartedActivity().getDataString());
	}

	@Test
	public void analyticsReachTheirServices()
	{
		TestHost.launch(null);
		FlurryAnalytics.StartSession();
		// The first StartSession, made before any key, logs nothing; the keyed call logs init and
		// onStartSession.
		FlurryAnalytics.StartSession("key");
		FlurryAnalytics.LogEvent("a");
		FlurryAnalytics.LogEvent("b", true);
		// The odd trailing element has no value and is dropped from the parameter map.
		FlurryAnalytics.LogEventWithInfo("c", new String[] { "k", "v", "dropped" }, false);
		FlurryAnalytics.EndTimedEvent("b", new String[] { "k", "v" });
		FlurryAnalytics.EndSession();
		// A keyless StartSession after EndSession logs nothing.
		FlurryAnalytics.StartSession();
		assertEquals(List.of("init(key)", "onStartSession(key)", "logEvent(a)", "logEvent(b, true)", "logEvent(c, {k=v}, false)",
				"endTimedEvent(b, {k=v})", "onEndSession()"), TestHost.calls("Flurry"));

		GoogleAnalytics analytics = GoogleAnalytics.Create(2);
		// A screen logged before initialize is not sent; after it, each hit carries tid UA-1.
		analytics.logScreen("Lost");
		analytics.initialize("UA-1");
		// Category, action, label and value map to the fields of the same names, with type=event.
		analytics.logEvent("game", "jump", "level 1", 3);
		analytics.logScreen("Menu");
		assertEquals(List.of("send{action=jump, category=game, label=level 1, tid=UA-1, type=event, value=3}",
				"send{screen=Menu, tid=UA-1, type=screenview}"), TestHost.calls("GoogleAnalytics"));

		CrashlyticsManager.StartCrashlytics();
		assertEquals(List.of("with(com.raldanex.rewind.UnityPlayerActivity, com.crashlytics.android.Crashlytics)"), TestHost.calls("Fabric"));
	}
}
