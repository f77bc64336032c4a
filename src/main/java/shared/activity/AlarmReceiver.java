/*
 * Receives the broadcast and asks the downloader marshaller to start DownloaderService if the
 * download still needs to run.
 */
package shared.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

import shared.Debug;

/**
 * Scheduled by the download service; restarts the expansion download when its alarm fires.
 */
public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A failed package lookup is logged with its stack trace instead of propagating out of
        // onReceive.
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, DownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            Debug.Log("Error starting expansion download.");
            e.printStackTrace();
        }
    }
}
