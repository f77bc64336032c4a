/*
 * Holds the intent to launch; once the result arrives, ActivityManager swaps in the returned data
 * and calls onActivityDone.
 */
package shared.activity;

import android.content.Intent;

public abstract class ActivityWrapper 
{
	private Intent _intent;
	
	public ActivityWrapper(Intent intent)
	{
		_intent = intent;
	}
	
	public Intent getIntent()
	{
		return _intent;
	}
	
	public void setIntent(Intent intent)
	{
		_intent = intent;
	}
	
	public abstract void onActivityDone();
		
}
