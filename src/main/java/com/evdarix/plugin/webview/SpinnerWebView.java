/*
 * Stacks a WebView under a centred 32x32 spinner that is visible while a page loads. The
 * constructor adds the WebView first and the spinner last, enables zoom, storage and file access,
 * and installs a focus-on-touch listener and a WebViewClient. Page start shows the spinner, and
 * page finish hides it and emits "webview_page_finished". Whether a navigation is intercepted is
 * decided by the first non-null reply to a plugin event. clear() destroys the WebView and releases
 * the spinner's bitmap.
 */
package com.evdarix.plugin.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.evdarix.api.view.progress.SpinnerView;
import com.evdarix.plugin.core.Plugin;

public class SpinnerWebView extends FrameLayout {

    private WebView mWebview;
    private SpinnerView spinnerView;
    private Plugin plugin;

    public SpinnerWebView(Plugin plugin, Context context, int modeWebView) {
        super(context);
        this.plugin = plugin;

        mWebview = new WebView(context);
        // The WebView is added before the spinner so the spinner, added later and brought to
        // front, draws above it.
        addView(mWebview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        initPlugin();
        initListeners();

        spinnerView = new SpinnerView(getContext(), Color.BLACK);
        spinnerView.setBoxSize(32, 32);
        addView(spinnerView, new LayoutParams(32, 32, Gravity.CENTER));
        spinnerView.bringToFront();

    }


    public WebView getWebview() {
        return mWebview;
    }

    public void initPlugin(){
        mWebview.getSettings().setPluginsEnabled(true);
        mWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebview.getSettings().setAllowFileAccess(true);
        mWebview.getSettings().setDomStorageEnabled(true);
        mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebview.getSettings().setUseWideViewPort(true); //Ajustement de la taille du viewport
        mWebview.getSettings().setSupportZoom(true);
        mWebview.getSettings().setBuiltInZoomControls(true);
        mWebview.getSettings().setLoadWithOverviewMode(true);
        requestFocus(View.FOCUS_DOWN);
    }

    public void initListeners(){
        mWebview.setWebChromeClient(new WebChromeClient());

        //Donne le focus à la WebView lorsqu'elle est touchée
        mWebview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Both press and release request focus when it is missing, so text fields in the
                // page can take keyboard input.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!view.hasFocus()) {
                            view.requestFocus();
                        }
                        break;
                }
                // Returning false leaves the touch to the WebView for scrolling, zooming and link
                // taps.
                return false;
            }
        });

        mWebview.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageFinished(WebView view, String url) {
                // INVISIBLE hides the spinner but keeps its place in the layout.
                spinnerView.setVisibility(INVISIBLE);
                plugin.emit("webview_page_finished", view, url);

            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                // Runs for every page start, including navigations inside the page, so the spinner
                // reappears each time.
                spinnerView.setVisibility(VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Defaults to false, letting the WebView load the URL itself. Listeners must use
                // the event name exactly as spelled here, and the first non-null reply must be a
                // Boolean or the cast throws.
                boolean hasOverride = false;
                for (Object res : plugin.emit("webview_should_overried", view, url)){
                    if (res != null){
                        hasOverride = (Boolean) res;
                        break;
                    }
                }
                return hasOverride;
            }
        });
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * After destroy the WebView must not be used. This does not detach the layout from its parent;
     * WebViewPlugin.removeWebView does that after calling clear.
     */
    public void clear(){
        mWebview.clearView();
        mWebview.destroy();
        spinnerView.getImageBitmap().recycle();
        spinnerView.clear();

    }

}
