/*
 * Robolectric tests that drive StoreManager against an in-process InAppBillingService and compare,
 * in order, the native callbacks TestHost records. createForPlay binds the Play billing intent to
 * the shared _billing object, launches the activity as if installed from Google Play and creates
 * store 9, so every Play test expects callbacks tagged 9. A test must fill or replace _billing
 * before createForPlay binds it.
 */
package shared.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.raldanex.rewind.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import shared.TestHost;

@RunWith(RobolectricTestRunner.class)
public class StoreTest
{
	/**
	 * Set by createForPlay; tests use it to reach the launched activity's shadow and to drive its
	 * pause, stop and destroy.
	 */
	private ActivityController<UnityPlayerActivity> _controller;
	/**
	 * JUnit makes a new StoreTest for each test, so every test starts with an empty catalogue and
	 * no owned items.
	 */
	private InAppBillingService _billing = new InAppBillingService(RuntimeEnvironment.getApplication());

	private StoreManager createForPlay() throws Exception
	{
		// Robolectric hands _billing only to a bindService call whose intent equals this one, so
		// both the action and the package must be set.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				bind, new ComponentName("com.android.vending", "InAppBillingService"), _billing);
		_controller = TestHost.launch("com.android.vending");
		StoreManager store = StoreManager.Create(9);
		// Running the main looper delivers the pending service connection, so the store holds the
		// billing service before the test's first request.
		shadowOf(Looper.getMainLooper()).idle();
		return store;
	}

	@Test
	public void createPicksTheStoreByInstaller()
	{
		// Each pair's second string is both the assertion message and the expected log prefix; a
		// null installer must pick no store and log the invalid package name.
		String[][] installerAndStore = { { "com.android.vending", "Google Play Store" }, { "com.amazon.venezia", "Amazon Store" },
				{ null, "invalid package name: null" } };
		for (String[] expected : installerAndStore) {
			TestHost.launch(expected[0]);
			StoreManager.Create(1);
			assertTrue(expected[1], TestHost.calls("App::Java").stream().anyMatch(line -> line.startsWith("Using store: " + expected[1])));
		}
	}

	@Test
	public void googleRequestsProducts() throws Exception
	{
		_billing.addProduct("coins", "Coins", "A bag of coins", "$0.99");
		_billing.addProduct("level", "Level", "One more level", "$1.99");
		createForPlay().requestProducts(new String[] { "coins", "level" });
		// Products come back in the order requested, each as one nativeAddProduct, then a done
		// call whose null error means success.
		assertEquals(List.of("StoreManager.nativeAddProduct(9, coins, Coins, A bag of coins, $0.99)",
				"StoreManager.nativeAddProduct(9, level, Level, One more level, $1.99)",
				"StoreManager.nativeOnRequestProductsDone(9, null)"), TestHost.calls());
	}

	@Test
	public void googleProductsRequestFailsOnAnErrorCode() throws Exception
	{
		// Replaced before createForPlay so that the binding hands out this object; response code 6
		// with no DETAILS_LIST must end the request with that code in the error text.
		_billing = new InAppBillingService(RuntimeEnvironment.getApplication())
		{
			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus)
			{
				Bundle response = new Bundle();
				response.putInt("RESPONSE_CODE", 6);
				return response;
			}
		};
		createForPlay().requestProducts(new String[] { "coins" });
		assertEquals(List.of("StoreManager.nativeOnRequestProductsDone(9, Products request failed with response code: 6)"),
				TestHost.calls());
	}

	@Test
	public void googleBuyReportsEachResult() throws Exception
	{
		_billing.addProduct("coins", "Coins", "A bag of coins", "$0.99");
		StoreManager store = createForPlay();
		ShadowActivity activity = shadowOf(_controller.get());

		store.buyProduct("coins");
		// The purchase screen is started through an intent sender with request code 1001, and
		// every result below must come back under that code.
		assertEquals(1001, activity.getLastIntentSenderRequest().requestCode);
		// Nothing is marked paid yet, so the result is RESULT_CANCELED with response code 1,
		// expected as "Result cancelled.".
		activity.callOnActivityResult(1001, _billing.getBuyResultCode(), _billing.getBuyResultData());

		store.buyProduct("coins");
		// Marked paid only after the buy intent is made, so the result data carries the payload
		// the store sent; the expected report is then false with a null error.
		_billing.setNextBuyPaid();
		activity.callOnActivityResult(1001, _billing.getBuyResultCode(), _billing.getBuyResultData());

		store.buyProduct("coins");
		// A RESULT_OK whose purchase data holds a payload other than the one sent must be refused
		// as a payload mismatch.
		activity.callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"developerPayload\":\"forged\"}"));

		assertEquals(List.of("StoreManager.nativeOnBuyProductDone(9, coins, false, Result cancelled.)",
				"StoreManager.nativeOnBuyProductDone(9, coins, false, null)",
				"StoreManager.nativeOnBuyProductDone(9, coins, false, Payloads do not match.)"), TestHost.calls());
	}

	@Test
	public void googleRestoresEveryPageAndUnbindsOnDestroy() throws Exception
	{
		// With PAGE_SIZE 2, three owned items take two pages: a and b with continuation token "2",
		// then c with none; all three appear only if the store follows the token.
		for (String sku : new String[] { "a", "b", "c" }) {
			_billing.addOwned(sku);
		}
		createForPlay().restoreTransactions();
		assertEquals(List.of("StoreManager.nativeMakeProductProvidable(9, a)", "StoreManager.nativeMakeProductProvidable(9, b)",
				"StoreManager.nativeMakeProductProvidable(9, c)", "StoreManager.nativeOnRestoreTransactionsDone(9, null)"),
				TestHost.calls());

		// Destroying the activity must unbind, and the GoogleStoreManager, which serves as the
		// ServiceConnection, is expected among the unbound connections.
		_controller.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().stream().anyMatch(c -> c instanceof GoogleStoreManager));
	}
}
