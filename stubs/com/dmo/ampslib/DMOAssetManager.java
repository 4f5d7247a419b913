package com.dmo.ampslib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the maker's content SDK (AMPS), which is not served: a small working replacement.
 * The content server is the URL in the system property dmo.amps.server (dmo.amps.stagingServer for
 * the staging server), a file: folder or an http: server. Its catalog of an app is the JSON array
 * <server>/<app name>/catalog.json of assets {"assetName", "fileName", "version", "isArchive"}; an
 * asset's file is <server>/<app name>/<file name>. Downloads go into the docs folder off the UI
 * thread; every delegate call comes on the UI thread.
 */
public class DMOAssetManager {

	public static final String SERVER_PROPERTY = "dmo.amps.server";
	public static final String STAGING_SERVER_PROPERTY = "dmo.amps.stagingServer";
	private static final String DEFAULT_SERVER = "http://127.0.0.1:8090/amps";

	private final String mDocsDir;
	private final String mAppName;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<String, DMOAsset> mLocalCatalog = new HashMap<String, DMOAsset>();
	private List<DMOAsset> mServerCatalog = new ArrayList<DMOAsset>();
	private boolean mWifiOnly;
	private boolean mStaging;
	private ThreadPoolExecutor mWorker;
	// Downloads asked for and ended since the last all-finished, counted on the UI thread
	private int mQueued;
	private int mEnded;

	public DMOAssetManager(String docsDir, String appName, String locale, String quality, String appVersion, String device, String screenSize) {
		mDocsDir = docsDir;
		mAppName = appName;
		setMaxConcurrentDownloads(1);
	}

	public void setNetworkUseWifiOnly(boolean wifiOnly) {
		mWifiOnly = wifiOnly;
	}

	public void useStagingServer(boolean staging) {
		mStaging = staging;
	}

	public void setMaxConcurrentDownloads(int count) {
		mWorker = new ThreadPoolExecutor(count, count, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		mWorker.allowCoreThreadTimeOut(true);
	}

	public boolean isNetworkReachable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
		return network != null && network.isConnected()
				&& (!mWifiOnly || network.getType() == ConnectivityManager.TYPE_WIFI);
	}

	public void restoreLocalAssetCatalogStateFromFileAtPath(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			JSONArray assets = new JSONArray(readText(in));
			mLocalCatalog.clear();
			for (int i = 0; i < assets.length(); i++) {
				DMOAsset asset = readAsset(assets.getJSONObject(i));
				mLocalCatalog.put(asset.getAssetName(), asset);
			}
		} catch (JSONException e) {
			throw new IOException("Unreadable catalog " + path, e);
		} finally {
			in.close();
		}
	}

	public void saveLocalAssetCatalogStateToFileAtPath(String path) throws IOException {
		JSONArray assets = new JSONArray();
		try {
			for (DMOAsset asset : mLocalCatalog.values()) {
				assets.put(new JSONObject().put("assetName", asset.getAssetName())
						.put("fileName", asset.getFileName()).put("version", asset.getAssetVersion())
						.put("isArchive", asset.isArchive()).put("downloaded", asset.isDownloaded()));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		File file = new File(path);
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(assets.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Reads the server catalog off the UI thread. With buildCatalog the local catalog starts anew.
	 */
	public void downloadAssetCatalogFromServerBuildAssetCatalog(final boolean buildCatalog, final DMOAssetManagerDelegateProtocol delegate) {
		final String url = serverUrl() + "/catalog.json";
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray assets = new JSONArray(readText(new URL(url).openStream()));
					final List<DMOAsset> catalog = new ArrayList<DMOAsset>();
					for (int i = 0; i < assets.length(); i++) {
						catalog.add(readAsset(assets.getJSONObject(i)));
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mServerCatalog = catalog;
							if (buildCatalog) {
								mLocalCatalog.clear();
							}
							delegate.assetManagerServerListDidFinishLoading();
						}
					});
				} catch (final Exception e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							delegate.assetManagerServerListDidFailWithError(e);
						}
					});
				}
			}
		});
	}

	public List<DMOAsset> getServerAssetCatalog() {
		return mServerCatalog;
	}

	/** The local catalog by asset name; callers add the assets that they are about to download. */
	public Map<String, DMOAsset> getCurrentLocalAssetCatalog() {
		return mLocalCatalog;
	}

	public boolean serverHasNewerVersionForAssetNamed(String assetName) {
		DMOAsset local = mLocalCatalog.get(assetName);
		for (DMOAsset server : mServerCatalog) {
			if (server.getAssetName().equals(assetName)) {
				return local == null || server.getAssetVersion() > local.getAssetVersion();
			}
		}
		return false;
	}

	/**
	 * Queues the download of a server asset into the docs folder. Once it is complete, the local
	 * catalog holds the asset as downloaded, at the server's version.
	 */
	public void resumeDownloadingAssets(final DMOAsset asset, final DMOAssetDownloaderDelegateProtocol delegate) {
		final String name = asset.getAssetName();
		mQueued++;
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				post(delegate, name, -1, null);
				// Written beside the asset's file, which it replaces only once complete
				File target = new File(mDocsDir, asset.getFileName());
				File part = new File(target.getPath() + ".part");
				try {
					target.getParentFile().mkdirs();
					URLConnection connection = new URL(serverUrl() + "/" + asset.getFileName()).openConnection();
					long total = connection.getContentLength();
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(part);
					try {
						byte[] buffer = new byte[8192];
						long done = 0;
						int percent = 0;
						for (int n; (n = in.read(buffer)) > 0;) {
							out.write(buffer, 0, n);
							done += n;
							if (total > 0 && (int) (100 * done / total) != percent) {
								percent = (int) (100 * done / total);
								post(delegate, name, percent, null);
							}
						}
					} finally {
						in.close();
						out.close();
					}
					if (!part.renameTo(target)) {
						throw new IOException("Cannot replace " + target);
					}
				} catch (IOException e) {
					part.delete();
					post(delegate, name, 0, e);
					return;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						asset.mDownloaded = true;
						mLocalCatalog.put(name, asset);
						mEnded++;
						delegate.onAssetDownloadComplete(name);
						allFinished(delegate);
					}
				});
			}
		});
	}

	/** Started (percent -1), progress (0 to 100) or failed (an error), on the UI thread. */
	private void post(final DMOAssetDownloaderDelegateProtocol delegate, final String name, final int percent, final Exception error) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (error != null) {
					mEnded++;
					delegate.onAssetDownloadFailed(name, error);
					allFinished(delegate);
				} else if (percent < 0) {
					delegate.onAssetDownloadStarted(name);
				} else {
					delegate.onAssetDownloadProgressUpdate(name, percent);
					delegate.onAssetDownloadTotalProgressUpdate(100f * (mEnded + percent / 100f) / mQueued);
				}
			}
		});
	}

	private void allFinished(DMOAssetDownloaderDelegateProtocol delegate) {
		if (mEnded == mQueued) {
			mQueued = 0;
			mEnded = 0;
			delegate.onAssetDownloadAllFinished();
		}
	}

	private String serverUrl() {
		String server = System.getProperty(mStaging ? STAGING_SERVER_PROPERTY : SERVER_PROPERTY, DEFAULT_SERVER);
		return server + "/" + mAppName;
	}

	private static DMOAsset readAsset(JSONObject o) throws JSONException {
		return new DMOAsset(o.getString("assetName"), o.getString("fileName"), o.getInt("version"),
				o.optBoolean("isArchive"), o.optBoolean("downloaded"));
	}

	private static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				text.write(buffer, 0, n);
			}
			return text.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
