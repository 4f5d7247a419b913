package com.dmo.ampslib;

/**
 * STAND-IN for the maker's content SDK (AMPS), which is not served: hears the progress and the end
 * of asset downloads, on the UI thread. userInfo is the asset's name; percents run from 0 to 100.
 */
public interface DMOAssetDownloaderDelegateProtocol {

	void onAssetDownloadStarted(String userInfo);

	void onAssetDownloadProgressUpdate(String userInfo, float percentDownloaded);

	void onAssetDownloadTotalProgressUpdate(float percentDownloaded);

	void onAssetDownloadComplete(String userInfo);

	void onAssetDownloadFailed(String userInfo, Exception error);

	void onAssetDownloadCancelled(String userInfo);

	void onAssetDownloadAllFinished();
}
