/*
 * Overlays the tappable boxes of one magazine page on top of its PageView. If the layer has no
 * size yet, loading waits for the first layout pass. The box file is then loaded through the
 * magazine's box-file manager and read on a background task. The BoxView children are built and
 * added on the magazine's handler, followed by a short alpha flash. onLayout maps each box from
 * page units to pixels using the layer's size, while tap and long-press hit tests use the
 * displayed image size. mBoxViews is shared by all these paths and is filled only inside the
 * runnable posted to that handler.
 */
package com.evdarix.plugin.reader.view.magazine;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.evdarix.api.task.TaskUtil;
import com.evdarix.api.util.format.ExceptionFormatter;
import com.evdarix.api.util.log.MLLog;
import com.evdarix.api.util.view.ViewUtils;
import com.evdarix.plugin.reader.model.boxes.Box;
import com.evdarix.plugin.reader.model.boxes.BoxFile;

import java.util.ArrayList;

/**
 * The only constructor takes a PageView, so this view cannot be inflated from XML; the
 * ViewConstructor lint warning is suppressed for that reason.
 */
@SuppressLint("ViewConstructor")
public class BoxLayerView extends FrameLayout {

    // logging
    protected static final String TAG = "MLReader";

    /**
     * Box data for this page; it stays null until the background task in the loader callback
     * fetches it.
     */
    protected BoxFile mBoxFile;

    /**
     * Owning page: its page size is the coordinate space of every Box, and its parent chain leads
     * to the magazine controller.
     */
    protected PageView mPageView;

    /**
     * Pending loader, set by the constructor when the layer has no size yet; onLayout starts it
     * once and then clears it.
     */
    protected Runnable mOnLayoutRunnable = null;

    /**
     * One BoxView per Box, in box-file order; the tap and long-press handlers test later entries
     * first, so a later box wins where boxes overlap.
     */
    protected ArrayList<BoxView> mBoxViews = new ArrayList<BoxView>();

    public BoxLayerView(PageView parent) {
        super(parent.getContext());

        // Clipping is turned off on this layer and on the page, and the ViewUtils call gets false
        // for the page's parents, so box icons that BoxView places outside a box's bounds are
        // drawn rather than cut off.
        setClipChildren(false);
        setClipToPadding(false);

        mPageView = parent;
        mPageView.setClipChildren(false);
        mPageView.setClipToPadding(false);
        ViewUtils.clipChildrenToAllParent(parent, false);

        // The layer stays hidden until its boxes exist; the posted runnable makes it visible right
        // before the flash starts.
        setVisibility(View.INVISIBLE);

        final BoxLayerView boxLayer = this;

        // Callback handed to loadBoxFileForPage. When it fires, it reads the box file on a
        // background task. It then posts view creation to the magazine's handler, because child
        // views are built and added there.
        final Runnable onLayoutRun = new Runnable() {
            @Override
            public void run() {
                TaskUtil.executeAsync(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A failure in this lookup or in the calls before the post is logged
                            // as a warning and leaves the layer empty; exceptions thrown later
                            // inside the posted runnable are outside this catch.
                            mBoxFile = mPageView.getGroupView().getMagazineView().getManagerBoxFile().getBoxFileForPage(mPageView.getPage());
                            // Boxes with an icon are kept here instead of being added at once;
                            // they take no part in the flash.
                            final ArrayList<BoxView> boxViewsNotFlash = new ArrayList<BoxView>();
                            mPageView.getGroupView().getMagazineView().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    for (Box box : mBoxFile.getBoxes()) {
                                        BoxView boxView = new BoxView(boxLayer, box);
                                        mBoxViews.add(boxView);

                                        if (!box.haveIcon()) {
                                            addView(boxView);
                                        } else {
                                            boxViewsNotFlash.add(boxView);
                                        }
                                    }
                                    setVisibility(View.VISIBLE);
                                    // les boxes avec icone ne sont ajoutees qu'a la fin du clignotement
                                    AnimationSet flash = new AnimationSet(false);

                                    // AnimationSet(false) lets each alpha keep its own linear
                                    // interpolator. The two alphas run back to back on the whole
                                    // layer: the fade-in runs from 100 to 250 ms and the fade-out
                                    // from 250 to 500 ms, so onAnimationEnd fires at about 500 ms.
                                    AlphaAnimation anTransparent = new AlphaAnimation(0f, 1.0f);
                                    anTransparent.setInterpolator(new LinearInterpolator());
                                    anTransparent.setDuration(150);
                                    anTransparent.setStartOffset(100);

                                    AlphaAnimation anGrey = new AlphaAnimation(1.0f, 0.0f);
                                    anGrey.setInterpolator(new LinearInterpolator());
                                    anGrey.setDuration(250);
                                    anGrey.setStartOffset(250);

                                    flash.addAnimation(anTransparent);
                                    flash.addAnimation(anGrey);

                                    flash.setAnimationListener(new Animation.AnimationListener() {

                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            // Once the flash is over, every box drops its tint.
                                            // The held-back icon boxes also get a transparent
                                            // background and are only now added to the layer.
                                            for (BoxView boxView : mBoxViews) {
                                                boxView.onLayerFadeFinished();
                                            }
                                            for (BoxView boxViewNotFlash : boxViewsNotFlash) {
                                                boxViewNotFlash.setBackgroundColor(Color.TRANSPARENT);
                                                addView(boxViewNotFlash);
                                            }
                                        }
                                    });

                                    startAnimation(flash);
                                }
                            });
                        } catch (Throwable e) {
                            MLLog.w(TAG, ExceptionFormatter.getStackTrace(e));
                        }
                    }
                });
            }
        };

        // A layer that already has a size loads at once; otherwise the loader is stored and a
        // layout is requested, and onLayout starts it.
        if (getWidth() != 0 && getHeight() != 0) {
            // trigger the drawing
            MLLog.i(TAG, "init NOW");
            mPageView.getGroupView().getMagazineView().getManagerBoxFile().loadBoxFileForPage(mPageView.getPage(), onLayoutRun);
        } else {
            MLLog.i(TAG, "init at LAYOUT");
            // wait for the layout pass
            mOnLayoutRunnable = onLayoutRun;
            requestLayout();
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The field is cleared before the load starts, so later layout passes never start a second
        // load of the box file.
        if (mOnLayoutRunnable != null) {
            MLLog.i(TAG, "mOnLayoutRunnable.run()");
            Runnable runnable = mOnLayoutRunnable;
            mOnLayoutRunnable = null;
            mPageView.getGroupView().getMagazineView().getManagerBoxFile().loadBoxFileForPage(mPageView.getPage(), runnable);
        }

        // Scale from page units to pixels. A page 1000 units wide, laid out 500 px wide, gives sX
        // = 0.5, so a box at x 200 with width 100 spans round(100) to round(150) px.
        float w = (r - l);
        float h = (b - t);

        float sX = w / mPageView.getPage().getWidth();
        float sY = h / mPageView.getPage().getHeight();

        for (BoxView boxView : mBoxViews) {
            Box box = boxView.getBox();

            // BoxView.onLayout reads these ratios to scale its icon offsets, so they are set
            // before the box's layout call below.
            boxView.xIconRatio = sX;
            boxView.yIconRatio = sY;

            boxView.layout(
                    Math.round(box.getX() * sX),
                    Math.round(box.getY() * sY),
                    Math.round((box.getX() + box.getWidth()) * sX),
                    Math.round((box.getY() + box.getHeight()) * sY));
        }
    }

    /**
     * Hit-tests the tap against boxes from last to first and returns the first matching box's
     * answer, or false if none contains the point. Bounds are scaled by the displayed image size,
     * not the layer size; left and top edges are inclusive, right and bottom exclusive.
     */
    public boolean onSingleTapConfirmed(float x, float y) {
        float w = mPageView.getLdPageView().getDisplayedImageWidth();
        float h = mPageView.getLdPageView().getDisplayedImageHeight();

        float sX = w / mPageView.getPage().getWidth();
        float sY = h / mPageView.getPage().getHeight();

        int len = mBoxViews.size();
        for (int i = len - 1; i >= 0; i--) {
            BoxView boxView = mBoxViews.get(i);

            Box box = boxView.getBox();
            IconBoxView iconBoxView = boxView.getIcon();
            // Boxes with a visible icon are skipped here; for those, the icon's own touch listener
            // calls BoxView.onSingleTapConfirmed on touch up.
            if (iconBoxView == null || iconBoxView.getVisibility() == View.INVISIBLE) {
                if (x >= Math.round(box.getX() * sX) &&
                        y >= Math.round(box.getY() * sY) &&
                        x < Math.round((box.getX() + box.getWidth()) * sX) &&
                        y < Math.round((box.getY() + box.getHeight()) * sY)) {
                    return boxView.onSingleTapConfirmed();
                }
            }

        }
        return false;
    }

    /**
     * Returns a copy as an array, so callers such as BoxView.getSimilar iterate a snapshot rather
     * than the live list.
     */
    protected BoxView[] getBoxViews() {
        return mBoxViews == null ? new BoxView[0] : mBoxViews.toArray(new BoxView[mBoxViews.size()]);
    }

    protected PageView getPageView() {
        return mPageView;
    }

    /**
     * Uses the same reverse-order, displayed-image-scaled hit test as a tap, but considers every
     * box whether or not its icon is showing.
     */
    public boolean onLongPress(float x, float y) {
        float w = mPageView.getLdPageView().getDisplayedImageWidth();
        float h = mPageView.getLdPageView().getDisplayedImageHeight();

        float sX = w / mPageView.getPage().getWidth();
        float sY = h / mPageView.getPage().getHeight();

        int len = mBoxViews.size();
        for (int i = len - 1; i >= 0; i--) {
            BoxView boxView = mBoxViews.get(i);

            Box box = boxView.getBox();

            if (x >= Math.round(box.getX() * sX) &&
                    y >= Math.round(box.getY() * sY) &&
                    x < Math.round((box.getX() + box.getWidth()) * sX) &&
                    y < Math.round((box.getY() + box.getHeight()) * sY)) {
                return boxView.onLongPress();
            }
        }
        return false;
    }

    /**
     * Starts each box's fade-out; the boxes remain children of the layer and entries of mBoxViews.
     */
    protected void disposeBoxes() {
        for (BoxView boxView : mBoxViews) {
            boxView.dispose();
        }
    }

    /**
     * Releases each box's icon image; boxes without an icon are left untouched.
     */
    public void clear() {
        for (BoxView boxView : mBoxViews) {
            boxView.clear();
        }
    }
}
