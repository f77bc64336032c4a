/*
 * Bridge between native code and a store backend. Native code creates it with a pointer, makes
 * requests through it, and receives results through the native methods, each of which passes the
 * pointer back. The constructor picks the backend once, from the installer package. Backends then
 * call the public callback methods here to report products, purchases and restores.
 */
package shared.store;

import android.os.Build;

import shared.Debug;
import shared.activity.ActivityManager;
import shared.activity.NativeActivity;

public class StoreManager {
	
	public static StoreManager Create(long nativePointer) {
		return new StoreManager(nativePointer);
	}
	
    /**
     * Opaque handle supplied at creation and passed back unchanged on every native callback.
     */
    private long _nativePointer;
    
    private IStoreManager _storeManager;
	
	public StoreManager(long nativePointer) {
		_nativePointer = nativePointer;
		
		NativeActivity activity = ActivityManager.Instance.getMainActivity();
		// The installer package name can be null when the installer is not known, and then neither
		// store name matches.
		String packageName = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
		
		String storeName;
		if ("com.android.vending".equals(packageName)) {
			// Google Play App Store.
			storeName = "Google Play Store";
			_storeManager = new GoogleStoreManager(this);
		} else if ("com.amazon.venezia".equals(packageName) || Build.MANUFACTURER.equals("Amazon")) {
			// Amazon App Store.
			storeName = "Amazon Store";
			// Chosen for the Amazon installer, or on any device whose manufacturer string is
			// Amazon, whatever the installer.
			_storeManager = new AmazonStoreManager(this);
		} else {
			// Any other installer, including null, falls back to the Play backend; only the log
			// line differs.
			storeName = "invalid package name: " + packageName + ", manufacturer: " + Build.MANUFACTURER + ", model: " + Build.MODEL;
			_storeManager = new GoogleStoreManager(this);
		}
		Debug.Log("Using store: " + storeName);
	}
	
	public void requestProducts(String[] productIds) {
		_storeManager.requestProducts(productIds);
	}
	
	public void onRequestProductsDone(String error) {
		nativeOnRequestProductsDone(_nativePointer, error);
	}
	
	public void buyProduct(String productId) {
		_storeManager.buyProduct(productId);
	}
	
	public void onBuyProductDone(String productId, boolean didCancel, String error) {
		// Errors from purchases and restores are logged here before the native callback.
		// Product-request errors go to native code without this log.
		handleError(error);
		nativeOnBuyProductDone(_nativePointer, productId, didCancel, error);
	}
	
	public void addProduct(String identifier, String name, String description, String displayPrice) {
		nativeAddProduct(_nativePointer, identifier, name, description, displayPrice);
	}
	
	public void restoreTransactions() {
		_storeManager.restoreTransactions();
	}
	
	public void onRestoreTransactionsDone(String error) {
		handleError(error);
		nativeOnRestoreTransactionsDone(_nativePointer, error);
	}
	
	public void makeProductProvidable(String productId) {
		nativeMakeProductProvidable(_nativePointer, productId);
	}
	
	public void onProvidedProduct(String productId) {
		_storeManager.onProvidedProduct(productId);
	}
	
	private void handleError(String error) {
		if (error != null) {
			Debug.Log("IAP Error: " + error);
		}
	}
	
    private native void nativeOnRequestProductsDone(long nativePointer, String error);
    private native void nativeOnBuyProductDone(long nativePointer, String productId, boolean didCancel, String error);
    private native void nativeAddProduct(long nativePointer, String identifier, String name, String description, String displayPrice);
    private native void nativeOnRestoreTransactionsDone(long nativePointer, String error);
    private native void nativeMakeProductProvidable(long nativePointer, String productId);
	
}
