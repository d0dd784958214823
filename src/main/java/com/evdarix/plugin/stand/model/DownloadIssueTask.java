/*
 * Runs one issue download on a background thread as a chain of steps: fetching the archive through
 * Downloader, unpacking it through Untargzipper, then writing the issue's JSON data file.
 * publishProgress has package access, so code in this package that holds the task can report
 * {done, total, step}. onProgressUpdate maps those reports onto a single progression on the UI
 * thread. The static running flag spans onPreExecute to onPostExecute. onPostExecute also cleans
 * up after a failure and hands control back to the ModelManager.
 */
package com.evdarix.plugin.stand.model;

import android.net.http.AndroidHttpClient;

import com.evdarix.api.network.Downloader;
import com.evdarix.api.task.AsyncTaskWithCallback;
import com.evdarix.api.util.device.DeviceUtil;
import com.evdarix.api.util.format.Variables;
import com.evdarix.api.util.targz.Untargzipper;
import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.stand.StandPlugin;

import net.arnx.jsonic.JSON;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Downloads an issue archive from the spawn API (resuming a partial download), unpacks it into the
 * issue's release folder, writes the issue data beside it and deletes the archive. Progress goes to
 * the {@link ModelManager} and out as "issue_download_progress" as a 0..1 fraction. The download
 * stops when the issue leaves the download queue (see {@link DownloadProgressConfigurator}). Only
 * one task runs at a time; the next queued download starts when it ends.
 */
public class DownloadIssueTask extends AsyncTaskWithCallback<Object, Object, Boolean> {

    /**
     * Part of the progress bar filled by the download step; unpacking fills the rest.
     */
    private static final float DOWNLOAD_SHARE = 0.9f;

    /**
     * Static, so it covers all instances; it is written only in onPreExecute and onPostExecute.
     */
    private static boolean sRunning = false;

    ModelManager mModelManager;
    String mIssueMid;
    long mTotal;
    long mProgress;
    /**
     * May be null; onProgressUpdate then only updates the model and emits the event.
     */
    private IssueDownloadListener mListener;

    public DownloadIssueTask(ModelManager modelManager, String issueMid,
                             IssueDownloadListener listener, Runnable callback) {
        super(callback);
        mModelManager = modelManager;
        mIssueMid = issueMid;
        mListener = listener;
        mTotal = 0;
        mProgress = 0;
    }

    /**
     * @return Whether a download task is running.
     */
    public static boolean isRunning() {
        return sRunning;
    }

    public StandPlugin getOwner() {
        return mModelManager.getOwner();
    }

    public ActivityBase getContext() {
        return mModelManager.getContext();
    }

    /**
     * Publishes {done, total, step}: step 1 is the download (bytes), step 2 the unpacking (entries).
     */
    void publishProgress(Long[] values) {
        // The cast passes the Long array as the varargs array itself rather than as a single
        // element.
        super.publishProgress((Object[]) values);
    }

    @Override
    protected void onPreExecute() {
        sRunning = true;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Boolean doInBackground(Object... args) {
        Thread.currentThread().setName("DownloadIssueTask");
        String archivePath = mModelManager.getPath(Variables.map(ModelManager.ISSUE_ARCHIVE_PATH, "mid", mIssueMid));
        String releasePath = mModelManager.getIssueReleasePath(mIssueMid);
        AndroidHttpClient client = null;
        try {
            // The request is sent only when no file sits at archivePath; an existing file goes
            // straight to unpacking.
            if (!new File(archivePath).exists()) {
                HttpPost request = new HttpPost(ModelManager.SPAWN_API_URL);

                Map<String, Object> methodParams = new HashMap<String, Object>();
                methodParams.put("point_of_sale", getOwner().getPointOfSale());
                methodParams.put("issue", mIssueMid);
                methodParams.put("device_id", DeviceUtil.getId(getContext()));
                methodParams.put("format", getContext().isSmartphoneScreen() ? "android-phone" : "android-tablet");
                String member = getOwner().getMember();
                // with_members is sent only when the owner has a member, as a one-element list.
                if (member != null) {
                    List<String> members = new ArrayList<String>();
                    members.add(member);
                    methodParams.put("with_members", members);
                }
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("business", getOwner().getBusiness());
                params.put("basic_auth", getOwner().getBasicAuth());
                params.put("params", methodParams);
                Map<String, Object> query = new HashMap<String, Object>();
                query.put("jsonrpc", "2.0");
                query.put("method", "for_issue");
                // The request id comes from a counter in ModelManager that is incremented on every
                // request.
                query.put("id", ModelManager.sQueryId++);
                query.put("params", params);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                // The whole JSON-RPC envelope travels as one URL-encoded form field named jsonrpc.
                nameValuePairs.add(new BasicNameValuePair("jsonrpc", JSON.encode(query)));
                request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                // asks only for what a previous, interrupted download lacks
                Downloader.setRange(request, archivePath);

                getOwner().emit("info", "downloading issue " + mIssueMid);
                client = AndroidHttpClient.newInstance(DeviceUtil.getUserAgent(getContext()), getContext());
                HttpResponse response = client.execute(request);
                int status = response.getStatusLine().getStatusCode();
                // Any status outside 2xx becomes an IOException. The catch below turns it into a
                // warning and a false result, so onPostExecute removes the issue.
                if (status < 200 || status >= 300) {
                    throw new IOException("HTTP bad response: " + status + " " + response.getStatusLine().getReasonPhrase());
                }
                Downloader.download(getContext(), response.getEntity().getContent(), Downloader.getLength(response),
                        archivePath, new DownloadProgressConfigurator(this), true);
                // The download can return without having produced the archive, which must not
                // reach the unpack step.
                if (!new File(archivePath).exists()) {
                    throw new IOException("issue " + mIssueMid + " archive is incomplete");
                }
            }

            // Unpacking runs whether the archive was just fetched or was already present.
            Untargzipper.inflate(getContext(), archivePath, releasePath, new UntargzProgressListener(this));
            if (!mModelManager.isIssueBeingDownloaded(mIssueMid)) {
                // cancelled while unpacking
                return false;
            }

            // The model's issue map is copied, so adding title_mid leaves the model's own entry
            // unchanged.
            Map<String, Object> issueData = new HashMap<String, Object>(mModelManager.getIssue(mIssueMid));
            issueData.put("title_mid", mModelManager.getTitleFromIssueMid(mIssueMid).get("mid"));
            FileOutputStream fos = new FileOutputStream(Variables.map(mModelManager.getPath(ModelManager.ISSUE_JSON_DATA_PATH), "mid", mIssueMid));
            try {
                JSON.encode(issueData, fos);
            } finally {
                // Closed in finally, so the file is released even when encoding throws.
                fos.close();
            }

            // The archive is deleted only on success; after any failure, onPostExecute removes it
            // together with the issue.
            new File(archivePath).delete();
            return true;
        } catch (Throwable e) {
            getOwner().emit("warning", e);
            return false;
        } finally {
            // The client is null when an existing archive skipped the request.
            if (client != null) {
                client.close();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        long done = (Long) values[0];
        long total = (Long) values[1];
        long step = (Long) values[2];
        // The fraction is capped at 1, and it is 0 when the total is 0 or less.
        float fraction = total > 0 ? Math.min(1f, (float) done / total) : 0f;
        // Example: half the bytes downloaded gives 0.5 * 0.9 = 0.45, and half the entries unpacked
        // gives 0.9 + 0.5 * 0.1 = 0.95.
        float progression = step == 1 ? fraction * DOWNLOAD_SHARE : DOWNLOAD_SHARE + fraction * (1 - DOWNLOAD_SHARE);

        mModelManager.setIssueDownloadProgression(mIssueMid, progression);
        getOwner().emit("issue_download_progress", mIssueMid, progression);

        if (mListener != null) {
            // Step 1 reports bytes of the download; any other step is taken as unpacking entries.
            if (step == 1) {
                mListener.onDownloadProgress(done, total);
            } else {
                mListener.onUntargzProgress(done, total);
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        sRunning = false;
        if (!result) {
            // a failed or cancelled download leaves nothing half unpacked to be taken for a downloaded issue
            mModelManager.removeIssueAndArchive(mIssueMid);
        }
        // The queue entry is removed whatever the result. Then the new status is emitted and the
        // ModelManager is told that this download ended.
        mModelManager.removeIssueFromDownloadQueue(mIssueMid);
        getOwner().emit("issue_status_changed", mIssueMid, mModelManager.getIssueStatus(mIssueMid));
        mModelManager.onDownloadComplete(mIssueMid);
        // Called last, after the model and the events are up to date.
        super.onPostExecute(result);
    }
}
