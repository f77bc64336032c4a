/*
 * Base activity that registers itself with ActivityManager on creation. When the app was installed
 * by the Play Store installer and the main expansion file is missing, it starts the downloader
 * service and shows an indicator with status and percentage. It then stays connected to the
 * service while resumed, until the download completes. Each activity result goes first to
 * ActivityManager and then to every registered ActivityResultHandler. Destroy handlers run once
 * and are cleared. Back presses go to the app delegate when one is set.
 */
package shared.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import shared.Debug;
import shared.ui.ActivityIndicator;

public abstract class NativeActivity extends android.app.NativeActivity implements IDownloaderClient
{
    /**
     * Non-null only while an expansion download is under way: it is created in
     * downloadExpansionFiles and cleared in onExpansionDoneLoading.
     */
    private IStub _downloaderClientStub;
    private IDownloaderService _downloaderService;
    private ActivityIndicator _downloaderIndicator;
    private List<ActivityResultHandler> _onActivityResultCallbacks;
    private List<DestroyActivityHandler> _onDestroyCallbacks;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Registration happens first because DownloaderService reads the key and salt through
        // ActivityManager, and the download below may start that service.
        ActivityManager.Instance.setMainActivity(this);
        
        // These lists are created here, so handlers can only be added after onCreate.
        _onDestroyCallbacks = new ArrayList<DestroyActivityHandler>();
        _onActivityResultCallbacks = new ArrayList<ActivityResultHandler>();
        
        if (this.getIsExpansionFilesSupported() && !this.getHasExpansionFiles()) {
           this.downloadExpansionFiles();
        }
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	
    	// Handlers run after super.onDestroy, in the order they were added. A handler must not add
    	// a destroy handler while running. The list is cleared afterwards, so each registration
    	// fires once.
    	for (DestroyActivityHandler runnable : _onDestroyCallbacks) {
    		runnable.run();
    	}
    	
    	_onDestroyCallbacks.clear();
    }
    
    public void addOnDestroyCallback(DestroyActivityHandler handler)
    {
    	_onDestroyCallbacks.add(handler);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	// ActivityManager finishes its own launched wrappers first; the handlers below still
    	// receive the same result.
    	ActivityManager.Instance.onActivityResult(requestCode, resultCode, data);
    	
    	// Every handler sees every result and must filter by request code itself. The loop runs
    	// over a copy, so a handler may remove itself while it is called.
    	for (ActivityResultHandler runnable : new ArrayList<ActivityResultHandler>(_onActivityResultCallbacks)) {
    		runnable.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    public void addOnActivityResult(ActivityResultHandler handler)
    {
    	_onActivityResultCallbacks.add(handler);
    }
    
    public void removeActivityResultHandler(ActivityResultHandler handler)
    {
    	_onActivityResultCallbacks.remove(handler);
    }
    
    @Override
    protected void onResume()
    {
    	// Connects only while a download is in progress; a stub created during onCreate is first
    	// connected here.
    	if (_downloaderClientStub != null) {
    		_downloaderClientStub.connect(this);
    	}
    	
    	super.onResume();
    }
    
    @Override
    protected void onStop()
    {
    	// Drops the service link while stopped; onResume connects it again.
    	if (_downloaderClientStub != null) {
    		_downloaderClientStub.disconnect(this);
    	}
    	
    	super.onStop();
    }

	@Override
	public void onServiceConnected(Messenger m) 
	{
		// Sends this client's messenger to the service proxy, so that state and progress updates
		// come back to this activity.
		_downloaderService = DownloaderServiceMarshaller.CreateProxy(m);
		_downloaderService.onClientUpdated(_downloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) 
	{
		Debug.Log("NativeActivity::onDownloadStateChanged(" + newState + ")");
		
	    // The downloader helpers map the state code to a string resource, which is shown and
	    // logged.
	    final String status = this.getResources().getString(Helpers.getDownloaderStringResourceIDFromState(newState));
	    Debug.Log("Download state: " + status);
	    
	    if (_downloaderIndicator != null) {
		    _downloaderIndicator.setMessage(status);
	    }
	    
	    // Only STATE_COMPLETED tears down the stub and the indicator; every other state just
	    // updates the message.
	    if (newState == IDownloaderClient.STATE_COMPLETED) {
	        this.onExpansionDoneLoading();
	    }
	}
	
	private void onExpansionDoneLoading()
	{
		Debug.Log("NativeActivity::onExpansionDoneLoading()");
		
	    // Clearing the stub, once disconnected, makes getIsDownloadingExpansion return false and
	    // skips connect/disconnect in later lifecycle calls.
	    _downloaderClientStub.disconnect(this);
	    _downloaderClientStub = null;
	    
	    if (_downloaderIndicator != null) {
	    	_downloaderIndicator.hide();
	    	_downloaderIndicator = null;
	    }
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) 
	{	
		Debug.Log("NativeActivity::onDownloadProgress(" + progress.mTimeRemaining + ")");
		
	    if (_downloaderIndicator != null) {
		   // Computed in double and then truncated. For example, 30 of 120 gives 30*100.0/120 =
		   // 25.0, shown as "25%", while 99.9 would show 99.
		   int percentage = (int) (progress.mOverallProgress * 100.0 / progress.mOverallTotal);
	       _downloaderIndicator.setMessage(percentage + "%");
	    }
	}
	
	@Override
	public void onBackPressed()
	{    
		Debug.Log("NativeActivity::onBackPressed()");
		
	    // When a delegate is set, the default back handling is skipped entirely and the delegate
	    // decides what happens.
	    if (ActivityManager.Instance.getAppDelegate() != null) {
	        ActivityManager.Instance.getAppDelegate().onBackPressed();
	    } else {
	        super.onBackPressed();
	    }
	}
	
	public boolean getIsDownloadingExpansion()
	{
		return _downloaderClientStub != null;
	}
	
    private void downloadExpansionFiles()
    {
    	Debug.Log("NativeActivity::downloadExpansionFiles()");
    	
        // Build an Intent to start this activity from the Notification
        Intent notifierIntent = new Intent(this, this.getClass());
        // When the notification is tapped, these flags bring back an existing instance of this
        // activity instead of stacking a new one.
        notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        int startResult = 0;
        
        try {
        	startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, DownloaderService.class); 
        } catch (PackageManager.NameNotFoundException e) {
        	Debug.Log("Error starting expansion download.");
            e.printStackTrace();
        }

        // Any result other than NO_DOWNLOAD_REQUIRED counts as a running download: the stub and
        // indicator are made here, and onResume connects the stub.
        if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
        	Debug.Log("Downloading expansion.");
        	
            // Construct a stub for talking to the DownloaderService
        	_downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, DownloaderService.class);
        	_downloaderIndicator = new ActivityIndicator();
        	_downloaderIndicator.setMessage("Downloading files...");
        	_downloaderIndicator.show();
        }
        else {
        	Debug.Log("Already have expansion. Result: " + startResult);
        }
    } 
    
    protected boolean getHasExpansionFiles()
    {
    	// Only the main expansion file is checked
    	return this.getHasExpansion("main");
    }
    
    private boolean getIsExpansionFilesSupported()
    {
    	// A null or different installer name leaves this false; calling equals on the constant
    	// means a null name needs no extra check.
    	boolean isSupported = false;
    	String packageName = getPackageManager().getInstallerPackageName(getPackageName());

    	if ("com.android.vending".equals(packageName)) {
    		isSupported = true;
    	}
    	
    	return isSupported;
    }
    
    public boolean getHasExpansion(String expansionType)
    {
    	Debug.Log("Check for file: " + expansionType);
    	
        boolean fileExists = true;
        String filePath = Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + getPackageName() + "/";
        // If the package info cannot be read, the path falls back to version 1.
        int versionCode = 1;
        
        try {
        	versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
        // For example, type "main", version 3 and package a.b give <external
        // storage>/Android/obb/a.b/main.3.a.b.obb.
        filePath += expansionType + "." + versionCode + "." + getPackageName() + ".obb";
        File fileRef = new File(filePath);
        
        if (fileRef.exists()) {
            Debug.Log("Found expansion: " + filePath);
        }
        else {
        	Debug.Log("Missing expansion: " + filePath);
        	fileExists = false;
        }

        return fileExists;
    }
    
    /**
     * DownloaderService reads this and getSalt through ActivityManager's main activity; subclasses
     * can override both.
     */
    public String getPublicKey()
    {
        return "";
    }
    
    public byte [] getSalt()
    {
        return new byte [] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }
}
