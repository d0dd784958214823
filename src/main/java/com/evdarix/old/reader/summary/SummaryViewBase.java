/*
 * Shows a summary page in a web view. load reads the page text through Summary and hands it to the
 * view with a file base URL, and the custom client turns leafmode links in that page into page
 * numbers passed to onPageUrlRequested.
 */
package com.evdarix.old.reader.summary;

import android.content.Context;
import android.webkit.WebView;

import com.evdarix.api.util.log.MLLog;
import com.evdarix.foundation.Product;
import com.evdarix.plugin.reader.lib.web.HtmlData;
import com.evdarix.api.web.WebViewBase;

/**
 * This base view for the summary, it allows you to view a page of the summary.
 */
public class SummaryViewBase extends WebViewBase {
    protected Summary mSummary;

    public SummaryViewBase(Context context, Product product) {
        this(context, new Summary(product));
    }

    public SummaryViewBase(Context context, Summary summary) {
        super(context);
        mSummary = summary;
    }

    public void load() {
        HtmlData data;

        data = new HtmlData(mSummary.getContents());

        getSettings().setJavaScriptEnabled(true);
        MLLog.d(TAG, "Summary Base URI = " + mSummary.getUri());
        // The base URL is the index.html file path, so relative links and images in the page
        // resolve against the summary folder.
        loadDataWithBaseURL("file://" + mSummary.getUri().getPath(), data.toString(), "text/html", "utf-8", null);
    }

    @Override
    protected void initWebViewClient() {
        mWebViewClient = new ViewClient();
    }

    /**
     * Hook for subclasses to open the requested page; the base version only logs it.
     */
    protected void onPageUrlRequested(int page) {
        MLLog.d(TAG, "onPageUrlRequested(" + page + ")");
    }

    protected class ViewClient extends WebViewBase.ViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            MLLog.d(TAG, "shouldOverrideUrlLoading(" + url + ")");

            boolean shouldOverride = false;

            if (url.startsWith("evdarix://") && url.startsWith("evdarix://reader/leafmode/")) {
                int pageNumber = Integer.valueOf(url.replace("evdarix://reader/leafmode/", ""));

                onPageUrlRequested(pageNumber);
                shouldOverride = true;
            }
            else {
                // All other URLs get the base client's handling.
                shouldOverride = super.shouldOverrideUrlLoading(view, url);
            }

            return shouldOverride;
        }
    }
}
