/*
 * Stand-in for the Play APK expansion downloader library: the proxy through which the client
 * gives the service its messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller
{
	public static final int MSG_REQUEST_CLIENT_UPDATE = 6;
	public static final String PARAM_MESSENGER = "EMH";

	public static IDownloaderService CreateProxy(final Messenger serviceMessenger)
	{
		return new IDownloaderService()
		{
			@Override
			public void onClientUpdated(Messenger clientMessenger)
			{
				Message message = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
				message.getData().putParcelable(PARAM_MESSENGER, clientMessenger);
				try {
					serviceMessenger.send(message);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
	}
}
