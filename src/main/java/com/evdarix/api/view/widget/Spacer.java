/*
 * Keeps a width set from code and reports it on every measure pass, ignoring the width spec.
 * setWidth calls requestLayout so that the new width gets measured.
 */
package com.evdarix.api.view.widget;

import android.content.Context;
import android.view.View;

/**
 * Empty view that measures to the width set with setWidth, whatever its layout params. Its height
 * follows what the parent offers.
 */
public class Spacer extends View
{
	private int mWidth = 0;

	public Spacer(Context context)
	{
		super(context);
	}

	public void setWidth(int width)
	{
		mWidth = width;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// getDefaultSize takes the parent's size under AT_MOST or EXACTLY, and the suggested
		// minimum height under UNSPECIFIED.
		setMeasuredDimension(mWidth, getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}
}
