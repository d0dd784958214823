/*
 * Small tag image reflecting an issue's state, chosen by update() at construction and again
 * whenever update() is called.
 */
package com.evdarix.plugin.stand.view;

import android.widget.ImageView;

import com.evdarix.api.view.widget.ImageViewBase;
import com.evdarix.plugin.stand.StandPlugin;
import com.evdarix.plugin.stand.model.ModelManager;

public class IssueTagView extends ImageViewBase
{
	private String mIssueMid;

	public IssueTagView(StandPlugin owner, String issueMid)
	{
		super(owner);
		mIssueMid = issueMid;
		setScaleType(ImageView.ScaleType.FIT_START);
		update();
	}
	
	public void update()
	{
		String status = getOwner().getModelManager().getIssueStatus(mIssueMid);
		boolean isFree = getOwner().getModelManager().isFree(mIssueMid);
		// A free issue always shows the free tag regardless of status. Otherwise, downloadable,
		// downloading and downloaded issues show the purchased or downloaded tag, unless the user
		// is authenticated and the plugin hides tags then. Every other case clears the image.
		if (isFree)
			setSource(getOwner().getTagFreeImage());
		else if (status.equals(ModelManager.ISSUE_STATUS_DOWNLOADABLE) || status.equals(ModelManager.ISSUE_STATUS_DOWNLOADED) || status.equals(ModelManager.ISSUE_STATUS_DOWNLOADING))
		{
			if (getOwner().showTagWhenAuthenticated() || !getOwner().getModelManager().isAuthenticated())
			{
				if (status.equals(ModelManager.ISSUE_STATUS_DOWNLOADED))
					setSource(getOwner().getTagDownloadedImage());
				else
					setSource(getOwner().getTagPurchasedImage());
			}
			else
				setSource(null);
		}
		else
			setSource(null);
	}
	
	@Override
	public StandPlugin getOwner()
	{
		return (StandPlugin) super.getOwner();
	}
}
