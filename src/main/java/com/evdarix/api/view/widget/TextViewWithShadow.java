/*
 * Stores a shadow colour and offset, and reapplies all three through setShadowLayer whenever
 * either setter changes one; the blur radius is fixed at 1.
 */
package com.evdarix.api.view.widget;

import android.content.Context;
import android.graphics.Color;

/**
 * Text view whose text casts a sharp shadow, offset by (dx, dy) pixels.
 */
public class TextViewWithShadow extends TextViewBase
{
	private int mShadowColor = Color.BLACK;
	/**
	 * Both offsets start at 0, so until setShadowPosition runs, the shadow sits directly under the
	 * text.
	 */
	private int mShadowDx = 0;
	private int mShadowDy = 0;

	public TextViewWithShadow(Context context)
	{
		super(context);
	}

	public void setShadowColor(int color)
	{
		mShadowColor = color;
		applyShadow();
	}

	public void setShadowPosition(int dx, int dy)
	{
		mShadowDx = dx;
		mShadowDy = dy;
		applyShadow();
	}

	private void applyShadow()
	{
		setShadowLayer(1, mShadowDx, mShadowDy, mShadowColor);
	}
}
