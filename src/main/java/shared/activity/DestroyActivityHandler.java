/*
 * Callback that NativeActivity runs once, on destroy, and then drops.
 */
package shared.activity;

public interface DestroyActivityHandler 
{
	public void run();
}
