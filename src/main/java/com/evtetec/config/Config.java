package com.evtetec.config;

/**
 *
 * This class stores the per-project configurations.
 *
 */
public class Config {
	
	/** Set this to TRUE to enable logging, set to False to disable logging. */
	public static final boolean LOGGING = true;
	
	public static final String TARGET_VENDOR = "amazon";
	
	public static final String TARGET_VERSION_TYPE = "premium";
	
}
