/*
 * A progress bar built with the platform's horizontal style. It can fade itself in with a linear
 * alpha animation, either over a default 250 ms or over a duration in milliseconds given by the
 * caller.
 */
package com.evdarix.api.view.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

public class HorizontalProgressBar extends ProgressBar {

    public HorizontalProgressBar(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
    }

    public void fadeIn() {
        fadeIn(250);
    }

    public void fadeIn(int duration) {
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(duration);
        // With fill-after off, the view drops the animation's alpha once it ends and shows at its
        // own opacity again.
        animation.setFillAfter(false);
        startAnimation(animation);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
