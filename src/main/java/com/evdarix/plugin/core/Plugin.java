/*
 * Base for plugins: an event dispatcher that registers itself with its activity under its simple
 * class name while it is being constructed.
 */
package com.evdarix.plugin.core;

public abstract class Plugin extends EventDispatcher {

	public Plugin(ActivityBase context) {
		super(context);
		this.register(this.getClass().getSimpleName());
	}

	public void register(String key) {
		this.getContext().registerPlugin(key, this);
	}

	public CorePlugin getCore() {
		return this.getContext().getCore();
	}
}
