/*
 * Provides a view controller whose container is a bare FrameLayout created on the plugin's
 * context, with no child views added.
 */
package com.evdarix.plugin.stand;

import android.widget.FrameLayout;

import com.evdarix.plugin.application.ApplicationPlugin;
import com.evdarix.plugin.application.ViewController;

public class EmptyViewController extends ViewController {

    /**
     * {@link ViewController} constructor.
     *
     * @param plugin the owner plugin instance
     */
    public EmptyViewController(ApplicationPlugin plugin) {
        super(plugin);

        //---------------------------------------

        mContainer = new FrameLayout(plugin.getContext());
    }
}
