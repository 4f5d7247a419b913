/*
 * Checks the analytics events recorded across the activity's lifecycle and through
 * DMOAnalyticsEngine.logEvent, and that billing stops opening purchase screens once the activity
 * is destroyed.
 */
package com.evtetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evtetec.DMO.DMOAnalyticsEngine;
import com.evtetec.standin.BillingService;
import com.evtetec.wheresmywaterun_ama.GameApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Reduces the recorded events to their event names, in the order the log holds them.
	 */
	private static List<String> names(List<JSONObject> events) throws Exception {
		List<String> names = new ArrayList<String>();
		for (JSONObject event : events) {
			names.add(event.getString("event"));
		}
		return names;
	}

	@Test
	public void launchRecordsTheSessionAndLifecycleInAnalytics() throws Exception {
		Game game = Game.launch();
		assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
		// Only events since the Game was built count, so launching adds exactly app_start, then
		// app_foreground.
		assertEquals(List.of("app_start", "app_foreground"), names(game.analyticsEvents()));

		// Pause, resume, pause, stop and destroy together add four events: a background for each
		// pause, a foreground for the resume and a single app_stop.
		game.controller.pause().resume().pause().stop().destroy();
		assertEquals(List.of("app_start", "app_foreground", "app_background", "app_foreground",
				"app_background", "app_stop"), names(game.analyticsEvents()));

		// Billing closed with the activity: a listed product no longer opens the purchase screen
		BillingService.bind().addProduct("closed.levels", "$1.99", "Levels");
		game.activity.getPurchaseHandler().requestPurchase("closed.levels");
		game.await("purchaseFailed closed.levels");
		assertNull(shadowOf(game.activity).getNextStartedActivityForResult());
	}

	@Test
	public void logEventRecordsContextsAndDropsTextThatIsNotJson() throws Exception {
		Game game = Game.launch();
		DMOAnalyticsEngine.logEvent("level_won", new JSONObject().put("level", 3));
		DMOAnalyticsEngine.logEvent("shared", "{\"to\":\"twitter\"}");
		// An empty string records the event with no context key, while the unparseable text below
		// records nothing at all.
		DMOAnalyticsEngine.logEvent("menu_opened", "");
		DMOAnalyticsEngine.logEvent("broken", "not json");

		List<JSONObject> events = game.analyticsEvents();
		assertEquals(List.of("app_start", "app_foreground", "level_won", "shared", "menu_opened"), names(events));
		// Indices start at 2 because the two launch events come before the logged ones.
		assertEquals(3, events.get(2).getJSONObject("context").getInt("level"));
		assertEquals("twitter", events.get(3).getJSONObject("context").getString("to"));
		assertFalse(events.get(4).has("context"));
	}
}
