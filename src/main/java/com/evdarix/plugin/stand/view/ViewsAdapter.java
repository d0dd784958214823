package com.evdarix.plugin.stand.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.core.Clearable;
import com.evdarix.plugin.stand.StandPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adapter over a list of issues (or titles) keeping at most one view per position. Subclasses
 * build the views in getView and cache them with setView.
 */
public abstract class ViewsAdapter extends BaseAdapter
{
	private ArrayList<View>				mViews;

	private ActivityBase				mContext;

	private StandPlugin					mOwner;

	private List<Map<String, Object>>	mItems;

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);

	public ViewsAdapter(ActivityBase context, StandPlugin owner, List<Map<String, Object>> items)
	{
		// Pre-filled with null so get and set by position stay in range.
		mViews = new ArrayList<View>();
		mContext = context;
		mOwner = owner;
		mItems = items;
		int len = getCount();
		for (int i = 0; i < len; i++)
		{
			mViews.add(null);
		}
	}

	@Override
	public int getCount()
	{
		return mItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position)
	{
		return mViews.get(position);
	}

	public void setView(int position, View view)
	{
		mViews.set(position, view);
	}

	public View[] getViews()
	{
		return mViews.toArray(new View[mViews.size()]);
	}

	/**
	 * Keeps the views from firstVisible - 1 to lastVisible + 1: the others are cleared (when
	 * Clearable) and dropped, and the two neighbours are built if missing.
	 */
	public void clearInvisibleIssues(int firstVisible, int lastVisible)
	{
		int len = getCount();
		for (int i = 0; i < len; i++)
		{
			if (i < firstVisible - 1 || i > lastVisible + 1)
			{
				View view = getView(i);
				if (view != null)
				{
					if (view instanceof Clearable)
					{
						((Clearable) view).clear();
					}
					setView(i, null);
				}
			}
			else if (i == firstVisible - 1 || i == lastVisible + 1)
			{
				if (getView(i) == null)
				{
					// convertView and parent are null here, so getView must not depend on them.
					setView(i, getView(i, null, null));
				}
			}
		}
	}

	public ActivityBase getContext()
	{
		return mContext;
	}

	public StandPlugin getOwner()
	{
		return mOwner;
	}
}
