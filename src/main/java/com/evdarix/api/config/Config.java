/*
 * Typed key-value store that can be read, written and emptied.
 */
package com.evdarix.api.config;

public interface Config<T> {

	public void set(String key, T value);
	public T get(String key);
	
	public void clear();
}
