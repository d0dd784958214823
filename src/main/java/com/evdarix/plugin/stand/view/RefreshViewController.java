/*
 * Shows a refresh screen for the stand plugin: a spinner beside a status text, centred in an inner
 * frame layout. It also supplies a title view to the owner's top bar on request. The constructor
 * subscribes to the owner's events and binds show, hide, view requests, back presses and
 * configuration changes to the handler methods below. On show, buildView creates the refresh row
 * once and then asks the owner to rebuild its top and bottom layouts. The orientation field is
 * shared between the container's measure pass, which sizes the bottom spacers from it, and
 * onConfigurationChanged, which updates it and rebuilds while this controller is current.
 */
package com.evdarix.plugin.stand.view;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evdarix.api.view.progress.SpinnerView;
import com.evdarix.api.view.widget.ImageViewBase;
import com.evdarix.api.view.widget.Spacer;
import com.evdarix.api.view.widget.TextViewWithShadow;
import com.evdarix.plugin.application.ViewController;
import com.evdarix.plugin.core.Event;
import com.evdarix.plugin.core.ViewInfo;
import com.evdarix.plugin.stand.StandPlugin;

import java.util.ArrayList;
import java.util.HashMap;

public class RefreshViewController extends ViewController {

    /**
     * Built on the first refresh_title request and kept afterwards; the same view is also stored
     * in mSavedViews under that name.
     */
    private View titleView;

    /**
     * Views this controller has built, keyed by the name they are requested under.
     */
    private HashMap<String, View> mSavedViews = new HashMap<String, View>();

    /**
     * Inner layout added to the container in the constructor; buildView puts the refresh row into
     * it.
     */
    private FrameLayout mLayout;

    /**
     * Null until the first buildView, which relies on that null check to build the row only once.
     */
    private RelativeLayout mRefreshLayout;

    /**
     * Holds a Configuration.ORIENTATION_* value. It is seeded from the display metrics, replaced
     * on configuration changes and read while measuring.
     */
    private int mOrientation;

    // CONSTRUCTOR
    public RefreshViewController(StandPlugin owner) {
        super(owner);

        // The handlers are named as strings in the bind calls below, so each string must match a
        // public method of this class.
        this.listen(owner);

        // ENABLE STAND VIEW EVENTS
        this.bind("show_controller").to("onShowController");
        this.bind("hide_controller").to("onHideController");
        this.bind("request_view").to("onRequestView");
        this.bind("back_pressed").to("onBackPressed");
        this.bind("configuration_changed").to("onConfigurationChanged");

        // ORIENTATION
        DisplayMetrics metrics = new DisplayMetrics();
        this.getContext().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A square display counts as landscape because the test is >=. For example, 1280x800 gives
        // landscape and 800x1280 gives portrait.
        this.mOrientation = (metrics.widthPixels >= metrics.heightPixels ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT);

        // CREATE LAYOUT
        this.mLayout = new FrameLayout(this.getContext());

        // CREATE CONTAINER
        this.mContainer = new FrameLayout(this.getContext()) {

            private int mParentWidth = -1, mParentHeight = -1;

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                final int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec), parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
                this.mParentWidth = parentWidth;
                this.mParentHeight = parentHeight;

                // GET VIEWS
                final Spacer leftSpacer = (Spacer)RefreshViewController.this.requestView("bottom_left_spacer");
                final Spacer rightSpacer = (Spacer)RefreshViewController.this.requestView("bottom_right_spacer");

                // COMPUTE SPACE WIDTH
                int spaceWidth = 16;
                // Spacer width starts at 16 px, and landscape adds 25% of the parent width, or 20%
                // on low-definition screens. For example, a 1280 px width gives 16 + 320 = 336 px,
                // or 16 + 256 = 272 px; portrait stays at 16.
                if(RefreshViewController.this.mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if(!RefreshViewController.this.getOwner().getContext().hasLowDefinition()) spaceWidth += Math.round((double)parentWidth * 0.25);
                    else spaceWidth += Math.round((double)parentWidth * 0.20);
                }

                // The left spacer gets an extra 2.5% of the width only when spaceWidth grew past
                // 16. At 1280 px it becomes 336 + 32 = 368 px, while the right spacer stays at
                // 336.
                if(leftSpacer != null) leftSpacer.setWidth(spaceWidth + (spaceWidth > 16 ? (int)Math.round((double)parentWidth * 0.025) : 0));
                if(rightSpacer != null) rightSpacer.setWidth(spaceWidth);

                // CALL SUPER IMPLEMENTATION
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };

        // ADD THE LAYOUT TO THE CONTAINER
        this.getContainer().addView(this.mLayout);
        // Keeps the inner layout above any other child the container holds.
        this.mLayout.bringToFront();
    }

    /**
     * Narrows the owner to StandPlugin; the constructor accepts only a StandPlugin.
     */
    @Override
    public StandPlugin getOwner() {
        return (StandPlugin)super.getOwner();
    }

    /**
     * The container is the FrameLayout subclass created in the constructor, so this cast holds.
     */
    @Override
    public FrameLayout getContainer() {
        return (FrameLayout)super.getContainer();
    }

    // ********** EVENTS ********** //
    public View onRequestView(Event e) {
        // An event that another handler already answered is left untouched, and no view is
        // returned.
        if(e.consumed) return null;

        // GET ARGUMENTS
        final String name = (String)e.params[0];

        // CHECK NAME
        if(name.equals("refresh_title") && this.titleView == null) {
            final String title = this.getOwner().getCore().getString("catalog_top_layout_title");

            // A title starting with asset: is shown as an image scaled to fit, with 150 px side
            // padding on smartphones. Any other string becomes bold white text with a black
            // shadow, at 16 dip on smartphones and 28 dip otherwise.
            if(title.startsWith("asset:")) {
                final ImageViewBase logoView = new ImageViewBase(this.getOwner(), title, ImageView.ScaleType.FIT_CENTER);
                if(this.getContext().isSmartphoneScreen()) logoView.setPadding(150, 0, 150, 0);

                this.titleView = logoView;
            } else {
                final TextViewWithShadow textView = new TextViewWithShadow(this.getContext());
                textView.setShadowColor(Color.BLACK);
                textView.setShadowPosition(0, -2);
                textView.setText(title);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.getContext().isSmartphoneScreen() ? 16 : 28);
                textView.setTextColor(Color.WHITE);
                textView.setTypeface(Typeface.DEFAULT_BOLD);

                this.titleView = textView;
            }

            // SAVE THE VIEW
            this.mSavedViews.put(name, this.titleView);
        }

        // Only the names built here are answered, from the saved views.
        final View view = this.mSavedViews.get(name);
        // A found view marks the event consumed, so later handlers that check consumed skip it. An
        // unknown name leaves the event as it was and returns null.
        if(view != null) e.consumed = true;
        return view;
    }

    // ********** IMPLEMENTATION ********** //
    @Override
    public ViewInfo[] getTopLayoutViewList() {
        // The top bar holds only the title, centred. Its view is produced by onRequestView under
        // the same name.
        final ArrayList<ViewInfo> viewInfos = new ArrayList<ViewInfo>();

        viewInfos.add(new ViewInfo("refresh_title", "center"));

        // CONVERT THE ARRAY_LIST INTO ARRAY
        return viewInfos.toArray(new ViewInfo[viewInfos.size()]);
    }

    @Override
    public ViewInfo[] getBottomLayoutViewList() {
        // The bottom bar has no views, so an empty array is returned.
        final ArrayList<ViewInfo> viewInfos = new ArrayList<ViewInfo>();

        // CONVERT THE ARRAY_LIST INTO ARRAY
        return viewInfos.toArray(new ViewInfo[viewInfos.size()]);
    }

    @Override
    public String getBackgroundImage() {
        return this.getOwner().getCatalogBackgroundImage();
    }

    @Override
    public int getTopLayoutHeight() {
        return this.getOwner().getAppTopLayoutHeight();
    }

    @Override
    public int getBottomLayoutHeight() {
        return this.getOwner().getAppBottomLayoutHeight();
    }

    /**
     * The refresh row is built on the first call only, but every call rebuilds the owner's top and
     * bottom layouts. A rebuild after a rotation therefore keeps the existing row.
     */
    public void buildView() {

        if(this.mRefreshLayout == null) {

            // CREATE THE LAYOUT
            this.mRefreshLayout = new RelativeLayout(this.getContext());

            // CREATE SPINNER VIEW INSTANCE
            final SpinnerView spinnerView = new SpinnerView(this.getOwner().getContext(), this.getOwner().getCore().getColor("app_library_text_h1", Color.WHITE));
            // This id is the anchor for the text view's RIGHT_OF rule below; it only needs to be
            // unique inside this RelativeLayout.
            spinnerView.setId(2);
            spinnerView.setBoxSize(25, 25);
            final RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            final RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            // BUILD THE VIEW
            final TextViewWithShadow refreshTextView = new TextViewWithShadow(this.getOwner().getContext());
            refreshTextView.setShadowColor(this.getOwner().getCore().getColor("app_library_text_h1_shadow", Color.BLACK));
            refreshTextView.setTextColor(this.getOwner().getCore().getColor("app_library_text_h1", Color.WHITE));
            refreshTextView.setText("Rafraichissement du catalogue ...");
            refreshTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            refreshTextView.setShadowPosition(0, 1);
            refreshTextView.setPadding(10, 0, 0, 0);
            // SPINNER View
            boxParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            this.mRefreshLayout.addView(spinnerView, boxParams);
            // TEXT VIEW
            textViewParams.addRule(RelativeLayout.RIGHT_OF, spinnerView.getId());
            // The text sits to the right of the spinner. The whole row is then added to the inner
            // layout with wrap width, a 60 px height and centred.
            this.mRefreshLayout.addView(refreshTextView, textViewParams);

            // ADD THE REFRESH LAYOUT TO THE LAYOUT
            this.getLayout().addView(this.mRefreshLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 60, Gravity.CENTER));
        }

        // BUILD THE LAYOUTS
        this.getOwner().buildTopLayout();
        this.getOwner().buildBottomLayout();
    }

    public void onShowController(Event e) {
        // Show and hide events reach every listening controller, so each handler acts only when
        // params[0] is this instance.
        if(this != e.params[0]) return;

        //SHOW LAYOUT
        this.getOwner().emit("error", "SHOW CATALOG");

        // BUILD VIEW
        this.buildView();
    }

    public void onHideController(Event e) {
        if(this != e.params[0]) return;

        //HIDE LAYOUT
        this.getOwner().emit("error", "HIDE CATALOG");

        // RESET THE VIEW
        this.clearView();
    }

    public void clearView() {

    }

    public FrameLayout getLayout() {
        return this.mLayout;
    }

    public boolean onConfigurationChanged(Event e) {
        // Returns false and never sets consumed, so other controllers listening for the same
        // change still receive it.
        if(e.consumed) return false;

        // GET NEW CONFIGURATION
        final Configuration newConfig = (Configuration)e.params[0];

        // UPDATE THE ORIENTATION
        this.mOrientation = newConfig.orientation;

        // IF THE VIEW CONTROLLER IS SHOWED
        if(this.getOwner().getCurrentViewController() == this) {
            // Only runs while this controller is current; otherwise only the stored orientation
            // changes, and it takes effect at the next measure.
            this.clearView();

            // BUILD NEW VIEW
            this.buildView();

            // REQUEST LAYOUT
            this.getContainer().requestLayout();
        }

        return false;
    }

    public boolean onBackPressed(Event e) {
        // While the owner's current screen is refresh, the back press is consumed and true is
        // returned. Otherwise the event passes on and false is returned.
        if(e.consumed) return false;

        // IF VIEW CONTROLLER SHOWN IS THE REFRESH SCREEN
        if(this.getOwner().isCurrent("refresh")) {

            this.clearView();

            // CONSUME THE EVENT
            e.consumed = true;
            return true;
        }

        return false;
    }

}
