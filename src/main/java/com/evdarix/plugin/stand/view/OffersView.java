/*
 * Shows the bundled offers page in a popup, with the web view made transparent so the dark tiled
 * drawable set on the container shows behind the page.
 */
package com.evdarix.plugin.stand.view;

import android.graphics.Color;

import com.evdarix.plugin.about.PopupView;
import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.stand.StandPlugin;

/**
 * Popup of the settings menu's "Les offres" item: the offers page over the tiled dark background.
 */
public class OffersView extends PopupView
{
	public OffersView(StandPlugin owner, Runnable closeCallback)
	{
		super(owner, closeCallback);
		loadUrl("file:///android_asset/offers.html");
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		getContainer().setBackgroundDrawable(((ActivityBase)getContext()).getCore().getDrawable("tile_dark_repeat"));
	}
}
