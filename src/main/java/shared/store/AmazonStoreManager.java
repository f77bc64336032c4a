/*
 * Backend for the Amazon in-app purchasing library: requests go out through PurchasingService, and
 * answers come back to this listener, which turns them into StoreManager calls. Receipts for
 * successful or restored purchases are cached by SKU until the native side reports the product as
 * provided. At that point fulfillment is sent and the cached entry is dropped.
 */
package shared.store;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shared.Debug;
import shared.activity.ActivityManager;
import shared.activity.NativeActivity;

public class AmazonStoreManager implements PurchasingListener, IStoreManager {
	
	private StoreManager _storeManager;
	/**
	 * Maps each SKU to the receipt awaiting fulfillment. A newer receipt for the same SKU replaces
	 * the older one.
	 */
	private Map<String, Receipt> _pendingProducts;
	/**
	 * Set by buyProduct so that a purchase response without a receipt can still be reported under
	 * the SKU that was bought.
	 */
	private String _previousProductId;
	
	public AmazonStoreManager(StoreManager storeManager) {
		_storeManager = storeManager;
		
        NativeActivity activity = ActivityManager.Instance.getMainActivity();
		// Registering here routes every later library response to the callbacks below.
		PurchasingService.registerListener(activity, this);
		
		_pendingProducts = new HashMap<String, Receipt>();
	}
	
	public void onUserDataResponse(UserDataResponse userDataResponse) {
		Debug.Log("AmazonStoreManager::onUserDataResponse()");
	}
	
	public void onProductDataResponse(ProductDataResponse productDataResponse) {
		Debug.Log("AmazonStoreManager::onProductDataResponse()");
		
		String error = null;
		if (productDataResponse.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
			Map<String, Product> products = productDataResponse.getProductData();
			
			// Each returned product is passed to StoreManager before the done callback, so the
			// native side has the full list by the time it hears of completion.
			for (Product product : products.values()) {
				_storeManager.addProduct(product.getSku(), product.getTitle(), product.getDescription(), product.getPrice());
			}
		} else {
			error = "Products request failed.";
		}
		
		_storeManager.onRequestProductsDone(error);
	}
	
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		Debug.Log("AmazonStoreManager::onPurchaseResponse()");
		
		String productId = _previousProductId;
		boolean didCancel = false;
		String error = null;
		Receipt receipt = purchaseResponse.getReceipt();
		if (receipt != null) {
			productId = receipt.getSku();
		}
		
		// ALREADY_PURCHASED reports success with no receipt cached. FAILED is reported as a cancel
		// rather than an error. Any other status carries an error message naming the SKU and the
		// status.
		PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
		switch (status) {
		case SUCCESSFUL:
			_pendingProducts.put(productId, receipt);
			break;
			
		case ALREADY_PURCHASED:
			break;
			
		case FAILED:
			didCancel = true;
			break;
			
		default:
			error = "Failed to purchase product: " + productId + " with status: " + status;
			break;
		}
		
		_storeManager.onBuyProductDone(productId, didCancel, error);
	}
	
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		Debug.Log("AmazonStoreManager::onPurchaseUpdatesResponse()");
		
		String error = null;
		boolean isDone = true;
		if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
			List<Receipt> receipts = response.getReceipts();
			
			for (Receipt receipt : receipts) {
				 // Canceled receipts are skipped, so only live entitlements are cached and made
				 // providable.
				 if (!receipt.isCanceled()){
					 String productId = receipt.getSku();
					_pendingProducts.put(productId, receipt);   // cache the entitlement request by SKU.
					_storeManager.makeProductProvidable(productId);
				}
			}
			
			// When more pages remain, the next one is fetched and the done callback is held back.
			// As a result, onRestoreTransactionsDone fires once, either after the last page or on
			// a failed response.
			if (response.hasMore()){
				PurchasingService.getPurchaseUpdates(false);
				isDone = false;
			}
		} else {
			error = "Failed to restore transactions.";
		}
		
		if (isDone) {
			_storeManager.onRestoreTransactionsDone(error);
		}
	}
	
	public void requestProducts(String[] productIds) {
		Debug.Log("AmazonStoreManager::requestProducts()");
		
		Set<String> productIdSet = new HashSet<String>(Arrays.asList(productIds));
		PurchasingService.getProductData(productIdSet);
	}
	
	public void buyProduct(String productId) {
		Debug.Log("AmazonStoreManager::buyProduct(" + productId + ")");
		
		_previousProductId = productId;
		PurchasingService.purchase(productId);
	}
	
	public void restoreTransactions() {
		Debug.Log("AmazonStoreManager::restoreTransactions()");
		
		// Passing true requests the full purchase history from the start, rather than only updates
		// since the last request.
		PurchasingService.getPurchaseUpdates(true);
	}
	
	public void onProvidedProduct(String productId) {
		Debug.Log("AmazonStoreManager::onProvidedProduct(" + productId + ")");
		
		// Fulfillment is sent only for a cached receipt, and the entry is then removed, so a
		// second call for the same SKU does nothing.
		Receipt receipt = _pendingProducts.get(productId);
		if (receipt != null) {
			PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
			_pendingProducts.remove(productId);
		}
	}
	
}
