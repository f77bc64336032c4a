/*
 * Stand-in for Fabric (io.fabric.sdk.android), which is not served: with() starts the given kits,
 * here only logged under the tag "Fabric" with the context they were started with.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric
{
	public static Fabric with(Context context, Kit... kits)
	{
		for (Kit kit : kits) {
			Log.i("Fabric", "with(" + context.getClass().getName() + ", " + kit.getClass().getName() + ")");
		}
		return new Fabric();
	}
}
