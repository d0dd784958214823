/*
 * Builds the library screen from the model each time it is shown, and tears it down when it is
 * hidden, reacting to events it binds on the owner. A registry of views kept for the controller's
 * lifetime answers request_view for the library button. The top bar list names the views this
 * screen places and lets other plugins extend that list. Top bar views made by the accordion
 * adapter are tracked so clearView can release each one before the accordion is removed.
 */
package com.evdarix.plugin.stand.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.api.view.widget.AccordionView;
import com.evdarix.api.view.widget.ImageViewBase;
import com.evdarix.plugin.application.ViewController;
import com.evdarix.plugin.core.Event;
import com.evdarix.plugin.core.ViewInfo;
import com.evdarix.plugin.stand.StandPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Controller for the library screen: an accordion with one bar per title that has downloaded
 * issues, and under the open bar the strip of that title's downloaded issues. It also supplies
 * the "library_button" of the top bars, which shows this screen.
 */
public class LibraryViewController extends ViewController {

    /**
     * Views made for request_view, keyed by name. They outlive buildView and clearView, so the
     * same library button instance is returned every time.
     */
    private HashMap<String, View> mSavedViews = new HashMap<String, View>();

    /**
     * Null while the screen is not built.
     */
    private AccordionView mAccordion;

    /**
     * Every top bar view the adapter has made since the last clearView; getTopBarView adds one on
     * each call.
     */
    private List<TitleTopBarView> mTitleTopBarViews = new ArrayList<TitleTopBarView>();

    // CONSTRUCTOR
    public LibraryViewController(StandPlugin owner) {
        super(owner);

        // Listening must come first. The bindings below only receive events that the owner emits.
        this.listen(owner);

        // ENABLE STAND VIEW EVENTS
        this.bind("show_controller").to("onShowController");
        this.bind("hide_controller").to("onHideController");
        this.bind("request_view").to("onRequestView");
        this.bind("configuration_changed").to("onConfigurationChanged");

        // CREATE CONTAINER
        this.mContainer = new FrameLayout(this.getContext());
    }

    @Override
    public StandPlugin getOwner() {
        return (StandPlugin)super.getOwner();
    }

    @Override
    public FrameLayout getContainer() {
        return (FrameLayout)super.getContainer();
    }

    // ********** EVENTS ********** //
    public View onRequestView(Event e) {
        // Another controller has already supplied the view, so this one leaves the event alone.
        if(e.consumed) return null;

        // GET ARGUMENTS
        final String name = (String)e.params[0];
        View view = this.mSavedViews.get(name);

        if(view == null && name.equals("library_button")) {
            // Built once and cached: the catalog's top bar asks for it too.
            view = new ImageViewBase(this.getOwner(), this.getOwner().getLibraryIconImage(), ImageView.ScaleType.CENTER_INSIDE);
            view.setPadding(8, 14, 8, 14);
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the down action switches screens; other actions return false and are
                    // left to other handlers.
                    if(event.getAction() != MotionEvent.ACTION_DOWN) return false;

                    LibraryViewController.this.getOwner().show("library");
                    return true;
                }
            });

            this.mSavedViews.put(name, view);
        }

        // Any other name leaves the event unconsumed so another controller can answer it.
        if(view != null) e.consumed = true;
        return view;
    }

    public void onShowController(Event e) {
        // Show and hide events reach every listening controller. params[0] names the target.
        if(this != e.params[0]) return;

        // buildView clears first, so showing the screen twice does not stack two accordions.
        this.buildView();
    }

    public void onHideController(Event e) {
        if(this != e.params[0]) return;

        this.clearView();
    }

    /**
     * Never consumes the change; the accordion is rebuilt only while this controller is shown.
     */
    public boolean onConfigurationChanged(Event e) {
        if(!e.consumed && this.getOwner().getCurrentViewController() == this) {
            // The accordion is dropped and recreated so its views are built again for the new
            // configuration.
            this.clearView();
            this.buildView();
            this.getContainer().requestLayout();
        }

        // Returning false lets other listeners handle the same change.
        return false;
    }

    // ********** IMPLEMENTATION ********** //
    @Override
    public ViewInfo[] getTopLayoutViewList() {
        final ArrayList<ViewInfo> viewInfos = new ArrayList<ViewInfo>();

        viewInfos.add(new ViewInfo("catalog_button", "left"));
        viewInfos.add(new ViewInfo("library_button", "left"));
        viewInfos.add(new ViewInfo("library_title", "center"));

        // As for the catalog, other plugins may add their buttons to the list.
        this.getOwner().emit("populate_layout", "top_layout", "library", viewInfos);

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
     * Builds the accordion over the titles that have downloaded issues now; the last title is
     * open.
     */
    public void buildView() {
        this.clearView();

        // The adapter captures this list, so the accordion shows the titles as of this build;
        // later downloads appear only after a rebuild.
        final List<Map<String, Object>> titles = this.getOwner().getModelManager().getTitlesWithDownloadedIssues();

        this.mAccordion = new AccordionView(this.getContext());
        this.mAccordion.setAdapter(new AccordionView.Adapter() {
            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public Object getItem(int position) {
                return titles.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getTopBarView(int position, View convertView, ViewGroup parent) {
                // A new view is made on every call and convertView is not reused. Each view is
                // tracked so clearView can clear it. The third argument is true only for the first
                // title.
                final TitleTopBarView topBarView = new TitleTopBarView(LibraryViewController.this.getOwner(), titles.get(position), position == 0);
                LibraryViewController.this.mTitleTopBarViews.add(topBarView);
                return topBarView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Also created fresh on every call, with no reuse.
                return new TitleScrollingContentView(LibraryViewController.this.getOwner(), titles.get(position));
            }

            @Override
            public int getTopBarHeight() {
                // Phones get a lower bar than other screens.
                return LibraryViewController.this.getContext().isSmartphoneScreen() ? 50 : 60;
            }

            @Override
            public int getContentHeight() {
                // The strip's cells are 318 high.
                return 318;
            }
        });

        // setAdapter only builds the bars: the open title's strip is loaded here.
        this.mAccordion.rebuildCurrentContentView();

        this.getContainer().addView(this.mAccordion, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // BUILD THE LAYOUTS
        this.getOwner().buildTopLayout();
        this.getOwner().buildBottomLayout();

        ((ImageViewBase)this.requestView("catalog_button")).setAlpha(0.5f);
        ((ImageViewBase)this.requestView("library_button")).setAlpha(1.0f);
    }

    public void clearView() {
        // Each tracked bar is cleared before the list is emptied. With nothing built, the list is
        // empty and mAccordion is null, so the method does nothing.
        for(TitleTopBarView topBarView : this.mTitleTopBarViews) {
            topBarView.clear();
        }
        this.mTitleTopBarViews.clear();

        if(this.mAccordion != null) {
            this.getContainer().removeView(this.mAccordion);
            this.mAccordion = null;
        }
    }

    /**
     * Reloads the open title's strip, e.g. once one of its issues is deleted.
     */
    public void rebuildAccordionCurrentContentView() {
        // Does nothing while the screen is not built.
        if(this.mAccordion != null) {
            this.mAccordion.rebuildCurrentContentView();
        }
    }
}
