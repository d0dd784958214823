/*
 * Serves the "save" and "load" events from one private preferences file. Each key lives under one
 * of two names: the key itself for strings, or the key behind JSON_KEY_PREFIX for anything else.
 * onSave and onLoad share mPreferences and are both synchronized on the plugin, so they do not
 * interleave.
 */
package com.evdarix.plugin.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.core.Event;
import com.evdarix.plugin.core.Plugin;

import net.arnx.jsonic.JSON;

/**
 * Keeps values across runs in the application's shared preferences: "save"(key, value) stores the
 * value, or removes the key when the value is null; "load"(key) answers the stored value, or null.
 * Strings are kept as strings; any other value (the pending purchases are a list of maps) is kept as
 * JSON text under its own key and comes back decoded. Handlers may run on background threads.
 */
public class PreferencesStoragePlugin extends Plugin {

	private static final String PREFERENCES_NAME = "storage";

	/**
	 * Prefix of the keys under which values other than strings are kept as JSON text.
	 */
	private static final String JSON_KEY_PREFIX = "json:";

	private SharedPreferences mPreferences;

	public PreferencesStoragePlugin(ActivityBase context) {
		super(context);

		mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		bind("save").to("onSave");
		bind("load").to("onLoad");
	}

	/**
	 * params[0] is the key, params[1] the value; a null value removes the key.
	 */
	public synchronized void onSave(Event event) {
		String key = (String) event.params[0];
		Object value = event.params[1];

		SharedPreferences.Editor editor = mPreferences.edit();
		// Both names are removed first, so a key whose value changes between string and another
		// type never leaves a stale copy for onLoad to find. With a null value, these removals are
		// all that gets committed.
		editor.remove(key);
		editor.remove(JSON_KEY_PREFIX + key);
		if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value != null) {
			editor.putString(JSON_KEY_PREFIX + key, JSON.encode(value));
		}
		// commit writes synchronously, so the calling thread waits until the file is written.
		editor.commit();
	}

	/**
	 * params[0] is the key; answers null when nothing is stored under it.
	 */
	public synchronized Object onLoad(Event event) {
		String key = (String) event.params[0];

		// The JSON name is read first. onSave always clears the other name, so at most one of the
		// two holds a value for a key it wrote.
		String json = mPreferences.getString(JSON_KEY_PREFIX + key, null);
		if (json != null) {
			// Decoding builds new lists and maps from the text, so the caller gets equal data
			// rather than the object it saved.
			return JSON.decode(json);
		}
		return mPreferences.getString(key, null);
	}
}
