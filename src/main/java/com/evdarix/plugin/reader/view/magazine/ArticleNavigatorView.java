/*
 * Hosts the article web view, an optional article list and the header bar in one frame, and routes
 * loads between them. load(Box) shows the box's page and scrolls the list to the matching article.
 * load(String) comes from a list click and opens the article by mid. onLayout places the list in a
 * left column or hides it, depending on screen type and the header's toggle.
 */
package com.evdarix.plugin.reader.view.magazine;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.evdarix.plugin.reader.ReaderApp;
import com.evdarix.plugin.reader.model.boxes.Box;
import com.evdarix.plugin.reader.model.summary.Article;

public class ArticleNavigatorView extends FrameLayout{


	private MagazineViewController mMagazineView;
	private ArticleView mArticleView;
	private ArticleListView mArticleListView = null;
	private ArticleNavigatorTopView mArticleTopView = null;
	private boolean removeListArticle = false;
	
	protected ArticleNavigatorView(MagazineViewController magazineView) {
		super(magazineView.getContext());
		mMagazineView = magazineView;
		mArticleTopView = new ArticleNavigatorTopView(magazineView.getContext(), this);

		//article view:
		this.mArticleView = new ArticleView(this);
		this.mArticleView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		this.addView(mArticleView);
		this.mArticleView.loadUrl("about:blank");
		
		//article list view:
		if((mMagazineView.getSummary()!= null) && mMagazineView.getSummary().getArticles().length > 0){
			this.mArticleListView = new ArticleListView(this);
			this.addView(mArticleListView);
			this.mArticleView.loadUrl("about:blank");
		}
		
		//top view
		this.addView(mArticleTopView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,mArticleTopView.topLayoutHeight(), Gravity.TOP));
		
		this.setBackgroundColor(Color.WHITE);
	}

	protected void load(Box box) {
		this.mArticleView.load(box);
		if (this.mArticleListView != null) {
			// The article is matched by the box href ending in "/<mid>.html"; if no article
			// matches, the list is left where it is.
			Article article = this.mMagazineView.getSummary().getArticle(box);
			if (article != null)
				this.mArticleListView.moveListToArticle(article.getMid());
		}
		emitSharingInformations();
	}
	
	protected void load(String mid) {
		emitSharingInformations();
		// Assumes the mid is known to the summary; for any other mid getArticle returns null and
		// this line throws.
		this.mArticleView.loadUrl(this.mMagazineView.getSummary().getArticle(mid).getUri().toString());
	}
	
	protected void emitSharingInformations(){
		ReaderApp app = ((ReaderApp)this.mMagazineView.getContext());
		app.getOwner().emit("informations_sharing_from_webview", this.mArticleView);
	}

	protected void clearView() {
		this.mArticleView.loadUrl("about:blank");
		this.mArticleView.clearView();		
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// A single column is used when the list was toggled off, was never created, or the screen
		// is a smartphone.
		if (this.removeListArticle || (this.mArticleListView == null) || ((ReaderApp)this.mMagazineView.getContext()).isSmartphoneScreen() || (this.removeListArticle)) {
			// The article's top edge is 70 - 20 = 50, so it runs 20 px under the header, which is
			// added last and drawn over it.
			this.mArticleView.layout(0, this.mArticleTopView.topLayoutHeight() - 20, right - left, bottom - top);
			this.mArticleTopView.layout(0, 0, right - left, this.mArticleTopView.topLayoutHeight());
			if (this.mArticleListView != null)
				mArticleListView.setVisibility(View.GONE);
		} else {
			mArticleListView.setVisibility(View.VISIBLE);
			// The list takes a third of the width, capped at 300 px; for example, 600 gives 200
			// and 1200 gives 300.
			int listWidth = Math.min((right - left) / 3, 300);
			this.mArticleListView.layout(0, 0, listWidth, bottom - top);
			this.mArticleView.layout(listWidth, this.mArticleTopView.topLayoutHeight() - 20, right - left, bottom - top);
			this.mArticleTopView.layout(listWidth, 0, right - left, this.mArticleTopView.topLayoutHeight());
		}
		// The article reloads only when the navigator's bounds change, not when the list is toggled.
		if (changed)
			this.mArticleView.reload();
	}

	
	protected void toggleArticleListView(){
		// Only the layout is redone; since the bounds are unchanged, onLayout does not reload the
		// article.
		removeListArticle = !removeListArticle;
		requestLayout();
	}


	protected MagazineViewController getMagazineView(){
		return mMagazineView;
	}

}
