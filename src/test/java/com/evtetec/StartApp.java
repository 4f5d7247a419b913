package com.evtetec;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evtetec.standin.GameEngine;
import com.evtetec.wheresmywaterun_ama.WMWActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the game under Robolectric as its launcher would: the manifest's application, then
 * WMWActivity created, started and resumed. Prints what the engine heard and what analytics recorded.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		WMWActivity activity = Robolectric.buildActivity(WMWActivity.class).setup().get();
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
		System.out.println("activity: " + activity.getClass().getName() + " resumed");
		for (String notice : GameEngine.takeNotices()) {
			System.out.println("engine heard: " + notice);
		}
		for (JSONObject event : Game.analyticsLog()) {
			System.out.println("analytics recorded: " + event);
		}
	}
}
