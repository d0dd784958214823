/*
 * Shows one spine item of an Epub at a time in a web view and pages through it horizontally by
 * calling functions in the page's script. Before loading, each item's markup gets a stylesheet,
 * wrapper divs and script added. The page script reports back through alerts starting with "log:"
 * or "event:", which the chrome client parses into onEvent calls that update page count, closest
 * page, progression and the ready state. Touch, tap, pinch and double-tap handlers either turn
 * pages or queue a font size in mNewFontSize that is applied on touch up, and a page turn past
 * either end of the item loads the neighbouring item instead. While an item loads, mLoadingItem
 * blocks navigation until the script signals ready.
 */
package com.evdarix.old.reader.epub;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.evdarix.api.util.log.MLLog;
import com.evdarix.old.graphics.interactions.IMovable;
import com.evdarix.old.graphics.interactions.IResizable;
import com.evdarix.old.graphics.interactions.ITouchListener;
import com.evdarix.old.reader.Utils;
import com.evdarix.api.web.WebViewBase;

import java.util.Timer;
import java.util.TimerTask;

public class EpubViewBase extends WebViewBase implements IMovable, IResizable, ITouchListener {
    public static final int DEFAULT_FONT_SIZE = 18;

    /**
     * Sent to the script as defaultPageIndex so that an item reached by going backwards opens on
     * its last page.
     */
    private static final int LAST_PAGE = -2;

    private static final int FIRST_PAGE = 1;

    private static final String TAG = "MLReader";

    private static final String WEB_TAG = "MLWeb";

    private static final int TRANSITION_DELAY = 250;

    private String mVal = "default";

    protected EpubViewBase.Client mClient;

    /**
     * Never null: setListener swaps null for a listener that does nothing, so callers notify it
     * without checks.
     */
    private IEpubViewListener mListener;

    private int mProgression = 0;

    private Integer mProgressionStart, mProgressionEnd;

    private int mMinFontSize = 14;

    private int mMaxFontSize = 30;

    /**
     * Pinch changes move the font size by (mMaxFontSize - mMinFontSize) / mFontSteps per touch up,
     * which is (30 - 14) / 6 ≈ 2.67 with the defaults.
     */
    private float mFontSteps = 6;

    private float mDefaultFontSize = DEFAULT_FONT_SIZE;

    private float mFontSize;

    /**
     * Pending font size from pinch or double tap; while it differs from mFontSize, tap and
     * scroll-end page turns are skipped.
     */
    private float mNewFontSize;

    private int mDefaultPageIndex = FIRST_PAGE;

    private int mDefaultProgression = 0;

    /**
     * Item asked for by the last loadItem, set before loading finishes; mCurrentLoadedItem only
     * follows it once the script reports ready.
     */
    private int mCurrentItem = -1;

    private int mCurrentLoadedItem = -1;

    /**
     * -1 means unknown: it is reset on every load until the script sends pageCount or
     * finishScroll, and changeItem does nothing until it is positive.
     */
    private int mPageCount = -1;

    private int mDocumentWidth = -1;

    private int mScrollDirection = 0;

    private int mClosestPageIndex = -1;

    private int mCurrentPage = -1;

    private int mLoadingKey = 0;

    private int mLoadedKey = 0;

    private boolean mTouchDown = false;

    protected Epub mEpub;

    /**
     * True from loadItem until onReady; every page and item navigation call is ignored while it is
     * set.
     */
    private boolean mLoadingItem = false;

    private LoadingTimer mLoadingTimer = new LoadingTimer(20000, 20000);

    private EpubData mViewData = null;

    /**
     * Set by cancelTouchUp to make the next onTouchUp return at once, and cleared there.
     */
    private boolean mCancelTouchUp;

    private int mInnerWidth;

    private Timer mEpubViewCheckerTimer;

    private EpubViewChecker mEpubViewChecker;

    private float mStartX;

    public int getItemIndex() {
        return mCurrentItem;
    }

    public int getProgression() {
        return mProgression;
    }

    public EpubViewBase(Context context, Epub epub) {
        super(context);

        mEpub = epub;
        mListener = new NullEpubViewListener();

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setInitialScale(100);

        mEpubViewChecker = new EpubViewChecker();
        mEpubViewCheckerTimer = new Timer();
        // Runs the checker at once and then every 10 ms for as long as the view stays attached.
        mEpubViewCheckerTimer.schedule(mEpubViewChecker, 0L, 10L);
    }

    public IEpubViewListener getListener() {
        // Hides the do-nothing listener, so callers get null back after setListener(null).
        return mListener instanceof NullEpubViewListener ? null : mListener;
    }

    public void setListener(IEpubViewListener listener) {
        if (listener == null)
            mListener = new NullEpubViewListener();
        else
            mListener = listener;
    }

    public void setDefaultFontSize(float fontSize) {
        mDefaultFontSize = fontSize;
    }

    public void setDefaultPageIndex(int defaultPageIndex) {
        mDefaultPageIndex = defaultPageIndex;
    }

    public void setDefaultPosition(int position) {
        mDefaultProgression = position;
    }

    public void setMinFontSize(int fontSize) {
        mMinFontSize = fontSize;
    }

    public void setMaxFontSize(int fontSize) {
        mMaxFontSize = fontSize;
    }

    public int getMinFontSize() {
        return mMinFontSize;
    }

    public int getMaxFontSize() {
        return mMaxFontSize;
    }

    protected class EpubViewChecker extends TimerTask {
        // The settings belong to the thread that built the view: the timer posts the check there.
        private Handler mHandler = new Handler();

        private Runnable mCheck = new Runnable() {
            public void run() {
                // Only writes the setting when it has been turned off, so most ticks post a check
                // that changes nothing.
                if (!getSettings().getJavaScriptEnabled()) {
                    getSettings().setJavaScriptEnabled(true);
                }
            }
        };

        @Override
        public void run() {
            mHandler.post(mCheck);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The view leaves with its window: the checker ends, so the timer thread lets it go.
        mEpubViewCheckerTimer.cancel();
        super.onDetachedFromWindow();
    }

    protected class Client extends WebViewBase.Client {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Messages look like "log:text" or "event:name" or "event:name(a,b)"; for example
            // "event:pageCount(12)" becomes event "pageCount" with params ["12"].
            if (message.startsWith("log:")) {
                MLLog.d(WEB_TAG, message.substring(4));
            }
            else if (message.startsWith("event:")) {
                String event = message.substring(6);

                // When the message has no parentheses the regex does not match and the string
                // comes back unchanged, which is how an event without parameters, such as "ready",
                // is recognised.
                String params = event.replaceFirst("(.*?)\\((.*?)\\)", "$2");
                if (params.equals(event))
                    onEvent(event);
                else {
                    event = event.replaceFirst("(.*?)\\((.*?)\\)", "$1");
                    onEvent(event, params.split(","));
                }
            }
            // Confirming and returning true ends the alert at once so no dialog is shown and the
            // page script goes on.
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsTimeout() {
            return super.onJsTimeout();
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    protected boolean loadHyphenator(EpubData epubData, String lang) {
        String patternsFile = null;
        // Two languages are mapped to the names of their pattern files; any other code is used as
        // given and must not be null.
        if (lang.equals("en"))
            lang = "en-us";
        else if (lang.equals("el"))
            lang = "el-monoton";
        patternsFile = getFileContents("patterns/" + lang + ".js");

        // Hyphenator.js is added before the patterns, and only when a pattern file for the
        // language was found; false tells the caller hyphenation is off.
        if (patternsFile != null) {
            MLLog.d(TAG, "Loading hyphenator with language: " + lang);
            epubData.addJavascript(getFileContents("Hyphenator.js"));
            epubData.addJavascript(patternsFile);

            epubData.addAttribute("html", "lang", lang);
            return true;
        }
        MLLog.d(TAG, "Hyphenator doesn't work with language: " + lang);
        return false;
    }

    @Override
    protected void initWebChromeClient() {
        mWebChromeClient = new EpubViewBase.Client();
    }

    protected void onReady() {
        // Called on the "ready" event: the requested item becomes the loaded one and navigation is
        // unblocked.
        mCurrentLoadedItem = mCurrentItem;
        mLoadingItem = false;
        mLoadedKey = mLoadingKey;
    }

    protected void onError() {

    }

    protected void onEvent(String event) {
        if (event.equals("ready")) {
            onReady();
        }
    }

    protected void onFinishScroll() {
        setHorizontalScrollBarEnabled(false);

        // Page 0 with a negative direction means the user scrolled backwards from the first page;
        // the last page with a positive direction means forwards from the end.
        if (mClosestPageIndex == 0 && mScrollDirection < 0) {
            onFinishScrollToBegin();
        } else if (mClosestPageIndex == mPageCount - 1 && mScrollDirection > 0) {
            onFinishScrollToEnd();
        }
    }

    protected void onTouchStart(int x, int y) {
        MLLog.i(TAG, "EpubView.onTouchStart(" + x + "," + y + ")");
    }

    protected void onTouchEnd(int x, int y) {
        MLLog.i(TAG, "EpubView.onTouchEnd(" + x + "," + y + ")");
    }

    // Function to go to a page
    public void goToNextPage() {
        // The target page is worked out from mCurrentPage; a number out of range is passed to the
        // script as it is.
        if (!mLoadingItem) {
            callJavascript("goToPage", mCurrentPage + 1);
        }
    }

    public void goToPrevPage() {
        if (!mLoadingItem) {
            callJavascript("goToPage", mCurrentPage - 1);
        }
    }

    public void goToNextPage(int duration) {
        if (!mLoadingItem) {
            callJavascript("goToPage", mCurrentPage + 1, duration);
        }
    }

    public void goToPrevPage(int duration) {
        if (!mLoadingItem) {
            callJavascript("goToPage", mCurrentPage - 1, duration);
        }
    }

    public void goToClosestPage() {
        if (!mLoadingItem) {
            callJavascript("goToClosestPage");
        }
    }

    public void goToClosestPage(int duration) {
        if (!mLoadingItem) {
            callJavascript("goToClosestPage", duration);
        }
    }

    public void goToPage(int page) {
        if (!mLoadingItem) {
            callJavascript("goToPage", page);
        }
    }

    public void goToPage(int page, int duration) {
        if (!mLoadingItem) {
            callJavascript("goToPage", page, duration);
        }
    }

    public synchronized boolean loadPrevItem() {
        return loadPrevItem(mCurrentItem);
    }

    public synchronized boolean loadNextItem() {
        return loadNextItem(mCurrentItem);
    }

    public synchronized boolean loadPrevItem(int itemIndex) {
        boolean loaded = false;

        // Refused for an unknown index or while another item is loading; for index 0 the previous
        // index is -1, so nothing is loaded.
        if (itemIndex != -1 && !mLoadingItem) {
            int prevItem = itemIndex - 1;
            if (mCurrentItem != prevItem && prevItem >= 0) {
                // Sets the item to open on its last page; loadItem is then called without
                // resetting, so these defaults survive.
                mDefaultProgression = 0;
                mDefaultPageIndex = LAST_PAGE;
                mListener.onChangeChapter(prevItem);
                loadItem(prevItem, false, false);
                loaded = true;
            }
        }
        return loaded;
    }

    public synchronized boolean loadNextItem(int itemIndex) {
        boolean loaded = false;

        if (itemIndex != -1 && !mLoadingItem) {
            int nextItem = itemIndex + 1;
            // With 5 spine items, index 3 loads item 4 while index 4 gives 5, which is not below
            // 5, so false is returned.
            if (mCurrentItem != nextItem
                    && nextItem < mEpub.getSpine().getItemRefs().length) {
                mDefaultProgression = 0;
                mDefaultPageIndex = FIRST_PAGE;
                // The listener hears of the chapter change before loading starts.
                mListener.onChangeChapter(nextItem);
                loadItem(nextItem, false, false);
                loaded = true;
            }
        }
        return loaded;
    }

    public void loadItem(int index) {
        loadItem(index, true, true);
    }

    public synchronized void loadItem(final int index, boolean resetDefaultPosition,
                                      boolean checkLoading) {
        // Turned on before loading because all paging and reporting go through the page script.
        getSettings().setJavaScriptEnabled(true);

        mCurrentItem = index;
        // Page count and width belong to the old item; -1 marks them unknown until the new page
        // reports them.
        mPageCount = -1;
        mDocumentWidth = -1;

        if (resetDefaultPosition) {
            mDefaultProgression = 0;
            mDefaultPageIndex = FIRST_PAGE;
        }

        // The item's markup is wrapped: text goes into #mltext between the #mlstart and #mlend
        // markers, and a viewport meta tag stops user scaling.
        EpubData epubData = new EpubData(mEpub.getSpine().getItem(index).getContents());
        mViewData = epubData;

        epubData.cleanContents();
        epubData.addStyle(getFileContents("epub-style.css"));
        epubData.addContainer("div", null, "hyphenate");
        epubData.addAfterTag("body", "<div id=\"mltext\"><div id=\"mlstart\">&nbsp;</div>");
        epubData.addBeforeTag("/body", "<div id=\"mlend\">&nbsp;</div></div>");
        epubData.addBeforeTag(
                "/head",
                "<meta name=\"viewport\" content=\"initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\" />");

        String pageLang = epubData.getLanguage();
        String epubLang = mEpub.getLanguage();
        if (pageLang != null)
            MLLog.d(TAG, "pageLang=" + pageLang);
        if (epubLang != null)
            MLLog.d(TAG, "epubLang=" + epubLang);
        if (pageLang == null && epubLang == null)
            MLLog.w(TAG, "no lang defined, assume it's french.");

        epubData.addJavascript(getFileContents("epub-functions.js"));

        // -1 stands for no default font size set, and it falls back to DEFAULT_FONT_SIZE.
        if (mDefaultFontSize == -1)
            mDefaultFontSize = DEFAULT_FONT_SIZE;

        MLLog.i(WEB_TAG, "defaultFontSize=" + mDefaultFontSize);
        epubData.addJavascript("defaultFontSize=" + mDefaultFontSize);
        mFontSize = mDefaultFontSize;
        mNewFontSize = mFontSize;

        // A saved progression takes precedence over a page index; a page index of -1 sends
        // neither, so the script uses its own start.
        if (mDefaultProgression != 0) {
            epubData.addJavascript("defaultProgression=" + mDefaultProgression);
            mProgression = mDefaultProgression;
        } else if (mDefaultPageIndex != -1) {
            MLLog.i(WEB_TAG, "defaultPageIndex=" + mDefaultPageIndex);
            epubData.addJavascript("defaultPageIndex=" + mDefaultPageIndex);
            mClosestPageIndex = mDefaultPageIndex;
            mCurrentPage = mDefaultPageIndex;
        }

        // The item's own file path is the base URL so that relative links, images and styles in
        // the markup resolve against it.
        loadDataWithBaseURL(
                "file://" + mEpub.getSpine().getItem(index).getUri(),
                epubData.toString(),
                "text/html",
                "utf-8",
                null);
        setHorizontalScrollBarEnabled(false);
        // Set last, after loading has begun; only the "ready" event from the script clears it.
        mLoadingItem = true;
    }

    protected void onEvent(String event, String[] params) {
        if (event.equals("innerWidth")) {
            mInnerWidth = Integer.valueOf(params[0]);
        } else if (event.equals("progression") && !params[0].equals("")) {
            int oldProgression = mProgression;
            for (int i = 0; i < 3; ++i) {
                if (params[i] == null || params[i].equals("NaN"))
                    params[i] = "0";
            }
            mProgression = Integer.valueOf(params[0]);
            mProgressionStart = Integer.valueOf(params[1]);
            mProgressionEnd = Integer.valueOf(params[2]);

            if (oldProgression != mProgression)
                mListener.onChangePosition(mProgression);

            // Virtual page numbers are only shown once the page count is known.
            if (mPageCount > 0) {
                Item item = mEpub.getSpine().getItem(mCurrentItem);

                int lastPageIndex = mEpub.getTotalVirtualPageCount();

                int before, after = 0;

                // For example, an item with 20 virtual pages, 40 pages before it, start 5000 and
                // end 6000: before = floor(5000*20/10000)+1 = 11, plus 40 = 51; after =
                // floor(6000*20/10000)+1 = 13, plus 40 minus 1 = 52, so the indicator reads "51-52
                // / total".
                before = (int) Math.floor(mProgressionStart * item.getVirtualPageCount() / 10000f) + 1;
                before = Math.max(before, 1);
                before = Math.min(before, item.getVirtualPageCount());
                before += item.getVirtualPageCountBeforeItem();

                after = (int) Math.floor(mProgressionEnd * item.getVirtualPageCount() / 10000f) + 1;
                after = Math.max(after, 1);
                after = Math.min(after, item.getVirtualPageCount());
                after += item.getVirtualPageCountBeforeItem();
                // One is subtracted so that a range ending exactly at the start of a virtual page
                // does not count that page.
                after -= 1;

                // In the last item, being within two pages of its end counts as the end of the
                // book.
                if (mEpub.getSpine().isLastItem(item) && mClosestPageIndex >= mPageCount - 2)
                    before = lastPageIndex;

                // When the two numbers are equal after the subtraction, a single page number is
                // shown; reaching the book's last page shows "FIN" instead.
                if (before != lastPageIndex) {
                    if (after > before)
                        onPageIndicatorUpdated("" + before + "-" + after + " / " + mEpub.getTotalVirtualPageCount());
                    else
                        onPageIndicatorUpdated("" + before + " / " + mEpub.getTotalVirtualPageCount());
                } else {
                    onPageIndicatorUpdated("FIN");
                }
                float start = mEpub.getSpine().getTableOfContents()
                        .getProgressFromDistinctNavpoints(item);
                // A negative position means the item has no table of contents entry, and the
                // chapter label is cleared.
                if (start >= 0) {
                    String currentChapterLabel = mEpub.getSpine().getTableOfContents()
                            .getDistinctNavPoint(start).getLabelText();
                    currentChapterLabel = Utils.truncate(currentChapterLabel, 32);
                    onChapterIndicatorUpdated(currentChapterLabel);
                } else {
                    onChapterIndicatorUpdated("");
                }
            }
        } else if (event.equals("pageCount")) {
            mPageCount = Integer.valueOf(params[0]);
        } else if (event.equals("documentWidth")) {
            mDocumentWidth = Integer.valueOf(params[0]);
        } else if (event.equals("closestPageIndex")) {
            mClosestPageIndex = Integer.valueOf(params[0]);
        }
        else if (event.equals("finishScroll")) {
            // Parameters are the closest page, page count and scroll direction, in that order; the
            // current page snaps to the closest page before onFinishScroll checks for an item
            // change.
            mClosestPageIndex = Integer.valueOf(params[0]);
            mPageCount = Integer.valueOf(params[1]);
            mScrollDirection = Integer.valueOf(params[2]);
            mCurrentPage = mClosestPageIndex;
            onFinishScroll();
        }
    }

    public void onPageIndicatorUpdated(String indicator) {
    }

    public void onChapterIndicatorUpdated(String indicator) {
    }

    public void onFinishScrollToBegin() {
        // Only with no pending font change; from page 0, changeItem(-1) loads the previous item.
        if (mNewFontSize == mFontSize) {
            if (changeItem(mCurrentPage - 1)) {
                return;
            }

        }
    }

    public void onFinishScrollToEnd() {
        if (mNewFontSize == mFontSize) {
            if (changeItem(mCurrentPage + 1)) {
                return;
            }
        }
    }

    public float getFontSize() {
        return mFontSize;
    }

    public void setFontSize(float size) {
        // Clamped to the limits, 14 to 30 by default, and then stored as applied, pending and
        // default size, so no font change is left pending.
        if (size < mMinFontSize)
            size = mMinFontSize;
        else if (size > mMaxFontSize)
            size = mMaxFontSize;

        mFontSize = mNewFontSize = mDefaultFontSize = size;
        callJavascript("setFontSize", size);
        mListener.onChangeFontSize(mFontSize);
    }

    // Read a resource, escape its backslashes and return it
    public String getFileContents(String resource) {
        String contents = Utils.convertStreamToString(readResource(resource, true));
        // Each backslash is doubled before the text goes into the page; null means the resource
        // could not be read.
        if (contents != null)
            return contents.replace("\\", "\\\\");
        return null;
    }


    @Override
    public void translate(float x, float y) {
        if (!mLoadingItem) {
            translateX(x);
            // Every drag also puts JavaScript back if it was turned off, and numJsResumed in the
            // page script counts each time this happens.
            checkJavascriptIsEnabled();
        }
    }

    protected void checkJavascriptIsEnabled() {
        if (!getSettings().getJavaScriptEnabled()) {
            MLLog.i(TAG, "RESET JAVASCRIPT");
            getSettings().setJavaScriptEnabled(true);
            loadUrl("javascript:numJsResumed++;");
        }
    }

    @Override
    public void translateX(float x) {
        if (!mLoadingItem) {
            // The cast applies to x before negation, so fractions are dropped; a drag to the right
            // (positive x) scrolls the content left.
            scrollBy((int) x * -1, 0);
        }
    }

    protected void updateX() {
        callJavascript("updateX");
    }

    @Override
    public void setX(float x) {
        callJavascript("setX", x);
    }

    @Override
    public void translateY(float y) {
        if (!mLoadingItem) {
        }
    }

    public void stopScroll() {
        callJavascript("stopScroll");
    }

    public boolean updateFontSize() {
        if (mNewFontSize != mFontSize) {
            // Moves one step towards the pending size, whatever the size of the pinch: for
            // example, from 18 with 25 pending the result is 18 + 2.67 = 20.67.
            if (mNewFontSize > mFontSize) {
                mNewFontSize = mFontSize + (mMaxFontSize - mMinFontSize) / mFontSteps;
                if (mNewFontSize > mMaxFontSize)
                    mNewFontSize = mMaxFontSize;
            } else {
                mNewFontSize = mFontSize - (mMaxFontSize - mMinFontSize) / mFontSteps;
                if (mNewFontSize < mMinFontSize)
                    mNewFontSize = mMinFontSize;
            }
            MLLog.d(TAG, "mNewFontSize=" + mNewFontSize + " mFontSize=" + mFontSize);
            setFontSize(mNewFontSize);
            // True tells onTouchUp that this touch changed the font, so it turns no page.
            return true;
        }
        return false;
    }

    @Override
    public void zoomIn(float factor) {
        // Only queues the size; it is applied on touch up through updateFontSize.
        mNewFontSize *= factor;
    }

    @Override
    public void zoomIn(float factor, float centerX, float centerY) {
        zoomIn(factor);
    }

    @Override
    public void zoomOut(float factor) {
        // Zooming out by a factor is zooming in by its inverse, so 2 halves the pending size.
        zoomIn(1f / factor);
    }

    @Override
    public void zoomOut(float factor, float centerX, float centerY) {
        zoomOut(factor);
    }

    @Override
    public void onDoubleTap(View v, MotionEvent event) {
        // With the defaults this cycles 18 to 30, 27 and above to 14, and anything below 18 to 18.
        if (mNewFontSize >= mMaxFontSize * 0.9f)
            mNewFontSize = mMinFontSize;
        else if (mNewFontSize >= DEFAULT_FONT_SIZE) {
            mNewFontSize = mMaxFontSize;
        } else
            mNewFontSize = DEFAULT_FONT_SIZE;

        MLLog.d(TAG, "mNewFontSize=" + mNewFontSize + " mFontSize=" + mFontSize);
        setFontSize(mNewFontSize);
    }

    @Override
    public void onLongPress(View v, MotionEvent event) {
    }

    @Override
    public void onSingleTapConfirmed(View v, MotionEvent event) {
        int width = getWidth();
        float x = event.getX(0);
        // Integer quarters of the width: at 800 pixels, x below 200 goes back and x above 600 goes
        // forward, and the middle does nothing.
        if (x < (width / 4)) {
            if (mNewFontSize == mFontSize) {
                stopScroll();
                // At the first or last page, changeItem loads the neighbouring item and the page
                // turn is skipped.
                if (changeItem(mCurrentPage - 1))
                    return;
                goToPrevPage(TRANSITION_DELAY);
            }
        } else if (x > (width - (width / 4))) {
            if (mNewFontSize == mFontSize) {
                stopScroll();
                if (changeItem(mCurrentPage + 1))
                    return;
                goToNextPage(TRANSITION_DELAY);
            }
        }
    }

    @Override
    public void onTouchDown(View v, MotionEvent event) {
        stopScroll();
        setHorizontalScrollBarEnabled(true);
        mTouchDown = true;
        // The current page snaps to the closest page so that a swipe turns relative to what is
        // shown.
        mCurrentPage = mClosestPageIndex;
        mStartX = event.getX();
    }

    @Override
    public synchronized void onTouchUp(View v, MotionEvent event) {
        if (mCancelTouchUp) {
            mCancelTouchUp = false;
            return;
        }

        if (mPageCount > 0 && mClosestPageIndex >= 0) {
        }

        if (!updateFontSize()) {
            // A finger that ends left of where it started means the next page and one that ends
            // right means the previous; no movement turns no page.
            if (event.getX() < mStartX) {
                goToNextPage(TRANSITION_DELAY);
            } else if (event.getX() > mStartX) {
                goToPrevPage(TRANSITION_DELAY);
            }
        } else {
            setHorizontalScrollBarEnabled(false);
        }
        mTouchDown = false;
    }

    @Override
    public void onFlipLeft(View v, MotionEvent event) {

    }

    @Override
    public void onFlipRight(View v, MotionEvent event) {

    }

    protected boolean changeItem() {
        return changeItem(mClosestPageIndex);
    }


    protected boolean changeItem(int page) {
        if (mPageCount > 0) {
            // For example, with 8 pages, page 8 loads the next item and page -1 the previous one,
            // both starting from mCurrentLoadedItem; true is returned even if that load is
            // refused.
            if ((page - mPageCount) >= 0) {
                loadNextItem(mCurrentLoadedItem);
                return true;
            } else if (page < 0) {
                loadPrevItem(mCurrentLoadedItem);
                return true;
            }
        }
        return false;
    }

    protected synchronized void cancelTouchUp() {
        mCancelTouchUp = true;
    }

    @Override
    public void onFlipDown(View v, MotionEvent event) {
    }

    @Override
    public void onFlipUp(View v, MotionEvent event) {
    }

    private class LoadingTimer extends CountDownTimer {

        public LoadingTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // After 20 seconds, a load key newer than the last one confirmed by onReady is
            // reported as an error.
            if (mLoadingKey > mLoadedKey) {
                onError();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

    @Override
    public void setHorizontalScrollBarEnabled(boolean enabled) {
        // With one page or an unknown count (-1) the scroll bar always stays hidden.
        enabled = mPageCount <= 1 ? false : enabled;
        super.setHorizontalScrollBarEnabled(enabled);
        // A one-pixel scroll and its reverse leave the scroll position where it was.
        scrollBy(1, 0);
        scrollBy(-1, 0);
    }

    private class NullEpubViewListener implements IEpubViewListener {
        @Override
        public void onChangeFontSize(float fontSize) {
        }

        @Override
        public void onChangePosition(int position) {
        }

        @Override
        public void onChangeChapter(int itemIndex) {
        }
    }
}
