/*
 * A FrameLayout that places child views in the rectangles an AsciiLayoutEngine computes from ASCII
 * text and a key-to-object mapping. Each View is wrapped in its own FrameLayout container. mViews
 * maps keys to views and mContainers maps views to containers; each add and remove updates both
 * together with the engine's mapping. onMeasure reruns the engine only when the measured size
 * changes, then sizes every container and view from the cached rectangles before measuring as
 * usual.
 */
package com.evdarix.api.util.layout.ascii;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsciiLayout extends FrameLayout {

	/**
	 * Holds each view's wrapping container, so removal can find the container to detach.
	 */
	private HashMap<View, FrameLayout> mContainers = new HashMap<View, FrameLayout>();
	private HashMap<String, View> mViews = new HashMap<String, View>();
	private AsciiLayoutEngine mEngine;
	/**
	 * Holds the engine's result from its last run, keyed like mViews; it is null until the first
	 * onMeasure.
	 */
	private Map<String, AsciiLayoutEngine.Rect> mDimensions = null;
	/**
	 * A measured size is never negative, so -1 forces the first onMeasure to run the engine.
	 */
	private int mLastWidth = -1;
	private int mLastHeight = -1;
	
	public AsciiLayout(Context ctx, String ascii, HashMap<String, Object> views) {
		super(ctx);
		mEngine = new AsciiLayoutEngine(ascii, views);
		// Every View in the engine's mapping becomes a child; values of other types stay only in
		// the engine.
		addViewsFromMapping(mEngine.getMapping());
	}
	
	public AsciiLayout(Context ctx, String ascii, Object... views) {	
		super(ctx);
		mEngine = new AsciiLayoutEngine(ascii, views);
		addViewsFromMapping(mEngine.getMapping());
	}
	
	public AsciiLayout(Context ctx, List<String> ascii, HashMap<String, Object> views) {
		super(ctx);
		mEngine = new AsciiLayoutEngine(ascii, views);
		addViewsFromMapping(mEngine.getMapping());
	}
	
	public AsciiLayout(Context ctx, List<String> ascii, Object... views) {	
		super(ctx);
		mEngine = new AsciiLayoutEngine(ascii, views);
		addViewsFromMapping(mEngine.getMapping());
	}
	
	public AsciiLayout(Context ctx, String[] ascii, HashMap<String, Object> views) {
		super(ctx);
		mEngine = new AsciiLayoutEngine(ascii, views);
		addViewsFromMapping(mEngine.getMapping());
	}
	
	public AsciiLayout(Context ctx, String[] ascii, Object... views) {	
		super(ctx);
		mEngine = new AsciiLayoutEngine(ascii, views);
		addViewsFromMapping(mEngine.getMapping());
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// Example: measuring 480x800 twice reuses mDimensions, while a later 480x600 reruns the
		// engine.
		if(mLastWidth != maxWidth || mLastHeight != maxHeight) {
			
			mLastWidth = maxWidth;
			mLastHeight = maxHeight;
			mDimensions = mEngine.run(maxWidth, maxHeight);
		}
		
		// Keys the engine returns with no registered view are skipped.
		for(String key : mDimensions.keySet()) {
			if(mViews.containsKey(key)) {
        AsciiLayoutEngine.Rect pos = mDimensions.get(key);
        View view = mViews.get(key);
        FrameLayout container = mContainers.get(view);
        // the container spans from the origin to the cell's bottom-right corner, the view sits in that corner
        container.setLayoutParams(new FrameLayout.LayoutParams((int)pos.right, (int)pos.bottom, Gravity.LEFT | Gravity.TOP));
        // With bottom-right gravity, the view's left edge lands at right minus width; for example,
        // right 110 and width 100 give x 10.
        view.setLayoutParams(new FrameLayout.LayoutParams((int)pos.width, (int)pos.height, Gravity.BOTTOM | Gravity.RIGHT));
      }
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void addViewsFromMapping(Map<String, Object> mapping) {
		for(String key : mapping.keySet()) {
			Object val = mapping.get(key);
			// Nulls and non-View objects are left to the engine only.
			if(val != null && val instanceof View) {
				addView(key, (View)val);
			}
		}
	}
	
	public AsciiLayoutEngine getEngine() {
		return mEngine;
	}
	
	public void addView(String key, View child) {
		// Reusing a key first removes the old view and its container, so one key never owns two
		// children.
		if(mViews.containsKey(key)) {
			removeView(key);
		}
		FrameLayout container = new FrameLayout(getContext());
		mContainers.put(child, container);
		mViews.put(key, child);
		addView(container);
		container.addView(child);
		// The mapping is fetched, changed and set back, so the engine sees the key on its next
		// run; mDimensions is refreshed only when the size changes.
		Map<String, Object> mapping = mEngine.getMapping();
		mapping.put(key, child);
		mEngine.setMapping(mapping);
	}
	
	public void addViews(Object... views) {
		// Takes alternating key and view arguments; an odd last argument is ignored, and wrong
		// types throw ClassCastException.
		for(int i = 0, len = views.length; i < len - 1; i += 2) {
			String key = (String)views[i];
			View view = (View)views[i + 1];
			addView(key, view);
		}
	}
	
	public void removeViews(View... views) {
		for(View view : views) {
			removeView(view);
		}
	}
	
	public void removeViews(String... views) {
		for(String key : views) {
			removeView(key);
		}
	}
	
	@Override
	public void removeAllViews() {
		// Clears only the bookkeeping; the engine's mapping keeps its entries.
		mViews.clear();
		mContainers.clear();
		super.removeAllViews();
	}
	
	public void removeView(String key) {
		if(mViews.containsKey(key)) {
			// The container is detached first, while mViews still yields the view needed to look
			// it up.
			removeView(mContainers.get(mViews.get(key)));
			mContainers.remove(mViews.get(key));
			mViews.remove(key);
			Map<String, Object> mapping = mEngine.getMapping();
			if(mapping.containsKey(key)) {
				mapping.remove(key);
				mEngine.setMapping(mapping);
			}
		}
	}

	@Override
	public void removeView(View view) {
		// Views added by key go through removeView(String) so the bookkeeping and the engine
		// mapping stay in step; any other child, including a container passed from
		// removeView(String), goes to FrameLayout.
		if(mViews.containsValue(view)) {
			for(String key: mViews.keySet()) {
				if(mViews.get(key) == view) {
					// Returning at once matters, because removeView(key) changes mViews while its
					// key set is being iterated.
					removeView(key);
					return;
				}
			}
		}
		else {
			super.removeView(view);
		}
	}
	
}
