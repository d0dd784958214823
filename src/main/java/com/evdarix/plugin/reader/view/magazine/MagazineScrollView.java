/*
 * Horizontal scroller for the magazine that scrolls only while the controller's getScrollEnabled
 * returns true. While scrolling is off, it never intercepts children's touches and consumes
 * touches that reach it. Exceptions from the platform's scroll handling are swallowed:
 * interception then reports false, and the touch still counts as consumed.
 */
package com.evdarix.plugin.reader.view.magazine;

import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class MagazineScrollView extends HorizontalScrollView {

    private MagazineViewController mMagazineView;

    protected MagazineScrollView(MagazineViewController magazineView) {
        super(magazineView.getContext());
        mMagazineView = magazineView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        if (mMagazineView.getScrollEnabled()) {
            try {
                result = super.onInterceptTouchEvent(ev);
            } catch (Throwable e) {
                // errors from the scroll handling are ignored
            }
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = true;
        if (mMagazineView.getScrollEnabled()) {
            try {
                result = super.onTouchEvent(ev);
            } catch (Throwable e) {
                // errors from the scroll handling are ignored
            }
        }
        return result;
   }
}
