/*
 * Receives the bytes written so far, including resumed ones, and the expected total, which may be
 * 0.
 */
package com.evdarix.api.network;

public interface IDownloadListener extends IDownloadInterface {
	public void onDownloadProgress(long downloaded, long total);
}
