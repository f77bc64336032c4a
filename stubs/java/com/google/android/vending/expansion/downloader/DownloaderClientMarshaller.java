/*
 * Stand-in for the Play APK expansion downloader library: starts the download service when the
 * main expansion file is missing, and makes the client's stub, which binds to that service and
 * hands the service's messages to the client.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;

	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	public static final String PARAM_NEW_STATE = "newState";
	public static final String EXTRA_PENDING_INTENT = "EPI";

	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws PackageManager.NameNotFoundException
	{
		// Only the presence of the main file is checked; the library's service also consults its
		// download records and can answer DOWNLOAD_REQUIRED, which is never returned here.
		if (Helpers.getExpansionFile(context, "main").exists()) {
			return NO_DOWNLOAD_REQUIRED;
		}
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		return LVL_CHECK_REQUIRED;
	}

	/**
	 * The form an alarm receiver calls: the intent carries the notification's pending intent.
	 */
	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
			Class<?> serviceClass) throws PackageManager.NameNotFoundException
	{
		PendingIntent pendingIntent = notificationClient.getParcelableExtra(EXTRA_PENDING_INTENT);
		return startDownloadServiceIfRequired(context, pendingIntent, serviceClass);
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService)
	{
		final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Only state changes reach the client here; the library's handler also passes on
				// download progress and service-connected messages.
				if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
					client.onDownloadStateChanged(msg.getData().getInt(PARAM_NEW_STATE));
				}
			}
		});
		final ServiceConnection connection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				client.onServiceConnected(new Messenger(service));
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		};
		return new IStub()
		{
			private boolean _bound;

			@Override
			public Messenger getMessenger()
			{
				return messenger;
			}

			@Override
			public void connect(Context context)
			{
				_bound = context.bindService(new Intent(context, downloaderService), connection, Context.BIND_AUTO_CREATE);
			}

			@Override
			public void disconnect(Context context)
			{
				if (_bound) {
					context.unbindService(connection);
					_bound = false;
				}
			}
		};
	}
}
