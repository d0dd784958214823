/*
 * Marker type for the download callbacks, which Downloader tests with instanceof against its
 * listener and stopper sub-interfaces.
 */
package com.evdarix.api.network;

public interface IDownloadInterface {

}
