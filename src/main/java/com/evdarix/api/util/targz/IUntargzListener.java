package com.evdarix.api.util.targz;

/**
 * ML_DOC: Interface to implement in order to listen to Untargzipper events.
 *
 * @see Untargzipper
 */
public interface IUntargzListener {

    /**
     * ML_DOC: Callback method to react on listener events. You can use it to update a progress bar as long as an untargzip not finished.
     *
     * @param currentFile  Current processed file position.
     * @param totalFiles   Total files to process.
     * @see Untargzipper
     */
    void onUntargzProgress(long currentFile, long totalFiles);
}
