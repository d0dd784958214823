/*
 * A web view with JavaScript enabled and a software layer where available, used by
 * ArticleNavigatorView to show article pages, either from a box's uri or from a URL set directly.
 */
package com.evdarix.plugin.reader.view.magazine;

import android.view.View;

import com.evdarix.api.web.WebViewBase;
import com.evdarix.plugin.reader.model.boxes.Box;

public class ArticleView extends WebViewBase {

	private ArticleNavigatorView mNavigatorView;
	
	protected ArticleView(ArticleNavigatorView navigatorView) {
		super(navigatorView.getContext());
		this.mNavigatorView = navigatorView;
		try {
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (NoSuchMethodError e) {
			// pre HC Android
		}
		this.getSettings().setJavaScriptEnabled(true);
	}
	
	protected ArticleNavigatorView getNavigatorView() {
		return mNavigatorView;
	}
	
	protected void load(Box box) {
		this.loadUrl(box.getUri().toString());
	}

}
