package com.evtetec.config;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

/**
 *
 * No-function stand-in for the payment-related operations.
 * Every method does nothing.
 *
 */
public class GlobalPurchaseHandler
{
	/**
	 * Neither argument is kept, and every method of this class returns without effect.
	 */
	public GlobalPurchaseHandler(Activity activity, Handler m_uiHandler)
	{
		// dummy
	}

	public void requestPurchase(String itemID)
	{
		// dummy
	}

	public void requestPurchaseUpdate()
	{
		// dummy
	}

	public void requestIAPAvailability()
	{
		// dummy
	}

	public void requestIAPProductInfo(String itemID, String itemName)
	{
		// dummy
	}

	public void close()
	{
		// dummy
	}

	/**
	 * Always reports the result as unhandled, so any result stays with the caller to process.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) 
	{
		return false;
		// dummy
	}
}
