/*
 * Holds two constants: a log tag string and a false debug flag.
 */
package com.evdarix.plugin.androidmarket;

public class StandaloneApp {

	public static final String TAG = "MLStandaloneApp";

	public static final Boolean DEBUG = false;
}
