package com.evtetec.common;

/**
 * Keys of the outside services. The real values are not in the sources: each one below is a
 * placeholder, so no store, analytics or Twitter account accepts it.
 */
public class Constants {

	/** PLACEHOLDER: the store's public key for this app is not in the sources. */
	public static final String GOOGLE_IAP_PUBLIC_KEY = "PLACEHOLDER_GOOGLE_IAP_PUBLIC_KEY";

	/** PLACEHOLDER: the analytics app key and secret are not in the sources. */
	public static final String DMO_ANALYTICS_APP_KEY = "PLACEHOLDER_DMO_ANALYTICS_APP_KEY";
	public static final String DMO_ANALYTICS_SECRET = "PLACEHOLDER_DMO_ANALYTICS_SECRET";

	/** PLACEHOLDER: the Twitter consumer key and secret are not in the sources. */
	public static final String TWITTER_CONSUMER_KEY = "PLACEHOLDER_TWITTER_CONSUMER_KEY";
	public static final String TWITTER_CONSUMER_SECRET = "PLACEHOLDER_TWITTER_CONSUMER_SECRET";
}
