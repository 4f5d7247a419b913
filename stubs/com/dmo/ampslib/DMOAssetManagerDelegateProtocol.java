package com.dmo.ampslib;

/**
 * STAND-IN for the maker's content SDK (AMPS), which is not served: hears how the server
 * catalog's download ended, on the UI thread.
 */
public interface DMOAssetManagerDelegateProtocol {

	void assetManagerServerListDidFinishLoading();

	void assetManagerServerListDidFailWithError(Throwable error);
}
