/*
 * Stream look-up for the "kewego" service. It only supplies the service name, with the user as the
 * first path id and the data key as the second.
 */
package com.evdarix.plugin.video;

/**
 * Finds the stream URL of a kewego video from its user and data key (read from the box's embed
 * HTML) and hands it to the view before the callback plays it.
 */
public class KewegoTask extends StreamLookupTask {

    public KewegoTask(VideoViewWithFullScreen view, Runnable callback, String user, String datakey) {
        super(view, callback, "kewego", user, datakey);
    }
}
