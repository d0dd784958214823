/*
 * Common base type that lets each pager be attached as a view's touch listener.
 */
package com.evdarix.api.view.scroll;

import android.view.View;

public abstract class ScrollPager implements View.OnTouchListener {

    public ScrollPager() {
    }
}
