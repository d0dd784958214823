package com.evdarix.api.util.zip;

/**
 * ML_DOC: Interface to implement in order to listen to Unzipper events.
 *
 * @see Unzipper
 */
public interface IUnzipListener {

    /**
     * ML_DOC: Callback method to react on listener events. You can use it to update a progress bar as long as an unzip not finished.
     *
     * @param currentFile Current processed file position.
     * @param totalFiles  Total files to process.
     * @see Unzipper
     */
    void onUnzipProgress(int currentFile, int totalFiles);
}
