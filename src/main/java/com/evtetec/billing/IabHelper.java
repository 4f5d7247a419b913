/*
 * Binds the billing service in startSetup and keeps it in mService only when it reports billing
 * support. Every later call copies mService into a local and reports SERVICE_UNAVAILABLE while it
 * is null, so a call made before setup's answer fails rather than waits. Inventory queries and
 * consumes run in order on one worker thread and answer through postToUiThread, which drops
 * answers once dispose has run. A purchase spans two calls: launchPurchaseFlow records the request
 * code and listener, and the activity must pass its results to handleActivityResult, which answers
 * that listener once.
 */
package com.evtetec.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evtetec.standin.BillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the store's in-app billing service (billing protocol 3). Setup answers on the UI thread
 * after startSetup returns, as binding a service does. The async calls work one at a time off the
 * UI thread and answer their listeners on it. Failures come back as an IabResult.
 */
public class IabHelper 
{
    // Response codes of the billing protocol
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Item type used by setup, the purchase flow, the product-details query and
     * queryInventoryAsync.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Indexed by response code in getResponseDesc, so the order must match the codes 0 to 8 above.
     */
    private static final String[] RESPONSE_DESC = {
        "OK", "User canceled", "Service unavailable", "Billing unavailable", "Item unavailable",
        "Developer error", "Error", "Item already owned", "Item not owned"
    };
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Bound to the main looper, so setup and every listener answer run on the UI thread whatever
     * thread made the call.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread: queries and consumes run one at a time, in the order they were submitted.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    /**
     * Volatile because setup and dispose write it on the UI thread while worker tasks read it.
     */
    private volatile BillingService mService;
    /**
     * Read by runnables already posted to the handler, so a dispose on one thread is seen by
     * answers run later.
     */
    private volatile boolean mDisposed = false;
    private boolean mDebugLog = false;

    // The purchase flow that waits for its activity result
    private int mRequestCode;
    /**
     * Non-null only while a purchase flow waits; handleActivityResult and dispose clear it.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * No purchase is checked against base64PublicKey: the sources hold only a placeholder of it.
     */
    public IabHelper(Context ctx, String base64PublicKey) 
    {
    }

    public void enableDebugLogging(boolean enable) 
    {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) 
    {
        logDebug("Starting in-app billing setup.");
        // Posting puts the service check and the listener call after startSetup returns, on the UI
        // thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A dispose that runs before this post never binds, and the listener is never
                // called.
                if (mDisposed) return;
                BillingService service = BillingService.bind();
                int response = service.isBillingSupported(ITEM_TYPE_INAPP);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    // On failure mService stays null, so every later call reports
                    // SERVICE_UNAVAILABLE.
                    mService = service;
                    listener.onIabSetupFinished(new IabResult(response, "Setup successful."));
                }
                else {
                    listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                }
            }
        });
    }

    public void dispose() 
    {
        logDebug("Disposing.");
        // Set first so answers already queued on the handler are dropped when they run.
        mDisposed = true;
        mService = null;
        mPurchaseListener = null;
        // Tasks already queued still run, but their answers are dropped; a later
        // queryInventoryAsync or consumeAsync throws RejectedExecutionException from the shut-down
        // executor.
        mWorker.shutdown();
    }

    /**
     * Starts the store's purchase screen for a result with requestCode; handleActivityResult ends
     * the flow. A product that can't be bought is reported to the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) 
    {
        // A local copy, so a dispose partway through cannot null the service between the check and
        // its use.
        BillingService service = mService;
        if (service == null) {
            // Unlike the async calls, the listener is called at once on the caller's thread.
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, "Billing is not set up."), null);
            return;
        }
        logDebug("Constructing buy intent for " + sku);
        Bundle buyIntentBundle = service.getBuyIntent(sku, ITEM_TYPE_INAPP, "");
        int response = buyIntentBundle.getInt(BillingService.RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            return;
        }
        // Recorded only after the buy intent came back OK, so a failed launch leaves no flow
        // waiting; a second launch before the first result replaces the first listener, which then
        // hears nothing.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        act.startActivityForResult((Intent) buyIntentBundle.getParcelable(BillingService.BUY_INTENT), requestCode);
    }

    /**
     * Ends the purchase flow started with requestCode. Returns false for any other result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // With no flow waiting, even a matching code (mRequestCode starts at 0) returns false and
        // the activity handles the result itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before answering, so each flow is answered once and the listener may start
        // another flow.
        mPurchaseListener = null;

        String purchaseData = data == null ? null : data.getStringExtra(BillingService.INAPP_PURCHASE_DATA);
        // No data, or data without the response extra, counts as OK and leaves the decision to
        // resultCode.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra(BillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        logDebug("Purchase result: " + resultCode + ", response: " + getResponseDesc(response));
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        }
        else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            // The store's code wins when there is one: RESULT_OK with response 7 gives 7; any
            // other resultCode with response 0 gives 6.
            int failure = response != BILLING_RESPONSE_RESULT_OK ? response : BILLING_RESPONSE_RESULT_ERROR;
            listener.onIabPurchaseFinished(new IabResult(failure, "Problem purchasing item."), null);
        }
        else if (purchaseData == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "No purchase data in the result."), null);
        }
        else {
            try {
                // The Purchase constructor throws JSONException when productId or purchaseToken is
                // missing.
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(ITEM_TYPE_INAPP, purchaseData));
            }
            catch (JSONException e) {
                Log.e(TAG, "Failed to parse purchase data.", e);
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data."), null);
            }
        }
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) 
    {
        // Asks for details of the owned products only, with no extra SKUs.
        queryInventoryAsync(true, null, listener);
    }

    /**
     * Reads the owned purchases and, with querySkuDetails, the details of the owned products and
     * of moreSkus. The inventory is null when the result is a failure.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) 
    {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                // Built fresh on the worker for each call and handed to the UI thread only through
                // the posted answer.
                final Inventory inv = new Inventory();
                int response = queryPurchases(inv, ITEM_TYPE_INAPP);
                // Product details are asked for only after the purchases were read; a failed
                // purchase read skips them.
                if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                    response = querySkuDetails(inv, moreSkus);
                }
                final IabResult result = response == BILLING_RESPONSE_RESULT_OK
                        ? new IabResult(response, "Inventory refresh successful.")
                        : new IabResult(response, "Error refreshing inventory.");
                postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A partly filled inventory is not handed out: any failure gives null.
                        listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
                    }
                });
            }
        });
    }

    /**
     * Adds the owned purchases of itemType to inv and returns the response code.
     */
    public int queryPurchases(Inventory inv, String itemType) 
    {
        // Runs on the calling thread; queryInventoryAsync calls it on the worker.
        BillingService service = mService;
        if (service == null) return BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
        Bundle ownedItems = service.getPurchases(itemType);
        int response = ownedItems.getInt(BillingService.RESPONSE_CODE);
        // On failure inv is left unchanged.
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        try {
            // Inventory keys purchases by SKU, so a later purchase of the same SKU replaces an
            // earlier one; a parse failure leaves the purchases added before it in inv but returns
            // ERROR.
            for (String purchaseData : ownedItems.getStringArrayList(BillingService.INAPP_PURCHASE_DATA_LIST)) {
                inv.addPurchase(new Purchase(itemType, purchaseData));
            }
        }
        catch (JSONException e) {
            Log.e(TAG, "Failed to parse owned purchases.", e);
            return BILLING_RESPONSE_RESULT_ERROR;
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inv, List<String> moreSkus) 
    {
        BillingService service = mService;
        if (service == null) return BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
        // Owned SKUs first, then each of moreSkus not already present: owned [a] with moreSkus [a,
        // b] gives [a, b].
        ArrayList<String> skus = new ArrayList<String>(inv.getAllOwnedSkus());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) skus.add(sku);
            }
        }
        // With nothing to ask about, the service is not called and the result is OK.
        if (skus.isEmpty()) return BILLING_RESPONSE_RESULT_OK;
        Bundle skuDetails = service.getSkuDetails(ITEM_TYPE_INAPP, skus);
        int response = skuDetails.getInt(BillingService.RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        try {
            for (String details : skuDetails.getStringArrayList(BillingService.DETAILS_LIST)) {
                // Inventory keys the details by productId.
                inv.addSkuDetails(new SkuDetails(details));
            }
        }
        catch (JSONException e) {
            Log.e(TAG, "Failed to parse product details.", e);
            return BILLING_RESPONSE_RESULT_ERROR;
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) 
    {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                BillingService service = mService;
                // The listener hears back with the same purchase whether the consume worked or
                // not.
                int response = service == null ? BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE : service.consumePurchase(purchase.getToken());
                final IabResult result = response == BILLING_RESPONSE_RESULT_OK
                        ? new IabResult(response, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(response, "Error consuming sku " + purchase.getSku());
                postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        });
    }

    /**
     * The code and its description, such as "7:Item already owned".
     */
    public static String getResponseDesc(int code) 
    {
        // For example 7 gives "7:Item already owned", while 12 or -1 gives "12:Unknown" or
        // "-1:Unknown".
        if (code < 0 || code >= RESPONSE_DESC.length) return code + ":Unknown";
        return code + ":" + RESPONSE_DESC[code];
    }

    // A disposed helper answers no listener.
    private void postToUiThread(final Runnable answer) 
    {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the answer runs, not when it was posted, so a dispose in between
                // still drops it.
                if (!mDisposed) answer.run();
            }
        });
    }

    private void logDebug(String msg) 
    {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
