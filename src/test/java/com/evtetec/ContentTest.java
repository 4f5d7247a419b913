/*
 * Robolectric tests of the reward and level-of-the-week asset downloads. Before each test, the
 * asset server property is pointed at a temporary folder; serve writes a catalog and files there,
 * Game.launch starts the game, and each test checks the notices the engine heard and the files
 * under docs. await collects notices up to the one named; settle returns the notices heard since
 * the last check.
 */
package com.evtetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.dmo.ampslib.DMOAssetManager;
import com.evtetec.common.LevelOfWeekAssetManager;
import com.evtetec.common.RewardsAssetManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {

	@Rule
	public TemporaryFolder server = new TemporaryFolder();

	/**
	 * The documents folder that the notices carry and the downloaded files land in.
	 */
	private final String docs = Environment.getExternalStorageDirectory() + "/Android/data/com.evtetec.wheresmywaterun_ama/amps/";

	@Before
	public void pointTheContentServerAtAFolder() {
		// Set before each test so the asset manager reads from the temporary folder through a
		// file: URL.
		System.setProperty(DMOAssetManager.SERVER_PROPERTY, "file:" + server.getRoot().getPath());
	}

	/** Puts one asset on the content server: its file (unless null) and its catalog entry. */
	private void serve(String app, JSONArray catalog, String name, String file, int version, String content) throws Exception {
		// One folder per app name, holding its catalog and files.
		File folder = new File(server.getRoot(), app);
		folder.mkdirs();
		// With null content only the catalog entry is written, so the asset is listed but cannot
		// be downloaded.
		if (content != null) {
			Files.writeString(new File(folder, file).toPath(), content);
		}
		// The catalog passed in collects entries, so a fresh JSONArray replaces what the server
		// listed before.
		catalog.put(new JSONObject().put("assetName", name).put("fileName", file).put("version", version).put("isArchive", true));
		Files.writeString(new File(folder, "catalog.json").toPath(), catalog.toString());
	}

	private static String read(String path) throws Exception {
		return Files.readString(new File(path).toPath());
	}

	@Test
	public void rewardContentIsDownloadedThenReusedForFiveMinutes() throws Exception {
		serve("wmw-reward-v1", new JSONArray(), "reward-content", "reward.pak", 1, "reward v1");
		Game game = Game.launch();
		RewardsAssetManager rewards = game.activity.getRewardsAssetManager();

		rewards.initializeAMPS();
		List<String> heard = game.await("rewardAMPSDownloadFinished " + docs + " reward-content");
		assertEquals("rewardAMPSInitFileSystem " + docs, heard.get(0));
		assertEquals("reward v1", read(docs + "reward.pak"));
		assertTrue(read(docs + "rewardAmpsCatalog.catalog").contains("\"downloaded\":true"));
		rewards.requestAMPSDownloadAvailable();
		// After the download the manager reports assets available.
		assertEquals(List.of("AMPSAvailability true"), game.settle());

		// A newer version waits on the server while the local copy is under five minutes old
		serve("wmw-reward-v1", new JSONArray(), "reward-content", "reward.pak", 2, "reward v2");
		// Marks the last update as one minute ago, inside the five minutes, so version 2 is not
		// fetched.
		game.activity.getPreferences(Activity.MODE_PRIVATE).edit()
				.putLong("AMPS_TIMESTAMP_LAST_UPDATED", System.currentTimeMillis() - 60000).commit();
		rewards.initializeAMPS();
		// The manager reports the copy it already has, and the file still holds version 1.
		assertEquals(List.of("rewardAMPSDownloadFinished " + docs + " reward-content"), game.settle());
		assertEquals("reward v1", read(docs + "reward.pak"));
	}

	@Test
	public void levelOfTheWeekDownloadsNewAndNewerAssetsAndReportsMissingOnes() throws Exception {
		String low = docs + "low/";
		serve("wmw-lotw-v1", new JSONArray(), "feep-lotw", "feep.pak", 1, "feep v1");
		Game game = Game.launch();
		LevelOfWeekAssetManager levels = game.activity.getLevelOfWeekAssetManager();

		levels.initializeAMPS();
		// The trailing true marks a fresh download.
		List<String> heard = game.await("LoWAMPSDownloadFinished " + low + " feep-lotw true");
		assertEquals("LoWAMPSInitFileSystem " + low, heard.get(0));
		assertEquals("feep v1", read(low + "feep.pak"));
		levels.requestAMPSDownloadAvailable();
		assertEquals(List.of("AMPSAvailability true"), game.settle());

		levels.initializeAMPS();
		// A second start with the same version downloads nothing and reports false.
		assertEquals(List.of("LoWAMPSDownloadFinished " + low + " feep-lotw false"), game.settle());

		JSONArray catalog = new JSONArray();
		// A new catalog array, so version 2 replaces version 1 in the listing.
		serve("wmw-lotw-v1", catalog, "feep-lotw", "feep.pak", 2, "feep v2");
		levels.initializeAMPS();
		game.await("LoWAMPSDownloadFinished " + low + " feep-lotw true");
		assertEquals("feep v2", read(low + "feep.pak"));

		// Added to the same catalog with no file, so allie-lotw's download fails.
		serve("wmw-lotw-v1", catalog, "allie-lotw", "allie.pak", 1, null);
		levels.initializeAMPS();
		heard = game.await("LoWAMPSDownloadFailed");
		// feep-lotw is still reported, unchanged, before the failure notice.
		assertEquals(List.of("LoWAMPSDownloadFinished " + low + " feep-lotw false", "LoWAMPSDownloadFailed"), heard);
	}
}
