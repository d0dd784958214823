/*
 * Stream look-up for the "brightcove" service. It only supplies the service name, with the account
 * id as the first path id and the track id as the second.
 */
package com.evdarix.plugin.video;

/**
 * Finds the stream URL of a brightcove video from its account and track ids (read from the box's
 * embed HTML) and hands it to the view before the callback plays it.
 */
public class BrightcoveTask extends StreamLookupTask {

    public BrightcoveTask(VideoViewWithFullScreen view, Runnable callback, String accountID, String trackID) {
        super(view, callback, "brightcove", accountID, trackID);
    }
}
