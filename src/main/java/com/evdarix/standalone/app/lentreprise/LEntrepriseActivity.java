/*
 * Sets up a full-screen activity that builds its features from plugin objects, each stored under a
 * string key with set. After all twelve are stored, each one is fetched back with get and given
 * the keys of the plugins it follows, through listen or listenToAll. Every key named in those
 * calls is one set above. Only then is getCore().init() called, so that call comes after every
 * plugin is stored and linked.
 */
package com.evdarix.standalone.app.lentreprise;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.evdarix.plugin.about.AboutPlugin;
import com.evdarix.plugin.androidmarket.AndroidMarketPlugin;
import com.evdarix.plugin.audio.AudioPlugin;
import com.evdarix.plugin.authexpress.AuthPlugin;
import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.core.CorePlugin;
import com.evdarix.plugin.debug.DebugPlugin;
import com.evdarix.plugin.gallery.GalleryPlugin;
import com.evdarix.plugin.imageloader.ImageLoaderPlugin;
import com.evdarix.plugin.stand.StandPlugin;
import com.evdarix.plugin.storage.PreferencesStoragePlugin;
import com.evdarix.plugin.video.VideoPlugin;
import com.evdarix.plugin.webview.WebViewPlugin;

public class LEntrepriseActivity extends ActivityBase {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before the content view is set, so this
        // call and the fullscreen flag come right after the base class call and before any plugin
        // is built.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        set("image_loader", new ImageLoaderPlugin(this));
        set("market", new AndroidMarketPlugin(this));
        set("core", new CorePlugin(this));
        set("auth", new AuthPlugin(this));
        set("stand", new StandPlugin(this));
        set("storage", new PreferencesStoragePlugin(this));
        set("debug", new DebugPlugin(this, "MLStandaloneApp"));
        set("video", new VideoPlugin(this));
        set("audio", new AudioPlugin(this));
        set("webview", new WebViewPlugin(this));
        set("gallery", new GalleryPlugin(this));
        set("about_custom", new AboutPlugin(this));

        get("stand").listen("core", "market", "auth", "about_custom");
        get("market").listen("stand", "core"); 
        get("image_loader").listenToAll();
        get("debug").listen("core", "stand", "image_loader", "market", "storage", "auth", "about_custom");
        get("storage").listen("core", "stand", "image_loader", "market", "auth");
        get("gallery").listen("core", "stand", "image_loader");
        get("audio").listen("core");
        get("video").listen("core");
        get("webview").listen("core");
        get("about_custom").listen("stand", "core");
        get("auth").listen("stand", "core");

        // Called last, once every plugin is stored and has been given the keys it listens to.
        getCore().init();

    }

}
