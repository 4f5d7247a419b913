/*
 * Parses one product JSON in the constructor: a missing productId throws JSONException, while
 * price and title may be absent. Inventory keys it by mSku.
 */
package com.evtetec.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's listing, read from the store's product JSON.
 */
public class SkuDetails 
{
    String mSku;
    String mPrice;
    String mTitle;
    String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException 
    {
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
    }

    public String toString() { return "SkuDetails:" + mJson; }
}
