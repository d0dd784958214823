/*
 * Brings the local catalog folder in line with the model, in the background. It maps cover URLs to
 * local paths and collects summary ids for the first issues. It stores each title's cover aspect
 * ratio through the owner's "load" and "save" events. It then deletes covers and summaries that
 * are no longer referenced, downloads missing covers, title logos and icons, and removes empty
 * directories. Failures are reported as "error" events rather than thrown, the model manager's
 * client is closed when the work ends, and the callback runs after completion.
 */
package com.evdarix.plugin.stand.model;

import android.graphics.Rect;

import com.evdarix.api.network.Downloader;
import com.evdarix.api.task.AsyncTaskWithCallback;
import com.evdarix.api.util.file.FileUtil;
import com.evdarix.api.util.format.Variables;
import com.evdarix.api.util.image.ImageUtil;
import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.stand.StandPlugin;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
* Class handling the downloads and update of the covers.
*
*/
public class DownloadAssetsTask extends AsyncTaskWithCallback<Object, Object, Object> {

    /**
     * Supplies the issue and title data, storage paths and URLs, and owns the client that is
     * closed at the end of doInBackground.
     */
    protected ModelManager mModelManager;

    /**
     * {@link DownloadAssetsTask} constructor.
     *
     * @param modelManager the parent {@link ModelManager} instance
     * @param callback     the task callback
     */
    public DownloadAssetsTask(ModelManager modelManager, Runnable callback) {
        super(callback);

        //---------------------------------------

        mModelManager = modelManager;
    }

    /**
     * The owner plugin receives every "load", "save", "debug" and "error" event this task emits.
     */
    public StandPlugin getOwner() {
        return mModelManager.getOwner();
    }

    public ActivityBase getContext() {
        return mModelManager.getContext();
    }

    @Override
    protected Object doInBackground(Object... arguments) {
        // Names the worker thread so it can be recognised in thread dumps and logs.
        Thread.currentThread().setName("DownloadAssetsTask");

        // A single catch surrounds all the steps, so the first uncaught failure skips every later
        // step; the client is still closed and null is returned.
        try {
            // Maps each cover URL to the local file path it should be saved to; its values decide
            // which cover files survive the clean-up.
            Map<String, String> coverMap = new HashMap<>();
            // Only the keys of this map (issue mids) are read later, to decide which summary
            // folders to keep.
            Map<String, String> summaryMap = new HashMap<>();

            for (Map<String, Object> issue : mModelManager.getFirstIssues()) {
                String mid = (String) issue.get("mid");

                // Keyed by URL: the three covers of each first issue are downloaded when missing
                // and kept by the clean-up below.
                for (String type : new String[] {ModelManager.TN, ModelManager.LD, ModelManager.HD}) {
                    coverMap.put(mModelManager.getIssueCoverUrl(type, issue), mModelManager.getIssueCoverPath(type, issue));
                }

                summaryMap.put(
                        mid,
                        Variables.map(
                                mModelManager.getPath(ModelManager.ISSUE_HTML_SUMMARY_PATH),
                                issue
                        )
                );
            }

            for (Map<String, Object> title : mModelManager.getData()) {
                // Counts ratios per title: after one ratio is found or already stored, the
                // remaining issues of that title are skipped, while a failed remote lookup leaves
                // it at 0 so the next issue is tried.
                int knownRatios = 0;

                for (Map<String, Object> version : (Collection<Map<String, Object>>) title.get("versions")) {
                    for (Map<String, Object> issue : (Collection<Map<String, Object>>) version.get("issues")) {
                        if (knownRatios == 0) {
                            // get cover ratio
                            String key = "cover_ratio_" + title.get("mid");
                            // The first element of the result holds the stored ratio; an empty
                            // result or a null first element means none is stored yet.
                            Object[] result = getOwner().emit("load", key);

                            if (result.length == 0 || result[0] == null) {
                                // load ratio from the remote cover
                                Rect size = ImageUtil.getRemoteImageSize(getOwner().getContext(), mModelManager.getIssueCoverUrl(ModelManager.HD, issue));

                                if (size != null && size.width() > 0 && size.height() > 0) {
                                    // Height divided by width, so a 1000x1400 cover gives 1.4,
                                    // which is saved as the string "1.4".
                                    float ratio = (float) size.height() / (float) size.width();
                                    getOwner().emit("save", key, ratio + "");
                                    knownRatios++;
                                } else {
                                    // retried with the next issue
                                    getOwner().emit("error", "COULD NOT FIND RATIO : " + size);
                                }
                            } else {
                                // cover ratio is already stored
                                knownRatios++;
                            }
                        }
                    }
                }
            }

            // delete unused covers from catalog's folder
            for (String entry : new File(mModelManager.getPath(ModelManager.CATALOG_PATH)).list()) {
                // Only entries named "issue" plus a mid are checked; substring(5) strips the
                // prefix, so "issue42" gives mid "42".
                if (entry.startsWith("issue")) {
                    String mid = entry.substring(5);

                    File file = new File(
                            Variables.map(
                                    mModelManager.getPath(ModelManager.ISSUE_JSON_DATA_PATH),
                                    "mid",
                                    mid
                            )
                    );

                    // Covers are removed only for issues whose JSON data file is missing, so
                    // issues with stored data keep all their covers.
                    if (!file.exists()) {
                        file = new File(
                                Variables.map(
                                        mModelManager.getPath(ModelManager.ISSUE_TN_PATH),
                                        "mid",
                                        mid
                                )
                        );

                        // The comparison uses the exact path string, so a file is kept only if its
                        // path matches a value built by getIssueCoverPath.
                        if (file.exists() && !coverMap.containsValue(file.getPath())) {
                            getOwner().emit("debug", "deleted tn image " + file.getAbsolutePath());
                            file.delete();
                        }

                        file = new File(
                                Variables.map(
                                        mModelManager.getPath(ModelManager.ISSUE_LD_PATH),
                                        "mid",
                                        mid
                                )
                        );

                        if (file.exists() && !coverMap.containsValue(file.getPath())) {
                            getOwner().emit("debug", "deleted ld image " + file.getAbsolutePath());
                            file.delete();
                        }

                        file = new File(
                                Variables.map(
                                        mModelManager.getPath(ModelManager.ISSUE_HD_PATH),
                                        "mid",
                                        mid
                                )
                        );

                        if (file.exists() && !coverMap.containsValue(file.getPath())) {
                            getOwner().emit("debug", "deleted hd image " + file.getAbsolutePath());
                            file.delete();
                        }
                    }
                }
            }

            // A cover that already exists is skipped; a failed download is reported and the loop
            // goes on to the next URL.
            for (String url : coverMap.keySet()) {
                File file = new File(
                        coverMap.get(url)
                );

                if (!file.exists()) {
                    try {
                        getOwner().emit("debug", "downloading " + url);
                        Downloader.download(mModelManager.getContext(), url, file.getAbsolutePath());

                    } catch (Throwable e) {
                        getOwner().emit("error", e);
                    }
                }
            }

            // Summaries, logos and icons are handled only when the owner's catalog uses summaries.
            if (getOwner().isCatalogWithSummaries()) {
                for (String entry : new File(mModelManager.getPath(ModelManager.CATALOG_PATH)).list()) {
                    if (entry.startsWith("summary")) {
                        // The name is "summary", then the mid, then a five-character suffix; for
                        // example "summary42.html" gives mid "42".
                        String mid = entry.substring(7, entry.length() - 5);

                        File file = new File(
                                Variables.map(
                                        mModelManager.getPath(ModelManager.ISSUE_HTML_SUMMARY_PATH),
                                        "mid",
                                        mid
                                )
                        );

                        // Summary folders are deleted recursively only when their mid is not among
                        // the first issues.
                        if (file.exists() && !summaryMap.containsKey(mid)) {
                            getOwner().emit("debug", "deleted html summary " + file.getAbsolutePath());
                            FileUtil.deleteRecursive(file);
                        }
                    }
                }

                // The logo and the icon are each downloaded only when their file is absent, and a
                // failure on one does not stop the other or the next title.
                for (Map<String, Object> title : mModelManager.getData()) {
                    File logoFile = new File(mModelManager.getTitleLogoPath(title));
                    if (!logoFile.exists()) {
                        String logoUrl = mModelManager.getTitleLogoUrl(title);
                        try {
                            Downloader.download(mModelManager.getContext(), logoUrl, logoFile.getAbsolutePath());

                        } catch (Throwable e) {
                            getOwner().emit("error", e);
                        }
                    }

                    File iconFile = new File(mModelManager.getTitleIconPath(title));
                    if (!iconFile.exists()) {
                        String iconUrl = mModelManager.getTitleIconUrl(title);
                        try {
                            Downloader.download(mModelManager.getContext(), iconUrl, iconFile.getAbsolutePath());

                        } catch (Throwable e) {
                            getOwner().emit("error", e);
                        }
                    }
                }
            }

            // Runs last so that directories emptied by the deletions above are also removed.
            for (String entry : new File(mModelManager.getPath(ModelManager.CATALOG_PATH)).list()) {
                File file = new File(mModelManager.getPath(ModelManager.CATALOG_PATH) + "/" + entry);

                if (file.isDirectory() && file.list().length == 0) {
                    getOwner().emit("debug", "deleted directory " + file.getAbsolutePath());
                    file.delete();
                }
            }

        } catch (Throwable e) {
            getOwner().emit("error", e);
        }

        // Reached after the work ends, whether it completed or an error was caught inside the try.
        mModelManager.closeClient();

        return null;
    }

    /**
     * Runs the callback given to the constructor once the background work has finished, if a
     * callback was given.
     */
    @Override
    protected void onPostExecute(Object result) {
        if (getCallback() != null) {
            getCallback().run();
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
    }
}
