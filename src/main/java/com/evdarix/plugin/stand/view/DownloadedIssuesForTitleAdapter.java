/*
 * Abstract adapter over the downloaded issues of one title, keeping that title mid so callers can
 * read it back through getTitleMid.
 */
package com.evdarix.plugin.stand.view;

import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.stand.StandPlugin;

public abstract class DownloadedIssuesForTitleAdapter extends ViewsAdapter
{
	private String mTitleMid;

	public DownloadedIssuesForTitleAdapter(ActivityBase context, StandPlugin owner, String titleMid)
	{
		super(context, owner, owner.getModelManager().getDownloadedIssuesForTitleMid(titleMid));		
		mTitleMid = titleMid;
	}
	
	public String getTitleMid()
	{
		return mTitleMid;
	}
}
