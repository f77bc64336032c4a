/*
 * Keeps app-wide state in a single enum instance: the main activity, the Unity player, an app
 * delegate and the wrappers whose launched activities have not yet returned. startActivity stores
 * each ActivityWrapper under its hashCode, which also serves as the request code. NativeActivity
 * later calls onActivityResult, which finds that wrapper, removes it and hands it the result.
 * Main-thread posting and activity launches both go through the main activity, so setMainActivity
 * must run before them. startOnUpdate drives nativeUpdate on each pass of the main loop.
 */
package shared.activity;

import android.content.Intent;
import android.os.Handler;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import shared.Debug;
import shared.ui.AppDelegate;

public enum ActivityManager 
{
	Instance;
	
	
	/**
	 * The native libraries load when the enum class initializes, so they are present before
	 * nativeUpdate can be called.
	 */
	static
	{
		System.loadLibrary("mono");
	    System.loadLibrary("shared");
	}
	
	private NativeActivity _mainActivity;
	private UnityPlayer _unityPlayer;
	/**
	 * Keys are the decimal text of a wrapper's hashCode; for example, hash 12345 gives key
	 * "12345". An entry lives from startActivity until its result arrives.
	 */
	private Map<String, ActivityWrapper> _activeActivityMap;
	private AppDelegate _appDelegate;
	
	ActivityManager()
	{
		Debug.Log("ActivityManager::ActivityManager()");
		
		_activeActivityMap = new HashMap<String, ActivityWrapper>();
	}
	
	public void startOnUpdate()
	{
		Debug.Log("ActivityManager::startOnUpdate()");
		
		// The first pass goes through postRunnableOnMainThread, so a call from the main thread
		// runs onUpdate at once. Calling this twice starts two loops, and each of them runs
		// nativeUpdate.
		this.postRunnableOnMainThread(new Runnable()
		{

			@Override
			public void run() 
			{
				onUpdate();
				
				// Re-post itself so the native update runs on every main loop pass
				Handler mainHandler = new Handler(_mainActivity.getMainLooper());
				mainHandler.post(this);
			}
			
		});
	}
	
	private void onUpdate()
	{
		nativeUpdate();
	}
	
	public void setMainActivity(NativeActivity activity)
	{
		Debug.Log("ActivityManager::setMainActivity()");
		
		_mainActivity = activity;
	}
	
	public NativeActivity getMainActivity()
	{
		return _mainActivity;
	}
	
	public void setUnityPlayer(UnityPlayer player)
	{
		_unityPlayer = player;
	}
	
	public UnityPlayer getUnityPlayer()
	{
		return _unityPlayer;
	}
	
	public void postRunnableOnMainThread(Runnable runnable, Boolean shouldAddToQueue)
	{
		Debug.Log("ActivityManager::postRunnableOnMainThread()");
		
		
		// The runnable runs inline only when the caller is already on the main thread and no
		// queueing was asked for; otherwise it is posted and runs on a later loop pass.
		if (_mainActivity.getMainLooper().getThread() == Thread.currentThread() && !shouldAddToQueue) {
			runnable.run();
		}
		else {
			Handler mainHandler = new Handler(_mainActivity.getMainLooper());
			mainHandler.post(runnable);
		}
	}
	
	public void postRunnableOnMainThread(Runnable runnable)
	{
		Debug.Log("ActivityManager::postRunnableOnMainThread()");
		
		postRunnableOnMainThread(runnable, false);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Debug.Log("ActivityManager::onActivityResult()");
		
		String activityHashCode = Integer.toString(requestCode);
		
		ActivityWrapper activityWrapper = _activeActivityMap.get(activityHashCode);
		
		if (activityWrapper != null) {
			
			// The entry is removed before onActivityDone, so a repeated result for this code is
			// ignored, and a new launch made from the callback is not removed. resultCode is not
			// passed on, and the wrapper only receives the returned intent.
			_activeActivityMap.remove(activityHashCode);
			activityWrapper.setIntent(data);
			activityWrapper.onActivityDone();
		}
	}
	
	public void startActivity(ActivityWrapper activityWrapper)
	{
		Debug.Log("ActivityManager::startActivity()");
		
		// startActivityForResult gets the same int that is used as the map key. The entry is
		// stored before the launch, so the result can always find it.
		int activityHashCode = activityWrapper.hashCode();
		Intent activityIntent = activityWrapper.getIntent();
		
		_activeActivityMap.put(Integer.toString(activityHashCode), activityWrapper);
		_mainActivity.startActivityForResult(activityIntent, activityHashCode);
	}
	
	public void setAppDelegate(AppDelegate delegate)
	{
		_appDelegate = delegate;
	}
	
	public AppDelegate getAppDelegate()
	{
		return _appDelegate;
	}
	
	private native void nativeUpdate();
}
