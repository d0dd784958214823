package com.evdarix.api.view.widget;

import android.content.Context;
import android.view.View;

/**
 * The Class ColorView.
 */
public class ColorView extends View
{

	/**
	 * Instantiates a new color view.
	 * 
	 * @param context
	 *            the context
	 * @param color
	 *            the color
	 */
	public ColorView(Context context, int color)
	{
		super(context);
		// A plain view whose only drawing is its background color.
		setBackgroundColor(color);
	}
}
