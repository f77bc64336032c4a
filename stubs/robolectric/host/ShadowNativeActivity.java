/*
 * Host stand-in: a Robolectric shadow of android.app.NativeActivity. The real onCreate casts the
 * class loader to BaseDexClassLoader to find the native library, which Robolectric cannot do; here
 * it runs Activity.onCreate only. The engine's native side is stood in by stubs/native.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(android.app.NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
	@RealObject
	private android.app.NativeActivity _activity;

	@Implementation
	protected void onCreate(Bundle savedInstanceState)
	{
		reflector(ActivityReflector.class, _activity).onCreate(savedInstanceState);
	}

	@ForType(Activity.class)
	interface ActivityReflector
	{
		@Direct
		void onCreate(Bundle savedInstanceState);
	}
}
