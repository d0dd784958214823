package com.evdarix.api.activity;

import java.io.IOException;

/**
 * Because this is a checked IOException subtype, existing IOException handlers also catch it.
 */
public class ActivityDestroyedException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an {@code ActivityDestroyedException} with the current stack
	 * trace and the specified detail message.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 */
	public ActivityDestroyedException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Leaves the detail message null.
	 */
	public ActivityDestroyedException() {

	}

}
