package com.evdarix.api.util.view;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {

    /**
     * Sets clipChildren and clipToPadding to the given value on the view and on every ViewGroup parent above it.
     *
     * @param clipChildren true or false to set on Clip Children
     * @param view         the view to clip it and its parents
     */
    public static void clipChildrenToAllParent(View view, boolean clipChildren) {
        // Only a ViewGroup is changed. A plain View as the start changes nothing, not even its
        // parents.
        if (view != null && view instanceof ViewGroup) {
            try {
                ((ViewGroup) view).setClipChildren(clipChildren);
                ((ViewGroup) view).setClipToPadding(clipChildren);
            } catch (Error e) {
            }
            // The walk stops at the first parent that is not a ViewGroup, such as the root's view
            // parent.
            if (view.getParent() instanceof ViewGroup)
                clipChildrenToAllParent((View) view.getParent(), clipChildren);
        }
    }

}
