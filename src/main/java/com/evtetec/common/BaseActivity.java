/*
 * Builds the game's services in onCreate: analytics first, then the purchase handler with the UI
 * handler, both asset managers and the Twitter client, which the getters hand out. Resume, pause
 * and destroy are each logged to analytics, and onDestroy disables the purchase handler before the
 * activity is torn down. Activity results go to the billing helper first, since only it knows the
 * request code of a waiting purchase flow. Each notify method forwards one notice name and its
 * arguments to GameEngine.receive; the names are what the engine and ContentTest listen for.
 */
package com.evtetec.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.evtetec.DMO.DMOAnalyticsEngine;
import com.evtetec.billing.WMWPurchaseHandler;
import com.evtetec.standin.GameEngine;
import com.evtetec.twitter.TwitterApp;

/**
 * The game's activity. It starts analytics and the services that the native engine calls, records
 * the lifecycle in analytics, and hands each notice of those services on to the engine.
 */
public class BaseActivity extends Activity {

	protected Handler m_uiHandler;

	private WMWPurchaseHandler mPurchaseHandler;
	private RewardsAssetManager mRewardsAssetManager;
	private LevelOfWeekAssetManager mLevelOfWeekAssetManager;
	private TwitterApp mTwitterApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created on the UI thread in onCreate, so it posts to the main looper; it is null before
		// onCreate runs.
		m_uiHandler = new Handler();

		DMOAnalyticsEngine.initialize(this, Constants.DMO_ANALYTICS_APP_KEY, Constants.DMO_ANALYTICS_SECRET);
		// The purchase handler gets the same UI handler that the activity keeps.
		mPurchaseHandler = new WMWPurchaseHandler(this, m_uiHandler);
		mRewardsAssetManager = new RewardsAssetManager(this);
		mLevelOfWeekAssetManager = new LevelOfWeekAssetManager(this);
		mTwitterApp = new TwitterApp(this, Constants.TWITTER_CONSUMER_KEY, Constants.TWITTER_CONSUMER_SECRET);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DMOAnalyticsEngine.logApplicationOnResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		DMOAnalyticsEngine.logApplicationOnPause();
	}

	@Override
	protected void onDestroy() {
		DMOAnalyticsEngine.logApplicationOnFinish();
		// Disabled before super.onDestroy, while the activity is still whole.
		mPurchaseHandler.disabled();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result that ends a purchase flow belongs to the billing helper.
		if (mPurchaseHandler.getHelper().handleActivityResult(requestCode, resultCode, data)) {
			// Handled results skip the superclass, so no other code sees the purchase result.
			return;
		}
		// Only results that handleActivityResult turned down reach here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	public WMWPurchaseHandler getPurchaseHandler() {
		return mPurchaseHandler;
	}

	public RewardsAssetManager getRewardsAssetManager() {
		return mRewardsAssetManager;
	}

	public LevelOfWeekAssetManager getLevelOfWeekAssetManager() {
		return mLevelOfWeekAssetManager;
	}

	public TwitterApp getTwitterApp() {
		return mTwitterApp;
	}

	// Notices for the native engine

	public void notifyIAPAvailability(boolean available) {
		// Each notice passes a fixed name then its arguments in the order shown; renaming one
		// means changing its listener in the engine.
		GameEngine.receive("IAPAvailability", available);
	}

	public void notifyPurchaseSuccess(String sku, boolean alreadyOwned) {
		// alreadyOwned is passed through unchanged alongside the SKU.
		GameEngine.receive("purchaseSuccess", sku, alreadyOwned);
	}

	public void notifyPurchaseFailed(String sku) {
		GameEngine.receive("purchaseFailed", sku);
	}

	public void notifyProductPurchase(String sku, String price, String title, boolean consumable) {
		GameEngine.receive("productPurchase", sku, price, title, consumable);
	}

	public void notifyProductInfo(String sku, String price, String name) {
		GameEngine.receive("productInfo", sku, price, name);
	}

	public void notifyProductInfoFailed(String sku) {
		GameEngine.receive("productInfoFailed", sku);
	}

	public void notifyAMPSAvailability(boolean hasAssetsToDownload) {
		GameEngine.receive("AMPSAvailability", hasAssetsToDownload);
	}

	/**
	 * docsDir is the folder the asset files are in, passed through as the manager gave it.
	 */
	public void notifyLoWAMPSInitFileSystem(String docsDir) {
		GameEngine.receive("LoWAMPSInitFileSystem", docsDir);
	}

	public void notifyLoWAMPSDownloadFinished(String docsDir, String assetName, boolean fresh) {
		GameEngine.receive("LoWAMPSDownloadFinished", docsDir, assetName, fresh);
	}

	public void notifyLoWAMPSDownloadFailed() {
		GameEngine.receive("LoWAMPSDownloadFailed");
	}

	public void notifyRewardAMPSInitFileSystem(String docsDir) {
		GameEngine.receive("rewardAMPSInitFileSystem", docsDir);
	}

	public void notifyRewardAMPSDownloadFinished(String docsDir, String assetName) {
		GameEngine.receive("rewardAMPSDownloadFinished", docsDir, assetName);
	}

	public void notifyRewardAMPSDownloadFailed() {
		GameEngine.receive("rewardAMPSDownloadFailed");
	}
}
