/*
 * Shows a bundled HTML login page in a WebView and passes its form data to the owning AuthPlugin.
 * When the page finishes loading, the view injects JavaScript built from the owner's stored
 * account info. That script either prefills the login form or switches to a disconnect view that
 * shows the current login. A submission arrives through the JavaScript bridge or as a navigation
 * to the same page with a query string, and both lead to doAuthenticate; any other URL is opened
 * in an external app.
 */
package com.evdarix.plugin.authexpress;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdarix.api.locale.__;
import com.evdarix.api.view.dialog.DialogUtil;

import java.util.Map;

public class AuthenticateView extends WebView {
	/**
	 * Owner that supplies the context, handler, stored account info and authentication state;
	 * every event this view raises goes through its emit.
	 */
	private AuthPlugin mOwner;
	
	public AuthenticateView(AuthPlugin owner) {
		super(owner.getContext());
		mOwner = owner;
		loadUrl("file:///android_asset/authenticate.html");
		getSettings().setJavaScriptEnabled(true);
		getSettings().setUseWideViewPort(true);
		// The page sees NativeInterface as the JavaScript object native, so a script can call
		// native.authenticate(login, password, disconnect).
		addJavascriptInterface(new NativeInterface(), "native");
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus(View.FOCUS_DOWN);
        // Focus is requested on each press and release so the page's inputs can take keyboard
        // input; returning false leaves the touch to the WebView's own handling.
        setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

		setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				getSettings().setJavaScriptEnabled(true);
				
				Map<String, String> infos = mOwner.getAccountInfos();
				// Without account info nothing is injected and the page keeps its initial markup.
				if(infos == null) return;

				String login = infos.get("login");
				if(login == null) login = "";

				String password = infos.get("password");
				if(password == null) password = "";
				
				// A signed-in owner gets the disconnect mode with form_disconnect preset to 1;
				// otherwise the login form is prefilled.
				if(!mOwner.isAuthenticated()) {
					loadUrl("javascript:document.getElementById('container').className='connect'");
					// Backslashes are doubled before quotes are escaped, so the value stays inside
					// the single-quoted script string: O'Neil becomes O\'Neil and a\b becomes
					// a\\b. In the other order, the backslash added before a quote would itself be
					// doubled and the quote would end the string.
					loadUrl("javascript:document.getElementById('form_login').value='" + login.replace("\\", "\\\\").replace("'", "\\'") + "'");
					loadUrl("javascript:document.getElementById('form_password').value='" + password.replace("\\", "\\\\").replace("'", "\\'") + "'");
				} else {
					loadUrl("javascript:document.getElementById('container').className='disconnect'");
					loadUrl("javascript:document.getElementById('form_disconnect').value='1'");
					loadUrl("javascript:document.getElementById('current_login').innerHTML='" + login.replace("\\", "\\\\").replace("'", "\\'") + "'");
				}
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A query string on the page URL is a form submission. The form writes a space as
				// "+" and a typed "+" as "%2B", so each "+" becomes "%20" before the values are
				// decoded. A missing login or password is passed on as null; a missing disconnect
				// makes getQueryParameter return null, and the resulting exception is emitted as a
				// warning.
				if(url.startsWith("file:///android_asset/authenticate.html?")) {
					try {
						Uri uri = Uri.parse(url.replace("+", "%20"));
						String login = uri.getQueryParameter("login");
						String password = uri.getQueryParameter("password");
						String disconnect = uri.getQueryParameter("disconnect").replace("+", " ");
						
						doAuthenticate(login, password, disconnect);
					} catch (Throwable ex) {
						mOwner.emit("warning", ex);
					}
				} 
				else {
					// Any other URL, such as a link in the page, is opened through an ACTION_VIEW
					// intent posted to the owner's handler; failing to start it is emitted as an
					// error.
					mOwner.getHandler().post(new Runnable() {
						public void run() {
							try {
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								getContext().startActivity(i);
							} catch(Throwable ex) {
								mOwner.emit("error", ex);
							}
						}
					});
				}
				// Returning true for every URL keeps the WebView on the login page.
				return true;
			}
		});
	}
	
	/**
	 * Reporting a text editor lets the input method attach to this view, so the soft keyboard
	 * works in the page's fields.
	 */
	public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public void setAlpha(float a) {
        try {
            super.setAlpha(a);
        }
        catch(Throwable t) {

        }
    }
	
	private class NativeInterface {
        public NativeInterface() { }

        public void authenticate(String login, String password, String disconnect) {
			((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
        	doAuthenticate(login, password, disconnect);
        }
    }

	/**
	 * Shared by the bridge and the query-string path; the owner work is posted to the owner's
	 * handler, so it runs on that handler's thread whichever thread calls in.
	 */
	private void doAuthenticate(String login, String password, String disconnect) {
		mOwner.emit("debug", "login=" + login + " password=***" + " disconnect=" + disconnect);
		// A disconnect of 1 replaces both credentials with empty strings, so the stored account is
		// cleared before authenticate runs.
		if(disconnect.equals("1")) {
			login = "";
			password = "";
		}
		
		final String finalLogin = login;
		final String finalPassword = password;
		mOwner.getHandler().post(new Runnable() {
			public void run() {
				mOwner.setMember(null);
				mOwner.setAccountInfos(finalLogin, finalPassword);
				mOwner.authenticate(new Runnable() {
					public void run() {
						// On success the completion callback raises auth_state_changed again; a
						// failed disconnect shows nothing, while a failed login shows the
						// localized failure message.
						if(mOwner.mDidAuthenticate) {
							mOwner.emit("auth_state_changed");
						} else if(!disconnect.equals("1")) {
							final String message = __.get(I18N.COULD_NOT_AUTHENTICATE);
							
							// If the alert throws, the error is emitted and one retry is scheduled
							// 1000 ms later; a second failure is ignored.
							try {
								DialogUtil.alert(mOwner.getContext(), message);
							} catch(Throwable t) {
								mOwner.emit("error", t);

								mOwner.getHandler().postDelayed(new Runnable() {
									public void run() {
										try {
											DialogUtil.alert(mOwner.getContext(), message);
										} catch(Throwable t) {
										}
									}
								}, 1000);
							}
						}
					}
				});
				// These run as soon as authenticate returns, without waiting for its completion
				// callback.
				mOwner.emit("auth_state_changed");
				mOwner.close();
			}
		});
	}
}
