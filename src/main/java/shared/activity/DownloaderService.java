/*
 * Supplies the expansion downloader service with the public key and salt taken from
 * ActivityManager's main activity, and names AlarmReceiver as its alarm receiver. A main activity
 * must therefore be registered whenever the service asks.
 */
package shared.activity;

public class DownloaderService extends com.google.android.vending.expansion.downloader.impl.DownloaderService 
{
    @Override
    public String getPublicKey()
    {
        return ActivityManager.Instance.getMainActivity().getPublicKey();
    }

    @Override
    public byte[] getSALT()
    {
        return ActivityManager.Instance.getMainActivity().getSalt();
    }

    @Override
    public String getAlarmReceiverClassName()
    {
        return AlarmReceiver.class.getName();
    }        	
}
