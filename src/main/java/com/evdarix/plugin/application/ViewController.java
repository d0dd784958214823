/*
 * Base screen controller for ApplicationPlugin. It reports zero bar heights, empty bar view lists
 * and no background image, and subclasses override these; its container starts null until a
 * subclass sets it. Views are requested through the owner's event dispatch.
 */
package com.evdarix.plugin.application;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;

import com.evdarix.plugin.core.EventDispatcher;
import com.evdarix.plugin.core.ViewInfo;

public class ViewController extends EventDispatcher {

    protected View mContainer;
    private ApplicationPlugin mOwner;

    public ViewController(ApplicationPlugin owner){
        super(owner.getContext());

        mOwner = owner;
        mContainer = null;
    }

    public int getTopLayoutHeight() {
        return 0;
    }

    public int getBottomLayoutHeight() {
        return 0;
    }

    public ViewInfo[] getTopLayoutViewList() {
        return new ViewInfo[0];
    }

    public ViewInfo[] getBottomLayoutViewList() {
        return new ViewInfo[0];
    }

    public String getBackgroundImage() {
        return null;
    }

    public int getOrientationFromDisplayMetrics(){
        DisplayMetrics metrics = new DisplayMetrics();
        this.getContext().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Compares the display's pixel size; a square display counts as landscape.
        return (metrics.widthPixels < metrics.heightPixels) ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Same first-non-null rule as ApplicationPlugin.requestView, emitted through the owner.
     */
    public View requestView(String name)
    {
        View view = null;
        for (Object returnedView : this.getOwner().emit("request_view", name)){
            if (returnedView != null)
            {
                view = (View)returnedView;
                break;
            }
        }
        return view;
    }

    public View getContainer() {
        return this.mContainer;
    }

    public ApplicationPlugin getOwner() {
        return mOwner;
    }

}
