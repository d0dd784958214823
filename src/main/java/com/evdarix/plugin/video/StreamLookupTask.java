/*
 * doInBackground builds the look-up URL from the service and the two ids, then fetches and decodes
 * the answer off the UI thread. onPostExecute hands the result to the view before the superclass's
 * onPostExecute runs, so the view already holds the URL when the callback runs. Subclasses only
 * choose the service name.
 */
package com.evdarix.plugin.video;

import android.net.Uri;

import com.evdarix.api.task.AsyncTaskWithCallback;
import com.evdarix.api.util.string.StringUtil;
import com.evdarix.plugin.stand.model.ModelManager;

import net.arnx.jsonic.JSON;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.util.Map;

/**
 * Looks up the stream URL of a hosted video with the news-stand server's video look-up,
 * GET <ModelManager.BASE_URL>/video/<service>/<first id>/<second id>, which answers
 * {"url": "<stream URL>"}.
 * The URL found, or null when the video is unknown or the look-up fails, is handed to the view
 * before the callback runs on the UI thread.
 */
public abstract class StreamLookupTask extends AsyncTaskWithCallback<Object, Object, String> {

    private VideoViewWithFullScreen view;
    private String service;
    private String firstId;
    private String secondId;

    public StreamLookupTask(VideoViewWithFullScreen view, Runnable callback, String service, String firstId, String secondId) {
        super(callback);
        this.view = view;
        this.service = service;
        this.firstId = firstId;
        this.secondId = secondId;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected String doInBackground(Object... args) {
        try {
            // Uri.encode escapes each id, so a slash or space stays inside its own path segment.
            // For example, ids "a b" and "c/d" give .../a%20b/c%2Fd.
            String url = ModelManager.BASE_URL + "/video/" + service + "/" + Uri.encode(firstId) + "/" + Uri.encode(secondId);
            HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
            String content = StringUtil.convertStreamToString(response.getEntity().getContent());
            // Any status other than 200 gives null, as does a JSON object without a "url" member.
            if (response.getStatusLine().getStatusCode() != 200)
                return null;
            Object stream = ((Map<String, Object>) JSON.decode(content)).get("url");
            return stream != null ? stream.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // setVideoUrl runs first, with null too, so the view has its URL, or knows it has none,
        // before the callback.
        view.setVideoUrl(result);
        super.onPostExecute(result);
    }
}
