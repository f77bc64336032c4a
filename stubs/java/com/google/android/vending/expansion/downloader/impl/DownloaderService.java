/*
 * Stand-in for the Play APK expansion downloader library's download service. It asks the app for
 * its public key, salt and alarm receiver, schedules that receiver's alarm, and runs the licence
 * check. The licence server is stood in too and refuses every request, so no download starts and
 * the client is told STATE_FAILED_UNLICENSED. Its state reaches the client over the client's
 * messenger.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service
{
	private static final long ALARM_DELAY_MILLIS = 60 * 1000;

	/** -1 until the download starts: a client that connects before then is told nothing. */
	private int _state = -1;
	private Messenger _clientMessenger;

	private final Messenger _serviceMessenger = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
				_clientMessenger = msg.getData().getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER);
				if (_state != -1) {
					setState(_state);
				}
			}
		}
	});

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public IBinder onBind(Intent intent)
	{
		return _serviceMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		PendingIntent notificationClient = intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
		scheduleAlarm(notificationClient);
		setState(IDownloaderClient.STATE_CONNECTING);
		setState(isLicensed(getPublicKey(), getSALT()) ? IDownloaderClient.STATE_DOWNLOADING : IDownloaderClient.STATE_FAILED_UNLICENSED);
		return START_NOT_STICKY;
	}

	/**
	 * Stand-in for the licence server: it refuses every request, whatever key and salt are given.
	 */
	private boolean isLicensed(String publicKey, byte[] salt)
	{
		return false;
	}

	/**
	 * The receiver restarts the download when the alarm fires; its intent carries the
	 * notification's pending intent.
	 */
	private void scheduleAlarm(PendingIntent notificationClient)
	{
		Intent alarmIntent = new Intent().setClassName(this, getAlarmReceiverClassName());
		alarmIntent.putExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT, notificationClient);
		PendingIntent alarm = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ALARM_DELAY_MILLIS, alarm);
	}

	private void setState(int state)
	{
		_state = state;
		if (_clientMessenger != null) {
			Message message = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
			message.getData().putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, state);
			try {
				_clientMessenger.send(message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
