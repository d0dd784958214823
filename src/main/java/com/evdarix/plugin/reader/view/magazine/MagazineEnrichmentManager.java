/*
 * Turns enrichment requests into events emitted on the app's owner plugin. Each event names a
 * viewer (web view, video, gallery or audio) and the parent view to show it in, and sets the
 * removable flag. A request arrives either as one reader URL, which is split into a box type and a
 * source, or as a type and source already separated. Local video, audio and slideshow paths are
 * rebased onto the product's resources folder, and slideshow plists are turned into a list of
 * image maps for the gallery.
 */
package com.evdarix.plugin.reader.view.magazine;

import android.view.ViewGroup;

import com.evdarix.api.view.dialog.DialogUtil;
import xmlwise.Plist;
import xmlwise.XmlParseException;
import com.evdarix.plugin.reader.ReaderApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MagazineEnrichmentManager {

    // Application Context
    private ReaderApp mContext;


    public MagazineEnrichmentManager(ReaderApp context) {
        mContext = context;
    }

    /**
     * With a '?', the part after the first '?' becomes the source and the part before it, minus
     * the reader prefix, becomes the type; any further '?' segments are dropped. Without one, the
     * whole URL stays the source and the type is the URL minus the leafmode prefix.
     */
    protected void openEnrichmentFromWebSummary(String urlSource, ViewGroup viewParent) {
        String boxType = urlSource;
        if (boxType.contains("?")) {
            String[] parts = urlSource.split("\\?");
            urlSource = parts[1];
            boxType = parts[0].replace("evdarix://reader/", "");
        } else {
            boxType = boxType.replace("evdarix://reader/leafmode/", "");
        }
        openEnrichmentFromBox(boxType, urlSource, null, viewParent);
    }

    /**
     * Dispatches on the exact box type, and unmatched types do nothing. An IOException while
     * reading a slideshow shows an alert instead of the gallery.
     */
    protected void openEnrichmentFromBox(String boxType, String urlSource, String iFrameHTML, ViewGroup viewParent) {
        if (boxType.equals("slideshow")) {
            try {
                ArrayList<Map<String, Object>> pictures = getImagesFromBox(urlSource);
                openGallery(pictures, viewParent);
            } catch (IOException ex) {
                DialogUtil.alert(mContext, "Aucun contenu disponible");
            }

        } else if (boxType.equals("video-dailymotion")) {
            // When isLowerThanAndroid3 reports true, this type goes to the plain video event
            // instead of the web view.
            if (mContext.isLowerThanAndroid3()) {
                openVideo(boxType, viewParent, urlSource, null);
            } else {
                openVideoIframe(boxType, viewParent, urlSource);
            }
        } else if (boxType.equals("video-youtube") || boxType.equals("youtube")) {
            openVideo(boxType, viewParent, urlSource, null);
        } else if (boxType.equals("video-kewego") || boxType.equals("video-brightcove")) {
            openVideo(boxType, viewParent, urlSource, iFrameHTML);
        } else if (boxType.equals("video")) {
            openVideo(boxType, viewParent, getSourceForVideo(urlSource), iFrameHTML);
        } else if (boxType.equals("audio")) {
            openAudio(getSourceForAudio(urlSource), viewParent);
        } else if (boxType.equals("link")) {
            openWeb(urlSource, viewParent);
        }
    }

    /**
     * Emits the same web view event as openWeb, with the video source as the page to load.
     */
    protected void openVideoIframe(String boxType, ViewGroup viewParent, String backupFullSource) {
        mContext.getOwner().emit("webview_show", viewParent, backupFullSource, "removable", true);
    }

    /**
     * Only the two iframe-based types pass iFrameHTML along; every other type emits the generic
     * video event with the source alone.
     */
    protected void openVideo(String boxType, ViewGroup viewParent, String backupFullSource, String iFrameHTML) {
        if (boxType.equals("video-kewego")) {
            mContext.getOwner().emit("video_show_kewego", viewParent, iFrameHTML, backupFullSource, "removable", true);
        } else if (boxType.equals("video-brightcove")) {
            mContext.getOwner().emit("video_show_brightcove", viewParent, iFrameHTML, backupFullSource, "removable", true);
        } else {
            mContext.getOwner().emit("video_show", viewParent, backupFullSource, "removable", true);
        }
    }

    protected void openWeb(String url, ViewGroup viewParent) {
        mContext.getOwner().emit("webview_show", viewParent, url, "removable", true);
    }

    protected void openGallery(ArrayList<Map<String, Object>> urls, ViewGroup viewParent) {
        mContext.getOwner().emit("gallery_show", viewParent, urls, "multitouch", true, "removable", true);
    }

    protected void openAudio(String urlSource, ViewGroup viewParent) {
        mContext.getOwner().emit("audio_show", viewParent, urlSource, "removable", true);
    }

    /**
     * A source without "http" counts as local. Everything up to the last "resources/" is dropped
     * and the rest is appended to the product's resources folder, so "a/resources/v.mp4" becomes
     * the product path plus "/resources/v.mp4". Remote sources come back unchanged.
     */
    public String getSourceForVideo(String urlSource) {
        // On verifie que c'est bien une video LOCAL
        if (!urlSource.contains("http") && !urlSource.contains("https")) {
            // On ne conserve que, ce qui demarre par un nom de dossier et qu'on a en commun
            String shortPathToVideo = urlSource;
            String[] parts = shortPathToVideo.split("resources/");
            shortPathToVideo = parts[parts.length - 1];

            urlSource = mContext.getProduct().getUri().getPath() + "/resources/" + shortPathToVideo;
        }
        return urlSource;
    }

    /**
     * Uses the same rebasing as getSourceForVideo, but only for local sources that mention .mp3 or
     * .ogg; anything else passes through unchanged.
     */
    public String getSourceForAudio(String urlSource) {
        // On verifie que c'est bien une audio en local
        if (!urlSource.contains("http") && !urlSource.contains("https") && (urlSource.contains(".mp3") || urlSource.contains(".ogg"))) {
            // On ne conserve que, ce qui demarre par un nom de dossier et qu'on a en commun
            String shortPathToAudio = urlSource;
            String[] parts = shortPathToAudio.split("resources/");
            shortPathToAudio = parts[parts.length - 1];

            urlSource = mContext.getProduct().getUri().getPath() + "/resources/" + shortPathToAudio;
        }
        return urlSource;
    }

    /**
     * Reads the plist at the rebased path and returns one map per picture. The list is looked up
     * under MLSlideshowPictures, then photos; each URL under MLPictureURL, then URL. A parse error
     * yields an empty list, while an IOException from loading propagates to the caller.
     */
    public ArrayList<Map<String, Object>> getImagesFromBox(String boxHrefSource) throws IOException {

        // Array contenant le resultat fourni
        ArrayList<Map<String, Object>> images = new ArrayList<Map<String, Object>>();

        // On ne conserve que, ce qui demarre par un nom de dossier et qu'on a en commun
        String shortPathToPlist = boxHrefSource;
        String[] parts = shortPathToPlist.split("resources/");
        shortPathToPlist = parts[parts.length - 1];
        // Reconstuire le chemin absolue
        String pathSource = mContext.getProduct().getUri().getPath() + "/resources/" + shortPathToPlist;


        // Recuperer la source du plist
        File file = new File(pathSource);

        try {
            if (file != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> plist = Plist.load(file);
                List<Map<String, Object>> pictures = (List<Map<String, Object>>) plist.get("MLSlideshowPictures");

                // supporter aussi la clef "photos"
                if (pictures == null) {
                    pictures = (List<Map<String, Object>>) plist.get("photos");
                }

                // Neither key: no pictures, as for a parse error.
                if (pictures == null) {
                    pictures = new ArrayList<Map<String, Object>>();
                }

                for (Map<String, Object> picture : pictures) {
                    Map<String, Object> img = new HashMap<String, Object>();
                    // Each picture URL is joined to the plist's folder. A joined string containing
                    // "http" is treated as remote: the raw URL is stored and no caption is added.
                    String absoluteUrl = file.getParent() + "/";
                    String url = (String) picture.get("MLPictureURL");

                    // supporter aussi la clef "URL"
                    if (url == null) {
                        url = (String) picture.get("URL");
                    }

                    absoluteUrl += url;

                    if (absoluteUrl.contains("http") || absoluteUrl.contains("https")) {
                        img.put("img", url);
                    } else {
                        img.put("img", absoluteUrl);
                        // A caption that is not a String makes the cast throw, and an empty
                        // caption is stored instead; a missing caption is stored as null.
                        try {
                            String legend = (String) picture.get("MLPictureCaption");
                            // supporter aussi la clef "caption"
                            if (legend == null) {
                                legend = (String) picture.get("caption");
                            }

                            img.put("caption", legend);

                        } catch (Exception e) {
                            img.put("caption", "");
                        }
                    }

                    images.add(img);
                }

            }

        } catch (XmlParseException e) {
        }

        return images;
    }

}
