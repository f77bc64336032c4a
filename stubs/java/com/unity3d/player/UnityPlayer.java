/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer), which is not here:
 * a plain view with only the members this project calls. The engine's pause and resume are
 * logged under the native stand-in's tag ("Native"), as they go to the engine.
 */
package com.unity3d.player;

import android.content.ContextWrapper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
	public UnityPlayer(ContextWrapper context)
	{
		super(context);
		setFocusable(true);
	}

	public View getView()
	{
		return this;
	}

	public void pause()
	{
		Log.i("Native", "UnityPlayer.pause()");
	}

	public void resume()
	{
		Log.i("Native", "UnityPlayer.resume()");
	}
}
