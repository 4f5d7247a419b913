package com.evtetec.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Shares a message and the game's screenshot on Twitter. Signed out, it signs in through
 * TwitterDialog's login page first; signed in, it shows TwitterDialog in tweet mode. The service
 * URLs come from twitter4j's own settings (twitter4j.properties or twitter4j.* system properties).
 */
public class TwitterApp {

	public interface TwDialogListener {
		void onComplete(String value);
		void onError(String value);
	}

	public static final String CALLBACK_URL = "wheres://disney";
	private static final String PREFERENCES = "twitter_session";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String ACCESS_TOKEN_SECRET = "access_token_secret";
	private static final String TAG = "WMW-TWITTER";

	private final Activity mActivity;
	private final Twitter mTwitter;
	private final SharedPreferences mSession;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private RequestToken mRequestToken;
	private String mMessageToPost;

	public TwitterApp(Activity activity, String consumerKey, String consumerSecret) {
		mActivity = activity;
		mSession = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(consumerKey, consumerSecret);
		if (hasAccessToken()) {
			mTwitter.setOAuthAccessToken(new AccessToken(mSession.getString(ACCESS_TOKEN, null),
					mSession.getString(ACCESS_TOKEN_SECRET, null)));
		}
	}

	public boolean hasAccessToken() {
		return mSession.getString(ACCESS_TOKEN, null) != null;
	}

	/**
	 * Called by the engine: opens the tweet dialog with the subject and the message, after the
	 * sign-in when there is no access token yet.
	 */
	public void share(final String subject, final String message) {
		if (hasAccessToken()) {
			showTweetDialog(subject, message);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
				} catch (TwitterException e) {
					Log.e(TAG, "Cannot get a request token", e);
					return;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						new TwitterDialog(TwitterApp.this, mActivity, mRequestToken.getAuthenticationURL(),
								new LoginListener(subject, message)).show();
					}
				});
			}
		}).start();
	}

	public void setMessageToPost(String message) {
		mMessageToPost = message;
	}

	/**
	 * Posts the message set by setMessageToPost with the screenshot that TwitterDialog shows, off
	 * the UI thread.
	 */
	public void uploadImage() {
		final StatusUpdate update = new StatusUpdate(mMessageToPost).media(screenshot());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Status status = mTwitter.updateStatus(update);
					Log.i(TAG, "Tweet posted: " + status.getId());
				} catch (TwitterException e) {
					Log.e(TAG, "Cannot post the tweet", e);
				}
			}
		}).start();
	}

	private void showTweetDialog(final String subject, final String message) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Tweet mode reports nothing to a listener: uploadImage logs the outcome.
				new TwitterDialog(TwitterApp.this, mActivity, subject, message, screenshot().getPath(), null).show();
			}
		});
	}

	private static File screenshot() {
		return new File(Environment.getExternalStorageDirectory(), "screenshot.jpg");
	}

	/**
	 * Ends the sign-in: the redirect URL carries oauth_verifier, which buys the access token.
	 */
	private class LoginListener implements TwDialogListener {
		private final String mSubject;
		private final String mMessage;

		LoginListener(String subject, String message) {
			mSubject = subject;
			mMessage = message;
		}

		@Override
		public void onComplete(String value) {
			final String verifier = Uri.parse(value).getQueryParameter("oauth_verifier");
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						AccessToken token = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
						mSession.edit().putString(ACCESS_TOKEN, token.getToken())
								.putString(ACCESS_TOKEN_SECRET, token.getTokenSecret()).commit();
						showTweetDialog(mSubject, mMessage);
					} catch (TwitterException e) {
						Log.e(TAG, "Cannot get the access token", e);
					}
				}
			}).start();
		}

		@Override
		public void onError(String value) {
			Log.e(TAG, "Sign-in failed: " + value);
		}
	}
}
