package com.evdarix.api.view.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.evdarix.api.util.image.ImageUtil;
import com.evdarix.plugin.core.Clearable;
import com.evdarix.plugin.core.Plugin;

/**
 * Base class for all ImageView
 *
 */
public class ImageViewBase extends ImageView implements Clearable
{
	/**
	 * The m bitmap.
	 */
	private Bitmap mBitmap;
	
	/**
	 * The m source.
	 */
	private String mSource;
	
	/**
	 * The m fade in duration.
	 */
	private int mFadeInDuration = 250;
	
	/**
	 * The m mutate alpha.
	 */
	private float mMutateAlpha = 1.0f;
	
	private int mMaximumBitmapWidth = -1;
	private int mMaximumBitmapHeight = -1;
	
	private boolean mHighQuality = false;
	
	private Plugin mOwner;

	/**
	 * Instantiates a new image view base.
	 * 
	 * @param owner
	 *            the owner
	 */
	public ImageViewBase(Plugin owner)
	{
		super(owner.getContext());
		
		mOwner = owner;
		
		// Smartphone screens show images with no fade-in.
		if (getOwner().getContext().isSmartphoneScreen()) 
			mFadeInDuration = 0;
	}

	/**
	 * Instantiates a new image view base.
	 * 
	 * @param owner
	 *            the owner
	 * @param source
	 *            the source
	 * @param scaleType
	 *            the scale type
	 */
	public ImageViewBase(Plugin owner, String source, ScaleType scaleType)
	{
		this(owner);
		setSource(source);
		setScaleType(scaleType);
	}

	/**
	 * Sets the high quality.
	 * 
	 * @param value
	 *            the new high quality
	 */
	public void setHighQuality(boolean value)
	{
		mHighQuality = value;
	}

	/**
	 * Checks if is high quality.
	 * 
	 * @return true, if is high quality
	 */
	public boolean isHighQuality()
	{
		return mHighQuality;
	}

	/**
	 * Sets the fade in duration.
	 * 
	 * @param duration
	 *            the new fade in duration
	 */
	public void setFadeInDuration(int duration)
	{
		// On smartphone screens the duration is forced to 0 whatever is passed.
		mFadeInDuration = getOwner().getContext().isSmartphoneScreen() ? 0 : duration;
	}

	/**
	 * Gets the source.
	 * 
	 * @return the source
	 */
	public String getSource()
	{
		return mSource;
	}

	/**
	 * Sets the source.
	 * 
	 * @param source
	 *            the new source
	 */
	public void setSource(String source)
	{
		// Equal sources, including both null, do nothing. Otherwise the owner is notified with the
		// new source, the old source and the quality flag.
		if ((mSource == null && source == null) || (mSource != null && mSource.equals(source)))
			return;
		String oldSource = mSource;  
		mSource = source;
		getOwner().emit("set_image_source", this, source, oldSource, mHighQuality);	
	}

	/**
	 * Clear.
	 */
	@Override
	public void clear()
	{
		// Forgetting the source makes the next setSource with the same value notify the owner
		// again.
		mSource = null;
		setImageBitmap(null);
	}

	/**
	 * On draw.
	 * 
	 * @param canvas
	 *            the canvas
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		try
		{
			super.onDraw(canvas);
		}
		catch (RuntimeException e)
		{
			// With mBitmap null, refreshBitmapIfSizeChanged always asks for the source again if
			// one is set.
			mBitmap = null;
			refreshBitmapIfSizeChanged();
		}
	}

	/**
	 * Sets the image bitmap.
	 * 
	 * @param bitmap
	 *            the new image bitmap
	 */
	@Override
	public void setImageBitmap(Bitmap bitmap)
	{
		// The same bitmap is ignored; null clears the picture. The fade runs only when a first bitmap arrives.
		if (bitmap == mBitmap)
			return;
		Bitmap oldBitmap = mBitmap;   
		mBitmap = bitmap;
		// What is displayed may be an alpha-baked copy. mBitmap keeps the original.
		super.setImageBitmap(mutateBitmap());
		getOwner().emit("set_image_bitmap", this, bitmap, oldBitmap);
		if (oldBitmap == null && bitmap != null)
		{
			if (mFadeInDuration > 0)
			{
				AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
				animation.setFillAfter(false);
				animation.setDuration(mFadeInDuration);
				animation.setInterpolator(new LinearInterpolator());
				startAnimation(animation);
			}
			else 
				if (mMutateAlpha != 1.0f)
				setAlpha(mMutateAlpha);
		}
	}
	
	public void fadeIn()
	{
		if (mFadeInDuration > 0)
		{
			AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setFillAfter(false);
			animation.setDuration(mFadeInDuration);
			animation.setInterpolator(new LinearInterpolator());
			startAnimation(animation);
		}
		else if (mMutateAlpha != 1.0f)
			setAlpha(mMutateAlpha);		
	}
	
	/**
	 * Mutate bitmap.
	 * 
	 * @return the bitmap
	 */
	protected Bitmap mutateBitmap()
	{
		Bitmap result = mBitmap;

		if (mBitmap != null)
		{
			if (mMutateAlpha != 1.0f)
			{
				BitmapDrawable drawable = new BitmapDrawable(mBitmap);
				// Maps 0..1 to 0..255 with a cap: 0.5 gives 128, and 1.0 gives 256, capped to 255.
				drawable.setAlpha((int) Math.min(mMutateAlpha * 256.0f, 255));
				drawable.getPaint();

				// A new bitmap of the same size and config, with the original drawn into it at
				// that alpha.
				result = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), mBitmap.getConfig());
				Canvas canvas = new Canvas(result);
				drawable.setBounds(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
				drawable.draw(canvas);
			}
		}
		else
			result = null;

		return result;
	}

	/**
	 * Gets the image bitmap.
	 * 
	 * @return the image bitmap
	 */
	public Bitmap getImageBitmap()
	{
		return mBitmap;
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
			// Where View.setAlpha(float) does not exist, alpha is baked into the bitmap, and only
			// redone when the value changes.
			if (mMutateAlpha != alpha)
			{
				mMutateAlpha = alpha;
				super.setImageBitmap(mutateBitmap());
			}
		}
	}

	public Plugin getOwner()
	{
		return mOwner;
	}

	public void setMaximumBitmapWidth(int width)
	{
		mMaximumBitmapWidth = width;
	}

	public void setMaximumBitmapHeight(int height)
	{
		mMaximumBitmapHeight = height;
	}
	
	public void refreshBitmapIfSizeChanged()
	{
		String source = this.getSource();
		if (source != null)
		{
			Rect sourceRect = ImageUtil.getImageSize(this.getContext(), source);
			Rect result = getPreferredBitmapSize(sourceRect);
			// Reloads when there is no bitmap, when the bitmap is larger than the preferred size,
			// or when it is smaller than both the source and the preferred size allow. Example:
			// source 2000x1000 with max width 1000 prefers 1000x500. A 500x250 bitmap reloads; a
			// 1000x500 one does not.
			if (mBitmap == null || result.width() < mBitmap.getWidth() || result.height() < mBitmap.getHeight() || (sourceRect.width() > mBitmap.getWidth() && result.width() > mBitmap.getWidth()) || (sourceRect.height() > mBitmap.getHeight() && result.height() > mBitmap.getHeight()))
			{
				// Nulling the source lets setSource pass its equality check and notify the owner
				// again.
				mSource = null;
				setSource(source);
			}
		}
	}
		
	/**
	 * Shrinks to the max width, then to the max height, keeping the aspect ratio. Never enlarges,
	 * and a limit of 0 or less means none. Example: 2000x1500 with max 1000x600 becomes 1000x750,
	 * then 800x600.
	 */
	public Rect getPreferredBitmapSize(Rect sourceRect)
	{
		float ratio;
		int sourceWidth = sourceRect.width();
		int sourceHeight = sourceRect.height();
		
		int width = sourceWidth;
		int height = sourceHeight;
		
		if (mMaximumBitmapWidth > 0 && mMaximumBitmapWidth < width)
		{
			ratio = mMaximumBitmapWidth * 1.0f / width;
			width = Math.round(width * ratio);
			height = Math.round(height * ratio);
		}
		
		if (mMaximumBitmapHeight > 0 && mMaximumBitmapHeight < height)
		{
			ratio = mMaximumBitmapHeight * 1.0f / height;
			width = Math.round(width * ratio);
			height = Math.round(height * ratio);
		}
				
		return new Rect(0, 0, width, height);
	}	
	
}
