package com.evdarix.api.view.widget;

import android.content.Context;
import android.widget.GridView;

import com.evdarix.plugin.core.ActivityBase;

import java.util.Vector;

/**
 * Base class for GridView
 *
 */
public class GridViewBase extends GridView
{
	
	/** The m on layout runnables. */
	protected Vector<Runnable> mOnLayoutRunnables = new Vector<Runnable>();
	
	/** The m vertical spacing. */
	private int mVerticalSpacing;
	
	/** The m horizontal spacing. */
	private int mHorizontalSpacing;

	/**
	 * Instantiates a new grid view base.
	 * 
	 * @param context
	 *            the context
	 */
	public GridViewBase(Context context)
	{
		super(context);
		// The context must be an ActivityBase, or the cast throws. The selector drawable is looked
		// up by name through the core.
		this.setSelector(((ActivityBase) context).getCore().getDrawable("grid_selection_color"));
	}

	/**
	 * On layout.
	 * 
	 * @param changed
	 *            the changed
	 * @param left
	 *            the left
	 * @param top
	 *            the top
	 * @param right
	 *            the right
	 * @param bottom
	 *            the bottom
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Queued runnables run once, after the next layout, in the order added. Each is removed
		// before it runs, so one queued during this loop also runs in this pass.
		while (mOnLayoutRunnables.size() > 0)
		{
			mOnLayoutRunnables.remove(0).run();
		}
	}

	/**
	 * Sets the horizontal spacing.
	 * 
	 * @param horizontalSpacing
	 *            the new horizontal spacing
	 */
	@Override
	public void setHorizontalSpacing(int horizontalSpacing)
	{
		// Cached so getHorizontalSpacing returns the last value set here, or 0 before any call.
		mHorizontalSpacing = horizontalSpacing;
		super.setHorizontalSpacing(horizontalSpacing);
	}

	/**
	 * Sets the vertical spacing.
	 * 
	 * @param verticalSpacing
	 *            the new vertical spacing
	 */
	@Override
	public void setVerticalSpacing(int verticalSpacing)
	{
		// Cached so getVerticalSpacing returns the last value set here, or 0 before any call.
		mVerticalSpacing = verticalSpacing;
		super.setVerticalSpacing(verticalSpacing);
	}

	/**
	 * Gets the horizontal spacing.
	 * 
	 * @return the horizontal spacing
	 */
	@Override
	public int getHorizontalSpacing()
	{
		return mHorizontalSpacing;
	}

	/**
	 * Gets the vertical spacing.
	 * 
	 * @return the vertical spacing
	 */
	@Override
	public int getVerticalSpacing()
	{
		return mVerticalSpacing;
	}

	/**
	 * Adds a on layout runnable.
	 * 
	 * @param runnable
	 *            the runnable
	 */
	public void addOnLayoutRunnable(Runnable runnable)
	{
		mOnLayoutRunnables.add(runnable);
	}
}
