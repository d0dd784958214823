/*
 * A stand gallery adapter whose item list is read once, when it is built, from the owner's model
 * manager for one title. Subclasses supply the views.
 */
package com.evdarix.plugin.stand.view;

import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.stand.StandPlugin;

public abstract class PreviousIssuesAdapter extends ViewsAdapter
{
	public PreviousIssuesAdapter(ActivityBase context, StandPlugin owner, String titleMid)
	{
		// The items are the title's issues but its first one.
		super(context, owner, owner.getModelManager().getPreviousIssues(titleMid));
	}
}
