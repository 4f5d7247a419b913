package com.dmo.ampslib;

/**
 * STAND-IN for the maker's content SDK (AMPS), which is not served: one asset of a catalog.
 */
public class DMOAsset {

	private final String mAssetName;
	private final String mFileName;
	private final boolean mArchive;
	int mVersion;
	boolean mDownloaded;

	DMOAsset(String assetName, String fileName, int version, boolean archive, boolean downloaded) {
		mAssetName = assetName;
		mFileName = fileName;
		mVersion = version;
		mArchive = archive;
		mDownloaded = downloaded;
	}

	public String getAssetName() {
		return mAssetName;
	}

	public String getFileName() {
		return mFileName;
	}

	public int getAssetVersion() {
		return mVersion;
	}

	public boolean isArchive() {
		return mArchive;
	}

	public boolean isDownloaded() {
		return mDownloaded;
	}
}
