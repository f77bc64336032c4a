package shared;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/**
 * What reached the engine's native side (the stand-in in stubs/native logs each call under the tag
 * "Native"), or what a stand-in logged under its own tag.
 */
public final class NativeLog
{
	public static List<String> calls(String tag)
	{
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			calls.add(item.msg);
		}
		return calls;
	}

	public static List<String> calls()
	{
		return calls("Native");
	}
}
