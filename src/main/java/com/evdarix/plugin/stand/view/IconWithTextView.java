/*
 * Icon with an optional caption beneath it. On smartphone screens only the image is shown. On
 * larger screens a bold caption sits at the bottom, and the whole view starts fully transparent,
 * then fades in over 250 ms once the image delivers a bitmap. Alpha, text and size changes are
 * forwarded to the child views.
 */
package com.evdarix.plugin.stand.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.api.view.widget.ImageViewBase;
import com.evdarix.api.view.widget.TextViewBase;
import com.evdarix.plugin.stand.StandPlugin;

public class IconWithTextView extends FrameLayout
{
	private StandPlugin mOwner;

	private ImageViewBase mImageView;
	
	private TextViewBase mTextView = null;

	private TextViewBase mTextViewShadow = null;

	private int mTextSize;
	
	private int mWidth;

	public IconWithTextView(final StandPlugin owner, String imageSource, String text)
	{
		this(owner, imageSource, text, FrameLayout.LayoutParams.MATCH_PARENT);
	}
	
	public IconWithTextView(final StandPlugin owner, String imageSource, String text, int textWidth)
	{
		super(owner.getContext());
		final IconWithTextView view = this;
		mOwner = owner;
		// Caption size in dip is 14 by default and 11 on 1024 tablets. The same number also sets
		// the icon's bottom padding in pixels.
		mTextSize = 14;
		if(getOwner().getContext().is1024Tab())
			mTextSize = 11;
		mWidth = textWidth;
		if (!getOwner().getContext().isSmartphoneScreen())
			setAlpha(0, true);
		mImageView = new ImageViewBase(owner, imageSource, ImageView.ScaleType.CENTER_INSIDE)
		{
			@Override
			public void setImageBitmap(Bitmap bitmap)
			{
				super.setImageBitmap(bitmap);
				if (bitmap != null && !getOwner().getContext().isSmartphoneScreen())
				{
					view.setAlpha(1, true);
					AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
					fadeIn.setDuration(250);
					fadeIn.setInterpolator(new LinearInterpolator());
					// Without fill-after, the view returns to the alpha of 1 set just above when
					// the fade ends.
					fadeIn.setFillAfter(false);
					view.startAnimation(fadeIn);
				}
			}
		};
		addView(mImageView);
		if (!getOwner().getContext().isSmartphoneScreen())
		{
			// Reserves room under the icon for the caption; with size 14 that is 20 pixels.
			mImageView.setPadding(0, 0, 0, mTextSize + 6);
			mTextView = new TextViewBase(getContext());
			mTextView.setText(text);
			mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
			mTextView.setTextColor(getOwner().getCore().getColor("app_bottom_layout_text_h2", Color.GRAY));
			mTextView.setTypeface(Typeface.DEFAULT_BOLD);
			mTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
			mTextView.setPadding(0, 1, 0, 0);
			addView(mTextView, new FrameLayout.LayoutParams(textWidth, ViewGroup.LayoutParams.MATCH_PARENT));
			mTextView.bringToFront();
		}
	}

	/**
	 * With override, alpha applies to the frame itself. Where View.setAlpha is missing, it falls
	 * back to a zero-length AlphaAnimation, kept after the end only for non-opaque values, so
	 * alpha 1 simply drops the animation. Without override, alpha goes to the children instead.
	 */
	protected void setAlpha(float alpha, boolean override)
	{
		if (override)
		{
			try
			{
				super.setAlpha(alpha);
			}
			catch (NoSuchMethodError e)
			{
				AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
				animation.setDuration(0);
				animation.setFillAfter(alpha != 1);
				startAnimation(animation);
			}
		}
		else
			setAlpha(alpha);
	}

	@Override
	public void setAlpha(float alpha)
	{
		mImageView.setAlpha(alpha);
		if (mTextView != null)
			mTextView.setAlpha(alpha);
		if (mTextViewShadow != null)
			mTextViewShadow.setAlpha(alpha);
	}

	public void setText(String text)
	{
		if (mTextView != null)
			mTextView.setText(text);
		if (mTextViewShadow != null)
			mTextViewShadow.setText(text);
	}

	public void setSource(String source)
	{
		mImageView.setSource(source);
	}

	/**
	 * Pads the icon by the new size plus 4 pixels, for example 18 for size 14, and resizes any
	 * caption present.
	 */
	public void setTextSize(int textSize)
	{
		mTextSize = textSize;
		mImageView.setPadding(0, 0, 0, mTextSize + 4);
		if (mTextView != null)
			mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
		if (mTextViewShadow != null)
			mTextViewShadow.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
	}

	public StandPlugin getOwner()
	{
		return mOwner;
	}
}
