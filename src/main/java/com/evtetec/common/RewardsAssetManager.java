/*
 * Syncs reward content with the server through the DMOAssetManager library and reports results to
 * the owning BaseActivity, using its own catalog file and app name under the amps folder.
 * initializeAMPS announces the storage path once, then checks a timestamp in the activity's
 * private preferences. If the last update was under five minutes ago it reports the content as
 * ready. Otherwise it builds a manager, restores the saved catalog and requests the server catalog
 * when the network is reachable. The library callbacks then queue new or outdated assets, save the
 * catalog after each completed download and forward success or failure to the activity.
 */
package com.evtetec.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.dmo.ampslib.DMOAsset;
import com.dmo.ampslib.DMOAssetDownloaderDelegateProtocol;
import com.dmo.ampslib.DMOAssetManager;
import com.dmo.ampslib.DMOAssetManagerDelegateProtocol;

import java.io.IOException;
import java.util.List;

public class RewardsAssetManager implements DMOAssetDownloaderDelegateProtocol, DMOAssetManagerDelegateProtocol{

	private DMOAssetManager dam;

	private String catalogFileName = "rewardAmpsCatalog.catalog";
	/**
	 * Becomes true when restoring the saved catalog fails; it is handed to the server catalog
	 * request as its build flag.
	 */
	private boolean buildCatalog = true;
	/**
	 * Only ever set to true, once any asset is queued, so requestAMPSDownloadAvailable keeps
	 * reporting true afterwards.
	 */
	private boolean hasAssetsToDownload = false;

	private String docsDir = "/";
	
	private String appName = "wmw-reward-v1";
	private String locale = "ge";
	private String quality = "HQ";
	private String appVersion = "1.0";
	private String device = "android";
	private String screenSize = "0480x0800";

	private String kRewardContentAssetName = "reward-content";

	private String TAG = "WMWL-REWARDS";
	private String AMPS_TIMESTAMP_LAST_UPDATED = "AMPS_TIMESTAMP_LAST_UPDATED";
	private boolean didFilePathSetup = false;

	private BaseActivity mBaseActivity;
	public RewardsAssetManager(){
		
	}
	
	/**
	 * Required before initializeAMPS, which reads the activity's preferences and notifies it;
	 * docsDir ends in a slash so the catalog file name can be appended.
	 */
	public RewardsAssetManager(BaseActivity activity){
		this.mBaseActivity = activity;
		this.docsDir = Environment.getExternalStorageDirectory()+"/Android/data/"+mBaseActivity.getPackageName()+"/amps/";

	}
	
	public void requestAMPSDownloadAvailable(){
		mBaseActivity.notifyAMPSAvailability(hasAssetsToDownload);
	}
	
	public void initializeAMPS(){
		//notify subscribers of path
		if(!didFilePathSetup){
			mBaseActivity.notifyRewardAMPSInitFileSystem(docsDir);
			didFilePathSetup = true;
		}
		
		SharedPreferences pref = mBaseActivity.getPreferences(Activity.MODE_PRIVATE);
		// A missing key yields 0, so the elapsed time is the whole epoch time and the server path
		// is taken.
		long timeSinceRewardResult = pref.getLong(AMPS_TIMESTAMP_LAST_UPDATED, 0);
		long currentTimeMillis = System.currentTimeMillis();
		// 1000 * 60 * 5 = 300000 ms. Example: an update stored 120000 ms ago passes the check
		// below, while one stored 400000 ms ago goes on to the server.
		final long _5_MINS_AS_MILLIS = 1000 * 60* 5;

		// Content updated recently: reuse the local copy instead of contacting the server
		if((currentTimeMillis - timeSinceRewardResult) < _5_MINS_AS_MILLIS){
			// dam is not built on this path, so no library callbacks follow from this call.
			mBaseActivity.notifyRewardAMPSDownloadFinished(docsDir, kRewardContentAssetName);

		}else{
			try {
				dam = new DMOAssetManager(docsDir, appName, locale, quality, appVersion,device,screenSize);
				dam.setNetworkUseWifiOnly(false);
				dam.useStagingServer(false);

				dam.setMaxConcurrentDownloads(1);

				try {
					// An IOException here only sets buildCatalog to true; the server request below
					// still goes ahead.
					dam.restoreLocalAssetCatalogStateFromFileAtPath(docsDir + catalogFileName);
					buildCatalog=false;
				} catch (IOException e) {
					e.printStackTrace();
					buildCatalog=true;
				}
				Log.i(getClass().getSimpleName(), "Network Reachable: " + dam.isNetworkReachable(mBaseActivity.getApplicationContext()) );
				// An unreachable network means no request and no later callback.
				if (dam.isNetworkReachable(mBaseActivity.getApplicationContext()) ){
					dam.downloadAssetCatalogFromServerBuildAssetCatalog(buildCatalog, this);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void assetManagerServerListDidFinishLoading() {
		Log.i("", "Serverlist finished loading.");

		try {
			List<DMOAsset> catalog = dam.getServerAssetCatalog();
			Log.d("", "sever catalog size: " + catalog.size());
			Log.d(TAG, "sever catalog size: " + catalog.size());
			
			for (int i = 0; i < catalog.size(); i++){
				DMOAsset asset = catalog.get(i);
				// A separate try per asset keeps one bad entry from ending the loop.
				try {

					Log.d(TAG, "[server asset] assetNAme: "+asset.getAssetName() + " fileName: "+asset.getFileName() + " isArchive: "+asset.isArchive());
					boolean willDownload = true;
					DMOAsset myasset = dam.getCurrentLocalAssetCatalog().get(asset.getAssetName());
					if (myasset != null){
						Log.i(TAG, "localAsset version: " + myasset.getAssetVersion());
						Log.i(TAG, "serverAsset version: " + asset.getAssetVersion());

						if (dam.serverHasNewerVersionForAssetNamed(asset.getAssetName())){
							Log.d(TAG, "serverHasNewerVersionForAssetNamed");

						}
						if (!myasset.isDownloaded()){
							Log.d(TAG, "!isDownloaded");

						}

						Log.i(TAG,"localAsset: " + myasset.getFileName() + " isDownloaded: " + myasset.isDownloaded());

						// Example: a local entry that is downloaded while the server is not newer
						// gives false, and nothing is fetched.
						if (dam.serverHasNewerVersionForAssetNamed(asset.getAssetName()) || myasset.isDownloaded() != true){
							willDownload = true;

						}else{
							willDownload = false;

						}
					}else {
						// An asset absent locally is added from the server record and then
						// downloaded.
						dam.getCurrentLocalAssetCatalog().put(asset.getAssetName(),asset);
						Log.d(TAG, "[No local asset found]  assetName: "+asset.getAssetName() + " fileName: "+asset.getFileName() + " version: "+asset.getAssetVersion()+ " ADDED!!");

					}

					
					if (willDownload){
						hasAssetsToDownload = true;
						dam.resumeDownloadingAssets(asset, this);
                        Log.d(TAG, "Kick off downloading: " + asset.getAssetName());
                    }else{
						// Only the reward-content entry is reported as ready when current; other
						// up-to-date assets pass silently.
						if(myasset != null && myasset.getAssetName().equalsIgnoreCase(kRewardContentAssetName)){
							mBaseActivity.notifyRewardAMPSDownloadFinished(docsDir, kRewardContentAssetName);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Persisting after the loop keeps added entries; a save failure is logged and skips
			// resetting buildCatalog.
			dam.saveLocalAssetCatalogStateToFileAtPath(docsDir + catalogFileName);
			buildCatalog = false;

		} catch (IOException e1) {
			Log.e("", "Cannot save to: " + docsDir + catalogFileName);
		}
	}

	@Override
	public void assetManagerServerListDidFailWithError(Throwable error) {
		System.out.println("Serverlist finished failed.");
		mBaseActivity.notifyRewardAMPSDownloadFailed();
	}

	@Override
	public void onAssetDownloadAllFinished() {
		Log.d("", "onAssetDownloadAllFinished CALLED");
		
	}

	@Override
	public void onAssetDownloadComplete(String userInfo) {
		Log.d("", "onAssetDownloadComplete CALLED: " +userInfo);
		try {
			dam.saveLocalAssetCatalogStateToFileAtPath(docsDir + catalogFileName);
		} catch (IOException e) {
			Log.e("", "Cannot save to: " + docsDir + catalogFileName);
		}
		mBaseActivity.notifyRewardAMPSDownloadFinished(docsDir, userInfo);
		
		if(userInfo.equalsIgnoreCase(kRewardContentAssetName)){
			Log.e(TAG, "Reward asset downloaded!");
		}
	}

	@Override
	public void onAssetDownloadCancelled(String userInfo) {
		Log.d("", "onAssetDownloadCancelled CALLED: " +userInfo);
		mBaseActivity.notifyRewardAMPSDownloadFailed();
	}

	@Override
	public void onAssetDownloadStarted(String userInfo) {
		Log.d("", "onAssetDownloadStarted CALLED: " +userInfo);
		
	}

	@Override
	public void onAssetDownloadFailed(String userInfo, Exception error) {
		Log.d("", "onAssetDownloadFailed CALLED: " +userInfo + ", Error: " + error.toString());
		mBaseActivity.notifyRewardAMPSDownloadFailed();
	}

	@Override
	public void onAssetDownloadProgressUpdate(String userInfo, float percentDownloaded) {
		
	}
	
	int oldPercent = 0;
	@Override
	public void onAssetDownloadTotalProgressUpdate(float percentDownloaded) {
		// Logs on even whole percentages only: from 0, 3.7 is skipped, 4.2 logs and sets
		// oldPercent to 4, and 4.9 is skipped.
		if(((int)percentDownloaded != oldPercent)){
			if( ((int)percentDownloaded % 2) ==0){
				Log.d("", "onAssetDownloadTotalProgressUpdate CALLED: "  + " percentDownloaded: " + (percentDownloaded/100) + " %");
				oldPercent = (int)percentDownloaded;
			}

		}
		

	}
}
