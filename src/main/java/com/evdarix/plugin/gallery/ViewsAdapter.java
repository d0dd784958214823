/*
 * Adapter that caches one view per image in a list parallel to the image list. Subclasses create
 * views in getView(position, convertView, parent) and store them with setView; getView(position)
 * reads the cache. The gallery calls clearInvisibleImages and setScaleImages with its visible
 * range to keep only nearby pages built and to reset zoom on the rest.
 */
package com.evdarix.plugin.gallery;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evdarix.api.view.widget.TouchImageView;
import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.core.Clearable;

import java.util.ArrayList;
import java.util.Map;

public abstract class ViewsAdapter extends BaseAdapter
{
	protected ArrayList<View>				mViews;

	private ActivityBase					mContext;

	protected ArrayList<Map<String, Object>>	mImages;

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);

	public ViewsAdapter(ActivityBase context, ArrayList<Map<String,Object>> images)
	{
		mViews = new ArrayList<View>();
		mContext = context;
		mImages = images;
		// getCount reads mImages, so it must be assigned before this loop; one null slot per image
		// lets setView replace by position.
		int len = getCount();
		for (int i = 0; i < len; i++)
		{
			mViews.add(null);
		}
	}

	@Override
	public int getCount()
	{
		return mImages.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mImages.get(position);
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

	// Resets the zoom of every image except those from firstVisible to lastVisible - 2.
	public void setScaleImages(int firstVisible, int lastVisible)
	{
		int len = getCount();
		for (int i = 0; i < len; i++)
		{
			// Example: first 2, last 4 resets indices 0, 1 and 3 upward, leaving only index 2
			// zoomed.
			if (i <= firstVisible - 1 || i >= lastVisible - 1)
			{
				SpinnerImageView view = (SpinnerImageView) getView(i);
				if (view != null)
				{
					((TouchImageView) view.getChildAt(1)).forceScale(0);
				}
			}
		}
	}

	public void clearInvisibleImages(int firstVisible, int lastVisible)
	{
		int len = getCount();
		for (int i = 0; i < len; i++)
		{
			// We create, if not created yet, neighbor Views.
			// TODO : take care to memory : max 3 Views in same time

			if (i < firstVisible - 1 || i > lastVisible + 1)
			{
				View view = getView(i);
				if (view != null)
				{
					// We clear invisible images
					if (view instanceof Clearable)
					{
						((Clearable) view).clear();
					}
					setView(i, null);
				}
			}
			else if (i < firstVisible && i >= firstVisible - 1 || i > lastVisible
					&& i <= lastVisible + 1)
			{
				View view = getView(i);
				if (view == null)
				{
					// Builds through the subclass with no convertView and no parent.
					view = getView(i, null, null);
					setView(i, view);
				}
			}
		}
	}

	public ActivityBase getContext()
	{
		return mContext;
	}
}
