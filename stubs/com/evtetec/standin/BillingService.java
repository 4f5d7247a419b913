package com.evtetec.standin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the store's in-app billing service (billing protocol 3), which is not here.
 * IabHelper binds it where it would bind the real service. It supports in-app items, knows only
 * the products put into its list (empty at first), owns nothing at first and never pays: a
 * purchase ends when its purchase screen sends a result to the activity, and only test code may
 * send a paid one or put owned purchases into the store.
 */
public final class BillingService {

	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String DETAILS_LIST = "DETAILS_LIST";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;
	private static final String ITEM_TYPE_INAPP = "inapp";

	private static final BillingService sService = new BillingService();

	/** Product JSON by SKU, in listing order. */
	private final Map<String, String> mProducts = new LinkedHashMap<String, String>();
	/** Owned purchases by SKU. */
	private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();

	private BillingService() {
	}

	/** The one billing service of this device. */
	public static BillingService bind() {
		return sService;
	}

	/** Lists a product in the store, so that it has details and can be bought. */
	public synchronized void addProduct(String sku, String price, String title) throws JSONException {
		JSONObject product = new JSONObject().put("productId", sku).put("type", ITEM_TYPE_INAPP)
				.put("price", price).put("title", title);
		mProducts.put(sku, product.toString());
	}

	/** Test code only: records a purchase (the store's purchase JSON) as owned. */
	public synchronized void addOwnedPurchase(String purchaseJson) throws JSONException {
		JSONObject purchase = new JSONObject(purchaseJson);
		mOwned.put(purchase.getString("productId"), purchase);
	}

	public int isBillingSupported(String itemType) {
		return ITEM_TYPE_INAPP.equals(itemType) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	/** The details of each listed product among the SKUs; unlisted ones are left out. */
	public synchronized Bundle getSkuDetails(String itemType, List<String> skus) {
		Bundle response = new Bundle();
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus) {
			if (mProducts.containsKey(sku)) {
				details.add(mProducts.get(sku));
			}
		}
		response.putInt(RESPONSE_CODE, isBillingSupported(itemType));
		response.putStringArrayList(DETAILS_LIST, details);
		return response;
	}

	/** The intent of the purchase screen for a listed product that is not owned yet. */
	public synchronized Bundle getBuyIntent(String sku, String itemType, String developerPayload) {
		Bundle response = new Bundle();
		int code = isBillingSupported(itemType);
		if (code == RESULT_OK && !mProducts.containsKey(sku)) {
			code = RESULT_ITEM_UNAVAILABLE;
		} else if (code == RESULT_OK && mOwned.containsKey(sku)) {
			code = RESULT_ITEM_ALREADY_OWNED;
		} else if (code == RESULT_OK) {
			response.putParcelable(BUY_INTENT, new Intent(ACTION_PURCHASE)
					.putExtra("productId", sku).putExtra("developerPayload", developerPayload));
		}
		response.putInt(RESPONSE_CODE, code);
		return response;
	}

	public synchronized Bundle getPurchases(String itemType) {
		Bundle response = new Bundle();
		response.putInt(RESPONSE_CODE, isBillingSupported(itemType));
		ArrayList<String> purchases = new ArrayList<String>();
		for (JSONObject purchase : mOwned.values()) {
			purchases.add(purchase.toString());
		}
		response.putStringArrayList(INAPP_PURCHASE_DATA_LIST, purchases);
		return response;
	}

	/** Consuming removes an owned purchase, so that its product can be bought again. */
	public synchronized int consumePurchase(String purchaseToken) {
		for (JSONObject purchase : mOwned.values()) {
			if (purchase.optString("purchaseToken").equals(purchaseToken)) {
				mOwned.values().remove(purchase);
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
