/*
 * Drives in-app billing through an IabHelper created in the constructor and reports each outcome
 * back to the activity, which every callback casts to BaseActivity. Setup runs asynchronously, and
 * onIabSetupFinished records whether billing is supported; the request methods check that flag and
 * then either post helper calls to the UI thread or report unavailability. A purchase runs from
 * requestPurchase to onIabPurchaseFinished and, for SKUs listed in kConsumables, on through
 * consumeAsync to onConsumeFinished. Prices and titles cached in mDetails come only from
 * requestItemInfo's responder and are used when announcing completed purchases.
 */
package com.evtetec.billing;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.evtetec.common.BaseActivity;
import com.evtetec.common.Constants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class WMWPurchaseHandler implements 
	IabHelper.OnConsumeFinishedListener, 
	IabHelper.OnIabPurchaseFinishedListener, 
	IabHelper.OnIabSetupFinishedListener,
	IabHelper.QueryInventoryFinishedListener
{
    private static final String TAG = "WMW-G-IAP";
	/**
	 * Preference key in the activity's private preferences: set to false by each purchase request
	 * and set to true only after a restore query returns OK.
	 */
	public static final String INITIALIZED = "Google_IAP_Initialized_3";
    
    /**
     * SKUs that are consumed after purchase or restore; isConsumable matches against each entry
     * with equals.
     */
    private static final String[] kConsumables = {"2206619"};

	// Activity
	private Activity mActivity;

	// Billing 
	private IabHelper mHelper;
	/**
	 * False until setup succeeds, so requests made before or after a failed setup report IAP as
	 * unavailable.
	 */
	private boolean mIsSupported = false;
    /**
     * Records that setup finished, whatever its result; requestRestore waits on this, not on
     * mIsSupported.
     */
    private boolean mHasInitialised = false;
    /**
     * Set when a restore arrives before setup finishes, so that onIabSetupFinished can replay it.
     */
    private boolean mPendingRestore = false;
	
	// Sku of the purchase in progress.
	private String mPurchaseSku;
	
	// Sku details received from item info queries
	private HashMap<String, SkuDetails> mDetails = new HashMap<String, SkuDetails>();
	
	/**
	 * Setup starts at once but completes asynchronously, so mIsSupported stays false until
	 * onIabSetupFinished runs.
	 */
	public WMWPurchaseHandler(Activity activity, Handler handler) {
		mActivity = activity;
		mHelper = new IabHelper(mActivity, Constants.GOOGLE_IAP_PUBLIC_KEY);
		mHelper.enableDebugLogging(true);
		mHelper.startSetup(this);
	}
	
	public void disabled() {
		mHelper.dispose();
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		Log.d(TAG, "onIabSetupFinished: " + result.getMessage());

		mIsSupported = result.isSuccess();
        mHasInitialised = true;
		((BaseActivity)mActivity).notifyIAPAvailability(mIsSupported);
        
        // Replays a restore requested before setup finished; mHasInitialised is now true, so
        // requestRestore proceeds instead of deferring again.
        if(mPendingRestore) {
            requestRestore();
        }
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		Log.d(TAG, "onIabPurchaseFinished: " + result);
		
		if (info != null && info.getDeveloperPayload() != null) {
			Log.d(TAG, "developer payload: " + info.getDeveloperPayload());
		}

		// Without a purchase, anything but "already owned" counts as a cancellation
		int response = (info != null || result.mResponse == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
				? result.mResponse : IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED;

		// Example: a null info with response OK becomes USER_CANCELED, so the OK branch always has
		// a non-null info. A null info with ITEM_ALREADY_OWNED keeps that code and reports
		// mPurchaseSku as already owned.
		switch(response) {
		   case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
			   Log.d(TAG, "Purchasing item is already owned: " + mPurchaseSku);
			   ((BaseActivity)mActivity).notifyPurchaseSuccess(mPurchaseSku, true);
			   break;
		   case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED:
			   Log.d(TAG, "Purchase was cancelled: " + mPurchaseSku);
			   ((BaseActivity)mActivity).notifyPurchaseFailed(mPurchaseSku);
			   break;
		   case IabHelper.BILLING_RESPONSE_RESULT_OK:
			   Log.d(TAG, "Purchase was successful: " + info.mSku);

			   // Consumables are not reported here; their success or failure is reported from
			   // onConsumeFinished once consumption completes.
			   if (this.isConsumable(info.getSku())) {
				   
				   try {
					   mHelper.consumeAsync(info, this);
				   }
				   catch(Exception e) {
					   Log.i(TAG, "An exception occured while attempting to consume product");
					   e.printStackTrace();
	        		
	        		((BaseActivity)mActivity).notifyPurchaseFailed(info.getSku());
				   }
			   }
			   else {
				   // Price and title are known only if requestItemInfo fetched this SKU earlier;
				   // without them, only the success notice is sent.
				   SkuDetails details = mDetails.get(info.mSku);
				   if (details != null) {
					   ((BaseActivity)mActivity).notifyProductPurchase(details.mSku, details.mPrice, details.mTitle, isConsumable(details.mSku));
				   }
				   ((BaseActivity)mActivity).notifyPurchaseSuccess(info.mSku, false);
			   }
			   break;
		   case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
		   case IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
			   Log.d(TAG, "Purchase unavailable: " + mPurchaseSku);
			   ((BaseActivity)mActivity).notifyPurchaseFailed(mPurchaseSku);
			   break;
		   default:
			   Log.d(TAG, "Purchase failed: " + mPurchaseSku);
			   ((BaseActivity)mActivity).notifyPurchaseFailed(mPurchaseSku);
	   }
		// Cleared after every outcome; the next requestPurchase sets it again inside its posted
		// runnable.
		mPurchaseSku = null;
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		Log.d(TAG, "onQueryInventoryFinished: " + result.mMessage);
		if (!result.isSuccess() ||  result.mResponse != IabHelper.BILLING_RESPONSE_RESULT_OK) {
			((BaseActivity)mActivity).notifyProductInfoFailed("");
		}
		else {
			// Only owned SKUs are reported, each with the price and title held in the returned
			// inventory.
			List<String> ownedSkus = inv.getAllOwnedSkus();
			for (String sku: ownedSkus) {
				SkuDetails details = inv.getSkuDetails(sku);
				((BaseActivity)mActivity).notifyProductInfo(details.mSku, details.mPrice, details.mTitle);
			}
		}
	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		Log.d(TAG, "onConsumeFinished: " + result.mMessage);
		 if (!result.isSuccess()) {
	           Log.d(TAG, "Failed to consume item: " + purchase.getSku());
			   ((BaseActivity)mActivity).notifyPurchaseFailed(purchase.getSku());
		}
		else {
			SkuDetails details = mDetails.get(purchase.getSku());
			if (details != null) {
				((BaseActivity)mActivity).notifyProductPurchase(details.mSku, details.mPrice, details.mTitle, isConsumable(details.mSku));
			}
			((BaseActivity)mActivity).notifyPurchaseSuccess(purchase.mSku, false);
		}
	}

    /**
     * Results arrive in this handler's onQueryInventoryFinished. When billing is unsupported, the
     * activity is only told of unavailability.
     */
    public void requestItemData() {
    	if (mIsSupported && mHelper != null) {
    		final IabHelper.QueryInventoryFinishedListener listener = this;
    		mActivity.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				try {
    					mHelper.queryInventoryAsync(listener);
    				}
    				catch(Exception e) {
    					Log.i(TAG, "An exception occured while attempting to request item data.");
    	        		e.printStackTrace();
    	        	}
    			}
    		});
    	}
    	else {
    		((BaseActivity)mActivity).notifyIAPAvailability(mIsSupported);
    		Log.i(TAG, "IAP is not supported");
    	}
    }

	public void requestPurchase(final String itemID) {
		SharedPreferences mSettings = mActivity.getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSettings.edit();
		// The flag is reset before support is checked, so it reads false after any purchase
		// request, even one that fails immediately.
		editor.putBoolean(INITIALIZED, false);
		editor.commit();
	   	if (mIsSupported && mHelper != null) {
       		Log.d(TAG, "Requesting purchase for: " + itemID);
       		final IabHelper.OnIabPurchaseFinishedListener listener = this;
       		mActivity.runOnUiThread(new Runnable() {
       			@Override
       			public void run() {
       				// The SKU is recorded on the UI thread just before launching, so that
       				// onIabPurchaseFinished can name it in its notices. Request code 0 is passed
       				// to the flow.
       				mPurchaseSku = itemID;  
	        		try {
	        			mHelper.launchPurchaseFlow(mActivity, itemID, 0, listener);
	        		}
	        		catch(Exception e) {
	        			Log.i(TAG, "An exception occured while attempting to launch purchase flow.");
		        		e.printStackTrace();
		        		
		        		((BaseActivity)mActivity).notifyPurchaseFailed(itemID);
	        		}
       			}
       		});	
       	}
       	else {
    		((BaseActivity)mActivity).notifyIAPAvailability(mIsSupported);
    		Log.i(TAG, "IAP is not supported");
       	}
	}
	
	/**
	 * Before setup finishes, the request is only remembered. Afterwards, the posted runnable reads
	 * owned in-app purchases synchronously, reports each owned SKU as restored, and then consumes
	 * those listed in kConsumables.
	 */
	public void requestRestore() {
        if(!mHasInitialised) {
            mPendingRestore = true;
        }
        else {
            if (mIsSupported && mHelper != null) {
                mPendingRestore = false;
                final IabHelper.OnConsumeFinishedListener listener = this;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Inventory inv = new Inventory();
                            // Any response other than OK sets INITIALIZED to false and reports
                            // nothing; an exception prints and leaves the flag as it was.
                            int response = mHelper.queryPurchases(inv, "inapp");
                            if (response == IabHelper.BILLING_RESPONSE_RESULT_OK) {
                                List<String> ownedSkus = inv.getAllOwnedSkus();
                                for (String sku: ownedSkus) {
                                    ((BaseActivity)mActivity).notifyPurchaseSuccess(sku, true);
                                }

                                List<Purchase> purchases = inv.getAllPurchases();
                                for (Purchase order: purchases) {
                                    if (isConsumable(order.getSku())) {
                                        mHelper.consumeAsync(order, listener);
                                    }
                                }
                                
                                SharedPreferences mSettings = mActivity.getPreferences(Activity.MODE_PRIVATE);
        						SharedPreferences.Editor editor = mSettings.edit();
        						editor.putBoolean(INITIALIZED, true);
        						editor.commit();
                            }
                            else {
                                SharedPreferences mSettings = mActivity.getPreferences(Activity.MODE_PRIVATE);
        						SharedPreferences.Editor editor = mSettings.edit();
        						editor.putBoolean(INITIALIZED, false);
        						editor.commit();
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            else {
                ((BaseActivity)mActivity).notifyIAPAvailability(mIsSupported);
                Log.i(TAG, "IAP is not supported");
            }
        }
	}

    /**
     * Each query gets its own responder holding that SKU and name, so the result is matched to the
     * request that made it.
     */
    public void requestItemInfo(final String itemID, final String itemName) {
       	if (mIsSupported && mHelper != null) {
       		mActivity.runOnUiThread(new Runnable() {
       			@Override
       			public void run() {
       				Log.d(TAG, "Requesting item info for: " + itemID + "/" + itemName);
	        		try {
	        			mHelper.queryInventoryAsync(true, Arrays.asList(itemID), new ItemDataResponder(mActivity, itemID, itemName));
	        		}
	        		catch(Exception e) {
	        			Log.i(TAG, "An exception occured while requesting item info.");
		        		e.printStackTrace();
		        		
		        		((BaseActivity)mActivity).notifyProductInfoFailed(itemID);
	        		}
       			}
       		});
       	}
       	else {
       		((BaseActivity)mActivity).notifyProductInfoFailed(itemID);
       		Log.i(TAG, "IAP is not supported");
       	}
    }

	
	public IabHelper getHelper() {
		return mHelper;
	}
    
    /**
     * Linear scan of kConsumables; an unlisted or null SKU gives false.
     */
    private boolean isConsumable(String sku) {
    	for (int i=0; i< kConsumables.length; i++) {
    		if (kConsumables[i].equals(sku)) {
    			return true;
    		}
    	}
    	return false;
    }
    
	/**
	 * Reports the outcome of one requestItemInfo query, using the caller-supplied name instead of
	 * the store title. It is the only writer of mDetails.
	 */
	private class ItemDataResponder implements IabHelper.QueryInventoryFinishedListener {
    	public Activity mActivity;
    	public String mSku;
    	public String mName;
    	
    	public ItemDataResponder(Activity activity, String sku, String name) {
    		mActivity = activity;
    		mSku = sku;
    		mName = name;
    	}

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			Log.d(TAG, "ItemDataResponder.onQueryInventoryFinished: " + result.mMessage);
			if (!result.isSuccess() ||  result.mResponse != IabHelper.BILLING_RESPONSE_RESULT_OK) {
				((BaseActivity)mActivity).notifyProductInfoFailed(mSku);
			}
			else {
				SkuDetails details = inv.getSkuDetails(mSku);
				if (details != null) {
					((BaseActivity)mActivity).notifyProductInfo(mSku, details.mPrice, mName);
					// Keyed by details.mSku, the key that onIabPurchaseFinished and
					// onConsumeFinished look up with the purchase's SKU.
					mDetails.put(details.mSku, details);
				}
				else {
					((BaseActivity)mActivity).notifyProductInfoFailed(mSku);
				}
			}
		}
	}
}
