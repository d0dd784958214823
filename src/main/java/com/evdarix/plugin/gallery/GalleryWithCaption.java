/*
 * Full-size view holding a swipeable gallery of images with a caption strip over its bottom edge.
 * The gallery is built before the caption, so the caption, added later to this FrameLayout, draws
 * above the images. Selecting an image sets its caption text, then has the adapter free pages far
 * from view, build neighbours and reset zoom elsewhere. A confirmed single tap toggles the
 * caption, and showCaption carries that choice to images selected later. clear must run before the
 * view is dropped so page bitmaps are freed.
 */
package com.evdarix.plugin.gallery;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.core.Plugin;

import java.util.ArrayList;
import java.util.Map;

public class GalleryWithCaption extends FrameLayout
{
	ArrayList<Map<String, Object>>				images;
	private GalleryViewTouch				mGalleryView;
	private Plugin								plugin;
	private String								caption;
	/**
	 * Boxed and still null while the init methods run; set to true at the end of the constructor.
	 */
	private Boolean								showCaption;
	private TextView							mCaptionText;
	private FrameLayout							mCaptionLayout;
	private boolean								multitouch;
	private int									backgroundColor;

	private ViewsAdapter						mGalleryViewAdapter;

	GestureDetector								mSingleTapDetector;

	public GalleryWithCaption(Context context, Plugin plugin, ArrayList<Map<String, Object>> images, boolean multitouch,
			int backgroundColor)
	{
		super(context);

		this.plugin = plugin;
		this.images = images;
		this.multitouch = multitouch;
		this.backgroundColor = backgroundColor;
		initGallery();
		initCaption();
		initListeners();
		// Captions start shown. toggleCaption changes this flag, and setCaptionText respects it
		// for later images.
		showCaption = true;
	}

	public void initListeners()
	{
		setClickable(true);
		mSingleTapDetector = new GestureDetector(getContext(), new SingleTapListener());
	}

	public void initCaption()
	{
		mCaptionLayout = new FrameLayout(plugin.getContext());
		mCaptionLayout.setBackgroundColor(0xB3000000);

		mCaptionText = new TextView(plugin.getContext());
		mCaptionText.setTextColor(Color.WHITE);
		mCaptionText.setTypeface(Typeface.DEFAULT_BOLD);
		mCaptionText.setGravity(Gravity.CENTER);
		mCaptionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		mCaptionText.setPadding(30, 0, 30, 0);

		mCaptionLayout.addView(mCaptionText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

		// The strip is 100 pixels high and anchored to the bottom, over the gallery.
		addView(mCaptionLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100,
				Gravity.BOTTOM));

		// Stays hidden until setCaptionText gets a non-null caption while showCaption is true.
		mCaptionLayout.setVisibility(View.INVISIBLE);
	}

	public void setCaptionText(String text)
	{
		// A null text leaves the previous caption and its visibility unchanged, so a page without
		// a caption keeps showing the last one.
		if (text != null)
		{
			caption = text;
			mCaptionText.setText(caption);

			if (caption != null && showCaption)
			{
				mCaptionLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				mCaptionLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	// MARK.- init functions

	public void initGallery()
	{
		mGalleryView = new GalleryViewTouch(getContext(), plugin);
		mGalleryView.setSpacing(-1);
		mGalleryView.setPadding(4, 0, 4, 0);

		mGalleryViewAdapter = new ViewsAdapter((ActivityBase) getContext(), images)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Pages are built once per position and cached in the adapter; convertView is
				// ignored, and a slot emptied by clearInvisibleImages is rebuilt here on demand.
				SpinnerImageView view = (SpinnerImageView) getView(position);
				if (view == null)
				{
					int color = Color.WHITE;
					// The spinner is white on a black background and black on any other colour.
					if (backgroundColor != Color.BLACK) color = Color.BLACK;
					Map<String, Object> imageMap = (Map<String, Object>) getItem(position);
					view = new SpinnerImageView(plugin, (String) imageMap.get("img"), (String) imageMap.get("caption"),
							ImageView.ScaleType.FIT_CENTER, color, multitouch);
					setView(position, view);
				}

				view.setLayoutParams(new Gallery.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
				return view;
			}
		};

		mGalleryView.setAdapter(mGalleryViewAdapter);
		mGalleryView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id)
			{
				// Captions come from each image map's "caption" key through
				// SpinnerImageView.caption; maps built by GalleryUtils have none.
				setCaptionText(((SpinnerImageView) selectedItemView).caption);
				// Frees far pages and builds neighbours before resetting zoom, both from the
				// gallery's current visible range.
				mGalleryViewAdapter.clearInvisibleImages(mGalleryView.getFirstVisiblePosition(),
						mGalleryView.getLastVisiblePosition());
				mGalleryViewAdapter.setScaleImages(mGalleryView.getFirstVisiblePosition(),
						mGalleryView.getLastVisiblePosition());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		mGalleryView.setBackgroundColor(backgroundColor);

		addView(mGalleryView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}

	public void clear()
	{
		// Slots never built or already emptied are null and skipped.
		View[] views = mGalleryViewAdapter.getViews();
		for (View view : views)
		{
			SpinnerImageView spinner = (SpinnerImageView) view;
			if (spinner != null)
			{
				spinner.clear();
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// The detector only observes; the result comes from the superclass, so pages still receive
		// the touch.
		mSingleTapDetector.onTouchEvent(ev);
		return super.onInterceptTouchEvent(ev);
	}

	private class SingleTapListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			toggleCaption();
			return true;
		}
	}

	// MARK.- events
	public void toggleCaption()
	{
		// Shows the strip only when it is hidden and a caption exists; every other case hides it
		// and clears showCaption, so later pages keep it hidden until the next tap.
		if (mCaptionLayout.getVisibility() == INVISIBLE && caption != null)
		{
			showCaption = true;
			mCaptionLayout.setVisibility(VISIBLE);
		}
		else
		{
			showCaption = false;
			mCaptionLayout.setVisibility(INVISIBLE);
		}
	}
}
