package com.evdarix.plugin.stand.model;

import com.evdarix.api.network.IDownloadListener;
import com.evdarix.api.util.targz.IUntargzListener;

/**
 * Can be implemented to get some hooks about download/unpack progress.
 */
public abstract class IssueDownloadListener implements IUntargzListener, IDownloadListener {
}
