/*
 * Stand-in for Google Play's in-app billing service (billing API 3), which is not here. It answers
 * unpaid: its catalogue and owned items are empty until a test's own call adds to them, and the
 * purchase screen's result is cancelled unless a test's own call marks the next buy as paid.
 * Owned items come back in pages of PAGE_SIZE, linked by a continuation token.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub
{
	public static final int PAGE_SIZE = 2;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;

	private final Context _context;
	private final Map<String, JSONObject> _catalogue = new LinkedHashMap<String, JSONObject>();
	private final List<String> _owned = new ArrayList<String>();
	private boolean _nextBuyPaid;
	private String _buySku;
	private String _buyPayload;

	public InAppBillingService(Context context)
	{
		_context = context;
	}

	/** A test's own call: puts a product in the catalogue. */
	public void addProduct(String sku, String title, String description, String price) throws JSONException
	{
		_catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
				.put("title", title).put("description", description).put("price", price));
	}

	/** A test's own call: the user owns this item. */
	public void addOwned(String sku)
	{
		_owned.add(sku);
	}

	/** A test's own call: the next purchase screen ends paid. */
	public void setNextBuyPaid()
	{
		_nextBuyPaid = true;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (_catalogue.containsKey(sku)) {
				details.add(_catalogue.get(sku).toString());
			}
		}
		Bundle response = response(0);
		response.putStringArrayList("DETAILS_LIST", details);
		return response;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (!_catalogue.containsKey(sku)) {
			return response(RESULT_ITEM_UNAVAILABLE);
		}
		_buySku = sku;
		_buyPayload = developerPayload;
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		Bundle response = response(0);
		response.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return response;
	}

	/** The purchase screen's result code for the last buy intent. */
	public int getBuyResultCode()
	{
		return _nextBuyPaid ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
	}

	/** The purchase screen's result data for the last buy intent; a paid buy then owns the item. */
	public Intent getBuyResultData() throws JSONException
	{
		Intent data = new Intent();
		if (_nextBuyPaid) {
			_nextBuyPaid = false;
			_owned.add(_buySku);
			data.putExtra("RESPONSE_CODE", 0);
			data.putExtra("INAPP_PURCHASE_DATA", new JSONObject().put("productId", _buySku)
					.put("purchaseState", 0).put("developerPayload", _buyPayload).toString());
		} else {
			data.putExtra("RESPONSE_CODE", 1);
		}
		return data;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		int start = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
		int end = Math.min(start + PAGE_SIZE, _owned.size());
		Bundle response = response(0);
		response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(_owned.subList(start, end)));
		response.putString("INAPP_CONTINUATION_TOKEN", end < _owned.size() ? Integer.toString(end) : null);
		return response;
	}

	private static Bundle response(int code)
	{
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", code);
		return response;
	}
}
