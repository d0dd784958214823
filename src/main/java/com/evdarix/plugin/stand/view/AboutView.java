/*
 * Popup that loads the bundled about.html page into a transparent web view, so the tiled dark
 * background shows through it.
 */
package com.evdarix.plugin.stand.view;

import android.graphics.Color;

import com.evdarix.plugin.about.PopupView;
import com.evdarix.plugin.application.ApplicationPlugin;
import com.evdarix.plugin.core.ActivityBase;

public class AboutView extends PopupView
{
	public AboutView(ApplicationPlugin owner, Runnable closeCallback)
	{
		super(owner, closeCallback);
		loadUrl("file:///android_asset/about.html");
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		// Casting the context means the popup must be hosted by an ActivityBase.
		getContainer().setBackgroundDrawable(((ActivityBase)getContext()).getCore().getDrawable("tile_dark_repeat"));
	}
}
