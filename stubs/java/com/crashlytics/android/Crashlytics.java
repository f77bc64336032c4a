/*
 * Stand-in for Crashlytics (com.crashlytics.android), which is not served: the kit itself, which
 * reports nothing here.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit
{
}
