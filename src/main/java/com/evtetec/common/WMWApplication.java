/*
 * Application subclass whose protected constructor records the WMWActivity subclass a concrete
 * subclass supplies; onCreate only runs the framework's own setup.
 */
package com.evtetec.common;

import android.app.Application;

import com.evtetec.wheresmywaterun_ama.WMWActivity;

public class WMWApplication extends Application {

	private Class<? extends WMWActivity> activityClass;

	protected WMWApplication(Class<? extends WMWActivity> activityClass) {
		this.activityClass = activityClass;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
