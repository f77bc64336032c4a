/*
 * Wraps an Android ProgressDialog as a non-cancelable, centered loading indicator. Every
 * operation, including building the dialog in the constructor, is wrapped in a Runnable handed to
 * ActivityManager.Instance.postRunnableOnMainThread, and the dialog field is only touched inside
 * those runnables. Later calls therefore depend on the constructor's runnable having set
 * _progressDialog before theirs run.
 */
package shared.ui;

import android.R;
import android.app.ProgressDialog;
import android.view.Gravity;
import android.view.WindowManager;

import shared.Debug;
import shared.activity.ActivityManager;

public class ActivityIndicator
{
	public ActivityIndicator()
	{
		ActivityManager.Instance.postRunnableOnMainThread(new Runnable()
		{
			public void run()
			{
				_progressDialog = new ProgressDialog(ActivityManager.Instance.getMainActivity());
				_progressDialog.setCancelable(false);
				_progressDialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				setMessage("Loading...");
			}
		});
	}
	
	/**
	 * Stays null until the constructor's posted runnable runs.
	 */
	private ProgressDialog _progressDialog;
	
	static public ActivityIndicator Create()
	{
		return new ActivityIndicator();
	}
	
	public void setMessage(String message)
	{
		// The anonymous Runnable's init copies the argument into its own field and returns itself,
		// so the value is bound before posting; setPosition uses the same pattern.
		ActivityManager.Instance.postRunnableOnMainThread(new Runnable()
		{
			private String _message;
			public Runnable init(String message)
			{
				_message = message;
				return this;
			}
			
			public void run()
			{
				_progressDialog.setMessage(_message);
			}
		}.init(message));
	}
	
	public void show()
	{
		// This check only logs; the runnable below is posted either way and reads the field only
		// when it runs.
		if (_progressDialog == null)
		{
			Debug.Log("Progress Dialog is null");
		}
		ActivityManager.Instance.postRunnableOnMainThread(new Runnable()
		{
			public void run()
			{
				_progressDialog.show();
			}
		});
	}
	
	public void hide()
	{
		ActivityManager.Instance.postRunnableOnMainThread(new Runnable()
		{
			public void run()
			{
				// Dialog.hide only hides the window without dismissing it, so show can display the
				// same dialog again.
				_progressDialog.hide();
			}
		});
	}
	
	public void setPosition(int x, int y)
	{
		ActivityManager.Instance.postRunnableOnMainThread(new Runnable()
		{
			private int _x;
			private int _y;

			public Runnable init(int x, int y)
			{
				_x = x;
				_y = y;
				return this;
			}
			
			public void run()
			{
				// With the centered gravity set in the constructor, x and y act as offsets from
				// the centered position, so (0, 0) keeps the dialog centered.
				WindowManager.LayoutParams params = _progressDialog.getWindow().getAttributes();
				params.x = _x;
				params.y = _y;
				_progressDialog.getWindow().setAttributes(params);
			}
		}.init(x, y));
	}
	
	// unused in Android
	public void setBackgroundColor(float r, float g, float b, float a) { }
	public void setColor(float r, float g, float b) { }
	public void setWillBlockTouches(R.bool willBlockTouches) { }
}
