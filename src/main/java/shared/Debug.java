/*
 * Sends every log message to the Android info log under one shared tag.
 */
package shared;

public class Debug 
{

	public static void Log(String message)
	{
		android.util.Log.i("App::Java", message);
	}
}
