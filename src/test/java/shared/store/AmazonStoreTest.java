/*
 * Tests AmazonStoreManager's handling of Appstore responses. Product data becomes nativeAddProduct
 * calls, then a done call carrying null or an error. Purchase responses are reported per SKU for
 * success, already-owned and failure. Fulfillment is notified once per SKU. Restored receipts
 * without a cancel date become providable. The StoreManager is created with id 4, which every
 * native call carries.
 */
package shared.store;

import static org.junit.Assert.assertEquals;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;
import java.util.List;
import java.util.Map;

import shared.TestHost;

/** The Amazon Appstore is absent: its responses are made with the SDK's own builders. */
@RunWith(RobolectricTestRunner.class)
public class AmazonStoreTest
{
	private final UserData _user = new UserDataBuilder().setUserId("user").setMarketplace("US").build();
	private AmazonStoreManager _amazon;

	@Before
	public void start()
	{
		TestHost.launch("com.amazon.venezia");
		// The log is cleared after the managers are created, so calls made during setup do not
		// appear in the compared log.
		_amazon = new AmazonStoreManager(StoreManager.Create(4));
		ShadowLog.clear();
	}

	private Receipt receipt(String sku, Date cancelDate)
	{
		// An entitlement receipt whose id derives from the SKU; a non-null cancelDate is what
		// excludes it from restoring.
		return new ReceiptBuilder().setReceiptId("receipt-" + sku).setSku(sku).setProductType(ProductType.ENTITLED)
				.setPurchaseDate(new Date()).setCancelDate(cancelDate).build();
	}

	private PurchaseResponse purchase(PurchaseResponse.RequestStatus status, Receipt receipt)
	{
		return new PurchaseResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status).setUserData(_user)
				.setReceipt(receipt).build();
	}

	@Test
	public void productDataReachesNative()
	{
		// Title, description and price pass through to native unchanged.
		Product level = new ProductBuilder().setSku("level").setProductType(ProductType.ENTITLED).setTitle("Level")
				.setDescription("One more level").setPrice("$1.99").setSmallIconUrl("icon").build();
		_amazon.requestProducts(new String[] { "level" });
		_amazon.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
				.setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).setProductData(Map.of("level", level)).build());
		_amazon.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
				.setRequestStatus(ProductDataResponse.RequestStatus.FAILED).build());
		// A successful response adds each product, then reports done with null; a failed one
		// reports only the error text.
		assertEquals(List.of("StoreManager.nativeAddProduct(4, level, Level, One more level, $1.99)",
				"StoreManager.nativeOnRequestProductsDone(4, null)",
				"StoreManager.nativeOnRequestProductsDone(4, Products request failed.)"), TestHost.calls());
	}

	@Test
	public void purchasesReachNativeAndAreFulfilledOnce()
	{
		_amazon.buyProduct("level");
		_amazon.onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("level", null)));
		// Each report names the receipt's SKU, so the already-owned response reports coins
		// although the pending buy was for level.
		_amazon.onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, receipt("coins", null)));
		_amazon.buyProduct("gems");
		// A failed purchase has no receipt, so its report uses the SKU passed to buyProduct, with
		// true as the third argument.
		_amazon.onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.FAILED, null));
		assertEquals(List.of("StoreManager.nativeOnBuyProductDone(4, level, false, null)",
				"StoreManager.nativeOnBuyProductDone(4, coins, false, null)",
				"StoreManager.nativeOnBuyProductDone(4, gems, true, null)"), TestHost.calls());

		_amazon.onProvidedProduct("level");
		// A second onProvidedProduct for the same SKU must not notify fulfillment again; the Kiwi
		// log shows one notification.
		_amazon.onProvidedProduct("level");
		assertEquals(1, TestHost.calls("Kiwi").stream().filter(line -> line.endsWith("sendNotifyFulfillment")).count());
	}

	@Test
	public void purchaseUpdatesMakeProductsProvidable()
	{
		_amazon.restoreTransactions();
		_amazon.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
				.setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(_user)
				.setReceipts(List.of(receipt("level", null), receipt("old", new Date()))).setHasMore(false).build());
		// The receipt with a cancel date is skipped, so only level becomes providable before the
		// done call.
		assertEquals(List.of("StoreManager.nativeMakeProductProvidable(4, level)",
				"StoreManager.nativeOnRestoreTransactionsDone(4, null)"), TestHost.calls());
	}
}
