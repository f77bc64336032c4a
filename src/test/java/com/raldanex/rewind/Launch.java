package com.raldanex.rewind;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import shared.activity.ActivityManager;

/**
 * The app's start (README): launches UnityPlayerActivity under Robolectric with the log on stdout,
 * then, as the engine does, starts the update loop and runs a few main-loop passes. Its name keeps
 * it out of the normal test run: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void start()
	{
		ShadowLog.stream = System.out;
		Robolectric.setupActivity(UnityPlayerActivity.class);
		ActivityManager.Instance.startOnUpdate();
		for (int pass = 0; pass < 3; pass++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}
}
