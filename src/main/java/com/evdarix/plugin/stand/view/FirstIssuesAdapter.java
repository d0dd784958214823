/*
 * Abstract adapter fed with the model manager's list of first issues; subclasses supply the rest.
 */
package com.evdarix.plugin.stand.view;

import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.stand.StandPlugin;

public abstract class FirstIssuesAdapter extends ViewsAdapter
{
	public FirstIssuesAdapter(ActivityBase context, StandPlugin owner)
	{
		super(context, owner, owner.getModelManager().getFirstIssues());
	}
}
