/*
 * Plugin that logs events named log, debug, info, warning and error to Android's log at the
 * matching level, under a tag given at construction. Each event handler passes the event's first
 * parameter to an Object overload, which logs a Throwable's message with its stack trace and logs
 * anything else as text.
 */
package com.evdarix.plugin.debug;

import android.util.Log;

import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.core.Event;
import com.evdarix.plugin.core.Plugin;

public class DebugPlugin extends Plugin {

	private String mNamespace;

	public DebugPlugin(ActivityBase context, String namespace) {
		super(context);
		this.mNamespace = namespace;
		// Handler names are looked up by reflection, so each must stay public and take a single
		// Event.
		this.bind("log").to("onLog");
		this.bind("debug").to("onDebug");
		this.bind("info").to("onInfo");
		this.bind("warning").to("onWarning");
		this.bind("error").to("onError");
	}

	public void onLog(Event event) {
		// Expects at least one parameter; any extra parameters are ignored.
		this.onLog(event.params[0]);
	}

	public void onDebug(Event event) {
		this.onDebug(event.params[0]);
	}

	public void onInfo(Event event) {
		this.onInfo(event.params[0]);
	}

	public void onWarning(Event event) {
		this.onWarning(event.params[0]);
	}

	public void onError(Event event) {
		this.onError(event.params[0]);
	}

	public void onLog(Object param) {
		if (param instanceof Throwable) {
			Throwable t = (Throwable) param;
			Log.v(this.mNamespace, "message: " + t.getMessage(), t);
		} else {
			// Concatenating with an empty string turns a null parameter into the text null.
			Log.v(this.mNamespace, "" + param);
		}
	}

	public void onDebug(Object param) {
		if (param instanceof Throwable) {
			Throwable t = (Throwable) param;
			Log.d(this.mNamespace, "message: " + t.getMessage(), t);
		} else {
			Log.d(this.mNamespace, "" + param);
		}
	}

	public void onInfo(Object param) {
		if (param instanceof Throwable) {
			Throwable t = (Throwable) param;
			Log.i(this.mNamespace, "message: " + t.getMessage(), t);
		} else {
			Log.i(this.mNamespace, "" + param);
		}
	}

	public void onWarning(Object param) {
		if (param instanceof Throwable) {
			Throwable t = (Throwable) param;
			Log.w(this.mNamespace, "message: " + t.getMessage(), t);
		} else {
			Log.w(this.mNamespace, "" + param);
		}
	}

	public void onError(Object param) {
		if (param instanceof Throwable) {
			Throwable t = (Throwable) param;
			Log.e(this.mNamespace, "message: " + t.getMessage(), t);
		} else {
			Log.e(this.mNamespace, "" + param);
		}
	}

	public String getNamespace() {
		return mNamespace;
	}
}
