package com.evdarix.plugin.stand.view;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.api.util.image.ImageUtil;
import com.evdarix.api.view.progress.SpinnerView;
import com.evdarix.api.view.widget.ImageViewBase;
import com.evdarix.plugin.application.ApplicationPlugin;
import com.evdarix.plugin.application.ViewController;
import com.evdarix.plugin.core.Event;
import com.evdarix.plugin.stand.StandPlugin;

public class SplashScreenController extends ViewController {

    /**
     * These view fields stay null outside a build, and onMeasure skips each null one. Measuring
     * before buildView or after clearView therefore positions nothing.
     */
    private ImageViewBase mBackgroundView = null;

    private SpinnerView mIndicatorView = null;
    private FrameLayout mIndicatorContainer = null;
    /**
     * Spinner box size in px. Half of each value is added to the indicator position so that the
     * spinner centres on it.
     */
    private int mIndicatorWidth = 32, mIndicatorHeight = 32;

    private ImageViewBase mCopyrightView = null;
    private FrameLayout mCopyrightContainer = null;

    /**
     * Holds a Configuration.ORIENTATION_* value; it picks both the splash image and the fraction
     * set used in onMeasure.
     */
    private int mOrientation;

    // CONSTRUCTOR
    public SplashScreenController(ApplicationPlugin owner) {
        super(owner);

        // CREATE CONTAINER
        this.mContainer = new FrameLayout(this.getContext()){
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                final int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec), parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);

                if(SplashScreenController.this.mBackgroundView != null) {
                    final Rect bitmapSize = ImageUtil.getImageSize(this.getContext(), SplashScreenController.this.getSplashScreenPath());
                    // Compares aspect ratios. An image narrower than the parent gets its width
                    // capped to the parent width; otherwise its height is capped to the parent
                    // height. For example, a 1080x1920 image (0.5625) in a 1280x800 parent (1.6)
                    // is capped at width 1280.
                    if((1.0f * bitmapSize.width() / bitmapSize.height()) < (1.0f * parentWidth / parentHeight))
                        SplashScreenController.this.mBackgroundView.setMaximumBitmapWidth(parentWidth);
                    else SplashScreenController.this.mBackgroundView.setMaximumBitmapHeight(parentHeight);

                    // The source is set on every measure, so it follows whichever path
                    // getSplashScreenPath returns for the current orientation.
                    SplashScreenController.this.mBackgroundView.setSource(SplashScreenController.this.getSplashScreenPath());
                    SplashScreenController.this.mBackgroundView.refreshBitmapIfSizeChanged();
                }

                if(SplashScreenController.this.mIndicatorContainer != null) {
                    // The indicator container is sized rather than moved: its width and height are
                    // the fractional position plus half the box, and the spinner sits at its
                    // bottom-right. For example, X 0.5 of 1280 with a 32 px box gives width 640 +
                    // 16 = 656, so the spinner spans 624 to 656 and centres on 640.
                    float indicatorX, indicatorY;
                    if(SplashScreenController.this.mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        indicatorX = SplashScreenController.this.getOwner().getSplashScreenLandscapeIndicatorX() * parentWidth + SplashScreenController.this.mIndicatorWidth / 2;
                        indicatorY = SplashScreenController.this.getOwner().getSplashScreenLandscapeIndicatorY() * parentHeight + SplashScreenController.this.mIndicatorHeight / 2;
                    } else {
                        indicatorX = SplashScreenController.this.getOwner().getSplashScreenPortraitIndicatorX() * parentWidth + SplashScreenController.this.mIndicatorWidth / 2;
                        indicatorY = SplashScreenController.this.getOwner().getSplashScreenPortraitIndicatorY() * parentHeight + SplashScreenController.this.mIndicatorHeight / 2;
                    }

                    SplashScreenController.this.mIndicatorContainer.setLayoutParams(new LayoutParams((int)indicatorX, (int)indicatorY, Gravity.TOP | Gravity.LEFT));
                }

                if(SplashScreenController.this.mIndicatorView != null) {
                    // The fixed box pinned at BOTTOM | RIGHT is what makes the container size
                    // above land the spinner's centre on the fractional point.
                    SplashScreenController.this.mIndicatorView.setBoxSize(SplashScreenController.this.mIndicatorWidth, SplashScreenController.this.mIndicatorHeight);
                    SplashScreenController.this.mIndicatorView.setLayoutParams(new LayoutParams(SplashScreenController.this.mIndicatorWidth, SplashScreenController.this.mIndicatorHeight, Gravity.BOTTOM | Gravity.RIGHT));
                }

                float copyrightWidth = -1.0f, copyrightHeight = -1.0f, copyrightContainerHeight = -1.0f;
                if(SplashScreenController.this.mCopyrightContainer != null) {
                    if(SplashScreenController.this.mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        copyrightWidth = parentWidth;
                        copyrightHeight = SplashScreenController.this.getOwner().getSplashScreenLandscapeCopyrightHeight();
                        // Container height is the fractional Y plus the band height, with the
                        // image anchored at the bottom, so the band's top edge falls at that
                        // fraction. For example, Y 0.85 of 800 with a 40 px band gives 680 + 40 =
                        // 720, so the band spans 680 to 720.
                        copyrightContainerHeight = SplashScreenController.this.getOwner().getSplashScreenLandscapeCopyrightY() * parentHeight + copyrightHeight;
                    } else {
                        copyrightWidth = parentWidth;
                        copyrightHeight = SplashScreenController.this.getOwner().getSplashScreenPortraitCopyrightHeight();
                        copyrightContainerHeight = SplashScreenController.this.getOwner().getSplashScreenPortraitCopyrightY() * parentHeight + copyrightHeight;
                    }

                    SplashScreenController.this.mCopyrightContainer.setLayoutParams(new LayoutParams((int)copyrightWidth, (int)copyrightContainerHeight, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
                }

                if(SplashScreenController.this.mCopyrightView != null && copyrightHeight != -1.0f) {
                    SplashScreenController.this.mCopyrightView.setLayoutParams(new LayoutParams(parentWidth, Math.round(copyrightHeight), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        // Black shows wherever the background image leaves space.
        this.mContainer.setBackgroundColor(Color.BLACK);

        // GET THE CURRENT ORIENTATION
        this.mOrientation = this.getOrientationFromDisplayMetrics();

        // LISTEN EVENTS
        this.listen(owner);

        // BIND EVENTS
        this.bind("configuration_changed").to("onConfigurationChanged");
        this.bind("show_controller").to("onShowController");
        this.bind("hide_controller").to("onHideController");
    }

    // ********** EVENTS ********** //
    public boolean onConfigurationChanged(Event e) {
        // Never consumes the event and always returns false, so other listeners still see the
        // change.
        if(e.consumed) return false;

        // GET NEW CONFIGURATION
        final Configuration newConf = (Configuration)e.params[0];

        // UPDATE ORIENTATION
        this.mOrientation = newConf.orientation;

        // UPDATE BACKGROUND VIEW
        if(this.mBackgroundView != null) {
            // Re-points the background at the image for the new orientation; requestLayout then
            // reruns onMeasure, which recomputes every position.
            this.mBackgroundView.clear();
            this.mBackgroundView.setSource(this.getSplashScreenPath());
        }

        // REQUEST LAYOUT
        this.getContainer().requestLayout();

        return false;
    }

    @Override
    public StandPlugin getOwner() {
        return (StandPlugin)super.getOwner();
    }

    @Override
    public FrameLayout getContainer() {
        return (FrameLayout)super.getContainer();
    }

    public void onShowController(Event e) {
        if(this != e.params[0]) return;

        // BUILD VIEW
        this.buildView();
    }

    public void onHideController(Event e) {
        if(this != e.params[0]) return;

        // RESET THE VIEW
        this.clearView();
    }

    /**
     * Builds a new set of views on each call. The background starts with no source because
     * onMeasure assigns one from the orientation.
     */
    public void buildView() {
        // CREATE UI
        this.mBackgroundView = new ImageViewBase(this.getOwner(), null, ImageView.ScaleType.CENTER_CROP);

        this.mIndicatorView = new SpinnerView(this.getContext(), this.getOwner().getSplashScreenIndicatorColor());

        this.mIndicatorContainer = new FrameLayout(this.getContext());
        this.mIndicatorContainer.addView(this.mIndicatorView);

        this.mCopyrightView = new ImageViewBase(this.getOwner(), this.getOwner().getCopyrightImage(), ImageView.ScaleType.FIT_CENTER);

        this.mCopyrightContainer = new FrameLayout(this.getContext());
        this.mCopyrightContainer.addView(this.mCopyrightView);

        // ADD UI
        this.getContainer().addView(this.mBackgroundView);
        this.getContainer().addView(this.mCopyrightContainer);
        this.getContainer().addView(this.mIndicatorContainer);

        // FORCE CHILDREN ORDER
        this.mCopyrightContainer.bringToFront();
        this.mIndicatorContainer.bringToFront();
    }

    /**
     * Each step is guarded, so a call before buildView, or a second call, only empties the
     * container. Nulling the fields makes onMeasure skip them.
     */
    public void clearView() {
        // CLEAR UI
        if(this.mIndicatorView != null) {
            this.mIndicatorView.clear();
            this.mIndicatorView = null;
        }

        if(this.mIndicatorContainer != null) {
            this.mIndicatorContainer.removeAllViews();
            this.mIndicatorContainer = null;
        }

        if(this.mCopyrightView != null) {
            this.mCopyrightView.clear();
            this.mCopyrightView = null;
        }

        if(this.mCopyrightContainer != null) {
            this.mCopyrightContainer.removeAllViews();
            this.mCopyrightContainer = null;
        }

        if(this.mBackgroundView != null) {
            this.mBackgroundView.clear();
            this.mBackgroundView = null;
        }

        this.getContainer().removeAllViews();
    }

    public String getSplashScreenPath() {
        // Chooses by the stored orientation, not the live display, so the image changes only after
        // a configuration change updates that field.
        return (this.mOrientation == Configuration.ORIENTATION_LANDSCAPE ? this.getOwner().getSplashScreenLandscapeImage() : this.getOwner().getSplashScreenPortraitImage());
    }
}
