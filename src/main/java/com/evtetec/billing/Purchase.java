/*
 * Parses one purchase JSON in the constructor and keeps the raw text for toString; IabHelper
 * builds one from a finished purchase flow and one for each owned purchase, and Inventory keys it
 * by its SKU.
 */
package com.evtetec.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item purchase, read from the store's purchase JSON.
 */
public class Purchase 
{
    String mItemType;
    String mSku;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;

    /**
     * productId and purchaseToken are required and throw JSONException when absent; a missing
     * developerPayload does not fail.
     */
    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException 
    {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getItemType() { return mItemType; }
    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
