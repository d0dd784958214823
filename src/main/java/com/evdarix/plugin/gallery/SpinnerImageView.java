/*
 * One gallery page: a loading spinner centred beneath a touch-zoomable image loaded from the given
 * source, plus the page's caption kept for the gallery to display.
 */
package com.evdarix.plugin.gallery;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.api.view.progress.SpinnerView;
import com.evdarix.api.view.widget.ImageViewBase;
import com.evdarix.api.view.widget.TouchImageView;
import com.evdarix.plugin.core.Plugin;

public class SpinnerImageView extends FrameLayout
{
	private TouchImageView	mImageView;

	private SpinnerView		mIndicatorView;

	public String			caption;

	public SpinnerImageView(Plugin plugin, String source, String caption, ImageView.ScaleType scaleType, int spinnerColor,
			boolean multitouch)
	{
		super(plugin.getContext());

		mIndicatorView = new SpinnerView(plugin.getContext(), spinnerColor);
		mIndicatorView.setBoxSize(32, 32);
		// The spinner is added first and the image second; other classes rely on the image being
		// child 1.
		addView(mIndicatorView, new FrameLayout.LayoutParams(32, 32, Gravity.CENTER));

		mImageView = new TouchImageView(plugin, source, scaleType, multitouch);
		addView(mImageView);
		mImageView.bringToFront();

		this.caption = caption;
	}

	public void clear()
	{
		// Both bitmaps are recycled before each view's own clear, so the page cannot be drawn
		// again afterwards.
		if (mImageView.getImageBitmap() != null)
		{
			mImageView.getImageBitmap().recycle();
		}

		mImageView.clear();

		if (mIndicatorView.getImageBitmap() != null)
		{
			mIndicatorView.getImageBitmap().recycle();
		}

		mIndicatorView.clear();
	}

	public ImageViewBase getImageView()
	{
		return mImageView;
	}
}
