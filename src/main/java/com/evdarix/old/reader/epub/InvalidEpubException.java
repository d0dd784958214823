/*
 * Checked exception that carries a message about an invalid Epub.
 */
package com.evdarix.old.reader.epub;

public class InvalidEpubException extends Exception {
	private static final long serialVersionUID = -4353270586468691350L;

	public InvalidEpubException(String message) {
		super(message);
	}
}
