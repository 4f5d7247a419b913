package com.evtetec.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The products and owned purchases that IabHelper read from the store, each by SKU.
 */
public class Inventory 
{
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Inventory() { }

    /** The product's details, or null when the store gave none for it. */
    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

    public List<String> getAllOwnedSkus() { return new ArrayList<String>(mPurchaseMap.keySet()); }

    public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchaseMap.values()); }

    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.mSku, d); }

    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
