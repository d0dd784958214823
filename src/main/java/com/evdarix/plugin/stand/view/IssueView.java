/*
 * Shows one issue's cover image, optionally with a shadow image behind it and a tag overlay, and
 * flips it in 3D to reveal a summary view. The cover URL and aspect ratio come from the plugin's
 * model manager, keyed on the issue's "mid" entry. onMeasure sizes every child from that ratio and
 * stores the scale factors that toggleSummary later animates with. Status and progress events
 * switch between a download progress bar and a purchasing overlay, both of which darken the cover
 * through the shared mColorFilter. mFlipping and mFlipped gate flips: a request made while a flip
 * runs is ignored, and the summary is only built once a flip to it has finished.
 */
package com.evdarix.plugin.stand.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evdarix.api.view.animation.Flip3dAnimation;
import com.evdarix.api.view.progress.SpinnerView;
import com.evdarix.api.view.widget.ImageViewBase;
import com.evdarix.api.view.widget.TextViewWithShadow;
import com.evdarix.plugin.core.Clearable;
import com.evdarix.plugin.core.Event;
import com.evdarix.plugin.stand.StandPlugin;
import com.evdarix.plugin.stand.model.ModelManager;

import java.util.Map;

public class IssueView extends FrameLayout implements Clearable {

    /**
     * Definition keys handed to the model manager's getIssueCoverUrl; onMeasure also compares
     * mDefinition with HD to size the tag container.
     */
    public final static String HD = "hd";
    public final static String LD = "ld";
    public final static String TN = "tn";

    private Handler mHandler = new Handler();
    private StandPlugin mOwner;
    private boolean mFlipping = false;
    private boolean mFlipped = false;
    private ImageViewBase mCoverImageView;
    private IssueTagView mTagView;
    private FrameLayout mTagContainer;
    private IssueSummaryView mSummaryView = null;

    private String mDefinition;
    private Map<String, Object> mData;
    private ProgressBarView mProgressBarView = null;
    private FrameLayout mProgressBarContainer = null;
    private RelativeLayout mBuyingView = null;
    private ImageViewBase mCoverShadowContainer;
    /**
     * -1 means the cover is not darkened; showProgressBar and showPurchasingView store 0x88000000
     * here, and a flip back to the cover reapplies whatever value is stored.
     */
    private int mColorFilter = -1;
    /**
     * Copies of the values given to setPadding, returned by the overridden padding getters that
     * onMeasure uses.
     */
    private int mPaddingLeft = 0;
    private int mPaddingRight = 0;
    private int mPaddingTop = 0;
    private int mPaddingBottom = 0;
    /**
     * Cover height divided by width, read from the model; computeCoverRatio falls back to 1.4 when
     * the model reports -1.
     */
    private float mCoverRatio;
    /**
     * Summary size divided by cover size, recomputed on every measure and used as the scale target
     * of the flip animation.
     */
    private float mCoverToSummaryScaleY = 1;
    private float mCoverToSummaryScaleX = 1;
    /**
     * Delay in milliseconds before the summary is built after the next flip to it; it is used once
     * and then reset to 0.
     */
    private int mLoadSummaryAfterFlip = 0;
    private int mNumLayoutShadow = 0;
    /**
     * Shadow size from the latest measure, read by the changeShadow runnable.
     */
    private int mShadowLayoutWidth = -1;
    private int mShadowLayoutHeight = -1;

    public IssueView(Context context, StandPlugin owner, Map<String, Object> data, String definition, boolean flipped, boolean withCoverShadow, boolean withIssueTag) {
        super(context);

        mOwner = owner;
        mData = data;
        mDefinition = definition;

        if (withCoverShadow) {
            mCoverShadowContainer = new ImageViewBase(getOwner());
            mCoverShadowContainer.setScaleType(ImageView.ScaleType.FIT_XY);
            mCoverShadowContainer.setFadeInDuration(150);
            addView(mCoverShadowContainer);
        }

        // Each time a non-null bitmap arrives, the shadow source is set and the ratio is
        // recomputed so the next measure uses the real cover proportions; a null bitmap clears the
        // shadow.
        mCoverImageView = new ImageViewBase(getOwner()) {

            public void setImageBitmap(Bitmap bitmap) {
                super.setImageBitmap(bitmap);

                if (bitmap != null) {
                    if (mCoverShadowContainer != null) {
                        mCoverShadowContainer.setSource(getOwner().getCore().getString("cover_shadow"));
                    }

                    computeCoverRatio();

                } else {
                    if (mCoverShadowContainer != null) {
                        mCoverShadowContainer.setSource(null);
                    }
                }
            }

        };

        mCoverImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mCoverImageView.setBackgroundDrawable(getOwner().getCore().getDrawable("missing_cover"));

        // A view created already flipped skips the cover fade-in.
        if (flipped) {
            mCoverImageView.setFadeInDuration(0);
        }

        if (mColorFilter != -1) {
            mCoverImageView.setColorFilter(mColorFilter);
        }

        // The tag sits inside a container so onMeasure can make the container match the cover and
        // pin the tag to its top right.
        if (withIssueTag) {
            mTagView = new IssueTagView(getOwner(), (String)mData.get("mid"));

            mTagContainer = new FrameLayout(getContext());
            addView(mTagContainer);

            mTagContainer.addView(mTagView);
        }

        // With duration 0, toggleSummary runs its end handler synchronously, so the view leaves
        // the constructor flipped and, since no summary delay is set yet, with its summary already
        // built.
        if (flipped) {
            toggleSummary(0, false, false);
        }

        computeCoverRatio();
        reload();

        // The cover is added after the shadow and tag container, so it draws above them; onMeasure
        // then brings the tag container back to the front.
        addView(mCoverImageView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));

        // The initial overlay follows the current status: downloading shows the progress bar, and
        // purchasable shows or hides the purchasing overlay according to the issue's stored
        // "purchasing" flag, when that flag exists.
        if (getOwner().getModelManager().getIssueStatus(mData).equals(ModelManager.ISSUE_STATUS_DOWNLOADING)) {
            showProgressBar();

        } else if (getOwner().getModelManager().getIssueStatus(mData).equals(ModelManager.ISSUE_STATUS_PURCHASABLE) && getOwner().getModelManager().getIssue((String)mData.get("mid")).get("purchasing") != null) {
            if ((Boolean)(getOwner().getModelManager().getIssue((String)mData.get("mid")).get("purchasing"))) {
                showPurchasingView();
            } else {
                hidePurchasingView();
            }
        }
    }

    public IssueSummaryView getSummaryView()
    {
        return mSummaryView;
    }

    /**
     * Expects params[0] to be the issue mid and params[1] the new status, and ignores other
     * issues. A status other than purchasable removes the purchasing overlay and clears the flag.
     * Downloading shows the progress bar only while the cover faces front and is not mid-flip.
     * Purchasing shows the overlay only if the model still reports the issue as purchasable.
     * Anything else removes the bar. Finally update re-reads the issue map and reloads the cover.
     */
    public void onIssueStatusChanged(Event e) {
        String issueMid = (String)e.params[0];
        String issueStatus = (String)e.params[1];

        if (issueMid.equals(mData.get("mid"))) {

            if (!issueStatus.equals(ModelManager.ISSUE_STATUS_PURCHASABLE)) {
                hidePurchasingView();
                getOwner().getModelManager().getIssue(issueMid).put("purchasing", false);
            }

            if (issueStatus.equals(ModelManager.ISSUE_STATUS_DOWNLOADING) && !mFlipped && !mFlipping) {
                showProgressBar();

            } else if (getOwner().getModelManager().getIssueStatus(getOwner().getModelManager().getIssue(issueMid)).equals(ModelManager.ISSUE_STATUS_PURCHASABLE) && issueStatus.equals(ModelManager.ISSUE_STATUS_PURCHASING) && !mFlipped && !mFlipping) {
                hideProgressBar();
                getOwner().getModelManager().getIssue(issueMid).put("purchasing", true);
                showPurchasingView();

            } else {
                hideProgressBar();
            }

            update(getOwner().getModelManager().getIssue(issueMid), mDefinition);
        }
    }

    /**
     * The overlay is built only once: a spinner centred above one text line, filling the whole
     * view and brought to the front. Sizing happens in the layout params, not in onMeasure.
     */
    protected void showPurchasingView() {
        if (mBuyingView == null) {
            mBuyingView = new RelativeLayout(getContext());

            LinearLayout linear = new LinearLayout(getContext());
            linear.setOrientation(LinearLayout.VERTICAL);

            RelativeLayout relativeSpinner = new RelativeLayout(getContext());

            SpinnerView spinnerView = new SpinnerView(getContext(), getOwner().getCore().getColor("app_library_text_h1", Color.WHITE));
            spinnerView.setId(2);
            spinnerView.setBoxSize(25, 25);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            TextViewWithShadow rightsTextView = new TextViewWithShadow(getOwner().getContext());
            rightsTextView.setShadowColor(getOwner().getCore().getColor("app_library_text_h1_shadow", Color.BLACK));
            rightsTextView.setTextColor(getOwner().getCore().getColor("app_library_text_h1", Color.WHITE));
            rightsTextView.setText("Récuperation des droits ...");
            rightsTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            rightsTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            rightsTextView.setShadowPosition(0, 1);

            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp2.addRule(RelativeLayout.CENTER_IN_PARENT);

            relativeSpinner.addView(spinnerView, lp2);


            linear.addView(relativeSpinner, lp2);
            linear.addView(rightsTextView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 60));


            mBuyingView.addView(linear, lp);

            addView(mBuyingView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

            mBuyingView.bringToFront();
        }


        // The darkening is applied on every call, even when the overlay already existed.
        mColorFilter = 0x88000000;
        mCoverImageView.setColorFilter(mColorFilter);
    }

    /**
     * mColorFilter and the cover tint are left as they are; hideProgressBar is where they get
     * reset.
     */
    protected void hidePurchasingView() {
        if (mBuyingView != null) {
            mBuyingView.removeAllViews();
            removeView(mBuyingView);
            mBuyingView = null;
        }
    }

    /**
     * The bar starts at the model's current progression, and the container is added and the cover
     * darkened only once; onMeasure sets the sizes of both.
     */
    protected void showProgressBar() {
        if (mProgressBarView == null) {
            mProgressBarView = new ProgressBarView(getOwner(), 0xffdddddd, 0xffeeeeee, Color.GRAY, 1);
            mProgressBarView.setProgress(getOwner().getModelManager().getIssueDownloadProgression((String)mData.get("mid")));
            mProgressBarView.bringToFront();
        }

        if (mProgressBarContainer == null) {
            mProgressBarContainer = new FrameLayout(getContext());
            mProgressBarContainer.addView(mProgressBarView);
            addView(mProgressBarContainer);

            mColorFilter = 0x88000000;
            mCoverImageView.setColorFilter(mColorFilter);
        }
    }

    /**
     * mColorFilter is always reset, but the tint is only cleared while the cover faces front;
     * while the view is flipped, changeLast3d applies the reset value on the way back.
     */
    protected void hideProgressBar() {
        if (mProgressBarContainer != null) {
            removeView(mProgressBarContainer);
            mProgressBarContainer = null;
        }

        if (mProgressBarView != null) {
            mProgressBarView = null;
        }

        mColorFilter = -1;
        if (!mFlipped) {
            mCoverImageView.setColorFilter(null);
        }
    }

    /**
     * Progress is re-read from the model by mid instead of from the event, and updates are dropped
     * while no bar exists.
     */
    public void onIssueDownloadProgress(Event e) {
        String issueMid = (String)e.params[0];

        if (issueMid.equals(mData.get("mid")) && mProgressBarView != null) {
            mProgressBarView.setProgress(getOwner().getModelManager().getIssueDownloadProgression((String)mData.get("mid")));
        }
    }

    /**
     * The URL depends on both mDefinition and mData, so update calls this after replacing either.
     */
    public void reload() {
        String url = getOwner().getModelManager().getIssueCoverUrl(mDefinition, mData);
        mCoverImageView.setSource(url);

        computeCoverRatio();
    }

    public boolean isFlipped() {
        return mFlipped;
    }

    public boolean isFlipping() {
        return mFlipping;
    }

    /**
     * true passes onlyIfNotFlipped, so it only flips when the cover is showing; false passes
     * onlyIfFlipped. The result is what toggleSummary returns.
     */
    public boolean setFlipped(boolean flipped, int duration) {
        return flipped ? toggleSummary(duration, false, true) : toggleSummary(duration, true, false);
    }

    public boolean setFlipped(boolean flipped) {
        return setFlipped(flipped, 600);
    }

    public boolean toggleSummary() {
        return toggleSummary(600, false, false);
    }

    public boolean toggleSummary(boolean onlyIfFlipped, boolean onlyIfNotFlipped) {
        return toggleSummary(600, onlyIfFlipped, onlyIfNotFlipped);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
    }

    public int getPaddingLeft() {
        return mPaddingLeft;
    }

    public int getPaddingTop() {
        return mPaddingTop;
    }

    public int getPaddingRight() {
        return mPaddingRight;
    }

    public int getPaddingBottom() {
        return mPaddingBottom;
    }

    /**
     * Content size is the spec size minus padding, and the cover is the largest rectangle with
     * mCoverRatio that fits in it. Example: content 300x500 and ratio 1.4 give a 300x420 cover.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int targetWidth = MeasureSpec.getSize(widthMeasureSpec);
        int targetHeight = MeasureSpec.getSize(heightMeasureSpec);

        Rect coverSize = getCoverSize(targetWidth - getPaddingLeft() - getPaddingRight(), targetHeight - getPaddingTop() - getPaddingBottom());

        // Run synchronously just below; any Throwable from setting the shadow params is swallowed.
        Runnable changeShadow = new Runnable() {
            public void run() {

                try {
                    if (mCoverShadowContainer != null) {
                        mCoverShadowContainer.setLayoutParams(new FrameLayout.LayoutParams(mShadowLayoutWidth, mShadowLayoutHeight, Gravity.CENTER));
                    }

                } catch (Throwable err) {}

            }
        };


        // The shadow exceeds the cover by the core integers "cover_shadow_diff_x" and
        // "cover_shadow_diff_y".
        mShadowLayoutWidth = coverSize.width() + getOwner().getCore().getInteger("cover_shadow_diff_x");
        mShadowLayoutHeight = coverSize.height() + getOwner().getCore().getInteger("cover_shadow_diff_y");
        changeShadow.run();

        if (mCoverImageView != null) {
            mCoverImageView.setLayoutParams(new FrameLayout.LayoutParams(coverSize.width(), coverSize.height(), Gravity.CENTER));
        }

        if (mSummaryView != null) {
            // The summary is min(content width, content height / 1.3) wide and as tall as the
            // content; content 300x500 gives min(300, 384.6), so 300x500.
            mSummaryView.setLayoutParams(new FrameLayout.LayoutParams(Math.round(Math.min(targetWidth - getPaddingLeft() - getPaddingRight(), (targetHeight - getPaddingTop() - getPaddingBottom()) / 1.3f)), targetHeight - getPaddingTop() - getPaddingBottom(), Gravity.CENTER));
        }

        if (mProgressBarContainer != null) {
            // The container is 80% of the cover width and min(90% of content height, 96% of cover
            // height) tall, anchored at the top. With a 300x420 cover and 500 content height this
            // is 240 by min(450, 403) = 403, in integer arithmetic.
            mProgressBarContainer.setLayoutParams(new FrameLayout.LayoutParams(coverSize.width() * 8/10, Math.min((targetHeight - getPaddingTop() - getPaddingBottom()) * 9/10, coverSize.height() * 96 / 100), Gravity.CENTER_HORIZONTAL | Gravity.TOP));
            mProgressBarContainer.bringToFront();

            if (mProgressBarView != null) {
                // The bar is min(16, 2% of content height) tall at the container's bottom; 500
                // gives 10.
                mProgressBarView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.min(16, (targetHeight - getPaddingTop() - getPaddingBottom()) * 2 / 100), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
            }
        }

        if (mTagContainer != null) {
            // The container matches the cover, plus one pixel of width for any definition other
            // than HD.
            mTagContainer.setLayoutParams(new FrameLayout.LayoutParams(coverSize.width() + (mDefinition.equals(HD) ? 0 : 1), coverSize.height(), Gravity.CENTER));
            mTagContainer.bringToFront();

            if (mTagView != null) {
                // The tag width is a quarter of the cover width, clamped to 80..150; a 300-wide
                // cover gives 75, so 80.
                mTagView.setLayoutParams(new FrameLayout.LayoutParams(Math.max(Math.min(150, coverSize.width() / 4), 80), coverSize.height(), Gravity.TOP | Gravity.RIGHT));
            }
        }

        // With the example sizes, X is 300/300 = 1.0 and Y is 500/420 ≈ 1.19.
        mCoverToSummaryScaleX = (Math.min(targetWidth - getPaddingLeft() - getPaddingRight(), (targetHeight - getPaddingTop() - getPaddingBottom()) / 1.3f) * 1.0f / coverSize.width());
        mCoverToSummaryScaleY = ((targetHeight - getPaddingTop() - getPaddingBottom()) * 1.0f / coverSize.height());

        // Listeners get the cover size before the superclass measures the children with these new
        // params.
        getOwner().emit("issue_onmeasure", this, coverSize.width(), coverSize.height());

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Returns the target state nowFlipped. It is false when an onlyIf condition blocks the flip.
     * While a flip is already running it returns !mFlipped and starts nothing.
     */
    public boolean toggleSummary(int duration, boolean onlyIfFlipped, boolean onlyIfNotFlipped) {
        boolean nowFlipped = !mFlipped;

        // If not already flipping
        if (!mFlipping) {
            // Check flipped state
            if (onlyIfFlipped && !mFlipped) {
                nowFlipped = false;

            } else if (onlyIfNotFlipped && mFlipped) {
                nowFlipped = false;

            } else {
                // Set flipping state
                mFlipping = true;

                // The progress bar is removed before turning to the summary; endAnimation restores
                // it on the way back if the download is still running.
                if (getOwner().getModelManager().isIssueBeingDownloaded((String)mData.get("mid")) && nowFlipped) {
                    hideProgressBar();
                }

                if (nowFlipped && mTagView != null) {
                    mTagView.setVisibility(INVISIBLE);
                }

                if (nowFlipped && mCoverShadowContainer != null) {
                    mCoverShadowContainer.setVisibility(INVISIBLE);
                }


                // Create flip animation
                final AnimationSet flipAnimation = new AnimationSet(false);
                Flip3dAnimation flip3d;

                // Flipping back discards the summary before the animation and shows the cover
                // again, rotating 180 to 360; flipping forward rotates 0 to 180. Both turn about
                // the cover's centre.
                if (mFlipped) {
                    if (mSummaryView != null) {
                        if (mSummaryView.getParent() != null) {
                            ((ViewGroup)mSummaryView.getParent()).removeView(mSummaryView);
                        }

                        mSummaryView.clear();
                        mSummaryView = null;
                    }

                    mCoverImageView.setVisibility(VISIBLE);
                    flip3d = new Flip3dAnimation(180, 360, mCoverImageView.getWidth() / 2, mCoverImageView.getHeight() / 2);

                } else {
                    flip3d = new Flip3dAnimation(0, 180, mCoverImageView.getWidth() / 2, mCoverImageView.getHeight() / 2);
                }

                flip3d.setInterpolator(new DecelerateInterpolator());
                flip3d.setDuration(duration);
                flip3d.setStartOffset(0);

                // The scale lasts 1 ms and starts at 29.25% of the duration, so the cover snaps to
                // summary size then; with 600 ms that is (int)175.5 = 175 ms, the same delay used
                // for changeLast3d.
                float toScaleX = mCoverToSummaryScaleX;
                float toScaleY = mCoverToSummaryScaleY;
                ScaleAnimation scaleAnimation;

                if (mFlipped) {
                    scaleAnimation = new ScaleAnimation(toScaleX, 1, toScaleY, 1, mCoverImageView.getWidth() / 2, mCoverImageView.getHeight() / 2);

                } else {
                    scaleAnimation = new ScaleAnimation(1, toScaleX, 1, toScaleY, mCoverImageView.getWidth() / 2, mCoverImageView.getHeight() / 2);
                }

                scaleAnimation.setDuration(1);
                scaleAnimation.setInterpolator(new LinearInterpolator());
                scaleAnimation.setStartOffset((int)(duration * 0.2925f));

                flipAnimation.addAnimation(flip3d);
                flipAnimation.addAnimation(scaleAnimation);
                // Without fill-after the cover returns to its plain transform at the end; on a
                // flip to the summary it is hidden once the summary is built.
                flipAnimation.setFillAfter(false);


                final boolean toSummary = nowFlipped;
                Runnable changeLast3d = new Runnable() {
                    public void run() {

                        // Toward the cover, the stored mColorFilter is reapplied, or the filter
                        // cleared for -1. Toward the summary, -1 is passed as a colour int, not as
                        // the no-filter marker mColorFilter uses.
                        if (!toSummary) {
                            if (mColorFilter == -1) {
                                mCoverImageView.setColorFilter(null);
                            } else {
                                mCoverImageView.setColorFilter(mColorFilter);
                            }

                        } else {
                            mCoverImageView.setColorFilter(-1);
                        }

                    }
                };

                // Create on animation end handler
                Runnable endAnimation = new Runnable() {

                    public void run() {

                        // mFlipped is inverted rather than set from toSummary.
                        mFlipping = false;
                        mFlipped = !mFlipped;

                        if (mFlipped) {
                            Runnable loadSummary = new Runnable() {
                                public void run() {
                                    // This is checked again because the view may have flipped back,
                                    // or back and over again with its summary loaded, while a
                                    // delayed load was waiting.
                                    if (mFlipped && mSummaryView == null) {
                                        // The cover is hidden once the summary exists. On
                                        // smartphone screens the summary is handed out through
                                        // "show_issue_summary" instead of being added here. If
                                        // building it throws, one retry runs 500 ms later, and
                                        // failures in that retry are dropped.
                                        try {
                                            mSummaryView = new IssueSummaryView(getOwner(), mData);
                                            mCoverImageView.setVisibility(INVISIBLE);

                                            if (getOwner().getContext().isSmartphoneScreen()) {
                                                getOwner().emit("show_issue_summary", mSummaryView);
                                            } else {
                                                addView(mSummaryView);
                                            }

                                        } catch (Throwable error) {
                                            Runnable continueLoadSummary = new Runnable() {
                                                public void run() {
                                                    if (mFlipped && mSummaryView == null) {
                                                        try {
                                                            mSummaryView = new IssueSummaryView(getOwner(), mData);
                                                            mCoverImageView.setVisibility(INVISIBLE);
                                                            if (getOwner().getContext().isSmartphoneScreen()) {
                                                                getOwner().emit("show_issue_summary", mSummaryView);
                                                            } else {
                                                                addView(mSummaryView);
                                                            }

                                                        } catch (Throwable err) {
                                                        }
                                                    }
                                                }
                                            };

                                            mHandler.postDelayed(continueLoadSummary, 500);
                                        }
                                    }
                                }
                            };

                            // A delay set through loadSummaryAfterFlip applies to this one load
                            // and is then cleared.
                            if (mLoadSummaryAfterFlip == 0) {
                                loadSummary.run();

                            } else {
                                mHandler.postDelayed(loadSummary, mLoadSummaryAfterFlip);
                                mLoadSummaryAfterFlip = 0;
                            }

                        } else {
                            // Back on the cover, the progress bar (if still downloading), the tag
                            // and the shadow are restored.
                            if (getOwner().getModelManager().isIssueBeingDownloaded((String)mData.get("mid"))) {
                                showProgressBar();
                            }

                            if (mTagView != null) {
                                mTagView.setVisibility(VISIBLE);
                            }

                            if (mCoverShadowContainer != null) {
                                mCoverShadowContainer.setVisibility(VISIBLE);
                            }
                        }

                    }
                };

                // Duration 0 skips animation and runs the tint change and the end handler
                // immediately; otherwise the listener runs the end handler and the handler posts
                // the tint change at 29.25%.
                if (duration > 0) {
                    flipAnimation.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationEnd(Animation animation) {
                            endAnimation.run();
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationStart(Animation animation) {
                        }
                    });

                    mCoverImageView.startAnimation(flipAnimation);
                    mHandler.postDelayed(changeLast3d, (int)(duration * 0.2925f));

                } else {
                    changeLast3d.run();
                    endAnimation.run();
                }
            }
        }

        return nowFlipped;
    }

    /**
     * Uses the cover view's current size, which is 0x0 before its first layout.
     */
    public Rect getCoverSize() {
        return getCoverSize(mCoverImageView.getWidth(), mCoverImageView.getHeight());
    }

    /**
     * Fits a w:h box into maxWidth x maxHeight by the smaller scale; w is fixed at 100000 so
     * rounding h barely changes the ratio. Ratio 1.4 and 300x500 give s = min(0.003, 0.00357) =
     * 0.003, so 300x420.
     */
    public Rect getCoverSize(int maxWidth, int maxHeight) {
        int w = 100000;
        int h = Math.round(w * mCoverRatio);

        float s = Math.min((maxWidth * 1f) / w, (maxHeight * 1f) / h);

        return new Rect(0, 0, Math.round(w * s), Math.round(h * s));
    }

    public Map<String, Object> getData() {
        return mData;
    }

    /**
     * mData becomes null, so methods that read it, such as reload or computeCoverRatio, need
     * update to supply data first.
     */
    public void clear() {
        mCoverImageView.clear();
        mData = null;

        if (mSummaryView != null) {
            if (mSummaryView.getParent() != null) {
                ((ViewGroup)mSummaryView.getParent()).removeView(mSummaryView);
            }

            mSummaryView.clear();
            mSummaryView = null;
        }
    }

    /**
     * Replaces the data and definition, refreshes the tag, then reloads the cover URL and ratio.
     */
    public void update(Map<String, Object> data, String definition) {
        mData = data;
        mDefinition = definition;

        if (mTagView != null) {
            mTagView.update();
        }

        reload();
    }

    public void computeCoverRatio() {
        mCoverRatio = getOwner().getModelManager().getIssueCoverRatio((String)mData.get("mid"));

        if (mCoverRatio == -1) {
            mCoverRatio = 1.4f;
        }
    }

    public float getCoverRatio() {
        return mCoverRatio;
    }

    public IssueTagView getTagView() {
        return mTagView;
    }

    public StandPlugin getOwner() {
        return mOwner;
    }

    /**
     * Call before a flip to the summary; the delay is used once.
     */
    public void loadSummaryAfterFlip(int duration) {
        mLoadSummaryAfterFlip = duration;
    }
}
