package com.evdarix.api.view.widget;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

/**
 * Base class for all TextView
 *
 */
public class TextViewBase extends TextView
{
	
	/**
	 * Instantiates a new text view base.
	 * 
	 * @param context
	 *            the context
	 */
	public TextViewBase(Context context)
	{
		super(context);
	}

	/**
	 * Sets the alpha.
	 * 
	 * @param alpha
	 *            the new alpha
	 */
	@Override
	public void setAlpha(float alpha)
	{
		try
		{
			super.setAlpha(alpha);
		}
		catch (NoSuchMethodError e)
		{
			// Fallback where setAlpha(float) does not exist: a zero-length animation holds the
			// alpha. At 1.0 it is not held, so the view shows fully opaque.
			AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
			animation.setDuration(0);
			animation.setFillAfter(alpha != 1.0f);
			this.startAnimation(animation);
		}
	}
}
