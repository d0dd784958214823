/*
 * Draws one page box as a tinted rectangle inside BoxLayerView and acts on it when tapped. Tapping
 * an article box first highlights it and every box sharing its href. One second later, the
 * magazine controller opens the article, jumps to a page for reader links, or opens an enrichment.
 * Non-article boxes with an icon may get an IconBoxView, which is centred in the box and shifted
 * by icon offsets scaled with the ratios BoxLayerView writes before layout. The tint is cleared by
 * the layer's flash and by dispose, and restored by highlight.
 */
package com.evdarix.plugin.reader.view.magazine;

import android.graphics.Color;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.api.util.format.Variables;
import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.reader.ReaderApp;
import com.evdarix.plugin.reader.model.boxes.Box;

import java.io.File;
import java.util.ArrayList;

public class BoxView extends FrameLayout {

    // logging
    protected static final String TAG = "MLReader";

    private BoxLayerView mLayerView;

    private Box mBox;
    /**
     * Background tint set at creation; highlight puts it back after it has been cleared.
     */
    private int mColor = 0x66999999;

    /**
     * Page-to-pixel scales written by BoxLayerView.onLayout; they scale the icon offsets and stay
     * 0 until that has run.
     */
    public float xIconRatio;
    public float yIconRatio;

    /**
     * Icon edge in pixels, set in addIcon: round(144 × 0.5) = 72.
     */
    private int iconBoxViewSize;
    /**
     * Margin in pixels added around the icon on every side when it is laid out, and passed to
     * IconBoxView as its inset.
     */
    private final int enlargeZone = 5;

    protected BoxView(BoxLayerView parent, Box box) {
        super(parent.getContext());

        setClipChildren(false);
        setClipToPadding(false);

        mLayerView = parent;
        mBox = box;

        setBackgroundColor(mColor);


        // Article boxes never get an icon, whatever haveIcon reports.
        if (!box.getType().equals("article")) {
            if (box.haveIcon()) {
                addIcon();
            }
        }
    }

    private IconBoxView icon;

    public IconBoxView getIcon() {
        return icon;
    }

    /**
     * Runs the path through Variables.map with the point_of_sale name and the activity's
     * point_of_sale string; the context must be an ActivityBase, or the cast throws.
     */
    public String getPath(String path) {
        return Variables.map(path, "point_of_sale", ((ActivityBase) getContext()).getString("point_of_sale"));
    }

    protected void onLayerFadeFinished() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    protected BoxLayerView getLayerView() {
        return mLayerView;
    }

    protected Box getBox() {
        return mBox;
    }

    /**
     * Always returns true, so the tap is consumed. The action itself is posted on the controller's
     * handler 1000 ms later, after the 200 ms highlight fade has finished.
     */
    protected boolean onSingleTapConfirmed() {

        if (mBox.getType().equals("article")) {
            highlight();
            BoxView[] similarBoxViews = getSimilar();
            for (BoxView boxView : similarBoxViews) {
                boxView.highlight();
            }
        }

        final MagazineViewController magazineView = mLayerView.getPageView().getGroupView().getMagazineView();
        final BoxView view = this;

        magazineView.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // For a link that starts with the reader scheme, the last '/' segment is parsed as
                // the page number, so an href ending in /12 goes to page 12. A non-numeric segment
                // throws NumberFormatException.
                String boxType = view.getBox().getType();
                if (boxType.equals("article")) {
                    magazineView.loadArticleFromBox(view.getBox());
                } else if (boxType.equals("link")) {
                    String source = view.getBox().getHref();
                    if (source.startsWith("evdarix://reader")) {

                        String[] parts = source.split("/");
                        source = parts[parts.length - 1];

                        int pageTo = Integer.valueOf(source);
                        magazineView.goToPage(pageTo);

                    } else {
                        magazineView.openEnrichment(view);
                    }
                } else {
                    magazineView.openEnrichment(view);
                }
            }
        }, 1000);

        return true;
    }

    /**
     * Collects every box on the same layer whose href equals this box's, this box included, from a
     * snapshot of the layer's list.
     */
    protected BoxView[] getSimilar() {
        ArrayList<BoxView> similar = new ArrayList<BoxView>();
        String boxHref = mBox.getHref();
        for (BoxView boxView : mLayerView.getBoxViews()) {
            if (boxHref.equals(boxView.getBox().getHref())) {
                similar.add(boxView);
            }
        }
        return similar.toArray(new BoxView[similar.size()]);
    }

    /**
     * No long-press action: returning false leaves the gesture unconsumed.
     */
    protected boolean onLongPress() {
        return false;
    }

    /**
     * Fades the box out over 200 ms and then clears its tint. Because fillAfter is false, the view
     * is drawn at full alpha again afterwards, with only the background now transparent.
     */
    protected void dispose() {
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(200);
        fadeOut.setInterpolator(new LinearInterpolator());
        fadeOut.setFillAfter(false);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setBackgroundColor(Color.TRANSPARENT);
            }
        });
        startAnimation(fadeOut);
    }

    /**
     * Puts the tint back when the animation starts and fades the whole box in over 200 ms; nothing
     * clears the tint afterwards.
     */
    protected void highlight() {
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(200);
        fadeIn.setInterpolator(new LinearInterpolator());
        fadeIn.setFillAfter(false);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                setBackgroundColor(mColor);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        startAnimation(fadeIn);
    }

    /**
     * Starts from a bundled asset named after the box type, and all types containing "video" share
     * one asset pair. If the box's own icon file exists in the product's resources folder and its
     * source is non-null, that file is used for both the normal and the highlight state.
     */
    private void addIcon() {

        File file = null;

        // Si l'origin de l'icone est local (pas de http)
        if (!mBox.getHref().contains("http") && !mBox.getHref().contains("https")) {
            // On verifie que le fichier existe horscom
            file = new File(((ReaderApp) getContext()).getProduct().getUri().getPath() + "/resources/");
            if (!file.exists()) {
                // si pas HORSCOM return
                return;
            }
        } // Sinon l'icone est distante

        // on initialise un chemin par défaut vers l'icone
        String pathToIcon = "asset:evdarix/icon_" + mBox.getType() + ".png";
        String pathToIconHighlight = "asset:evdarix/icon_" + mBox.getType() + "_highlight.png";

        if (mBox.getType().contains("video")) {
            pathToIcon = "asset:evdarix/icon_video.png";
            pathToIconHighlight = "asset:evdarix/icon_video_highlight.png";
        }

        // si il existe HORSCOM le chemin est prioritaire
        File defaultIcon = new File(((ReaderApp) getContext()).getProduct().getUri().getPath() + "/resources/" + mBox.getIconBitmapSource());
        if (defaultIcon.exists()) {
            if (mBox.getIconBitmapSource() != null) {
                pathToIcon = defaultIcon.getPath();
                pathToIconHighlight = pathToIcon;
            }
        }

        float scale = 0.5f;
        if (!((ActivityBase) getContext()).is1024Tab() && ((ActivityBase) getContext()).isSmartphoneScreen()) {
        }

        icon = new IconBoxView(((ReaderApp) getContext()).getOwner(), pathToIcon, pathToIconHighlight, ImageView.ScaleType.FIT_CENTER, enlargeZone);


        // With scale 0.5 the icon is 72 px square; the left gravity is only a default, since
        // onLayout places the icon explicitly.
        iconBoxViewSize = Math.round(144.0f * scale);
        addView(icon, new android.widget.FrameLayout.LayoutParams(
                iconBoxViewSize,
                iconBoxViewSize,
                Gravity.LEFT));

        icon.bringToFront();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centres the icon with integer halves, shifts it by the scaled offsets and widens it by
        // enlargeZone on each side. A 200×100 box with zero offsets gives pos (64, 14), so the
        // icon spans 59..141 horizontally and 9..91 vertically.
        super.onLayout(changed, l, t, r, b);

        if (icon != null) {
            float posXIcon = (getWidth() / 2 - iconBoxViewSize / 2);
            float posYIcon = (getHeight() / 2 - iconBoxViewSize / 2);

            icon.layout(
                    Math.round(posXIcon + mBox.getIconOffsetLeft() * xIconRatio) - enlargeZone,
                    Math.round(posYIcon + mBox.getIconOffsetTop() * yIconRatio) - enlargeZone,
                    Math.round(posXIcon + mBox.getIconOffsetLeft() * xIconRatio + iconBoxViewSize) + enlargeZone,
                    Math.round(posYIcon + mBox.getIconOffsetTop() * yIconRatio + iconBoxViewSize) + enlargeZone);

            // The params are set to at least the icon's far edge, without enlargeZone;
            // BoxLayerView still lays the box out from its box bounds.
            setLayoutParams(new LayoutParams(
                    Math.max(r - l, Math.round(posXIcon + mBox.getIconOffsetLeft() * xIconRatio + iconBoxViewSize)),
                    Math.max(b - t, Math.round(posYIcon + mBox.getIconOffsetTop() * yIconRatio + iconBoxViewSize))));
        }
    }

    /**
     * Recycles the icon's bitmap if one is loaded, then clears the image; boxes without an icon do
     * nothing.
     */
    public void clear() {
        if (getIcon() != null) {
            if (getIcon().getImage().getImageBitmap() != null) {
                getIcon().getImage().getImageBitmap().recycle();
            }
            getIcon().getImage().clear();
        }
    }
}
