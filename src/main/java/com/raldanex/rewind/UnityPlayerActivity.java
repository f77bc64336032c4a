/*
 * Adds nothing of its own and takes all its behavior from UnityPlayerNativeActivity.
 */
package com.raldanex.rewind;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {

}
