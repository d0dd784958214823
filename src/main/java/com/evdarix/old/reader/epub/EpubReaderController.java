/*
 * Drives the EPUB reading screen. It builds an EpubView with a spinner and page and chapter
 * indicators over it, restores the chapter, paragraph position and font size, and reports page,
 * paragraph and font changes to an IReaderListener. Table-of-contents and slider navigation load
 * spine items by index. On stop, the view state is copied into fields and the view is torn down.
 * On restart a new reader activity is launched with that state, rather than the view being rebuilt
 * in place.
 */
package com.evdarix.old.reader.epub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evdarix.api.util.log.MLLog;
import com.evdarix.old.graphics.SpinnerViewBase;
import com.evdarix.old.graphics.interactions.MultitouchGestureAdapter;
import com.evdarix.old.reader.BaseReaderController;
import com.evdarix.old.reader.IReaderListener;
import com.evdarix.old.reader.NavPoint;
import com.evdarix.old.reader.ReaderV1;
import com.evdarix.old.reader.Utils;

public class EpubReaderController extends BaseReaderController {
    
    /**
     * Bundle keys for the chapter index and font size; the position key comes from the base class.
     */
    protected static final String CURRENT_CHAPTER = "currentChapter";
    protected static final String FONT_SIZE = "fontSize";
    
    private EpubView mEpubView;
    private EpubViewListener mEpubViewListener;
    private MultitouchGestureAdapter mGestureAdapter;
    private int mSliderItemIndex;
    private TextView mSliderItemLabel;
    private float mSliderPosition;
    private SpinnerViewBase mSpinnerView;
    private TextView mPageIndicator;
    private TextView mChapterIndicator;
    private int mCurrentChapter;
    private int mCurrentPosition;
    /**
     * -1 means no font size chosen, so the view keeps its own default.
     */
    private float mFontSize = -1.0f;
    private boolean mReady = false;
    private String mApp;
    private String mUsr;
    private String mKey;
    private Object mOrigListener;
    private IReaderListener mListener;
    private float mListenerFontSize;
    private int mListenerParagraph;
    /**
     * Last page reported to the listener; starting at -1 makes the first loaded item get reported,
     * even item 0.
     */
    private int mListenerPage;
    
    /**
     * Start values come from the arguments, but a saved bundle overrides each value it contains; a
     * missing key keeps the argument as the default.
     */
    public EpubReaderController(ReaderV1 reader,
                                Bundle savedInstanceState,
                                int startChapter,
                                int startParagraph,
                                float startFontSize,
                                IReaderListener originalListener,
                                String app,
                                String usr,
                                String key,
                                Object origListener) {
        super(reader);
        mApp = app;
        mUsr = usr;
        mKey = key;
        mOrigListener = origListener;
        mCurrentPosition = startParagraph;
        mCurrentChapter = startChapter;
        mFontSize = startFontSize;
        mListener = originalListener;
        mListenerPage = -1;
        mListenerParagraph = -1;
        mListenerFontSize = -1.0f;
        if (savedInstanceState != null) {
            mCurrentChapter = savedInstanceState.getInt(CURRENT_CHAPTER, mCurrentChapter);
            mCurrentPosition = savedInstanceState.getInt(CURRENT_POSITION, mCurrentPosition);
            mFontSize = savedInstanceState.getFloat(FONT_SIZE, mFontSize);
        }
        init();
    }
    
    /**
     * The listener is attached before any load. The spinner and indicators are added after the
     * view and brought to front so they sit above it. The first item loads last, with its position
     * kept and checkLoading set.
     */
    protected void init() {
        MLLog.d("MLReader", "EpubReaderController.init()");
        
        mEpubView = new EpubView(mReader, mEpub);
        
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mContainer.addView(mEpubView, p);
        
        // listen for chapter, position and font size changes
        mEpubViewListener = new EpubViewListener();
        mEpubView.setListener(mEpubViewListener);
        
        // initialize position
        if (mCurrentPosition != 0) {
            mEpubView.setDefaultPosition(mCurrentPosition);
        }
        
        // initialize font size
        if (mFontSize != -1.0f) {
            mEpubView.setDefaultFontSize(mFontSize);
        }
        
        // spinner shown while an item is loading
        mSpinnerView = new SpinnerViewBase(mReader);
        // Added after the view so it overlays it; stays hidden until loadItem shows it, and
        // onReady hides it again.
        mContainer.addView(mSpinnerView);
        mSpinnerView.bringToFront();
        mSpinnerView.setVisibility(View.GONE);
        
        mPageIndicator = new TextView(mReader);
        mPageIndicator.setText("");
        mPageIndicator.setTextColor(Color.BLACK);
        mPageIndicator.setTextSize(10.0f);
        mPageIndicator.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        mPageIndicator.setPadding(0, 0, 20, 16);
        mPageIndicator.setTypeface(Typeface.SANS_SERIF);
        mContainer.addView(mPageIndicator);
        mPageIndicator.bringToFront();

        mChapterIndicator = new TextView(mReader);
        mChapterIndicator.setText("");
        mChapterIndicator.setTextColor(Color.BLACK);
        mChapterIndicator.setTextSize(10.0f);
        mChapterIndicator.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        mChapterIndicator.setPadding(20, 0, 0, 16);
        mChapterIndicator.setTypeface(Typeface.SANS_SERIF);
        mContainer.addView(mChapterIndicator);
        mChapterIndicator.bringToFront();
        
        // load content
        mEpubView.loadItem(mCurrentChapter, false, true);
        
        showContainer();
    }

    /**
     * Called from onReady only on the first ready. The adapter takes the view's touches and drives
     * moving and resizing on the view.
     */
    protected void initGestureDetector() {
        if (mEpubView != null) {
            MLLog.d("MLReader", "init multitouch");
            mGestureAdapter = new MultitouchGestureAdapter(mReader);
            mEpubView.setOnTouchListener(mGestureAdapter);
            mGestureAdapter.setTouchListener(mEpubView);
            mGestureAdapter.setMovable(mEpubView);
            mGestureAdapter.setResizable(mEpubView);
        }
    }

    /**
     * Copies font size, progression and item index out of the view before blanking and dropping
     * it, because onSaveInstanceState and onRestart then read only the fields.
     */
    public void onStop() {
        if (mEpubView != null) {
            mFontSize = mEpubView.getFontSize();
            mCurrentPosition = mEpubView.getProgression();
            mCurrentChapter = mEpubView.getItemIndex();
            mEpubView.loadUrl("about:blank");
            mEpubView.clearView();
            mEpubView.clearHistory();
            mEpubView.clearCache(true);
            mEpubView = null;
        }
        // Their timers go with the view; the new activity makes its own.
        mSpinnerView.clear();
        if (mGestureAdapter != null)
            mGestureAdapter.stop();
        super.onStop();
    }
    
    /**
     * Replaces this activity with a new reader started from the stored state. The chapter is sent
     * one-based, so index 2 goes out as start page 3, matching the page numbers given to the
     * listener.
     */
    public void onRestart() {
        ReaderV1.Intent i = new ReaderV1.Intent(mReader, ReaderV1.class);
        if (mOrigListener != null)
            i.putExtra(ReaderV1.EXTRA_LISTENER, mOrigListener);
        i.putExtra(ReaderV1.EXTRA_ZOOM, mFontSize);
        i.putExtra(ReaderV1.EXTRA_START_PAGE, mCurrentChapter + 1);
        i.putExtra(ReaderV1.EXTRA_START_PARAGRAPH, mCurrentPosition);
        i.putExtra(ReaderV1.EXTRA_APP, mApp);
        i.putExtra(ReaderV1.EXTRA_USR, mUsr);
        i.putExtra(ReaderV1.EXTRA_KEY, mKey);
        i.setData(mReader.getIntent().getData());
        mReader.startActivity(i);
        mReader.finish();
    }
    
    /**
     * With no navigation points, no options menu is shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return (getNavPoints().length == 0) ? false : super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Any failure reading the table of contents falls back to the base class's navigation points.
     */
    protected NavPoint[] getNavPoints() {
        NavPoint[] navPoints;
        try {
            navPoints = mEpub.getSpine().getTableOfContents().getDistinctNavPoints();
        } catch (Exception ex) {
            navPoints = super.getNavPoints();
        }
        return navPoints;
    }
    
    /**
     * Loads the spine item that the chosen table-of-contents entry points to.
     */
    protected void onTocItemClick(View view, NavPoint navPoint) {
        mEpubView.loadItem(((TableOfContents.EpubNavPoint) navPoint).getSpineItemIndex());
    }
    
    /**
     * An item index of -1 means nothing is loaded: the slider is left as is and no label is kept,
     * so later dragging updates no label. A negative progress for the item clears the label.
     * Otherwise the slider moves to that progress, and the label shows the matching distinct nav
     * point's text cut to 32 characters.
     */
    protected void onShowSlider(Dialog dialog, SeekBar slider, TextView sliderLabel) {
        MLLog.d("MLReader", "onShowSlider()");
        int index = mEpubView.getItemIndex();
        MLLog.d("MLReader", "index = " + index);
        mSliderItemIndex = index;
        if (index != -1) {
            Item item = mEpub.getSpine().getItem(index);
            float progress = mEpub.getSpine().getTableOfContents().getProgressFromDistinctNavpoints(item);
            MLLog.d("MLReader", "progress = " + progress);
            if (progress >= 0) {
                setSliderProgress(slider, progress);
                String sliderText = Utils.truncate(mEpub.getSpine().getTableOfContents().getDistinctNavPoint(progress).getLabelText(), 32);
                sliderLabel.setText(sliderText);
            } else {
                sliderLabel.setText("");
            }
            mSliderItemLabel = sliderLabel;
        }
    }
    
    protected void onHideSlider() {
        MLLog.d("MLReader", "onHideSlider()");
        mSliderItemLabel = null;
    }
    
    /**
     * Keeps the position for onStopSliderTrackingTouch. The label changes only while onShowSlider
     * has left one to update.
     */
    protected void onSliderProgressChanged(SeekBar seekbar, float progress, boolean fromUser) {
        MLLog.d("MLReader", "onSliderProgressChanged(" + progress + ")");
        mSliderPosition = progress;
        if (mSliderItemLabel != null) {
            String sliderText = Utils.truncate(mEpub.getSpine().getTableOfContents().getDistinctNavPoint(progress).getLabelText(), 32);
            mSliderItemLabel.setText(sliderText);
        }
    }
    /**
     * Loads the item under the slider once the user has finished dragging.
     */
    protected void onStopSliderTrackingTouch(SeekBar seekbar) {
        MLLog.d("MLReader", "onStopSliderTrackingTouch()");
        // The stored slider position picks a distinct nav point, whose spine item index is then
        // loaded.
        mEpubView.loadItem(mEpub.getSpine().getTableOfContents().getDistinctNavPoint(mSliderPosition).getSpineItemIndex());
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        MLLog.e("MLReader", "onSaveInstanceState()");
        // After onStop the view is gone and the values it held were kept by onStop.
        outState.putInt(CURRENT_POSITION, mEpubView != null ? mEpubView.getProgression() : mCurrentPosition);
        outState.putInt(CURRENT_CHAPTER, mEpubView != null ? mEpubView.getItemIndex() : mCurrentChapter);
        outState.putFloat(FONT_SIZE, mEpubView != null ? mEpubView.getFontSize() : mFontSize);
    }
    
    /**
     * Stays false until the view first reports ready, so the menu is off while the first item
     * loads.
     */
    protected boolean isMenuEnabled() {
        return mReady;
    }
    
    public class EpubView extends EpubViewBase {

        public EpubView(Context context, Epub epub) {
            super(context, epub);
        }

        /**
         * The listener hears of a page change only when the index differs from the last one
         * reported, numbered from 1. The spinner is shown before loading and is hidden again by
         * onReady.
         */
        @Override
        public void loadItem(int itemIndex, boolean resetPosition, boolean checkLoading) {
            if (mListenerPage != itemIndex) {
                mListenerPage = itemIndex;
                mListener.onChangePage(itemIndex + 1);
            }
            mSpinnerView.setVisibility(View.VISIBLE);
            super.loadItem(itemIndex, resetPosition, checkLoading);
        }

        /**
         * Runs after each load. The gesture setup happens only on the first one, and the font size
         * is reapplied each time so a new item keeps the current size.
         */
        @Override
        public void onReady() {
            MLLog.i("MLReader", "EpubView.onReady()");
            super.onReady();
            if (!mReady) {
                initGestureDetector();
                mReady = true;
            }
            mSpinnerView.setVisibility(View.GONE);
            setFontSize(getFontSize());
        }

        /**
         * Blanks the view and shows a dialog that cannot be cancelled. Its only button finishes
         * the hosting activity, which is taken from the view's context cast to Activity.
         */
        @Override
        public void onError() {
            loadUrl("about:blank");
            clearView();
            clearHistory();
            clearCache(true);
            final Activity activity = (Activity) this.getContext();
            new AlertDialog.Builder(this.getContext())
            .setMessage("Ce contenu ne semble pas être pris en charge pour le moment.")
            .setPositiveButton("fermer", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            })
            .setCancelable(false)
            .show();
            hideProgressDialog(mProgressDialog);
            mProgressDialog = null;
        }

        @Override
        public void onPageIndicatorUpdated(String indicator) {
            mPageIndicator.setText(indicator);
        }

        @Override
        public void onChapterIndicatorUpdated(String indicator) {
            mChapterIndicator.setText(indicator);
        }
    }
    
    public class EpubViewListener implements IEpubViewListener {
        public EpubViewListener () {
            
        }

        /**
         * Chapter changes are only stored for saving and restarting; they are not passed to the
         * listener.
         */
        @Override
        public void onChangeChapter(int chapter) {
            mCurrentChapter = chapter;
        }

        /**
         * Font size and position changes are stored and also forwarded to the reader listener.
         */
        @Override
        public void onChangeFontSize(float percent) {
            mFontSize = percent;
            mListenerFontSize = mFontSize;
            mListener.onChangeFontSize(mFontSize);
        }

        @Override
        public void onChangePosition(int position) {
            mCurrentPosition = position;
            mListenerParagraph = mCurrentPosition;
            mListener.onChangeParagraph(mCurrentPosition);
        }
    }
    
    
}
