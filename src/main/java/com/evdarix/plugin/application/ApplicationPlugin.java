/*
 * Builds and runs the screen of a plugin-based Android activity as one stack of views. The
 * activity's content is a root frame. Bottom to top it holds a background image, a vertical
 * column, a top-layer frame and two overlay frames. The column is a top bar, the active
 * controller's area and a bottom bar. Controllers are registered under string keys, and show()
 * swaps one in: it sets the background, rebuilds both bars from the controller's view list and
 * fires events. Bar views are reused across rebuilds when name and location match; otherwise they
 * come from "request_view" listeners. Dialog popups are tracked by key and dismissed through a
 * handler post.
 */
package com.evdarix.plugin.application;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evdarix.api.util.image.ImageUtil;
import com.evdarix.api.view.widget.ImageViewBase;
import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.core.Event;
import com.evdarix.plugin.core.Plugin;
import com.evdarix.plugin.core.ViewInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class ApplicationPlugin extends Plugin {
    /**
     * Registered controllers by key; mCurrentKey selects the displayed one and stays null until
     * the first successful show().
     */
    protected HashMap<String, ViewController> mControllers;
    protected String mCurrentKey;

    /**
     * Bar entries placed by the last rebuild, kept so the next rebuild can reuse views with the
     * same name and location.
     */
    protected ArrayList<ViewInfo> mTopLayoutViewStructure;
    protected ArrayList<ViewInfo> mBottomLayoutViewStructure;

    protected LinearLayout mLayout;
    private FrameLayout mTopLayout;
    protected FrameLayout mControllerLayout;
    private FrameLayout mBottomLayout;
    private RelativeLayout mTopChildrenLayout;
    private RelativeLayout mBottomChildrenLayout;
    private FrameLayout mAppContainer;
    private ImageViewBase mBackgroundView;
    private FrameLayout mTopLayerContainer;
    private FrameLayout mOverlayWithTopVisibleContainer;
    private FrameLayout mOverlayContainer;
    /**
     * Per popup key, the runnable that dismisses that popup; an entry exists only while the popup
     * is considered open.
     */
    private HashMap<String, Runnable> mPopupViews;
    protected Handler mHandler;

    public ApplicationPlugin(ActivityBase context) {
        super(context);

        mControllers        = new HashMap<>();
        mCurrentKey         = null;

        mTopLayoutViewStructure     = new ArrayList<>();
        mBottomLayoutViewStructure  = new ArrayList<>();

        mPopupViews         = new HashMap<>();
        // Bound to the looper of the constructing thread, so posted popup dismissals run there on
        // a later loop pass.
        mHandler            = new Handler();

        mAppContainer = new FrameLayout(context) {
            // The last measure specs, cached so the no-argument onMeasure overload can repeat the
            // onContainerMeasure hook without a new measure pass.
            private int mWidthMeasureSpec;
            private int mHeightMeasureSpec;

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                mWidthMeasureSpec   = widthMeasureSpec;
                mHeightMeasureSpec  = heightMeasureSpec;
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // Runs after the frame has measured its children, so a subclass hook sees children
                // measured with these specs.
                ApplicationPlugin.this.onContainerMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            protected void onMeasure() {
                ApplicationPlugin.this.onContainerMeasure(mWidthMeasureSpec, mHeightMeasureSpec);
            }
        };
        context.setContentView(mAppContainer);

        mBackgroundView = new ImageViewBase(this, null, ImageView.ScaleType.CENTER_CROP);
        mAppContainer.addView(mBackgroundView);

        // The column computes bar heights and background bitmap limits in its own measure pass,
        // before measuring children.
        mLayout = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                //retrieve size
                int lWidth = MeasureSpec.getSize(widthMeasureSpec);
                int lHeight = MeasureSpec.getSize(heightMeasureSpec);

                //retrieve top & bottom layouts height
                int lTopHeight = ApplicationPlugin.this.getCurrentViewController().getTopLayoutHeight();
                // Both bar heights come from the current controller, so a controller must be shown
                // before the first measure pass, or getCurrentViewController() is null here. The
                // middle area gets what is left: a 1920 px tall spec with a 150 top and a 120
                // bottom bar leaves 1650.
                int lBottomHeight = ApplicationPlugin.this.getCurrentViewController().getBottomLayoutHeight();

                //configure background image
                if (ApplicationPlugin.this.mBackgroundView != null) {
                    String lImage = ApplicationPlugin.this.mBackgroundView.getSource();

                    if (lImage != null) {
                        Rect lRect = ImageUtil.getImageSize(this.getContext(), lImage);

                        // Caps the bitmap on the side where the image is relatively smaller. For
                        // example, a 500x1000 image (ratio 0.5) in a 1920x1080 area (1.78) gets a
                        // 1920 width cap. A 1000x500 image (2.0) in 1080x1920 (0.56) gets a 1920
                        // height cap.
                        if ((1.0F * lRect.width()) / lRect.height() < (1.0F * lWidth) / lHeight) {
                            ApplicationPlugin.this.mBackgroundView.setMaximumBitmapWidth(lWidth);
                        } else {
                            ApplicationPlugin.this.mBackgroundView.setMaximumBitmapHeight(lHeight);
                        }
                        ApplicationPlugin.this.mBackgroundView.setSource(lImage);
                        // Re-setting the source and refreshing only on a size change lets repeated
                        // measure passes avoid reloading the bitmap.
                        ApplicationPlugin.this.mBackgroundView.refreshBitmapIfSizeChanged();
                    }
                }

                //configure top layout background color and size
                ApplicationPlugin.this.mTopLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, lTopHeight));
                int lTopColor = ApplicationPlugin.this.getCore().getColor("app_top_layout_background_color");
                ApplicationPlugin.this.mTopLayout.setBackgroundColor(lTopColor);

                //configure controller layout size
                ApplicationPlugin.this.mControllerLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, lHeight - lTopHeight - lBottomHeight));

                //configure bottom layout background color and size
                ApplicationPlugin.this.mBottomLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, lBottomHeight));
                int lBottomColor = ApplicationPlugin.this.getCore().getColor("app_bottom_layout_background_color");
                ApplicationPlugin.this.mBottomLayout.setBackgroundColor(lBottomColor);

                // The children's layout params are replaced first, so this same pass measures the
                // bars and the middle area at their new heights.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        this.mLayout.setOrientation(LinearLayout.VERTICAL);
        mAppContainer.addView(this.mLayout);
        // Each bringToFront moves a child to the end of the frame's list. Adding and raising in
        // this order stacks background, column, top layer, top-visible overlay and overlay, from
        // bottom to top.
        mLayout.bringToFront();

        mTopLayout = new FrameLayout(context);
        mControllerLayout = new FrameLayout(context);
        mBottomLayout = new FrameLayout(context);

        mTopChildrenLayout = new RelativeLayout(context);
        mTopLayout.addView(mTopChildrenLayout);

        mBottomChildrenLayout = new RelativeLayout(context);
        mBottomLayout.addView(mBottomChildrenLayout);

        // The bars start at zero height; the column's onMeasure gives them their real heights.
        this.mLayout.addView(mTopLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0));

        this.mLayout.addView(mControllerLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        this.mLayout.addView(mBottomLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0));

        mTopLayerContainer = new FrameLayout(this.getContext());
        mAppContainer.addView(mTopLayerContainer);
        mTopLayerContainer.bringToFront();
        mOverlayWithTopVisibleContainer = new FrameLayout(this.getContext());
        this.getAppContainer().addView(this.mOverlayWithTopVisibleContainer);
        mOverlayWithTopVisibleContainer.bringToFront();
        mOverlayContainer = new FrameLayout(this.getContext());
        this.getAppContainer().addView(this.mOverlayContainer);
        mOverlayContainer.bringToFront();

        // Lets other plugins trigger a bar rebuild by event name without calling this class.
        bind("app_build_top_layout").to("onBuildTopLayout");
        bind("app_build_bottom_layout").to("onBuildBottomLayout");
    }

    public void onBuildTopLayout(Event e) {
        this.buildTopLayout();
    }

    public void onBuildBottomLayout(Event e) {
        this.buildBottomLayout();
    }

    /**
     * Opens a cancelable dialog holding the view, first closing any popup already open under the
     * same key. The listener is set after show() and applies to any later dismissal, including the
     * user cancelling, which removes the entry and posts a second dismiss.
     */
    public void showPopupView(final String key, final View view) {
        if (mPopupViews.containsKey(key)){
            this.hidePopupView(key);
        }

        final Dialog popup = new Dialog(getContext());
        popup.setContentView(view);
        popup.setCancelable(true);
        popup.show();
        popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ApplicationPlugin.this.hidePopupView(key);
            }
        });
        // The entry is stored after the dialog is shown; hidePopupView uses it to close the popup
        // later.
        mPopupViews.put(key, new Runnable() {
            @Override
            public void run() {
                // Every Throwable from dismiss is swallowed, so a posted dismiss of a popup that
                // is already gone does not crash the handler. Its entry is already removed, so its
                // dismiss listener goes first: it would take a newer popup's entry under the key.
                try{
                    popup.setOnDismissListener(null);
                    popup.dismiss();
                }catch (Throwable throwable) {

                }
            }
        });
    }

    /**
     * Does nothing for an unknown key. Otherwise the dismissal happens on a later handler pass,
     * not before this method returns.
     */
    public void hidePopupView(final String key){
        if (mPopupViews.containsKey(key)) {
            Runnable run = mPopupViews.get(key);
            // The key is removed before the dismiss is posted, and the posted dismiss drops the
            // popup's dismiss listener first, so the runnable runs only once.
            mPopupViews.remove(key);
            mHandler.post(run);
        }
    }

    /**
     * Empty hook for subclasses, called with the root container's specs after each of its measure
     * passes.
     */
    protected void onContainerMeasure(int widthMeasureSpec, int heightMeasureSpec){
    }

    /**
     * Goes through the reverse key lookup, so it is false when nothing is shown. If one controller
     * is mapped under several keys, the key it matches depends on HashMap iteration order.
     */
    public boolean isCurrent(String key){
        String lCurrentKey = this.getKey(this.getCurrentViewController());
        return (lCurrentKey != null) && (lCurrentKey.equals(key));
    }

    /**
     * Linear scan comparing by reference, not equals(); returns null for a controller that is not
     * registered.
     */
    public String getKey(ViewController controller){
        for (String lKey : this.mControllers.keySet()){
            if (controller == this.mControllers.get(lKey)){
                return lKey;
            }
        }
        return null;
    }

    public FrameLayout getAppContainer(){
        return this.mAppContainer;
    }

    /**
     * Overwrites any controller already under the key. Because show() ignores the current key, a
     * replacement under the current key is not put on screen until a different key is shown first.
     */
    public void map(String key, ViewController controller){
        mControllers.put(key, controller);
    }

    public void show(String key){
        // Showing the key that is already current is a no-op, so no events fire and the bars are
        // not rebuilt.
        if ((mCurrentKey == null) || (!mCurrentKey.equals(key))){
            if (!mControllers.containsKey(key)){
                // An unknown key only emits "error"; the current controller and layout stay
                // unchanged.
                this.emit("error", key + " is not a valid controller key.");
            } else {
                ViewController currentController = this.getCurrentViewController();
                // The key is switched before the rebuilds below, because they read the controller
                // through getCurrentViewController().
                mCurrentKey = key;
                ViewController newController = mControllers.get(key);

                if (currentController != null){
                    // The outgoing container is detached before the new one is added, so the
                    // middle frame holds one controller view at a time.
                    this.getControllerLayout().removeView(currentController.getContainer());
                    this.emit("hide_controller", currentController, key);
                }

                this.getControllerLayout().addView(newController.getContainer(), new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));

                // Takes the controller's image as given, including a null.
                this.getBackgroundView().setSource(newController.getBackgroundImage());

                this.buildTopLayout();
                this.buildBottomLayout();

                int lHeight = newController.getTopLayoutHeight();
                // Top padding equal to the bar height keeps views in this overlay below the top
                // bar. For example, a 150 px bar leaves the top 150 px of the screen uncovered.
                mOverlayWithTopVisibleContainer.setPadding(0, lHeight, 0, 0);

                this.emit("show_controller", newController, key);
            }
        }
    }

    /**
     * Rebuilds the top bar in two passes. The first pass orders entries by the controller's list,
     * reusing matched views and requesting the rest. The second pass adds them to the bar with
     * position rules.
     */
    public void buildTopLayout(){
        //retrieve current view list of controller
        ArrayList<ViewInfo> lNewViews = new ArrayList<>();
        // Copied into lists so the matching below can remove entries without touching the
        // controller's array or the stored structure.
        for (ViewInfo info : this.getCurrentViewController().getTopLayoutViewList()){
            lNewViews.add(info);
        }

        //duplicate top layout structure
        ArrayList<ViewInfo> lOldViews = new ArrayList<>();
        for (ViewInfo info : mTopLayoutViewStructure){
            lOldViews.add(info);
        }

        //update children layout view and view structure
        this.getTopChildrenLayout().removeAllViews();
        // Old views that find no match are dropped here, because only matched entries are added
        // back to the structure.
        mTopLayoutViewStructure.clear();

        // IDs count from 1 in list order and are only unique within this bar; the rules below
        // refer to them.
        int viewIndex = 0;
        for (ViewInfo newView : lNewViews){
            boolean added = false;
            // Removing the matched old entry and then breaking at once means the for-each never
            // continues over the changed list. Each old view is also reused at most once, so two
            // identical entries get one reused and one requested view.
            for (ViewInfo oldView : lOldViews){
                //if an old view match with the new one
                if ((oldView.name.equals(newView.name)) && (oldView.location.equals(newView.location))){
                    //keep it and add to layout
                    lOldViews.remove(oldView);
                    oldView.view.setId(++viewIndex);
                    mTopLayoutViewStructure.add(oldView);
                    added = true;
                    break;
                }
            }

            if (!added){
                //otherwise request new view and add to layout
                View view = requestView(newView.name);

                // A name no listener answers leaves no entry, so later entries take the next IDs
                // without a gap.
                if (view != null){
                    view.setId(++viewIndex);
                    mTopLayoutViewStructure.add(new ViewInfo(newView, view));
                }
            }
        }

        // Per location, the ID of the last view placed there; -1 means the next view there is the
        // first of its group.
        int lLeftLastId = -1;
        int lRightLastId = -1;
        int lCenterLeftLastId = -1;
        int lCenterRightLastId = -1;

        // A zero-size view centred in the bar is the anchor the center_left and center_right
        // chains grow from; it takes the ID after the last bar view.
        View centerPointView = new View(this.getContext());
        centerPointView.setId(++viewIndex);

        RelativeLayout.LayoutParams centerPointLayoutParams = new RelativeLayout.LayoutParams(0, 0);
        centerPointLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        this.getTopChildrenLayout().addView(centerPointView, centerPointLayoutParams);

        // Worked example: entries left A, left B and right C get IDs 1, 2 and 3, and the anchor
        // gets 4. A aligns to the parent's left, B sits right of 1, and C aligns to the parent's
        // right.
        for (ViewInfo viewInfo : mTopLayoutViewStructure){
            RelativeLayout.LayoutParams lViewLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            lViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

            // Left views chain rightwards from the left edge, and right views chain leftwards from
            // the right edge.
            if (viewInfo.location.equals("left")){
                if (lLeftLastId == -1){
                    lViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }else{
                    lViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, lLeftLastId);
                }
                lLeftLastId = viewInfo.view.getId();
                this.getTopChildrenLayout().addView(viewInfo.view, lViewLayoutParams);

            }else if (viewInfo.location.equals("right")){
                if (lRightLastId == -1){
                    lViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }else{
                    lViewLayoutParams.addRule(RelativeLayout.LEFT_OF, lRightLastId);
                }
                lRightLastId = viewInfo.view.getId();
                this.getTopChildrenLayout().addView(viewInfo.view, lViewLayoutParams);
            }else if (viewInfo.location.equals("center_left")){
                // Center-left views chain leftwards from the anchor and center-right views chain
                // rightwards, so the two groups spread out from the middle.
                if (lCenterLeftLastId == -1){
                    lViewLayoutParams.addRule(RelativeLayout.LEFT_OF, centerPointView.getId());
                }else{
                    lViewLayoutParams.addRule(RelativeLayout.LEFT_OF, lCenterLeftLastId);
                }
                lCenterLeftLastId = viewInfo.view.getId();
                this.getTopChildrenLayout().addView(viewInfo.view, lViewLayoutParams);
            }else if (viewInfo.location.equals("center_right")){
                if (lCenterRightLastId == -1){
                    lViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, centerPointView.getId());
                }else{
                    lViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, lCenterRightLastId);
                }
                lCenterRightLastId = viewInfo.view.getId();
                this.getTopChildrenLayout().addView(viewInfo.view, lViewLayoutParams);
            }else if (viewInfo.location.equals("center")){
                // Every "center" view is centred on its own, so several of them overlap. An entry
                // with any other location string stays in the structure but is not added to the
                // bar.
                lViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                this.getTopChildrenLayout().addView(viewInfo.view, lViewLayoutParams);
            }
        }
    }

    /**
     * Same reuse-and-place procedure as buildTopLayout, applied to the bottom bar, its children
     * layout and its own stored structure.
     */
    public void buildBottomLayout(){
        //retrieve current view list of controller
        ArrayList<ViewInfo> lNewViews = new ArrayList<>();
        for (ViewInfo info : this.getCurrentViewController().getBottomLayoutViewList()){
            lNewViews.add(info);
        }

        //duplicate bottom layout structure
        ArrayList<ViewInfo> lOldViews = new ArrayList<>();
        for (ViewInfo info : mBottomLayoutViewStructure){
            lOldViews.add(info);
        }

        //update children layout view and view structure
        this.getBottomChildrenLayout().removeAllViews();
        mBottomLayoutViewStructure.clear();

        // IDs restart at 1 here; they only need to be unique within the bottom bar's layout.
        int viewIndex = 0;
        for (ViewInfo newView : lNewViews){
            boolean added = false;
            for (ViewInfo oldView : lOldViews){
                //if an old view match with the new one
                if ((oldView.name.equals(newView.name)) && (oldView.location.equals(newView.location))){
                    //keep it and add to layout
                    lOldViews.remove(oldView);
                    oldView.view.setId(++viewIndex);
                    mBottomLayoutViewStructure.add(oldView);
                    added = true;
                    break;
                }
            }

            if (!added){
                //otherwise request new view and add to layout
                View view = requestView(newView.name);

                if (view != null){
                    view.setId(++viewIndex);
                    mBottomLayoutViewStructure.add(new ViewInfo(newView, view));
                }
            }
        }

        int lLeftLastId         = -1;
        int lRightLastId        = -1;
        int lCenterLeftLastId   = -1;
        int lCenterRightLastId   = -1;

        // Bottom bar's own zero-size centred anchor for its center_left and center_right chains.
        View centerPointView = new View(this.getContext());
        centerPointView.setId(++viewIndex);

        RelativeLayout.LayoutParams centerPointLayoutParams = new RelativeLayout.LayoutParams(0, 0);
        centerPointLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        this.getBottomChildrenLayout().addView(centerPointView, centerPointLayoutParams);

        for (ViewInfo viewInfo : mBottomLayoutViewStructure){
            RelativeLayout.LayoutParams lViewLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            lViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

            if (viewInfo.location.equals("left")){
                if (lLeftLastId == -1){
                    lViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }else{
                    lViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, lLeftLastId);
                }
                lLeftLastId = viewInfo.view.getId();
                this.getBottomChildrenLayout().addView(viewInfo.view, lViewLayoutParams);

            }else if (viewInfo.location.equals("right")){
                if (lRightLastId == -1){
                    lViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }else{
                    lViewLayoutParams.addRule(RelativeLayout.LEFT_OF, lRightLastId);
                }
                lRightLastId = viewInfo.view.getId();
                this.getBottomChildrenLayout().addView(viewInfo.view, lViewLayoutParams);
            }else if (viewInfo.location.equals("center_left")){
                if (lCenterLeftLastId == -1){
                    lViewLayoutParams.addRule(RelativeLayout.LEFT_OF, centerPointView.getId());
                }else{
                    lViewLayoutParams.addRule(RelativeLayout.LEFT_OF, lCenterLeftLastId);
                }
                lCenterLeftLastId = viewInfo.view.getId();
                this.getBottomChildrenLayout().addView(viewInfo.view, lViewLayoutParams);
            }else if (viewInfo.location.equals("center_right")){
                if (lCenterRightLastId == -1){
                    lViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, centerPointView.getId());
                }else{
                    lViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, lCenterRightLastId);
                }
                lCenterRightLastId = viewInfo.view.getId();
                this.getBottomChildrenLayout().addView(viewInfo.view, lViewLayoutParams);
            }else if (viewInfo.location.equals("center")){
                lViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                this.getBottomChildrenLayout().addView(viewInfo.view, lViewLayoutParams);
            }
        }
    }

    /**
     * Asks the "request_view" listeners for a view by name and takes the first non-null answer, in
     * the order emit returns them. It returns null when every answer is null or there are none.
     */
    public View requestView(String name)
    {
        View view = null;
        for (Object returnedView : this.emit("request_view", name)){
            if (returnedView != null)
            {
                // A non-null answer that is not a View throws ClassCastException here.
                view = (View)returnedView;
                break;
            }
        }
        return view;
    }

    /**
     * Null until a controller has been shown, since mCurrentKey starts as null.
     */
    public ViewController getCurrentViewController(){
        return mControllers.get(mCurrentKey);
    }

    public FrameLayout getOverlayContainer() {
        return this.mOverlayContainer;
    }

    /**
     * The container that show() pads by the current top bar's height.
     */
    public FrameLayout getOverlayWithTopVisibleContainer(){
        return this.mOverlayWithTopVisibleContainer;
    }

    public LinearLayout getLayout() {
        return this.mLayout;
    }

    public FrameLayout getControllerLayout() {
        return this.mControllerLayout;
    }

    public FrameLayout getTopLayerContainer() {
        return this.mTopLayerContainer;
    }

    public FrameLayout getTopLayout() {
        return this.mTopLayout;
    }

    public FrameLayout getBottomLayout() {
        return this.mBottomLayout;
    }

    public RelativeLayout getTopChildrenLayout() {
        return this.mTopChildrenLayout;
    }

    public RelativeLayout getBottomChildrenLayout() {
        return this.mBottomChildrenLayout;
    }

    public ImageViewBase getBackgroundView() {
        return this.mBackgroundView;
    }
}
