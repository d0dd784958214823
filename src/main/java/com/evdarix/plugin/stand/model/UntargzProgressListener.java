package com.evdarix.plugin.stand.model;

import com.evdarix.api.util.targz.IUntargzListener;

import java.util.Date;

/**
 * {@link UntargzProgressListener} class to handle untargz progress animation.
 */
class UntargzProgressListener implements IUntargzListener {

    /**
     * The initiator {@link DownloadIssueTask} to update.
     */
    final DownloadIssueTask task;

    /**
     * Time of the last progress update.
     */
    private long mLastUpdateTime = 0;

    /**
     * {@link UntargzProgressListener} constructor.
     *
     * @param task the initiator {@link DownloadIssueTask} for updating purpose and more
     */
    UntargzProgressListener(DownloadIssueTask task) {
        this.task = task;
        this.mLastUpdateTime = 0;
    }

    @Override
    public void onUntargzProgress(long bytesRead, long contentLength) {
        // Same throttling as the download step: about every 100 ms, plus the final chunk. The
        // values are only published, not stored on the task.
        if ((bytesRead == contentLength && bytesRead != 0) || (new Date().getTime() - this.mLastUpdateTime > 100)) {
            // the last value 2 marks the untargz step
            this.task.publishProgress(new Long[]{bytesRead, contentLength, 2L});

            this.mLastUpdateTime = new Date().getTime();
        }
    }
}
