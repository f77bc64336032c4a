/*
 * Backend for the Play billing service, reached over a bound AIDL interface at API version 3 with
 * item type inapp. The constructor starts the bind, and the service handle becomes usable only
 * after onServiceConnected runs. Product requests and restores run synchronously and call
 * StoreManager before returning. A purchase instead launches the billing screen and completes
 * later, through an activity-result handler on the main activity. Results, including failures,
 * reach StoreManager through its done callbacks.
 */
package shared.store;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import shared.Debug;
import shared.activity.ActivityManager;
import shared.activity.ActivityResultHandler;
import shared.activity.DestroyActivityHandler;
import shared.activity.NativeActivity;

public class GoogleStoreManager implements ServiceConnection, IStoreManager {
	
	/**
	 * Null until onServiceConnected runs, and null again after onServiceDisconnected. Every
	 * billing call below dereferences this field, so each request needs a live connection.
	 */
	private IInAppBillingService _billingService;
	private StoreManager _storeManager;
	
	public GoogleStoreManager(StoreManager storeManager) {
		_storeManager = storeManager;
		
        NativeActivity activity = ActivityManager.Instance.getMainActivity();
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// BIND_AUTO_CREATE starts the service if needed, and the connection result arrives
		// asynchronously on this object.
		activity.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);

		// When activity is destroyed unbind the service if it was bound previously.
		activity.addOnDestroyCallback(new DestroyActivityHandler() {
			@Override
			public void run() {
				// Unbinding only while a handle is held skips the unbind when the service never
				// connected or has already disconnected.
				if (_billingService != null) {
					activity.unbindService(GoogleStoreManager.this);
				}
			}
		});
	}

	public void requestProducts(String[] productIds) {
		Debug.Log("GoogleStoreManager::requestProducts");
		
		ArrayList<String> products = null;
		String error = null;
		
		ArrayList<String> skuList = new ArrayList<String>(Arrays.asList(productIds));
		Bundle productsBundle = new Bundle();
		productsBundle.putStringArrayList("ITEM_ID_LIST", skuList);
		
		NativeActivity activity = ActivityManager.Instance.getMainActivity();
		Bundle response = null;
		try {
			response = _billingService.getSkuDetails(3, 
					activity.getPackageName(), "inapp", productsBundle);
			
			// A response code of 0 means success. Any other code is reported as an error, and no
			// products are added.
			int responseCode = response.getInt("RESPONSE_CODE");
			if (responseCode == 0) {
				products = response.getStringArrayList("DETAILS_LIST");
			} else {
				error = "Products request failed with response code: " + responseCode;
			}
		} catch (RemoteException e) {
			error = "Products request failed with exception: " + e.getStackTrace();
		}
		
		if (products != null) {
			// Each entry is a JSON string. An entry that fails to parse is skipped while the
			// others are still added, and the last parse error is the one reported.
			for (String responseData : products) {
				try {
					JSONObject productJson = new JSONObject(responseData);
					String productId = productJson.getString("productId");
					String price = productJson.getString("price");
					_storeManager.addProduct(productId, productJson.getString("title"), productJson.getString("description"),
							price);
				} catch (JSONException e) {
					error = "Products request failed with parse exception: " + e.getStackTrace();
				}
			}
		}
		
		_storeManager.onRequestProductsDone(error);
	}
	
	public void buyProduct(String productId) {
		Debug.Log("GoogleStoreManager::buyProduct(" + productId + ")");
		
		NativeActivity activity = ActivityManager.Instance.getMainActivity();
		// A fresh random payload is sent with the purchase and compared with the payload returned,
		// which ties the result to this particular request.
		final String devPayload = generateDeveloperPayload();
		try {
			Bundle buyIntentBundle = _billingService.getBuyIntent(3, 
					activity.getPackageName(), productId, "inapp", devPayload);
			
			int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
			if (responseCode == 0) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				
				try {
					// Request code 1001 must match the check in the handler below, because the
					// purchase result arrives through the activity's result dispatch.
					activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
							1001, new Intent(), 0, 0, 0);
					activity.addOnActivityResult(new ActivityResultHandler() {
						@Override
						public void onActivityResult(int requestCode, int resultCode, Intent data) {
							if (requestCode == 1001) {
								// The handler removes itself on its first matching result, so a
								// later purchase does not trigger it again. Results with other
								// request codes pass through untouched.
								activity.removeActivityResultHandler(this);
								GoogleStoreManager.this.onActivityResult(productId, devPayload, resultCode, data);
							}
						}
					});
				} catch (IntentSender.SendIntentException e) {
					_storeManager.onBuyProductDone(productId, false,
							"Send Intent request failed with response code: " + responseCode);
				}
			} else {
				_storeManager.onBuyProductDone(productId, false, 
						"Buy Intent Bundle request failed with response code: " + responseCode);
			}
		} catch (RemoteException e) {
			_storeManager.onBuyProductDone(productId, false, 
					"Products request failed with exception: " + e.getStackTrace());
		}
	}
	
	/**
	 * didCancel is false on every path here, and a canceled purchase is reported as an error
	 * string instead. RESULT_OK passes only when the returned payload equals the one sent.
	 */
	private void onActivityResult(String productId, String devPayload, int resultCode, Intent data) {
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		
		String error = null;
		if (resultCode == Activity.RESULT_OK) {
			try {
				JSONObject purchaseJson = new JSONObject(purchaseData);
				String payload = purchaseJson.getString("developerPayload");
				if (!devPayload.equals(payload)) {
					error = "Payloads do not match.";
				}
			} catch (JSONException e) {
				error = "JSON error: " + e.getStackTrace();
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			error = "Result cancelled.";
		}
		
		_storeManager.onBuyProductDone(productId, false, error);
	}
	
	public void restoreTransactions() {
		Debug.Log("GoogleStoreManager::restoreTransactions()");
		
		String error = null;
		try {
			NativeActivity activity = ActivityManager.Instance.getMainActivity();
			Bundle ownedItems = _billingService.getPurchases(3, 
					activity.getPackageName(), "inapp", null);
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				
				// Owned SKUs from the first page become providable. After that, a continuation
				// token, when present, fetches each further page in turn.
				for (int i = 0; i < ownedSkus.size(); ++i) {
					_storeManager.makeProductProvidable(ownedSkus.get(i));
				}
				
				// Fetch the remaining pages of owned items.
				while (continuationToken != null) {
					ownedItems = _billingService.getPurchases(3, 
						activity.getPackageName(), "inapp", continuationToken);
					// A non-zero code on a later page ends paging but leaves error null. The
					// restore is then still reported as successful, with the SKUs from the pages
					// read so far.
					if (ownedItems.getInt("RESPONSE_CODE") == 0){
						ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
						
						for (int i = 0; i < ownedSkus.size(); ++i) {
							_storeManager.makeProductProvidable(ownedSkus.get(i));
						}
					} else {
						break;
					}
				}
			} else {
				error = "Response error!";
			}
		} catch (RemoteException e) {
			error = "Could not get purchases: " + e.getStackTrace();
		}
		
		// Reached on every path that does not throw, with error null on success.
		_storeManager.onRestoreTransactionsDone(error);
	}
	
	public void onProvidedProduct(String productId) {
		// Only logs, because this backend keeps no per-product receipt to settle.
		Debug.Log("GoogleStoreManager::onProvidedProduct(" + productId + ")");
	}
	
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    	// asInterface wraps the binder in the generated AIDL proxy that all billing calls use.
    	_billingService = IInAppBillingService.Stub.asInterface(service);
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name) {
    	_billingService = null;
    }
    
    /**
     * 130 random bits written in base 32 give at most 26 characters, since each base-32 digit
     * holds 5 bits.
     */
    protected String generateDeveloperPayload() {
    	SecureRandom random = new SecureRandom();
    	return new BigInteger(130, random).toString(32);
    }
}
