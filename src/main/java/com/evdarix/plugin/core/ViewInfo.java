/*
 * Immutable description of a view by name and location, with an optional View. The copy
 * constructors keep name and location, and the last one swaps in another view.
 */
package com.evdarix.plugin.core;

import android.view.View;

public class ViewInfo {
	
	public final String name;
	public final String location;
	public final View view;
	
	public ViewInfo(String name, String location) {
		this.name = name;
		this.location = location;
		this.view = null;
	}

	public ViewInfo(String name, String location, View view) {
		this.name = name;
		this.location = location;
		this.view = view;
	}
	
	public ViewInfo(ViewInfo info) {
		this.name = info.name;
		this.location = info.location;
		this.view = info.view;
	}	
	
	public ViewInfo(ViewInfo info, View view) {
		this.name = info.name;
		this.location = info.location;
		this.view = view;		
	}
}
