/*
 * Builds a fixed 70-pixel header: a 16-pixel shadow image along the bottom and a white
 * RelativeLayout above it that holds named views. buildTopLayout asks the owner, through a
 * "populate_layout" event, which views to place. It reuses views already placed under the same
 * name and location, and requests new ones through "request_view", except the full-screen button,
 * which it builds itself. It then anchors them in left, right, center_left, center_right or center
 * slots. initTopLayout must run first, because buildTopLayout fills the layout it creates.
 */
package com.evdarix.plugin.reader.view.magazine;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evdarix.api.view.widget.ImageViewBase;
import com.evdarix.plugin.core.ViewInfo;
import com.evdarix.plugin.reader.ReaderApp;

import java.util.ArrayList;

public class ArticleNavigatorTopView extends FrameLayout{

	private ReaderApp mContext;
	private RelativeLayout mTopChildrenLayout;
	protected ArrayList<ViewInfo> mTopLayoutViewStructure = new ArrayList<ViewInfo>();
	private ArticleNavigatorView mArticleNavigatorView;

	public ArticleNavigatorTopView(Context context, ArticleNavigatorView navigatorView) {
		super(context);
		mContext = (ReaderApp)context;
		mArticleNavigatorView = navigatorView;
		initTopLayout();
		buildTopLayout();
	}

	public void initTopLayout() {
		ImageViewBase background = new ImageViewBase(mContext.getOwner(),"asset:evdarix/article-header-shadow.png", ImageView.ScaleType.FIT_XY);
		background.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 16,Gravity.BOTTOM));
		background.setBackgroundColor(Color.TRANSPARENT);
		this.addView(background);
		this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, topLayoutHeight()));
		mTopChildrenLayout = new RelativeLayout(getContext());
		// The children area is 70 - 16 = 54 pixels tall, so it ends where the shadow strip begins.
		mTopChildrenLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, topLayoutHeight() - 16, Gravity.TOP));
		mTopChildrenLayout.setBackgroundColor(Color.WHITE);
		this.addView(mTopChildrenLayout);
		mTopChildrenLayout.bringToFront();
	}

	public int topLayoutHeight() {
		return 70;
	}

	public View requestView(String name) {
		// The first non-null answer from the listeners is used; the method returns null when none
		// answers.
		if (!name.equals("full_screen_button")) {
			for (Object answer : mContext.getOwner().emit("request_view", name)) {
				if (answer != null){
					return (View) answer;
				}
			}
			return null;
		} else {
			ImageViewBase fullScreenButton = new ImageViewBase(this.mContext.getOwner(), "asset:evdarix/icon-black-maximize@2x.png", ImageView.ScaleType.CENTER);
			fullScreenButton.setPadding(15, 10, 5, 15);
			
			fullScreenButton.setOnClickListener(new View.OnClickListener(){
				
				public void onClick(View view) {
					// The icon is toggled by checking which asset is current, then the article
					// list is shown or hidden to match.
					if(fullScreenButton.getSource().contains("icon-black-maximize")){
						fullScreenButton.setSource("asset:evdarix/icon-black-minimize@2x.png");
					}else{
						fullScreenButton.setSource("asset:evdarix/icon-black-maximize@2x.png");
					}					
					mArticleNavigatorView.toggleArticleListView();
				}				
			});
			return fullScreenButton;
		}
	}

	public ViewInfo[] getTopLayoutViewList() {
		ArrayList<ViewInfo> list = new ArrayList<ViewInfo>();
		// The full-screen button is offered only off smartphones, because ArticleNavigatorView
		// never shows the list on a smartphone screen.
		if (!this.mContext.isSmartphoneScreen())
			list.add(new ViewInfo("full_screen_button", "left"));
		// Listeners may add to or change list in place before it is copied out.
		this.mContext.getOwner().emit("populate_layout", "top_layout", "magazine", list);
		return list.toArray(new ViewInfo[list.size()]);
	}

	public void buildTopLayout() {
		ArrayList<ViewInfo> newList = new ArrayList<ViewInfo>();
		ViewInfo[] newItems = getTopLayoutViewList();
		for (ViewInfo item : newItems)
			newList.add(item);

		// The previous structure is copied because it is cleared below before being refilled.
		ArrayList<ViewInfo> oldItems = new ArrayList<ViewInfo>();
		for (ViewInfo item : mTopLayoutViewStructure)
			oldItems.add(item);

		// Ids start at 1 and grow with each placed view, then the middle anchor; RelativeLayout
		// rules refer to these ids.
		int id = 0;

		getTopChildrenLayout().removeAllViews();
		mTopLayoutViewStructure.clear();

		for (ViewInfo newItem : newList) {
			boolean unchanged = false;
			for (ViewInfo oldItem : oldItems) {
				if (oldItem.name.equals(newItem.name) && oldItem.location.equals(newItem.location)) {
					// Removing the match uses it up, so a second identical name/location pair in
					// the new list gets a fresh view from requestView.
					oldItems.remove(oldItem);
					oldItem.view.setId(++id);
					mTopLayoutViewStructure.add(oldItem);
					unchanged = true;
					break;
				}
			}
			if (!unchanged) {
				// Items that no view answers for are dropped and take no id.
				View view = requestView(newItem.name);
				if (view != null) {
					view.setId(++id);
					mTopLayoutViewStructure.add(new ViewInfo(newItem, view));
				}
			}
		}

		int leftId = -1, rightId = -1, centerLeftId = -1, centerRightId = -1;
		// The zero-size view at the centre is the anchor that center_left and center_right items
		// stack outward from.
		View middle = new View(getContext());
		middle.setId(++id);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.getTopChildrenLayout().addView(middle, params);

		for (ViewInfo item: mTopLayoutViewStructure) {
			params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			// Left items chain rightward: the first aligns to the parent's left edge, and each
			// later one sits right of the one before. Right items mirror this from the right edge.
			if (item.location.equals("left")) {
				if (leftId == -1)
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				else
					params.addRule(RelativeLayout.RIGHT_OF, leftId);
				leftId = item.view.getId();
				this.getTopChildrenLayout().addView(item.view, params);
			} else if (item.location.equals("right")) {
				if (rightId == -1)
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				else
					params.addRule(RelativeLayout.LEFT_OF, rightId);
				rightId = item.view.getId();
				this.getTopChildrenLayout().addView(item.view, params);
			} else if (item.location.equals("center_left")) {
				if (centerLeftId == -1)
					params.addRule(RelativeLayout.LEFT_OF, middle.getId());
				else
					params.addRule(RelativeLayout.LEFT_OF, centerLeftId);
				centerLeftId = item.view.getId();
				this.getTopChildrenLayout().addView(item.view, params);
			} else if (item.location.equals("center_right")) {
				if (centerRightId == -1)
					params.addRule(RelativeLayout.RIGHT_OF, middle.getId());
				else
					params.addRule(RelativeLayout.RIGHT_OF, centerRightId);
				centerRightId = item.view.getId();
				this.getTopChildrenLayout().addView(item.view, params);
			} else if (item.location.equals("center")) {
				// Every center item is centred on its own, so several of them overlap; an
				// unrecognised location is never added.
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				this.getTopChildrenLayout().addView(item.view, params);
			}
		}
	}

	public RelativeLayout getTopChildrenLayout() {
		return mTopChildrenLayout;
	}
}
