/*
 * Drives purchases through the launched game against a BillingService that the test fills with
 * products and owned purchases, and checks the notices the engine hears in answer. The helpers own
 * and pay play the store's side: own records a purchase as already owned, and pay answers the
 * purchase screen the game opened. Owned items come back as purchaseSuccess with true, and newly
 * paid ones come back with false.
 */
package com.evtetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evtetec.billing.WMWPurchaseHandler;
import com.evtetec.standin.BillingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	private static final String CONSUMABLE = "2206619";

	/**
	 * Bound per test instance, since JUnit makes a new instance for each test method; products and
	 * ownership are added to it as each test needs them.
	 */
	private final BillingService store = BillingService.bind();

	/** Test code only: the store's purchase JSON, recorded as owned by the store. */
	private String own(String sku) throws Exception {
		// The token is derived from the sku, for example token-buy.levels, and the payload is left
		// empty.
		String purchase = new JSONObject().put("productId", sku).put("purchaseToken", "token-" + sku)
				.put("developerPayload", "").toString();
		store.addOwnedPurchase(purchase);
		return purchase;
	}

	/** Test code only: the store's purchase screen reports the purchase as paid. */
	private void pay(Game game, String sku) throws Exception {
		// Takes the next screen the game started for a result, so pay must follow requestPurchase;
		// the productId extra confirms the game asked for this sku.
		ShadowActivity.IntentForResult screen = shadowOf(game.activity).getNextStartedActivityForResult();
		assertEquals(sku, screen.intent.getStringExtra("productId"));
		// A response code of 0 together with the owned purchase's JSON is what the game receives
		// as a paid result.
		Intent paid = new Intent().putExtra(BillingService.RESPONSE_CODE, 0)
				.putExtra(BillingService.INAPP_PURCHASE_DATA, own(sku));
		shadowOf(game.activity).receiveResult(screen.intent, Activity.RESULT_OK, paid);
	}

	@Test
	public void productInfoGivesThePriceOfListedProductsOnly() throws Exception {
		Game game = Game.launch();
		store.addProduct("info.bucket", "$0.99", "Bucket");
		game.activity.getPurchaseHandler().requestItemInfo("info.bucket", "Water bucket");
		// The notice carries the title given to requestItemInfo, Water bucket, and not the store's
		// own Bucket.
		game.await("productInfo info.bucket $0.99 Water bucket");

		game.activity.getPurchaseHandler().requestItemInfo("info.unlisted", "Nothing");
		// A product the store never listed yields exactly one notice, the failure.
		assertEquals(List.of("productInfoFailed info.unlisted"), game.await("productInfoFailed info.unlisted"));
	}

	@Test
	public void cancelledPurchaseFailsAndPaidOneSucceeds() throws Exception {
		Game game = Game.launch();
		WMWPurchaseHandler purchases = game.activity.getPurchaseHandler();
		store.addProduct("buy.levels", "$1.99", "Levels");
		purchases.requestItemInfo("buy.levels", "Levels");
		game.await("productInfo buy.levels $1.99 Levels");

		purchases.requestPurchase("buy.levels");
		ShadowActivity.IntentForResult screen = shadowOf(game.activity).getNextStartedActivityForResult();
		// Cancelling the screen with no data must yield only purchaseFailed.
		shadowOf(game.activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("purchaseFailed buy.levels"), game.await("purchaseFailed buy.levels"));

		purchases.requestPurchase("buy.levels");
		pay(game, "buy.levels");
		// A paid purchase is heard twice: first with its price and title, then as a success marked
		// false.
		assertEquals(List.of("productPurchase buy.levels $1.99 Levels false", "purchaseSuccess buy.levels false"),
				game.await("purchaseSuccess buy.levels false"));

		purchases.requestPurchase("buy.levels");
		// The product is now owned, so a new request succeeds marked true without pay being
		// called.
		assertEquals(List.of("purchaseSuccess buy.levels true"), game.await("purchaseSuccess buy.levels true"));
	}

	@Test
	public void paidConsumableIsConsumedBeforeSuccess() throws Exception {
		Game game = Game.launch();
		store.addProduct(CONSUMABLE, "$0.99", "Coins");
		game.activity.getPurchaseHandler().requestPurchase(CONSUMABLE);
		pay(game, CONSUMABLE);
		assertEquals(List.of("purchaseSuccess " + CONSUMABLE + " false"), game.await("purchaseSuccess " + CONSUMABLE + " false"));
		// By the time success is heard, the store's inapp list no longer holds the consumable.
		assertFalse(store.getPurchases("inapp").getStringArrayList(BillingService.INAPP_PURCHASE_DATA_LIST).toString().contains(CONSUMABLE));
	}

	@Test
	public void restoreAskedBeforeSetupReportsOwnedItemsAndConsumesConsumables() throws Exception {
		store.addProduct("restore.levels", "$1.99", "Levels");
		store.addProduct(CONSUMABLE, "$0.99", "Coins");
		own("restore.levels");
		own(CONSUMABLE);
		// create only creates the activity and runs nothing posted to the main looper, so the
		// restore below is asked before billing setup has answered.
		Game game = Game.create();
		game.activity.getPurchaseHandler().requestRestore();

		List<String> heard = game.await("purchaseSuccess " + CONSUMABLE + " false");
		// IAPAvailability is the first notice, so the restore waited for setup to answer.
		assertEquals("IAPAvailability true", heard.get(0));
		assertTrue(heard.contains("purchaseSuccess restore.levels true"));
		// The consumable is first reported as owned with true, then again with false once it has
		// been consumed.
		assertTrue(heard.indexOf("purchaseSuccess " + CONSUMABLE + " true") < heard.indexOf("purchaseSuccess " + CONSUMABLE + " false"));
		assertTrue(game.activity.getPreferences(Activity.MODE_PRIVATE).getBoolean(WMWPurchaseHandler.INITIALIZED, false));

		game.activity.getPurchaseHandler().requestPurchase("restore.levels");
		// Reading with a default of true shows that the new purchase request wrote the flag as
		// false, rather than leaving it absent.
		assertFalse(game.activity.getPreferences(Activity.MODE_PRIVATE).getBoolean(WMWPurchaseHandler.INITIALIZED, true));
	}

	@Test
	public void itemDataReportsOwnedProductsWithTheirPrice() throws Exception {
		Game game = Game.launch();
		store.addProduct("owned.pack", "$2.99", "Pack");
		own("owned.pack");
		game.activity.getPurchaseHandler().requestItemData();
		// requestItemData reports an owned product in the same productInfo form, with the store's
		// price and title.
		game.await("productInfo owned.pack $2.99 Pack");
	}
}
