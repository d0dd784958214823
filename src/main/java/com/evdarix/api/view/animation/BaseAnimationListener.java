/*
 * Implements all three AnimationListener callbacks as empty methods, so an anonymous subclass can
 * override just the one it reacts to, such as onAnimationEnd.
 */
package com.evdarix.api.view.animation;

import android.view.animation.Animation;

/**
 * AnimationListener that does nothing, so subclasses override only what they need.
 */
public class BaseAnimationListener implements Animation.AnimationListener
{
	@Override
	public void onAnimationStart(Animation animation)
	{
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}
}
