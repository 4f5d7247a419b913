package com.evtetec.wheresmywaterun_ama;

import com.evtetec.common.WMWApplication;

/**
 * The application named in the manifest: it hands this build's launcher activity to WMWApplication.
 */
public class GameApplication extends WMWApplication {

	public GameApplication() {
		super(WMWActivity.class);
	}
}
