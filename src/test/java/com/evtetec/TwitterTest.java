/*
 * Runs the game's Twitter sign-in and tweet dialogs against a local TwitterServer that is started
 * once for the class. The helpers run the main looper until a new TwitterDialog shows and find the
 * visible widgets inside it. The tests then act as the browser by calling the sign-in page's
 * WebViewClient directly.
 */
package com.evtetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.evtetec.standin.TwitterServer;
import com.evtetec.twitter.TwitterApp;
import com.evtetec.twitter.TwitterDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

	private static TwitterServer server;

	@BeforeClass
	public static void startTheTwitterStandIn() throws Exception {
		// twitter4j is pointed at this port by the twitter4j.* properties that the pom sets
		server = new TwitterServer(Integer.getInteger("twitter.standin.port"));
	}

	@AfterClass
	public static void stopTheTwitterStandIn() {
		server.stop();
	}

	/** Runs the main looper until a TwitterDialog other than the previous one shows. */
	private static Dialog awaitDialog(Dialog previous) throws InterruptedException {
		// Up to 500 rounds of about 10 ms each, roughly five seconds, before the test fails.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog latest = ShadowDialog.getLatestDialog();
			// The previous dialog may still be the latest one and showing, so excluding it makes
			// the helper wait for the next dialog.
			if (latest instanceof TwitterDialog && latest != previous && latest.isShowing()) {
				return latest;
			}
			Thread.sleep(10);
		}
		fail("No new TwitterDialog showed");
		return null;
	}

	/** The first view of the type that the user sees in the dialog. */
	private static <T extends View> T find(View view, Class<T> type) {
		// The search is depth-first, so the first visible match in child order wins; a hidden
		// match is passed over, but its children are still searched.
		if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static WebView signInPage(TwitterApp twitter, Dialog login) {
		WebView page = find(login.getWindow().getDecorView(), WebView.class);
		// The page must be loading the authentication URL with a request token, and no access
		// token may exist yet.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(System.getProperty("twitter4j.oauth.authenticationURL") + "?oauth_token=request-"));
		assertFalse(twitter.hasAccessToken());
		return page;
	}

	@Test
	public void signInThenTweetTheEditedTextWithTheScreenshot() throws Exception {
		// 1234 zero bytes serve as the screenshot, so the posted tweet can be matched by its size.
		Files.write(new File(Environment.getExternalStorageDirectory(), "screenshot.jpg").toPath(), new byte[1234]);
		Game game = Game.launch();
		TwitterApp twitter = game.activity.getTwitterApp();
		twitter.share("Level done", "I cleared level 3");

		Dialog login = awaitDialog(null);
		WebView page = signInPage(twitter, login);
		String token = shadowOf(page).getLastLoadedUrl().replaceAll(".*oauth_token=", "");
		// The request token cut from the loaded URL is echoed back in the callback; true means the
		// client took the callback itself instead of loading it.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				"wheres://disney?oauth_token=" + token + "&oauth_verifier=verifier-" + token));
		assertFalse(login.isShowing());

		Dialog tweet = awaitDialog(login);
		assertTrue(twitter.hasAccessToken());
		EditText text = find(tweet.getWindow().getDecorView(), EditText.class);
		assertEquals("I cleared level 3", text.getText().toString());
		for (int i = 0; i < 100; i++) {
			text.append("!");
		}
		// The 17-character message plus 100 appended marks would make 117, but the field stops at
		// 109.
		assertEquals(109, text.length());
		// the keyboard replaces a selection at the limit: only the new length counts
		text.getText().replace(100, 109, "abc");
		// Replacing positions 100 to 109 with three characters gives 109 - 9 + 3 = 103, which the
		// limit allows.
		assertEquals(103, text.length());

		find(tweet.getWindow().getDecorView(), Button.class).performClick();
		assertFalse(tweet.isShowing());
		// Polls the server for up to about five seconds without running the main looper.
		for (int i = 0; i < 500 && server.getPosted().isEmpty(); i++) {
			Thread.sleep(10);
		}
		// The posted record must hold the edited 103-character text and the size of the 1234-byte
		// screenshot.
		assertEquals(text.getText() + " | 1234 bytes", server.getPosted().get(0));

		// a message over the limit opens cut to the limit, not blank
		String longMessage = "I cleared level 3 ".repeat(8);
		twitter.share("Level done", longMessage);
		text = find(awaitDialog(tweet).getWindow().getDecorView(), EditText.class);
		// The 18-character phrase repeated 8 times makes 144 characters, and the dialog opens with
		// only the first 109.
		assertEquals(longMessage.substring(0, 109), text.getText().toString());
	}

	@Test
	public void pageErrorReachesTheListenerAndClosesTheDialog() throws Exception {
		Game game = Game.launch();
		TwitterApp twitter = game.activity.getTwitterApp();
		twitter.share("Level done", "I cleared level 3");

		Dialog login = awaitDialog(null);
		WebView page = signInPage(twitter, login);
		// -2 is WebViewClient's host-lookup error code; the error must close the dialog and be
		// logged under WMW-TWITTER.
		shadowOf(page).getWebViewClient().onReceivedError(page, -2, "host lookup failed", shadowOf(page).getLastLoadedUrl());
		assertFalse(login.isShowing());
		assertTrue(ShadowLog.getLogsForTag("WMW-TWITTER").stream().anyMatch(log -> log.msg.equals("Sign-in failed: host lookup failed")));
	}
}
