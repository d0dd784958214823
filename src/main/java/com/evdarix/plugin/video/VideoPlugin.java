/*
 * Turns the video events into VideoViewWithFullScreen views laid over a given container. Every
 * show path goes through showVideo, which resets the options, reads them from the event, adds and
 * tags the view, and records it in elements. The view then either plays a URL directly or, for
 * kewego and brightcove embeds, starts a stream look-up. The removal and back handlers walk
 * elements and clear the views whose tag text, built by showVideo, matches. removable and tag are
 * shared fields reset at each show, so they hold only the latest event's options.
 */
package com.evdarix.plugin.video;

import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evdarix.api.util.map.MapUtil;
import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.core.Event;
import com.evdarix.plugin.core.Plugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows videos in a VideoViewWithFullScreen laid over a container, and keeps every view it shows
 * in elements so that tag, back and remove events can find them later.
 */
public class VideoPlugin extends Plugin {

    /**
     * Options of the video being shown: set by addOptionsToVideo and reset by initParameters
     * before each show.
     */
    private boolean removable = false;
    private String tag = "";

    /**
     * Views shown and not yet removed, in the order shown. While the list is walked, the handlers
     * drop entries only through the iterator.
     */
    private ArrayList<VideoViewWithFullScreen> elements = new ArrayList<VideoViewWithFullScreen>();

    public VideoPlugin(ActivityBase context) {
        super(context);

        listen(context);
        bind("back_pressed").to("onBackPressed");
        bind("video_show").to("onShowVideo");
        bind("video_show_kewego").to("onShowKewego");
        bind("video_show_brightcove").to("onShowBrightcove");
        bind("removeContents").to("removeAllVideos");
        bind("removeContentsWithTag").to("removeContentsWithTag");
    }

    public void removeContentsWithTag(Event event) {
        // This parameter hides the field tag, which stays unchanged.
        String tag = (String) event.params[0];
        Iterator<VideoViewWithFullScreen> it = elements.iterator();
        while (it.hasNext()) {
            VideoViewWithFullScreen view = it.next();
            // Matching is by substring. Tag "p1" also matches a view tagged "removable : p12", and
            // "remov" matches any removable view. Views with no tag are skipped.
            if (view.getTag() != null && ((String) view.getTag()).contains(tag)) {
                view.clear();
                it.remove();
            }
        }
    }

    public void removeAllVideos(Event event) {
        // Clears every view, tagged or not, and leaves elements empty.
        Iterator<VideoViewWithFullScreen> it = elements.iterator();
        while (it.hasNext()) {
            it.next().clear();
            it.remove();
        }
    }

    /**
     * Removes every video tagged "removable" and marks the event consumed. Returns false when the
     * event was already consumed or nothing was removed.
     */
    public boolean onBackPressed(Event event) {
        boolean returnEvent = false;
        // An event already consumed by an earlier handler leaves every view in place.
        if (!event.consumed) {
            Iterator<VideoViewWithFullScreen> it = elements.iterator();
            while (it.hasNext()) {
                VideoViewWithFullScreen view = it.next();
                // A view shown without the removable option is still taken when its extra tag text
                // contains "removable".
                if (view.getTag() != null && ((String) view.getTag()).contains("removable")) {
                    view.clear();
                    it.remove();
                    // consumed is set only when a view is actually removed, so a back press with
                    // no removable view stays available to other handlers.
                    event.consumed = true;
                    returnEvent = true;
                }
            }
        }
        return returnEvent;
    }

    /**
     * params: container, video URL or path, then options ("removable", Boolean, "tag", String).
     */
    public synchronized void onShowVideo(Event event) {
        // Options start at params[2], after the container and the URL.
        VideoViewWithFullScreen view = showVideo(event, 2);
        play(view, (String) event.params[1]);
    }

    /**
     * params: container, embed HTML of the player, URL of the video, then options. The user and
     * data key are read from the embed HTML; without them the URL is played.
     */
    public synchronized void onShowKewego(Event event) {
        showStream(event, "user", "datakey", true);
    }

    /**
     * params: container, embed HTML of the player, URL of the video, then options. The account and
     * track ids are read from the embed HTML; without them the URL is played.
     */
    public synchronized void onShowBrightcove(Event event) {
        showStream(event, "account", "track", false);
    }

    /**
     * Shows a video whose stream is looked up from the two ids named in the embed HTML
     * (params[1]), or plays the URL (params[2]) when the embed names none.
     */
    private void showStream(Event event, String idName, String keyName, boolean kewego) {
        // Options start at params[3], after the container, the embed HTML and the fallback URL.
        VideoViewWithFullScreen view = showVideo(event, 3);
        String embed = (String) event.params[1];
        String id = getEmbedParameter(embed, idName);
        // Only the first id is checked. Once it is found, the second is passed as read, which may
        // be null.
        if (id == null)
            play(view, (String) event.params[2]);
        else if (kewego)
            view.loadKewego(id, getEmbedParameter(embed, keyName));
        else
            view.loadBrightcove(id, getEmbedParameter(embed, keyName));
    }

    /**
     * Reads the options from params[firstOption] on, then adds a new video view over the
     * container given in params[0] and tags it.
     */
    private VideoViewWithFullScreen showVideo(Event event, int firstOption) {
        // Resetting first keeps the options of an earlier event from reaching this view.
        initParameters();
        ViewGroup container = (ViewGroup) event.params[0];
        // Options are read only when the event carries more parameters than the fixed ones.
        if (event.params.length > firstOption)
            addOptionsToVideo(MapUtil.map(firstOption, event.params));

        VideoViewWithFullScreen view = new VideoViewWithFullScreen(this, getContext());
        // The view fills the container, centred. bringToFront then puts it above the container's
        // other children.
        container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        view.bringToFront();

        // These tags are the text that the removal and back handlers search with contains.
        if (removable)
            view.setTag("removable");
        // Examples: removable with tag "p1" gives "removable : p1". Tag "p1" alone gives "null :
        // p1", because getTag() is null and string concatenation writes it as "null". With neither
        // option, no tag is set.
        if (!tag.equals(""))
            view.setTag(view.getTag() + " : " + tag);

        // Recording the view is what lets the back and removal events reach it later.
        elements.add(view);
        return view;
    }

    private void play(VideoViewWithFullScreen view, String source) {
        // The source is kept on the view, as the stream look-up does, before setVideoURI and start
        // play it.
        view.setVideoUrl(source);
        view.setVideoURI(Uri.parse(source));
        view.start();
    }

    /**
     * The value of name=value in the player URL or attributes of an embed HTML, e.g. "lentreprise"
     * for "user" in &lt;iframe src="https://player.example.org/kewego?user=lentreprise&amp;amp;datakey=k1"&gt;.
     * Null when the embed does not name it.
     */
    protected String getEmbedParameter(String embed, String name) {
        if (embed == null)
            return null;
        // The name must start the embed or follow a character other than a word character or
        // hyphen, so "user" is not found in "newuser=" or "data-user=". The value runs up to the
        // first &, quote, whitespace or >. For the javadoc embed, "datakey" follows ";" and its
        // value "k1" stops at the closing quote.
        Matcher matcher = Pattern.compile("(?:^|[^\\w-])" + name + "=[\"']?([^&\"'\\s>]+)").matcher(embed);
        // Only the first match counts, and its value is percent-decoded, e.g. "a%20b" becomes "a
        // b".
        return matcher.find() ? Uri.decode(matcher.group(1)) : null;
    }

    private void addOptionsToVideo(Map<String, Object> options) {
        // The value must be a Boolean: any other type fails the cast, and null fails the unboxing.
        if (options.containsKey("removable"))
            removable = (Boolean) options.get("removable");

        if (options.containsKey("tag"))
            tag = (String) options.get("tag");
    }

    /**
     * Called by showVideo before every show, so options never carry over between events.
     */
    void initParameters() {
        removable = false;
        tag = "";
    }
}
