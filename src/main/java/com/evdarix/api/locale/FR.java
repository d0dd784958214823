/*
 * Holds one static, process-wide map from English text to French text. The map is filled at class
 * load with the day names, the month names, "1st" and "number", and grows at run time through set.
 * get falls back to the key, so a caller always gets displayable text, even for a key that was
 * never registered. Both accessors lock the class, so set and get may run on different threads.
 */
package com.evdarix.api.locale;

import java.util.HashMap;
import java.util.Map;

/**
 * French texts keyed by their English text. The day and month names, "1st" and "number" are built
 * in (DateUtil and issue captions read them); plugins add theirs with set.
 */
public class FR {
	private static final Map<String, String> sEntries = new HashMap<String, String>();

	static {
		// The two arrays are paired by index, so an entry added to one must go at the same
		// position in the other.
		String[] english = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday",
				"January", "February", "March", "April", "May", "June", "July", "August", "September",
				"October", "November", "December", "1st", "number"};
		String[] french = {"Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche",
				"Janvier", "Février", "Mars", "Avril", "Mai", "Juin", "Juillet", "Août", "Septembre",
				"Octobre", "Novembre", "Décembre", "1er", "Numéro"};
		for (int i = 0; i < english.length; i++)
			sEntries.put(english[i], french[i]);
	}

	public static synchronized void set(String key, String fr) {
		// A key already present, built in or not, is overwritten.
		sEntries.put(key, fr);
	}

	/**
	 * The French text for the key, or the key itself when it has none.
	 */
	public static synchronized String get(String key) {
		String fr = sEntries.get(key);
		return fr != null ? fr : key;
	}
}
