package com.evdarix.api.view.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * The Class HorizontalScrollableView.
 */
public class HorizontalScrollableView extends FrameLayout
{
	
	/** The m adapter. */
	private BaseAdapter mAdapter = null;
	
	/** The m on item click listener. */
	private AdapterView.OnItemClickListener mOnItemClickListener;
	
	/** The m selected item position. */
	private int mSelectedItemPosition;
	
	/** The m scroll view. */
	private HorizontalScrollView mScrollView = null;
	
	/** The m linear layout. */
	private LinearLayout mLinearLayout;
	
	/** The m right spacer. */
	private Spacer mRightSpacer;
	
	/** The m left spacer. */
	private Spacer mLeftSpacer = new Spacer(this.getContext());

	/**
	 * Instantiates a new horizontal scrollable view.
	 * 
	 * @param context
	 *            the context
	 */
	public HorizontalScrollableView(Context context)
	{
		super(context);
		// The spacers stand in for horizontal padding and start at width 0.
		mLeftSpacer.setWidth(0);
		mRightSpacer = new Spacer(this.getContext());
		mRightSpacer.setWidth(0);
	}

	/**
	 * Sets the adapter.
	 * 
	 * @param adapter
	 *            the new adapter
	 */
	public void setAdapter(BaseAdapter adapter)
	{
		// Builds a HorizontalScrollView around a row of: left spacer, one view per item, right
		// spacer. Item views are created once with no convertView. A previous adapter's scroll view
		// goes, and its row lets the spacers and item views go.
		if (mScrollView != null)
		{
			removeView(mScrollView);
			mLinearLayout.removeAllViews();
		}
		mAdapter = adapter;

		mScrollView = new HorizontalScrollView(getContext());

		mLinearLayout = new LinearLayout(getContext());
		mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

		mScrollView.addView(mLinearLayout);

		addView(mScrollView);

		mLinearLayout.addView(mLeftSpacer);

		int len = mAdapter.getCount();
		for (int i = 0; i < len; i++)
		{
			final View view = mAdapter.getView(i, null, mLinearLayout);
			final int position = i;
			mLinearLayout.addView(view);
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Selection is updated before the listener runs. The listener gets a null
					// parent and the position as the id.
					setSelectedItemPosition(position);
					if (mOnItemClickListener != null)
						mOnItemClickListener.onItemClick(null, view, position, position);
				}
			});
		}

		mLinearLayout.addView(mRightSpacer);
	}

	/**
	 * Sets the selected item position.
	 * 
	 * @param position
	 *            the new selected item position
	 */
	protected void setSelectedItemPosition(int position)
	{
		mSelectedItemPosition = position;
	}

	/**
	 * Gets the selected item position.
	 * 
	 * @return the selected item position
	 */
	public int getSelectedItemPosition()
	{
		return mSelectedItemPosition;
	}

	/**
	 * Sets the on item click listener.
	 * 
	 * @param listener
	 *            the new on item click listener
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
	{
		mOnItemClickListener = listener;
	}

	/**
	 * Gets the selected item.
	 * 
	 * @return the selected item
	 */
	public Object getSelectedItem()
	{
		return mAdapter.getItem(getSelectedItemPosition());
	}

	/**
	 * Sets the padding.
	 *
	 * @param left the left
	 * @param top the top
	 * @param right the right
	 * @param bottom the bottom
	 */
	@Override
	public void setPadding(int left, int top, int right, int bottom)
	{
		// Left and right become spacer widths inside the scrolled row, so that space scrolls with
		// the items. Top and bottom are ignored, and the frame's own padding is never changed.
		mLeftSpacer.setWidth(left);
		mRightSpacer.setWidth(right);
	}
}
