/*
 * Draws a bordered bar in three rectangles on every draw. setProgress clamps the fraction and asks
 * for a redraw. The colours and border width are set only once, when the view is built on the
 * stand's context.
 */
package com.evdarix.plugin.stand.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.evdarix.plugin.stand.StandPlugin;

/**
 * Horizontal bar: a border of borderWidth pixels, the background inside it, and the fill from the
 * left over the progress part of the inside width.
 */
public class ProgressBarView extends View
{
	private Paint	mBorderPaint		= new Paint();
	private Paint	mBackgroundPaint	= new Paint();
	private Paint	mFillPaint			= new Paint();
	private int		mBorderWidth;
	private float	mProgress			= 0;

	public ProgressBarView(StandPlugin owner, int borderColor, int backgroundColor, int fillColor, int borderWidth)
	{
		super(owner.getContext());

		mBorderPaint.setColor(borderColor);
		mBackgroundPaint.setColor(backgroundColor);
		mFillPaint.setColor(fillColor);
		mBorderWidth = borderWidth;
	}

	/**
	 * A fraction from 0 to 1; a negative value (no progress known yet) shows the bar empty, and
	 * more than 1 shows it full.
	 */
	public void setProgress(float progress)
	{
		// Clamping here keeps the fill in onDraw within the inside width. invalidate makes the
		// view draw again with the new fraction.
		mProgress = Math.max(0, Math.min(1, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int width = getWidth();
		int height = getHeight();

		// The whole view is painted in the border colour first. The background drawn next covers
		// everything but a borderWidth-pixel frame.
		canvas.drawRect(0, 0, width, height, mBorderPaint);

		int innerWidth = width - 2 * mBorderWidth;
		// When the view is no larger than twice the border in either direction, only the border
		// colour shows and no rectangle of negative size is drawn.
		if (innerWidth > 0 && height > 2 * mBorderWidth)
		{
			canvas.drawRect(mBorderWidth, mBorderWidth, width - mBorderWidth, height - mBorderWidth, mBackgroundPaint);
			// Example: width 100, border 2 and progress 0.5 give innerWidth 96 and a fill from x 2
			// to 2 + 48 = 50. Math.round keeps the end on a whole pixel.
			canvas.drawRect(mBorderWidth, mBorderWidth, mBorderWidth + Math.round(innerWidth * mProgress), height - mBorderWidth, mFillPaint);
		}
	}
}
