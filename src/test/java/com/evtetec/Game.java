package com.evtetec;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.disneymobile.analytics.DMOAnalytics;
import com.evtetec.standin.GameEngine;
import com.evtetec.wheresmywaterun_ama.WMWActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The game as a user starts it, and what its engine hears, for tests. */
final class Game {

	final ActivityController<WMWActivity> controller;
	final WMWActivity activity;
	private final List<String> mHeard = new ArrayList<String>();
	private final int mAnalyticsMark;

	private Game() throws Exception {
		GameEngine.takeNotices();
		mAnalyticsMark = analyticsLog().size();
		controller = Robolectric.buildActivity(WMWActivity.class).create();
		activity = controller.get();
	}

	/** Creates the game's activity; work it posts to the main looper waits for the next await. */
	static Game create() throws Exception {
		return new Game();
	}

	/** Launches the game and waits until billing setup has answered. */
	static Game launch() throws Exception {
		Game game = new Game();
		game.controller.start().postCreate(null).resume().visible();
		game.await("IAPAvailability true");
		game.mHeard.clear();
		return game;
	}

	/** Runs the main looper until the engine hears the notice; returns all heard since the last await. */
	List<String> await(String notice) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			mHeard.addAll(GameEngine.takeNotices());
			if (mHeard.contains(notice)) {
				List<String> heard = new ArrayList<String>(mHeard);
				mHeard.clear();
				return heard;
			}
			Thread.sleep(10);
		}
		fail("The engine did not hear \"" + notice + "\" but: " + mHeard);
		return null;
	}

	/** What the engine heard once the background work in flight has settled. */
	List<String> settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		mHeard.addAll(GameEngine.takeNotices());
		List<String> heard = new ArrayList<String>(mHeard);
		mHeard.clear();
		return heard;
	}

	/** The analytics events recorded since the launch. */
	List<JSONObject> analyticsEvents() throws Exception {
		List<JSONObject> events = analyticsLog();
		return events.subList(mAnalyticsMark, events.size());
	}

	static List<JSONObject> analyticsLog() throws Exception {
		List<JSONObject> events = new ArrayList<JSONObject>();
		DMOAnalytics analytics = DMOAnalytics.sharedAnalyticsManager();
		File log = analytics == null ? null : analytics.getEventLog();
		if (log != null && log.exists()) {
			for (String line : Files.readAllLines(log.toPath())) {
				events.add(new JSONObject(line));
			}
		}
		return events;
	}
}
