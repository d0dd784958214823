/*
 * Implements both download callbacks as no-ops, so progress is ignored and a stop is never
 * requested.
 */
package com.evdarix.api.network;

public class DownloadConfigurator implements IDownloadListener, IDownloadStopper {

	@Override
	public void onDownloadProgress(long downloaded, long total) {
		
	}

	@Override
	public boolean shouldStopDownload() {
		return false;
	}
}
