/*
 * Checks the launch path: setting up UnityPlayerActivity must register it with ActivityManager,
 * put the player's view first in the content frame, and make no native call except resume.
 */
package com.raldanex.rewind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import shared.TestHost;
import shared.activity.ActivityManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launchRegistersTheActivityAndShowsThePlayer()
	{
		UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);

		assertSame(activity, ActivityManager.Instance.getMainActivity());
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(ActivityManager.Instance.getUnityPlayer().getView(), content.getChildAt(0));
		// The log holds exactly this one entry, so creating and starting the activity reach
		// nothing native.
		assertEquals(Arrays.asList("UnityPlayer.resume()"), TestHost.calls());
	}
}
