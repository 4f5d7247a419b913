package com.evtetec.standin;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the native game engine, whose library is not here. BaseActivity hands it every
 * notice; it logs each one and keeps it, in arrival order, as one line of text (the notice's name
 * and its values, space separated) until the engine's loop, or a run, takes them.
 */
public final class GameEngine {

	private static final String TAG = "WMW-ENGINE";
	private static final List<String> sNotices = new ArrayList<String>();

	private GameEngine() {
	}

	public static void receive(String name, Object... values) {
		StringBuilder line = new StringBuilder(name);
		for (Object value : values) {
			line.append(' ').append(value);
		}
		Log.i(TAG, line.toString());
		synchronized (sNotices) {
			sNotices.add(line.toString());
		}
	}

	/** Returns the notices received since the last call, oldest first, and forgets them. */
	public static List<String> takeNotices() {
		synchronized (sNotices) {
			List<String> taken = new ArrayList<String>(sNotices);
			sNotices.clear();
			return taken;
		}
	}
}
