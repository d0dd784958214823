/*
 * Declares a single clear() method for types whose state can be reset.
 */
package com.evdarix.plugin.core;

public interface Clearable {
	public void clear();
}
