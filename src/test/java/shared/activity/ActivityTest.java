/*
 * Exercises ActivityManager and the activity's callbacks on a fully set-up UnityPlayerActivity:
 * the update loop, posting to the main thread, results routed to a started wrapper, result
 * handlers, destroy callbacks and back handling. Native calls are read from the log; other
 * callbacks append to _seen, whose order is the order they ran.
 */
package shared.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.raldanex.rewind.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import shared.TestHost;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest
{
	private ActivityController<UnityPlayerActivity> _controller;
	private UnityPlayerActivity _activity;
	/**
	 * Shared by the callbacks in each test; assertions compare the whole list, so an extra or
	 * reordered call fails.
	 */
	private final List<String> _seen = new ArrayList<String>();

	@Before
	public void start()
	{
		_controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		_activity = _controller.get();
	}

	@Test
	public void updateLoopCallsNativeUpdateOnEachPass()
	{
		ActivityManager.Instance.startOnUpdate();
		// startOnUpdate runs one update at once; each runOneTask runs the next queued pass, so two
		// more passes take the count from 1 to 3.
		assertEquals(1, Collections.frequency(TestHost.calls(), "ActivityManager.nativeUpdate()"));

		shadowOf(Looper.getMainLooper()).runOneTask();
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(3, Collections.frequency(TestHost.calls(), "ActivityManager.nativeUpdate()"));
	}

	@Test
	public void postRunsInlineUnlessQueued()
	{
		ActivityManager.Instance.postRunnableOnMainThread(() -> _seen.add("inline"));
		assertEquals(List.of("inline"), _seen);

		// With the flag set, the runnable waits on the main looper until idle runs it.
		ActivityManager.Instance.postRunnableOnMainThread(() -> _seen.add("queued"), true);
		assertEquals(List.of("inline"), _seen);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("inline", "queued"), _seen);
	}

	@Test
	public void startedActivityResultReachesItsWrapperOnce()
	{
		ActivityWrapper wrapper = new ActivityWrapper(new Intent(Intent.ACTION_PICK))
		{
			public void onActivityDone()
			{
				_seen.add(getIntent().getAction());
			}
		};
		ActivityManager.Instance.startActivity(wrapper);
		Intent started = shadowOf(_activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, started.getAction());

		// A request code one above wrapper.hashCode() does not reach the wrapper.
		_activity.onActivityResult(wrapper.hashCode() + 1, Activity.RESULT_OK, new Intent("other"));
		assertTrue(_seen.isEmpty());
		shadowOf(_activity).receiveResult(started, Activity.RESULT_OK, new Intent("result"));
		// A second result for the same request is dropped, so onActivityDone runs once.
		shadowOf(_activity).receiveResult(started, Activity.RESULT_OK, new Intent("again"));
		assertEquals(List.of("result"), _seen);
	}

	@Test
	public void resultHandlersSeeEveryResultAndMayRemoveThemselves()
	{
		_activity.addOnActivityResult(new ActivityResultHandler()
		{
			public void onActivityResult(int requestCode, int resultCode, Intent data)
			{
				_seen.add("once " + requestCode);
				_activity.removeActivityResultHandler(this);
			}
		});
		_activity.addOnActivityResult((requestCode, resultCode, data) -> _seen.add("always " + requestCode));
		_activity.addOnDestroyCallback(() -> _seen.add("destroyed"));

		// The first handler removes itself inside its own call, yet the second still gets result
		// 1; result 2 goes only to the second.
		_activity.onActivityResult(1, Activity.RESULT_OK, null);
		_activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
		_controller.pause().stop().destroy();
		assertEquals(List.of("once 1", "always 1", "always 2", "destroyed"), _seen);
	}

	@Test
	public void backGoesToTheAppDelegateElseTheDefault()
	{
		ActivityManager.Instance.setAppDelegate(() -> _seen.add("back"));
		_activity.onBackPressed();
		assertEquals(List.of("back"), _seen);
		assertFalse(_activity.isFinishing());

		// With a delegate set, back is consumed and the activity keeps running; with null the
		// default runs and finishes the activity.
		ActivityManager.Instance.setAppDelegate(null);
		_activity.onBackPressed();
		assertEquals(List.of("back"), _seen);
		assertTrue(_activity.isFinishing());
	}
}
