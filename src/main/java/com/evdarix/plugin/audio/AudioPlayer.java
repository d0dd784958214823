/*
 * Wraps the platform MediaPlayer so that one object both plays a file and acts as the control
 * target of an on-screen MediaController. The constructor registers the listeners only when a path
 * is given. Playback then runs through playAudio, which sets the stream type, sets the data
 * source, prepares and starts. When the player reports ready, onPrepared creates the controller
 * and anchors it to the container, and touching the container then toggles that controller.
 * Completion, preparation and errors are reported as plugin events, and clear detaches the
 * container and then stops and releases the player.
 */
package com.evdarix.plugin.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.evdarix.api.view.dialog.DialogUtil;
import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.core.Plugin;

import java.io.IOException;

public class AudioPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {

	/**
	 * Text of the alert shown by playAudio when any step of setup or start throws.
	 */
	private final String DEFAULT_ERROR_MESSAGE = "La lecture audio est impossible";

	/**
	 * Plugin that receives the Audio_load_begin, Audio_load_finished and Audio_error events, each
	 * with this player as the first argument.
	 */
	private Plugin plugin;

	/**
	 * Stays null until onPrepared runs with a container present, which is why the touch listener
	 * checks it before use.
	 */
	private MediaController mediaController;

	/**
	 * Cast to ActivityBase in afficheError, so callers must pass an ActivityBase.
	 */
	private Context context;
	/**
	 * Null for background playback: AudioPlugin.play passes null, so there is no touch handling
	 * and no controller, and clear skips the view removal.
	 */
	private FrameLayout mContainer;

	/**
	 * Free-form label that AudioPlugin builds and matches by substring, for example "removable :
	 * intro".
	 */
	private String tag;

	MediaPlayer.OnCompletionListener mAudioCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			plugin.emit("Audio_load_finished", mp);
		}
	};

	/**
	 * Returning true marks the error as handled, so the platform does not also call the completion
	 * listener and no Audio_load_finished follows an Audio_error.
	 */
	MediaPlayer.OnErrorListener mAudioErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			plugin.emit("Audio_error", mp, what, extra);
			afficheError("La lecture vid\u00e9o est impossible");
			return true;
		}
	};

	/**
	 * The path is only tested here as a flag and is not stored, so the caller must still pass it
	 * to playAudio.
	 */
	public AudioPlayer(Plugin plugin, Context context, FrameLayout container, String path) {
		this.plugin = plugin;
		this.context = context;

		if (container != null)
			mContainer = container;

		// With a null path no listeners are set, so the player emits no events and never gets a
		// controller.
		if (path != null){
			initListeners();
		}

	}

	public void initListeners() {
		this.setOnCompletionListener(mAudioCompletionListener);
		this.setOnPreparedListener(this);
		this.setOnErrorListener(mAudioErrorListener);

		if (mContainer != null) {
			mContainer.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// no controller until the audio is prepared
					if (mediaController == null)
						return true;

					if (mediaController.isShowing()) {
						mediaController.hide();

					} else {

						// The show is posted 200 ms later on the looper of the thread handling the
						// touch; show(0) keeps the controller visible with no timeout until the
						// next touch hides it.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mediaController.show(0);
							}
						}, 200);

					}

					// Every touch is consumed, including those that arrive before the controller
					// exists, so views under the container never receive them.
					return true;
				}
			});
		}
	}

	public FrameLayout getContainer() {
		return mContainer;
	}

	/**
	 * Removes the view before stop and release; after release the player cannot be reused, so
	 * callers must also drop their reference.
	 */
	public void clear(){
		if (mContainer != null)
			((ViewGroup)mContainer.getParent()).removeView(mContainer);
		this.stop();
		this.release();

	}

	/**
	 * prepare is the synchronous variant and blocks the calling thread until the source is ready.
	 * Any of the three caught exceptions shows the alert and leaves the player unstarted.
	 */
	public void playAudio(String path) {
		try {
			this.setAudioStreamType(AudioManager.STREAM_MUSIC);
			this.setDataSource(path);
			this.prepare();
			this.start();
		} catch(IllegalArgumentException | IllegalStateException | IOException e) {
			afficheError(DEFAULT_ERROR_MESSAGE);
		}
	}

	@Override
	public void stop(){
		super.stop();
	}

	public void afficheError(String message){
		DialogUtil.alert((ActivityBase)context, message);
	}

	@Override
	public void start() {
		super.start();
	}

	@Override
	public void pause() {
		super.pause();
	}

	@Override
	public int getDuration() {
		return super.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return super.getCurrentPosition();
	}

	@Override
	public void seekTo(int msec) {
		super.seekTo(msec);
	}

	@Override
	public boolean isPlaying() {
		return super.isPlaying();
	}

	/**
	 * Always reports 0, so the controller shows no buffered portion.
	 */
	@Override
	public int getBufferPercentage() {
		return 0;
	}

	/**
	 * These three return true, so the controller offers pause, rewind and fast-forward.
	 */
	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	/**
	 * A repeated preparation reuses the existing controller. setMediaPlayer(this) routes the
	 * controller's buttons through the overrides above.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		plugin.emit("Audio_load_begin", mediaPlayer);
		if (mContainer != null) {
			if (mediaController == null)
				mediaController = new MediaController(context);

			mediaController.setAnchorView(mContainer);
			mediaController.setMediaPlayer(this);
		}
	}


	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

}
