/*
 * Plugin that emits "ready" on init and serves typed configuration values read from the app's
 * Android resources by name. Every getter goes through getConfig, which resolves a key once and
 * caches the result, so later reads of that key never touch the resources again. A missing
 * resource falls back to the caller's default, and that default is cached too.
 */
package com.evdarix.plugin.core;

import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class CorePlugin extends Plugin {

	/**
	 * Cache keyed by resource name only. A key must always be read with the same type, because
	 * each getter casts whatever value was cached first.
	 */
	private HashMap<String, Object> mConfig;

	public CorePlugin(ActivityBase context) {
		super(context);
		this.mConfig = new HashMap<String, Object>();
	}

	public void init() {
		this.emit("ready");
	}

	public Object getConfig(String key, String type, Object def) {
		if (!this.mConfig.containsKey(key)) {
			int id = this.getContext().getResources().getIdentifier(key, type, this.getContext().getPackageName());
			// getIdentifier returns 0 when no resource of that name and type exists.
			if (id == 0) {
				this.mConfig.put(key, def);
			} else if (type.equals("string")) {
				this.mConfig.put(key, this.getContext().getResources().getString(id));
			} else if (type.equals("bool")) {
				this.mConfig.put(key, this.getContext().getResources().getBoolean(id));
			} else if (type.equals("integer")) {
				this.mConfig.put(key, this.getContext().getResources().getInteger(id));
			} else if (type.equals("dimen")) {
				this.mConfig.put(key, this.getContext().getResources().getDimension(id));
			} else if (type.equals("color")) {
				this.mConfig.put(key, this.getContext().getResources().getColor(id));
			} else if (type.equals("drawable")) {
				this.mConfig.put(key, this.getContext().getResources().getDrawable(id));
			} else {
				// Any type string not handled above caches null for the key.
				this.mConfig.put(key, null);
			}
		}
		return this.mConfig.get(key);
	}

	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String def) {
		return (String) this.getConfig(key, "string", def);
	}

	public Drawable getDrawable(String key) {
		return getDrawable(key, null);
	}

	public Drawable getDrawable(String key, Drawable def) {
		return (Drawable) this.getConfig(key, "drawable", def);
	}

	public int getColor(String key) {
		return getColor(key, 0);
	}

	public int getColor(String key, int def) {
		return (Integer) this.getConfig(key, "color", def);
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean def) {
		return (Boolean) this.getConfig(key, "bool", def);
	}

	public int getInteger(String key) {
		return getInteger(key, -1);
	}

	public int getInteger(String key, int def) {
		return (Integer) this.getConfig(key, "integer", def);
	}

	public float getFloat(String key) {
		return getFloat(key, -1);
	}

	public float getFloat(String key, float def) {
		// Floats are stored as string resources and parsed. With no resource, getFloat("x") caches
		// "-1.0" and returns -1.0.
		return Float.valueOf(this.getConfig(key, "string", "" + def) + "");
	}

	public boolean isDebug() {
		return this.getBoolean("debug");
	}
}
