/*
 * Callback for activity results, which NativeActivity forwards to each registered handler.
 */
package shared.activity;

import android.content.Intent;

public interface ActivityResultHandler 
{
	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
