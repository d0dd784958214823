/*
 * Creates, tracks and removes SpinnerWebViews in response to the events bound in the constructor.
 * A show event resets the option fields, reads a container, a source and trailing option entries,
 * then builds a view, applies the options, tags it, records it in elements and loads the source.
 * Each removal handler walks elements, tears matching views down through removeWebView and drops
 * them from the list. The back-press handler removes only views whose tag contains "removable".
 * The option fields are shared state that each show call rewrites before use.
 */
package com.evdarix.plugin.webview;

import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.evdarix.api.util.map.MapUtil;
import com.evdarix.api.view.animation.BaseAnimationListener;
import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.core.Event;
import com.evdarix.plugin.core.Plugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class WebViewPlugin extends Plugin {

    /**
     * Option fields are written by addOptionsToWebView and read by the next showWebView;
     * initParameters restores these same initial values.
     */
    private boolean removable = false;
    private String tag = "";
    private boolean mJavascriptEnable = true;
    private int durationAnimation = 0;
    private boolean scrollBarVertical = true;
    private boolean scrollBarHorizontal = true;

    /**
     * Holds every shown view until one of the removal handlers drops it.
     */
    private ArrayList<SpinnerWebView> elements = new ArrayList<SpinnerWebView>();


    /**
     * Two event names route to onShowWebView and two to removeAllWebViews.
     */
    public WebViewPlugin(ActivityBase context) {
        super(context);

        listen(context);
        bind("back_pressed").to("onBackPressed");
        bind("webview_show").to("onShowWebView");
        bind("webview_show_popup").to("onShowWebView");
        bind("webviews_remove").to("removeAllWebViews");
        bind("removeContents").to("removeAllWebViews");
        bind("removeContentsWithTag").to("removeContentsWithTag");

    }


    /**
     * Matching is by substring. A view shown with tag "news" and no removable flag gets the tag
     * "null : news", so "new" also matches it, and an empty tag matches every tagged view.
     */
    public void removeContentsWithTag (Event event){
        String tag = (String) event.params[0];
        Iterator<SpinnerWebView> it = elements.iterator();
        while(it.hasNext()){
            SpinnerWebView view = it.next();
            if (view.getTag() != null && ((String) view.getTag()).contains(tag)){
                removeWebView(0, view);
                // Removing through the iterator keeps the list in step without a
                // ConcurrentModificationException.
                it.remove();
            }
        }
    }

    public void removeAllWebViews(Event event){

        Iterator<SpinnerWebView> it = elements.iterator();
        while(it.hasNext()){
            SpinnerWebView view = it.next();
            removeWebView(0, view);
            it.remove();
        }
    }

    /**
     * Acts only on an event not yet consumed. It removes every matching view, not just the top
     * one, and returns true if at least one was removed.
     */
    public boolean onBackPressed(Event event) {

        if(!event.consumed){
            boolean returnEvent = false;
            Iterator<SpinnerWebView> it = elements.iterator();
            while(it.hasNext()){
                SpinnerWebView view = it.next();
                // A custom tag containing "removable" also matches here, even without the
                // removable option.
                if (view.getTag() != null && ((String) view.getTag()).contains("removable")){
                    removeWebView(0, view);
                    it.remove();
                    event.consumed = true;
                    returnEvent = true;
                }
            }
            return returnEvent;
        }

        return false;
    }

    /**
     * params[0] must be the container and params[1] the source. With six params, entries 2 to 5
     * are copied into a four-element array for MapUtil.map.
     */
    public synchronized void onShowWebView(Event event) {

        // Options, tag included, are reset before each show so the previous call's values do not
        // carry over.
        initParameters();

        ViewGroup container = (ViewGroup) event.params[0];
        String source = (String) event.params[1];

        if(event.params.length > 2){
            Object[] mapOptions = new Object[event.params.length - 2];
            int j = 0;
            for(int i =  2; i < event.params.length; i++){
                mapOptions[j] = event.params[i];
                j ++;
            }
            addOptionsToWebView(mapOptions);
        }
        this.showWebView(this, container, source, durationAnimation, 0);
    }


    /**
     * Options are applied before "populate_show_webview" is emitted, so listeners receive a
     * WebView that already carries them but is not yet attached or loading.
     */
    public synchronized void showWebView(final Plugin plugin, final ViewGroup container, final String source, int duration, final int options){

        SpinnerWebView webView = new SpinnerWebView(plugin, this.getContext(), 1);

        webView.getWebview().setVerticalScrollBarEnabled(scrollBarVertical);
        webView.getWebview().setHorizontalScrollBarEnabled(scrollBarHorizontal);
        webView.getWebview().getSettings().setJavaScriptEnabled(mJavascriptEnable);

        this.emit("populate_show_webview", webView.getWebview());

        container.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        webView.bringToFront();

        if (removable)
            webView.setTag("removable");

        // Example: removable with tag "news" gives "removable : news"; without removable, prevTag
        // is null and the tag becomes "null : news".
        if (!tag.equals("")){
            String prevTag = (String) webView.getTag();
            String newTag = prevTag + " : " + tag;
            webView.setTag(newTag);
        }

        elements.add(webView);

        if (source.startsWith("http://") || source.startsWith("https://") || source.startsWith("file:///")){
            webView.getWebview().loadUrl(source);
        } else {
            webView.getWebview().loadDataWithBaseURL(null, source, "text/html", "UTF-8", null);
        }

        webView.bringToFront();

    }


    /**
     * A null view is ignored. clearAndDetach requires the view to still have a parent.
     */
    public synchronized void removeWebView(int duration, final SpinnerWebView webView){

        if(webView != null){
            final Runnable clearAndDetach = new Runnable() {
                @Override
                public void run() {
                    webView.clear();
                    final ViewGroup parent = (ViewGroup) webView.getParent();
                    parent.removeView(webView);
                }
            };

            // With a positive duration the view fades from opaque to transparent and is torn down
            // when the animation ends; otherwise it is torn down at once.
            if(duration > 0){
                AlphaAnimation alphaAnimation  = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

                alphaAnimation.setDuration(duration);
                alphaAnimation.setFillAfter(false);
                alphaAnimation.setAnimationListener(new BaseAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        clearAndDetach.run();
                    }
                });
                webView.startAnimation(alphaAnimation);
            }else{
                clearAndDetach.run();
            }

            // Emitted right away, before a fade-out has finished.
            this.emit("webview_close");

        }
    }

    /**
     * Absent keys keep their reset defaults. The values must be Boolean, Integer or String as each
     * cast expects, or a ClassCastException is thrown.
     */
    private void addOptionsToWebView(Object[] options) {

        Map<String, Object> mapOptions = MapUtil.map(options);

        if (mapOptions.containsKey("removable"))
            removable = (Boolean) mapOptions.get("removable");

        if (mapOptions.containsKey("javascript"))
            mJavascriptEnable = (Boolean) mapOptions.get("javascript");

        if (mapOptions.containsKey("animation"))
            durationAnimation = (Integer) mapOptions.get("animation");

        if (mapOptions.containsKey("scrollVertical"))
            scrollBarVertical = (Boolean) mapOptions.get("scrollVertical");

        if (mapOptions.containsKey("scrollHorizontal"))
            scrollBarHorizontal = (Boolean) mapOptions.get("scrollHorizontal");

        if (mapOptions.containsKey("tag"))
            tag = (String) mapOptions.get("tag");


    }


    void initParameters(){

        removable = false;
        mJavascriptEnable = true;
        durationAnimation = 0;
        scrollBarVertical = true;
        scrollBarHorizontal = true;
        tag = "";

    }


}
