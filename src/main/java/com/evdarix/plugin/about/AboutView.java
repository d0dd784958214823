package com.evdarix.plugin.about;

import android.graphics.Color;

public class AboutView extends PopupView {
	
	public AboutView(AboutPlugin owner, Runnable onClose) {
        super(owner, onClose);
        
        loadUrl(owner.getCore().getString("about_url").replace("asset:", "file:///android_asset/"));
        mWebView.setBackgroundColor(Color.TRANSPARENT);
    }
}
