/*
 * Keeps a list of AudioPlayer instances created from bus events and removes them again on request.
 * audio_play starts a player with no view. audio_show adds a full-size FrameLayout to the caller's
 * container, fades it in and starts playback when the fade ends. The per-request options autoplay,
 * tag and removable live in shared fields: initParameters resets them at the start of each request
 * and addOptionsToAudio overrides them, so the creating methods read them before the next request
 * changes them. The removal handlers walk the list with its Iterator so entries can be dropped
 * mid-loop, and hideAudio does the stopping and releasing.
 */
package com.evdarix.plugin.audio;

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

public class AudioPlugin extends Plugin {

	/**
	 * The options of the request being handled, set back to these defaults by initParameters.
	 */
	private boolean removable = false;
	private boolean autoplay = true;
	private String tag = "";

	/**
	 * Every player that has not yet been cleared. Each handler here removes an entry at the same
	 * moment it passes that entry to hideAudio.
	 */
	private ArrayList<AudioPlayer> elements = new ArrayList<AudioPlayer>();

	public AudioPlugin(ActivityBase context) {
		super(context);
		listen(context);

		// Calls "onBackPressed" when a "back_pressed" Event is raised.
		bind("back_pressed").to("onBackPressed");

		bind("audio_show").to("onShowAudio");
		bind("audio_play").to("onAudioPlay");
		bind("removeContents").to("removeAllAudioPlayer");
		bind("removeContentsWithTag").to("removeContentsWithTag");
	}


	/**
	 * Matches by substring: a player tagged "removable : intro" is removed for "intro", for
	 * "intro" alone inside a longer tag, and also for "removable".
	 */
	public void removeContentsWithTag(Event event){
		String tag  = (String) event.params[0];
		Iterator<AudioPlayer> iterator = elements.iterator();
		while (iterator.hasNext()){
			AudioPlayer audioplayer = iterator.next();
			if (audioplayer.getTag() != null && audioplayer.getTag().contains(tag)){
				hideAudio(0, audioplayer);
				iterator.remove();
			}
		}
	}

	/**
	 * Remove and/or stop all the AudioPlayer handled by this plugin
	 */
	public void removeAllAudioPlayer(Event event){
		// Duration 0 means each player is cleared at once, with no fade.
		Iterator<AudioPlayer> iterator = elements.iterator();
		while (iterator.hasNext()){
			AudioPlayer audioplayer = iterator.next();
			hideAudio(0, audioplayer);
			iterator.remove();
		}
	}

	/**
	 * params[0] is the path and params[1] is skipped. Everything from index 2 on is copied into
	 * the options for MapUtil.map; for example, 5 params give a 3-element array taken from indices
	 * 2 to 4.
	 */
	public void onAudioPlay(Event event){
		initParameters();
		String path  = (String) event.params[0];
		if (event.params.length > 2){
			Object[] options = new Object[event.params.length - 2];
			int j = 0;
			for (int i = 2; i < event.params.length; i++, j++){
				options[j] = event.params[i];
			}
			addOptionsToAudio(options);
		}
		// With a null path the options are still applied, but nothing is created or played.
		if (path != null)
			play(path);
	}

	/**
	 * Playing audio in the background
	 */
	public void play(String path){
		// A null container gives a player with no controller. It is kept in the list even when
		// autoplay is false, so the removal handlers can still release it.
		AudioPlayer audioPlayer = new AudioPlayer(this, getContext(), null, path);
		if (autoplay)
			audioPlayer.playAudio(path);
		if (removable)
			audioPlayer.setTag("removable");
		// getTag is null when removable is false, so string concatenation gives "null : intro" and
		// otherwise "removable : intro". Both still contain "intro" for removeContentsWithTag.
		if (!this.tag.equals("")){
			String tag = audioPlayer.getTag();
			tag = tag + " : " + this.tag;
			audioPlayer.setTag(tag);
		}
		elements.add(audioPlayer);
	}


	/**
	 * Handles the back event and removes the removable audio players.
	 */
	public boolean onBackPressed(Event event) {
		// Returns false if another handler already consumed the event. Otherwise it clears only
		// the players whose tag contains "removable", and it consumes the event only if at least
		// one was removed.
		if (event.consumed) return false;
		boolean returnEvent = false;
		Iterator<AudioPlayer> iterator = elements.iterator();
		while (iterator.hasNext()){
			AudioPlayer audioplayer = iterator.next();
			if (audioplayer.getTag() != null && audioplayer.getTag().contains("removable")){
				hideAudio(0, audioplayer);
				iterator.remove();
				event.consumed = true;
				returnEvent = true;
			}
		}
		return returnEvent;
	}

	/**
	 * params[0] must be the FrameLayout to draw into and params[1] the path; the options start at
	 * index 2 as in onAudioPlay. The fade-in is fixed at 300 ms.
	 */
	public synchronized void onShowAudio(Event event) {
		initParameters();
		FrameLayout container = (FrameLayout) event.params[0];
		String audioPath = (String) event.params[1];

		if (event.params.length > 2){
			Object[] options = new Object[event.params.length - 2];
			int j = 0;
			for (int i = 2; i < event.params.length; i++, j++){
				options[j] = event.params[i];
			}
			addOptionsToAudio(options);
		}
		showAudio(this, container, audioPath, 300);
	}

	/**
	 * The player reports its events to the given plugin, while the list and the option fields used
	 * are this instance's own. populate_show_Audio is emitted before the new container is
	 * attached.
	 */
	public synchronized void showAudio(final Plugin plugin, final FrameLayout container, final String path, final int duration) {
		FrameLayout audioContainer = new FrameLayout(getContext());
		final AudioPlayer audioPlayer = new AudioPlayer(plugin, getContext(), audioContainer, path);
		plugin.emit("populate_show_Audio", audioPlayer);
		container.addView(audioContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		if (removable)
			audioPlayer.setTag("removable");
		if (!this.tag.equals(""))
			audioPlayer.setTag(audioPlayer.getTag() + " : " + this.tag);
		elements.add(audioPlayer);

		final Runnable startPlayback = new Runnable() {
			public void run() {
				audioPlayer.playAudio(path);
			}
		};

		// With a positive duration, playback begins only in onAnimationEnd, so a 300 ms fade
		// delays the start by 300 ms. With 0 or less it starts immediately.
		if (duration > 0) {
			// Inits fade in
			AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
			fadeInAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			fadeInAnimation.setDuration(duration);
			fadeInAnimation.setFillAfter(false);

			fadeInAnimation.setAnimationListener(new BaseAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					startPlayback.run();
				}
			});
			audioContainer.startAnimation(fadeInAnimation);
		} else {
			startPlayback.run();
		}

	}

	/**
	 * The fade runs only when the player has a container; background players and a zero duration
	 * are cleared at once. With a fade, stop and release happen in onAnimationEnd.
	 */
	public synchronized void hideAudio(int duration, final AudioPlayer audioPlayer){

		final Runnable clearPlayer = new Runnable() {
			public void run() {
				audioPlayer.clear();
			}
		};

		if (duration > 0 && audioPlayer.getContainer() != null) {
			// Inits fade out
			AlphaAnimation fadeOutAnimation = new AlphaAnimation( 1.0f, 0.0f);
			fadeOutAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			fadeOutAnimation.setDuration(duration);
			fadeOutAnimation.setFillAfter(false);

			fadeOutAnimation.setAnimationListener(new BaseAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					clearPlayer.run();
				}
			});
			audioPlayer.getContainer().startAnimation(fadeOutAnimation);
		} else {
			clearPlayer.run();
		}

	}

	/**
	 * The values are cast directly, so "autoplay" and "removable" must be Booleans and "tag" a
	 * String, or the cast throws.
	 */
	private void addOptionsToAudio(Object[] options) {
		Map<String, Object> mapOptions = MapUtil.map(options);
		if (mapOptions.containsKey("autoplay"))
			autoplay = (boolean) mapOptions.get("autoplay");

		if (mapOptions.containsKey("tag"))
			tag = (String) mapOptions.get("tag");

		if (mapOptions.containsKey("removable"))
			removable = (boolean) mapOptions.get("removable");

	}



	/**
	 * Restores the defaults so that options from a previous request never carry over.
	 */
	void initParameters(){
		removable = false;
		autoplay = true;
		tag = "";
	}

}
