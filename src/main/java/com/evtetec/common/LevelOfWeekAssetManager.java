/*
 * Keeps a local catalog of downloadable assets in step with the server catalog through the
 * DMOAssetManager library, and reports results to the owning BaseActivity. initializeAMPS
 * announces the storage directory once and builds a manager. It then restores the saved catalog
 * from docsDir and, when the network is reachable, requests the server catalog with this object as
 * delegate. The library then calls assetManagerServerListDidFinishLoading, which queues each new
 * or outdated asset, or assetManagerServerListDidFailWithError. Per-asset download callbacks save
 * the catalog and forward success or failure to the activity, with dam and hasAssetsToDownload as
 * the state they share.
 */
package com.evtetec.common;

import android.os.Environment;
import android.util.Log;

import com.dmo.ampslib.DMOAsset;
import com.dmo.ampslib.DMOAssetDownloaderDelegateProtocol;
import com.dmo.ampslib.DMOAssetManager;
import com.dmo.ampslib.DMOAssetManagerDelegateProtocol;

import java.io.IOException;
import java.util.List;

public class LevelOfWeekAssetManager implements DMOAssetDownloaderDelegateProtocol, DMOAssetManagerDelegateProtocol{

	private DMOAssetManager dam;

	private String catalogFileName = "localAmpsCatalog.catalog";
	/**
	 * True when no saved catalog could be restored; it is passed as the build flag of the server
	 * catalog request.
	 */
	private boolean buildCatalog = true;
	/**
	 * Set to true once any asset is queued; nothing in this class sets it back to false, so
	 * requestAMPSDownloadAvailable keeps reporting true after that.
	 */
	private boolean hasAssetsToDownload = false;

	/**
	 * Keeps this value only with the no-argument constructor; the activity constructor replaces it
	 * with a per-package folder ending in a slash, because file names are appended to it directly.
	 */
	private String docsDir = "/";
	
	private String appName = "wmw-lotw-v1";
	private String locale = "ge";
	private String quality = "HQ";
	private String appVersion = "1.0";
	private String device = "android";
	private String screenSize = "0480x0800";

	private String kSwampyAssetName = "swampy-lotw";
	private String kCrankyAssetName = "cranky-lotw";
	private String kMysteryAssetName = "mystery-lotw";
	private String kFeepAssetName = "feep-lotw";
	private String kAllieAssetName = "allie-lotw";
	
	private String TAG = "WMW-LOW-AMPS";
	private String AMPS_TIMESTAMP_LAST_UPDATED = "AMPS_TIMESTAMP_LAST_UPDATED";
	private boolean didFilePathSetup = false;

	private BaseActivity mBaseActivity;
	public LevelOfWeekAssetManager(){
		
	}

	/**
	 * Every notifying method reads mBaseActivity, so this constructor, not the empty one, must be
	 * used before initializeAMPS.
	 */
	public LevelOfWeekAssetManager(BaseActivity activity){
		this.mBaseActivity = activity;
		this.docsDir = Environment.getExternalStorageDirectory()+"/Android/data/"+mBaseActivity.getPackageName()+"/amps/low/";
	}

	public void requestAMPSDownloadAvailable(){
		mBaseActivity.notifyAMPSAvailability(hasAssetsToDownload);
	}
	
	public void initializeAMPS(){
		//notify subscribers of path
		if(!didFilePathSetup){
			mBaseActivity.notifyLoWAMPSInitFileSystem(docsDir);
			didFilePathSetup = true;
		}
		try {

			// Each call overwrites dam, which the delegate callbacks below read.
			dam = new DMOAssetManager(docsDir, appName, locale, quality, appVersion,device,screenSize);
			dam.setNetworkUseWifiOnly(false);
			dam.useStagingServer(false);
			dam.setMaxConcurrentDownloads(1);

			try {
				// If restoring throws IOException, buildCatalog becomes true and initialization
				// carries on instead of stopping.
				dam.restoreLocalAssetCatalogStateFromFileAtPath(docsDir + catalogFileName);
				buildCatalog=false;
			} catch (IOException e) {
				e.printStackTrace();
				buildCatalog=true;
			}
			Log.i(getClass().getSimpleName(), "Network Reachable: " + dam.isNetworkReachable(mBaseActivity.getApplicationContext()) );
			// With no reachable network no request is made, so no catalog callback follows from
			// this call.
			if (dam.isNetworkReachable(mBaseActivity.getApplicationContext()) ){
				dam.downloadAssetCatalogFromServerBuildAssetCatalog(buildCatalog, this);
			}

		} catch (Exception e) {
			e.printStackTrace();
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
				// Each asset has its own try, so one failing entry does not stop the loop.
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

						// Either a newer server version or an incomplete local copy forces a
						// download.
						if (dam.serverHasNewerVersionForAssetNamed(asset.getAssetName()) || myasset.isDownloaded() != true){
							willDownload = true;

						}else{
							willDownload = false;

						}
					}else {
						// Storing the server record lets the save after the loop persist it;
						// willDownload stays true.
						dam.getCurrentLocalAssetCatalog().put(asset.getAssetName(),asset);
						Log.d(TAG, "[No local asset found]  assetName: "+asset.getAssetName() + " fileName: "+asset.getFileName() + " version: "+asset.getAssetVersion()+ " ADDED!!");

					}

					
					if (willDownload){
						hasAssetsToDownload = true;
						dam.resumeDownloadingAssets(asset, this);
                        Log.d(TAG, "Kick off downloading: " + asset.getAssetName());
					}else{
						// myasset is non-null whenever this branch runs, since willDownload only
						// becomes false inside the local-entry branch.
						if(myasset != null){
							mBaseActivity.notifyLoWAMPSDownloadFinished(docsDir, myasset.getAssetName(), false);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Saved after the loop so added entries survive a restart; if saving throws, the error
			// is logged and buildCatalog is left as it was.
			dam.saveLocalAssetCatalogStateToFileAtPath(docsDir + catalogFileName);
			buildCatalog = false;

		} catch (IOException e1) {
			Log.e("", "Cannot save to: " + docsDir + catalogFileName);
		}
	}

	@Override
	public void assetManagerServerListDidFailWithError(Throwable error) {
		System.out.println("Serverlist finished failed.");
		mBaseActivity.notifyLoWAMPSDownloadFailed();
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
		mBaseActivity.notifyLoWAMPSDownloadFinished(docsDir, userInfo, true);
		
		if(userInfo.equalsIgnoreCase(kFeepAssetName)){
			Log.e(TAG, "Feep of the week was successfully downloaded!");
		}
	}

	@Override
	public void onAssetDownloadCancelled(String userInfo) {
		Log.d("", "onAssetDownloadCancelled CALLED: " +userInfo);
		mBaseActivity.notifyLoWAMPSDownloadFailed();
	}

	@Override
	public void onAssetDownloadStarted(String userInfo) {
		Log.d("", "onAssetDownloadStarted CALLED: " +userInfo);
		
	}

	@Override
	public void onAssetDownloadFailed(String userInfo, Exception error) {
		Log.d("", "onAssetDownloadFailed CALLED: " +userInfo + ", Error: " + error.toString());
		mBaseActivity.notifyLoWAMPSDownloadFailed();
	}

	@Override
	public void onAssetDownloadProgressUpdate(String userInfo, float percentDownloaded) {
		
	}
	
	/**
	 * Last whole percentage that was logged; it only ever holds even values.
	 */
	int oldPercent = 0;
	@Override
	public void onAssetDownloadTotalProgressUpdate(float percentDownloaded) {
		// Logs only when the whole part changes and is even: from 0, 3.7 is skipped as odd, 4.2
		// logs and sets oldPercent to 4, and 4.9 is skipped because its whole part is still 4.
		if(((int)percentDownloaded != oldPercent)){
			if( ((int)percentDownloaded % 2) ==0){
				Log.d("", "onAssetDownloadTotalProgressUpdate CALLED: "  + " percentDownloaded: " + (percentDownloaded/100) + " %");
				oldPercent = (int)percentDownloaded;
			}

		}
		

	}

}
