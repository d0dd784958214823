/*
 * Modal popup built from two layers: a dimmed full-size overlay that closes the popup when
 * touched, and a white centered container that swallows its own touches and hosts the content.
 * loadUrl fills the container with a web view and a loading spinner. close detaches the popup from
 * its parent and posts the owner's callback.
 */
package com.evdarix.plugin.about;

import android.content.Intent;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.evdarix.api.view.progress.SpinnerView;
import com.evdarix.plugin.core.Plugin;

public class PopupView extends FrameLayout {
    private FrameLayout mOverlayView;
    private FrameLayout mContainerView;
    protected WebView mWebView;
    private Handler mHandler = new Handler();
    private Runnable mOnClose;
    private boolean mClosed = false;
    /**
     * Loading spinner, present from loadUrl until the page finishes and null otherwise.
     */
    private SpinnerView mIndicatorView;
    private Plugin mOwner;

    public PopupView(Plugin owner, Runnable onClose) {
        super(owner.getContext());

        mOwner = owner;
        mOnClose = onClose;

        mOverlayView = new FrameLayout(getOwner().getContext());
        // Half-opaque black (alpha 0x88) dims whatever lies behind the popup.
        mOverlayView.setBackgroundColor(0x88000000);
        mOverlayView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                close();
                return true;
            }
        });
        addView(mOverlayView);

        mContainerView = new FrameLayout(getOwner().getContext());
        mContainerView.setBackgroundColor(Color.WHITE);
        // Consumes every touch, so taps inside the content never fall through to the overlay and
        // close the popup.
        mContainerView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        addView(mContainerView);

        // Calling bringToFront on the container last keeps it above the overlay.
        mOverlayView.bringToFront();
        mContainerView.bringToFront();
    }

    /**
     * Sizes the container before measuring the children: full size on smartphone screens,
     * otherwise 80% of each side capped at 512 by 600. For a 1280 by 800 area that gives min(1024,
     * 512) = 512 wide and min(640, 600) = 600 high.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (getOwner().getContext().isSmartphoneScreen()) {
            mContainerView.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        } else {
            mContainerView.setLayoutParams(new FrameLayout.LayoutParams(Math.min(width * 8 / 10, 512), Math.min(
                    height * 8 / 10, 600), Gravity.CENTER));
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The parent lookup is guarded, so a failing cast leaves parent null and skips removal.
     * onClose is posted to the handler rather than called directly, so it runs after this call
     * returns, on the thread that created the popup.
     */
    public void close() {
        if (!mClosed) {
            ViewGroup parent = null;

            try {
                parent = (ViewGroup) getParent();
            } catch (Throwable e) {
                // Nothing to do.
            }

            if (parent != null) {
                parent.removeView(this);
                clear();
            }

            if (mOnClose != null) {
                mHandler.post(mOnClose);
            }
        }
    }

    /**
     * Hook called after the popup is removed from its parent; it is empty here.
     */
    public void clear() {}

    /**
     * Replaces any earlier web view and spinner, so calling loadUrl again starts a fresh page
     * rather than navigating the old one.
     */
    public void loadUrl(String url) {
        if (mWebView != null) {
            getContainer().removeView(mWebView);
        }

        if (mIndicatorView != null) {
            getContainer().removeView(mIndicatorView);
        }

        mIndicatorView = new SpinnerView(getContext(), Color.BLACK);
        mIndicatorView.setBoxSize(32, 32);
        getContainer().addView(mIndicatorView, new FrameLayout.LayoutParams(32, 32, Gravity.CENTER));

        mWebView = new WebView(getContext());
        getContainer().addView(mWebView);
        mWebView.setWebViewClient(new WebViewClient() {
            // Removes the spinner once the page has loaded; the null check keeps a second finished
            // callback from touching a spinner that is already gone.
            public void onPageFinished(WebView view, String url) {
                if (mIndicatorView != null) {
                    getContainer().removeView(mIndicatorView);
                    mIndicatorView.clear();
                    mIndicatorView = null;
                }

                super.onPageFinished(view, url);
            }

            // Every link leaves the popup. Mailto links become an ACTION_SEND intent carrying the
            // recipient, subject, CC and body, and any other URL goes to ACTION_VIEW. Returning
            // true stops the web view from loading the link itself.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);

                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
                    i.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
                    i.putExtra(android.content.Intent.EXTRA_CC, mt.getCc());
                    i.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());
                    getContext().startActivity(i);
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getContext().startActivity(browserIntent);
                }

                return true;
            }

            // Cancelling makes the load stop on any certificate error instead of going on.
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("MLStandaloneApp", "ERROR: " + errorCode + " | " + description + " |\ufffd" + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);

        // setLayerType does not exist on older Android versions, where the call throws
        // NoSuchMethodError; catching that error lets the popup render with the default layer
        // there.
        try {
            mWebView.setLayerType(LAYER_TYPE_SOFTWARE, null);
        } catch (NoSuchMethodError excp) {
            // Nothing to do
        }

        mWebView.requestFocus(View.FOCUS_DOWN);
        // On press and on release the web view takes focus if it lacks it, and returning false
        // still lets the web view handle the touch.
        mWebView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }

                    break;
                }

                return false;
            }
        });

        mWebView.loadUrl(url);
    }

    public FrameLayout getContainer() {
        return mContainerView;
    }

    Plugin getOwner() {
        return mOwner;
    }
}
