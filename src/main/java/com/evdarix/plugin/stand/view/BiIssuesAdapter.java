/*
 * Abstract adapter whose items are the issues the model manager returns for one title mid;
 * subclasses supply the rest.
 */
package com.evdarix.plugin.stand.view;

import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.stand.StandPlugin;

public abstract class BiIssuesAdapter extends ViewsAdapter
{
	public BiIssuesAdapter(final ActivityBase context, StandPlugin owner, String mid)
	{
		super(context, owner, owner.getModelManager().getIssuesForTitleMid(mid));
	}
}
