package com.evdarix.plugin.stand.model;

import com.evdarix.api.network.DownloadConfigurator;

import java.util.Date;

/**
 * {@link DownloadProgressConfigurator} class to handle download progress animation.
 */
class DownloadProgressConfigurator extends DownloadConfigurator {

    /**
     * Time of the last progress update.
     */
    private long mLastUpdateTime;

    /**
     * The initiator {@link DownloadIssueTask} for updating purpose and more.
     */
    final DownloadIssueTask task;

    /**
     * {@link DownloadProgressConfigurator} constructor.
     *
     * @param task the initiator {@link DownloadIssueTask} for updating purpose and more
     */
    DownloadProgressConfigurator(DownloadIssueTask task) {
        super();

        //---------------------------------------

        this.mLastUpdateTime = 0;

        //---------------------------------------

        this.task = task;
    }

    @Override
    public void onDownloadProgress(long bytesRead, long contentLength) {
        // Progress is published at most about every 100 ms, except the final chunk, which always
        // goes out. A zero-length download never takes the final-chunk path.
        if ((bytesRead == contentLength && bytesRead != 0) || (new Date().getTime() - this.mLastUpdateTime > 100)) {
            // Stored on the task before publishing, so the task holds the latest values.
            this.task.mTotal = contentLength;
            this.task.mProgress = bytesRead;

            //---------------------------------------

            // the last value 1 marks the download step
            this.task.publishProgress(new Long[]{task.mProgress, task.mTotal, 1L});

            this.mLastUpdateTime = new Date().getTime();
        }
    }

    @Override
    public boolean shouldStopDownload() {
        // Stops as soon as the model manager no longer lists this issue as being downloaded.
        return !this.task.mModelManager.isIssueBeingDownloaded(this.task.mIssueMid);
    }
}
