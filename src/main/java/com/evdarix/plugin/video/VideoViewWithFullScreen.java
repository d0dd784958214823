/*
 * Plays a video in a VideoView that reports its player events to the owning plugin and keeps a
 * progress dialog up while playback is stalled. The constructor attaches a MediaController,
 * installs the touch and player listeners, opens the dialog and starts a 250 ms polling loop that
 * compares the playback position between polls. Each load method starts a background task with a
 * Runnable that, when run, plays the URI held in videoUrl or shows an error alert if it is still
 * null. Full screen moves the view into a container obtained through a "request_view" event.
 * clear() stops the loop and playback and detaches the view.
 */
package com.evdarix.plugin.video;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.evdarix.api.view.dialog.DialogUtil;
import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.core.Plugin;

public class VideoViewWithFullScreen extends VideoView {

    private Plugin plugin;
    private MediaController mVideoController;
    private GestureDetector mDoubleTapDetector;
    /**
     * Tracks which branch toggleFullScreen takes next; it flips after every toggle.
     */
    private boolean fullscreen = false;
    private FrameLayout fullscreenContainer;
    private String videoUrl = null;
    private ProgressDialog progDialog;
    private final String DEFAULT_ERROR_MESSAGE = "La lecture vidéo est impossible";
    private Runnable runnable;
    private Handler handler;
    /**
     * Position seen at the previous poll; an unchanged value while the player is playing counts as
     * a stall.
     */
    private int lastPosition = 0;

    MediaPlayer.OnCompletionListener mVideoViewCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            plugin.emit("video_load_finished", mp);
        }
    };

    MediaPlayer.OnPreparedListener mVideoViewPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            plugin.emit("video_load_begin", mp);
        }
    };

    /**
     * Returning true marks the error as handled, so VideoView does not go on to call the
     * completion listener as well.
     */
    MediaPlayer.OnErrorListener mVideoViewErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            progDialog.dismiss();
            plugin.emit("video_error", mp, what, extra);
            afficheError(DEFAULT_ERROR_MESSAGE);
            return true;
        }
    };

    /**
     * The steps run in order: controller, listeners, indeterminate dialog, seeding lastPosition,
     * then the polling loop that shows or hides that dialog.
     */
    public VideoViewWithFullScreen(Plugin plugin, Context context) {
        super(context);

        this.plugin = plugin;

        this.mVideoController = new MediaController(context);
        this.setMediaController(mVideoController);

        initListeners();

        progDialog = ProgressDialog.show(context, "Veuillez patienter ...", "Récupération des données en cours ...", true);

        lastPosition = getCurrentPosition();

        bufferingTask();
	}

    // Affiche le dialogue de chargement tant que la position de lecture n'avance pas
    public void bufferingTask(){
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one, normally the UI thread.
        final Handler h = new Handler();
        handler = h;

        runnable = new Runnable() {
            @Override
            public void run() {
                int position = getCurrentPosition();
                // Example: polls at 1000 and 1000 ms while playing show the dialog; polls at 1000
                // then 1250 dismiss it, as does any poll taken while not playing.
                if(lastPosition == position && isPlaying()){
                    progDialog.show();
                }else{
                    progDialog.dismiss();
                }
                lastPosition = position;
                // The runnable reposts itself every time, so the loop runs until clear removes it
                // through the stored handler and runnable fields.
                h.postDelayed(runnable, 250);
            }
        };

        // A zero delay queues the first poll instead of running it inline.
        h.postDelayed(runnable, 0);

    }

    public void initListeners(){
        mDoubleTapDetector = new GestureDetector(getContext(), new DoubleTapListener());

        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Every event reaches the detector, but its onDoubleTap returns false and the
                // result is ignored, so double taps change nothing.
                mDoubleTapDetector.onTouchEvent(event);

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        if(!mVideoController.isShowing()){
                            mVideoController.show();
                        }

                        break;
                }
                // Returning true consumes every touch, so this view keeps receiving the rest of
                // each gesture.
                return true;
            }
        });

        this.setOnCompletionListener(mVideoViewCompletionListener);
        this.setOnPreparedListener(mVideoViewPreparedListener);
        this.setOnErrorListener(mVideoViewErrorListener);

    }

    /**
     * A null accountID starts no task.
     */
    public void loadBrightcove(String accountID, String trackID){
        if(accountID != null){

            Runnable playStream = new Runnable() {
                @Override
                public void run() {
                    if(videoUrl != null){
                        setVideoURI(Uri.parse(videoUrl));
                        start();
                    }else{
                        progDialog.dismiss();
                        afficheError(DEFAULT_ERROR_MESSAGE);
                    }
                }
            };

            // The task gets this view and playStream; playStream reads videoUrl only when it runs,
            // so setVideoUrl must have stored the address by then.
            BrightcoveTask task = new BrightcoveTask(this, playStream, accountID, trackID);
            task.execute();
        }
    }

    /**
     * Same flow as the other load method, keyed on user; a null user starts no task.
     */
    public void loadKewego(String user, String datakey){
        if(user != null){

            Runnable playStream = new Runnable() {
                @Override
                public void run() {
                    if(videoUrl != null){
                        setVideoURI(Uri.parse(videoUrl));
                        start();
                    }else{
                        progDialog.dismiss();
                        afficheError(DEFAULT_ERROR_MESSAGE);
                    }
                }
            };

            KewegoTask task = new KewegoTask(this, playStream, user, datakey);
            task.execute();
        }
    }

    public Plugin getPlugin() {
        return this.plugin;
    }

    public void afficheError(String message){
        // The context must be an ActivityBase, otherwise this cast throws ClassCastException.
        ActivityBase activity = (ActivityBase) getContext();
        DialogUtil.alert(activity, message);
    }

    /**
     * Uses the first non-null reply to the "request_view" event; with no such reply the result is
     * null.
     */
    protected FrameLayout getFullScreenContainer(){
        FrameLayout fullscreenContainer = null;
        for(Object res : plugin.emit("request_view", "full_screen_container")){
            if (res != null) {
                fullscreenContainer = (FrameLayout) res;
                break;
            }
        }
        return fullscreenContainer;
    }

    protected void toggleFullScreen(){
        if(!this.fullscreen){
            this.fullscreenContainer = getFullScreenContainer();
            // A null container throws NullPointerException here, before the flag flips.
            this.fullscreenContainer.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }else{
            // Removes the view from the container stored on entry, not from a fresh lookup.
            this.fullscreenContainer.removeView(this);
        }
        this.fullscreen = !this.fullscreen;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void clear(){
        // Ends the polling, and its dialog, with the view.
        handler.removeCallbacks(runnable);
        progDialog.dismiss();
        this.stopPlayback();
        this.destroyDrawingCache();
        // The view must be attached; with no parent this cast yields null and removeView throws.
        ViewGroup parent = (ViewGroup) this.getParent();
        parent.removeView(this);
    }

    /**
     * onDoubleTap returns false, so a double tap is reported as unhandled and triggers no action.
     */
    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }
    }
}
