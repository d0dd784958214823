package com.evdarix.api.network;

/*
 * May be used for managing the download interruption
 */
public interface IDownloadStopper extends IDownloadInterface {
	/**
	 * Polled after each read; returning true aborts with an IOException and keeps the temp file.
	 */
	public boolean shouldStopDownload();
}
