/*
 * Handles login state and a modal login screen in response to bus events. toggleAuthenticateView
 * shows or removes three layers in a caller-supplied container: a dimming view, a background image
 * and the AuthenticateView form. The fields tracking them are all null while the screen is hidden
 * and all set while it is shown. The member code and the credentials are stored through
 * "save"/"load" events after XOR.encode with a key that is the MD5 of the device id, and they are
 * read back with the same key. authenticate runs AuthenticateTask, which reads those credentials,
 * posts them and stores the returned member code, so isAuthenticated becomes true only after a
 * successful call.
 */
package com.evdarix.plugin.authexpress;

import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.evdarix.api.hash.MD5;
import com.evdarix.api.util.device.DeviceUtil;
import com.evdarix.api.view.image.ImageViewBase;
import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.core.Event;
import com.evdarix.plugin.core.Plugin;
import com.evdarix.util.xor.XOR;

import java.util.HashMap;
import java.util.Map;

public class AuthPlugin extends Plugin {
	/**
	 * Container the login screen is shown in; null means hidden, which is what onBackPressed and
	 * close test.
	 */
	private ViewGroup mAuthContainer;

	/**
	 * Created on the constructing thread and used to run the delayed show and remove steps, so it
	 * must be built on a thread with a looper.
	 */
	private Handler mHandler = new Handler();
	private ImageViewBase mAuthenticateBackgroundView;
	/**
	 * Doubles as the shown/hidden switch in toggleAuthenticateView.
	 */
	private AuthenticateView mAuthenticateView;
	private View mOverlayView;

	/**
	 * Written by AuthenticateTask from its background thread: false when an attempt starts and
	 * true only after it succeeds.
	 */
	public boolean mDidAuthenticate;

	public AuthPlugin(ActivityBase context) {
		super(context);
		I18N.init();
		listen(context);
		bind("back_pressed").of(context).to("onBackPressed");

		bind("auth_login").to("onLogin");
		bind("auth_logout").to("onLogout");
		bind("auth_is_authenticated").to("onIsAuthenticated");
		bind("auth_get_login").to("onGetLogin");
		bind("auth_get_password").to("onGetPassword");
		bind("auth_get_member").to("onGetMember");
		bind("auth_toggle").to("onToggle");
	}

	/**
	 * When the screen is shown, Back closes it and consumes the event; otherwise the event passes
	 * on to other handlers.
	 */
	public boolean onBackPressed(Event event) {
		if (event.consumed || mAuthContainer == null) {
			return false;
		}

		toggleAuthenticateView(mAuthContainer);
		event.consumed = true;
		return true;
	}

	public Handler getHandler() {
		return mHandler;
	}

	public String onGetLogin(Event event) {
		return getAccountInfos().get("login");
	}

	public String onGetPassword(Event event) {
		return getAccountInfos().get("password");
	}

	public String onGetMember(Event event) {
		return getMember();
	}

	public boolean onToggle(Event event) {
		ViewGroup container = (ViewGroup) event.params[0];
		toggleAuthenticateView(container);
		return true;
	}

	/**
	 * If the screen is already shown, the first toggle hides it and nulls mAuthenticateView, so
	 * the second toggle shows it again in the newly passed container.
	 */
	public boolean onLogin(Event event) {
		if (mAuthContainer != null) {
			toggleAuthenticateView(mAuthContainer);
		}

		ViewGroup container = (ViewGroup) event.params[0];
		toggleAuthenticateView(container);
		return true;
	}

	/**
	 * Passes nulls to both setters, overwriting the stored member and credentials, and then
	 * announces the change.
	 */
	public boolean onLogout(Event event) {
		setMember(null);
		setAccountInfos(null, null);
		emit("auth_state_changed");
		return true;
	}

	public boolean onIsAuthenticated(Event event) {
		return isAuthenticated();
	}

	/**
	 * Shows the authentication view in the given container, or hides it if it is already shown.
	 * @param container The container of the authentication view.
	 */
	public void toggleAuthenticateView(final ViewGroup container) {
		// Show branch: the layers are added in the order overlay, background, form, and each is
		// brought to front, so the form ends up on top.
		if (mAuthenticateView == null) {
			// Register container
			mAuthContainer = container;

			// Displays a partially transparent black overlay, covering all the screen.
			mOverlayView = new View(getContext());

			// Sets color
			mOverlayView.setBackgroundColor(0x88000000);
			MarginLayoutParams layoutParams = new FrameLayout.LayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT);
			mOverlayView.setLayoutParams(layoutParams);

			// Tapping the dimmed area closes the screen, and the touch is consumed.
			mOverlayView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					close();
					return true;
				}
			});

			container.addView(mOverlayView);
			mOverlayView.bringToFront();

			// Loads the authenticate background from the assets.
			mAuthenticateBackgroundView = new ImageViewBase(getContext());
			LayoutParams backgroundLayoutParams = new FrameLayout.LayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			mAuthenticateBackgroundView.setLayoutParams(backgroundLayoutParams);
			// The negative top padding moves the image up by 20 px.
			int paddingTop = -20;

			mAuthenticateBackgroundView.setPadding(0, paddingTop, 0, 0);
			mAuthenticateBackgroundView.setBoxSize(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT);
			mAuthenticateBackgroundView.getImage().setAlphaEnabled(true);

			// Affiche le fond uniquement sur les tablettes
			if (!getContext().isSmartphoneScreen()) {
				// Only non-smartphone screens get an image path; on phones the background view is
				// still added and animated, but with no image path.
				mAuthenticateBackgroundView.getImage().setPath("asset:evdarix/authenticate-background.png");
			}

			mAuthenticateBackgroundView.getImage().setDefinition("hd");
			mAuthenticateBackgroundView.setKeepImageRatio(false);

			container.addView(mAuthenticateBackgroundView);
			mAuthenticateBackgroundView.bringToFront();

			// Add form.
			mAuthenticateView = new AuthenticateView(this);
			LayoutParams authenticateViewLayoutParams = new FrameLayout.LayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			mAuthenticateView.setLayoutParams(authenticateViewLayoutParams);
			container.addView(mAuthenticateView);
			mAuthenticateView.bringToFront();
			// The form is kept at 0.01 alpha until the runnable below sets it to 1 after the same
			// 500 ms as the animations.
			mAuthenticateView.setAlpha(0.01f);

			// Float up background.
			int duration = 500;

			// These are absolute pixel deltas, so the background moves from 1 px below its place
			// to 0 over 500 ms.
			TranslateAnimation translateUp = new TranslateAnimation(0, 0, 1, 0);
			translateUp.setDuration(duration);
			translateUp.setInterpolator(new AccelerateDecelerateInterpolator());

			mAuthenticateBackgroundView.startAnimation(translateUp);

			// Fade in the overlay view.
			AlphaAnimation fadein = new AlphaAnimation(0.0f, 1.0f);
			fadein.setDuration(duration);
			mOverlayView.startAnimation(fadein);

			AlphaAnimation fadein2 = new AlphaAnimation(0.0f, 1.0f);
			fadein2.setDuration(duration);

			// The field is read when the runnable runs; if the screen was hidden within 500 ms it
			// is null, and the resulting exception is swallowed.
			getHandler().postDelayed(new Runnable() {
				public void run() {
					// Shows the form once the animations have ended.
					try {
						mAuthenticateView.setAlpha(1);
					} catch (Throwable e) {}
				}
			}, duration);

		} else {

			// Fade out the overlay view.
			final View overlayView = mOverlayView;
			final ImageViewBase backgroundView = mAuthenticateBackgroundView;

			AlphaAnimation fadeout = new AlphaAnimation(1.0f, 0.0f);
			fadeout.setDuration(500);
			// fillAfter keeps the overlay transparent during the 500 ms until it is removed.
			fadeout.setFillAfter(true);
			overlayView.startAnimation(fadeout);

			getHandler().postDelayed(new Runnable() {
				public void run() {
					container.removeView(overlayView);
				}
			}, 500);

			TranslateAnimation translateDown = new TranslateAnimation(0, 0, 0, 1);
			translateDown.setDuration(500);
			translateDown.setFillAfter(true);
			backgroundView.startAnimation(translateDown);

			getHandler().postDelayed(new Runnable() {
				public void run() {
					backgroundView.clear();
					container.removeView(backgroundView);
				}
			}, 500);


			AuthenticateView authenticateView = mAuthenticateView;

			// Fade out the Form view.
			AlphaAnimation fadeout2 = new AlphaAnimation(1.0f, 0.0f);
			fadeout2.setDuration(500);
			fadeout2.setFillAfter(true);
			authenticateView.startAnimation(fadeout2);

			// Unlike the other two layers, the form is cleared and removed at once rather than
			// after its fade.
			authenticateView.clearView();
			container.removeView(authenticateView);

			// Unregister listeners
			mOverlayView.setOnTouchListener(null);

			// With every field null, the next toggle takes the show branch.
			mOverlayView = null;
			mAuthenticateView = null;
			mAuthenticateBackgroundView = null;
			mAuthContainer = null;
		}
	}


	// ****************************************************************************************************
	// Application access (authentication)
	//
	public boolean isAuthenticated() {
		// Depends on the decoded stored member code not being null; logout and the start of each
		// AuthenticateTask both set it back to null.
		return getMember() != null;
	}

	/**
	 * Sets the member code.
	 * @param value The member code.
	 */
	public void setMember(String value) {
		// The key is recomputed from the device id on every call, so on the same device getMember
		// decodes with the same key that was used here.
		String key = MD5.encode(DeviceUtil.getId(getContext()));
		String encodedValue = XOR.encode(value, key);
		emit("save", "auth_member", encodedValue);
	}

	/**
	 * Returns the member code.
	 * @return The member code.
	 */
	public String getMember() {
		String key = MD5.encode(DeviceUtil.getId(getContext()));
		// The first element of the array returned by the "load" event is taken as the stored
		// encoded value.
		String encodedValue = (String) emit("load", "auth_member")[0];
		String value = XOR.decode(encodedValue, key);
		return value;
	}

	/**
	 * Sets the login / password.
	 * @param login The login.
	 * @param password The password.
	 */
	public void setAccountInfos(String login, String password) {
		String key = MD5.encode(DeviceUtil.getId(getContext()));
		String encodedLogin = XOR.encode(login, key);
		String encodedPassword = XOR.encode(password, key);
		emit("save", "auth_login", encodedLogin);
		emit("save", "auth_password", encodedPassword);
	}

	/**
	 * Returns the authentication account infos (login / password).
	 * @return The map containing the authentication account informations.
	 */
	public Map<String, String> getAccountInfos() {
		// Always builds a new map holding both keys, even when the stored values decode to null.
		String key = MD5.encode(DeviceUtil.getId(getContext()));
		String encodedLogin = (String) emit("load", "auth_login")[0];
		String encodedPassword = (String) emit("load", "auth_password")[0];
		String login = XOR.decode(encodedLogin, key);
		String password = XOR.decode(encodedPassword, key);
		Map<String, String> infos = new HashMap<String, String>();
		infos.put("login", login);
		infos.put("password", password);
		return infos;
	}

	/**
	 * Performs an online authentication.
	 * @param runnable A Runnable Callback.
	 */
	public void authenticate(final Runnable runnable) {
		// The runnable goes to AuthenticateTask as its callback, and the request itself runs off
		// the calling thread.
		AuthenticateTask task = new AuthenticateTask(this, runnable);
		task.execute();
	}

	/**
	 * Does nothing when the screen is hidden, so a late overlay tap cannot re-show it.
	 */
	public void close() {
		if (mAuthContainer != null) {
			toggleAuthenticateView(mAuthContainer);
		}
	}
}
