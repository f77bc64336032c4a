package com.raldanex.rewind;

import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import shared.activity.ActivityManager;
import shared.activity.NativeActivity;

/**
 * The program's start: creates the UnityPlayer, hands it to ActivityManager, shows its view, and
 * pauses and resumes it with the activity.
 */
public class UnityPlayerNativeActivity extends NativeActivity
{
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mUnityPlayer = new UnityPlayer(this);
		ActivityManager.Instance.setUnityPlayer(mUnityPlayer);
		setContentView(mUnityPlayer.getView());
		mUnityPlayer.requestFocus();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
	}
}
