/*
 * Popup styled like the about screen, with a transparent web view over a tiled dark background,
 * but it starts on about:blank rather than on a bundled page.
 */
package com.evdarix.plugin.stand.view;

import android.graphics.Color;

import com.evdarix.plugin.about.PopupView;
import com.evdarix.plugin.application.ApplicationPlugin;
import com.evdarix.plugin.core.ActivityBase;

public class CGUView extends PopupView
{
	public CGUView(ApplicationPlugin owner, Runnable closeCallback)
	{
		super(owner, closeCallback);
		loadUrl("about:blank");
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		getContainer().setBackgroundDrawable(((ActivityBase)getContext()).getCore().getDrawable("tile_dark_repeat"));
	}
}
