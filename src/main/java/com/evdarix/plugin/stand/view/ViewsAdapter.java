/*
 * Passes the item list to the gallery's adapter and keeps the owning stand, which subclasses reach
 * through getOwner.
 */
package com.evdarix.plugin.stand.view;

import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.stand.StandPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The gallery's adapter (one view kept per position, the invisible ones cleared) over a list of
 * issues or titles, with the stand that owns it.
 */
public abstract class ViewsAdapter extends com.evdarix.plugin.gallery.ViewsAdapter
{
	private StandPlugin	mOwner;

	public ViewsAdapter(ActivityBase context, StandPlugin owner, List<Map<String, Object>> items)
	{
		// The items are copied into a new list, so later changes to the caller's list do not reach
		// the adapter.
		super(context, new ArrayList<Map<String, Object>>(items));
		mOwner = owner;
	}

	/**
	 * Keeps the views from firstVisible - 1 to lastVisible + 1, as the gallery does for images.
	 */
	public void clearInvisibleIssues(int firstVisible, int lastVisible)
	{
		// This is the gallery's own clearing under a name for issues, with the same range kept.
		clearInvisibleImages(firstVisible, lastVisible);
	}

	public StandPlugin getOwner()
	{
		return mOwner;
	}
}
