/*
 * Shows one ImageViewBase as a pressable icon inside a BoxView. On touch down, it swaps to the
 * highlight image if one was given. On touch up, it restores the original image and calls the
 * parent BoxView's onSingleTapConfirmed, so the icon triggers its box. Every touch event is
 * consumed. The image is inset by mEnlargeZone, which makes the touch area larger than the drawn
 * icon.
 */
package com.evdarix.plugin.reader.view.magazine;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.api.view.widget.ImageViewBase;
import com.evdarix.plugin.core.Plugin;

public class IconBoxView extends FrameLayout {

    private ImageViewBase mIcon;
    private String mOriginalSource;
    private String mHighlightSource;
    private int mEnlargeZone;

    public IconBoxView(Plugin owner, String originalSource, String highlightSource, ImageView.ScaleType scaleType, int enlargeZone) {
        super(owner.getContext());
        mOriginalSource = originalSource;
        mHighlightSource = highlightSource;
        setFocusable(true);
        setOnTouchListener(mOnTouchListener);
        mEnlargeZone = enlargeZone;

        mIcon = new ImageViewBase(owner, originalSource, scaleType);
        addView(mIcon);

        mIcon.setAlpha(1f);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The left and top inset is mEnlargeZone, while the right and bottom edges come in by
        // twice that. With an 82 px frame and a zone of 5, the image spans 5..72.
        mIcon.layout(mEnlargeZone, mEnlargeZone, (r - l) - mEnlargeZone * 2 , (b - t) - mEnlargeZone * 2 );
    }


    public ImageViewBase getImage() {
        return mIcon;
    }

    public View.OnTouchListener mOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    if (mHighlightSource != null) {
                        mIcon.setSource(mHighlightSource);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    mIcon.setSource(mOriginalSource);
                    ((BoxView) getParent()).onSingleTapConfirmed();
                    return true;
                }
            }
            return true;
        }
    };

}
