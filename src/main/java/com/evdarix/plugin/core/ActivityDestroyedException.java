package com.evdarix.plugin.core;

import java.io.IOException;

/**
 * An exception that is throwed when the activity is destroyed.
 */
public class ActivityDestroyedException extends IOException {
	/**
	 * Extends IOException, so it travels through I/O call paths and existing IOException handlers
	 * catch it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Instanciates an activity destroyed exception with a specified message.
	 * @param string The message of the exception.
	 */
	public ActivityDestroyedException(String string) {
		super(string);
	}
	
	/**
	 * Instanciates an empty activity destroyed exception.
	 */
	public ActivityDestroyedException() {
		super();
	}
}
