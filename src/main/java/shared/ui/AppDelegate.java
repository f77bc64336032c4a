/*
 * Receives back presses for whichever object is registered through ActivityManager.setAppDelegate.
 */
package shared.ui;

public interface AppDelegate
{
	public void onBackPressed();
}
