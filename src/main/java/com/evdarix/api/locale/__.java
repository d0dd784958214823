/*
 * Passes the message to FR.get when the default locale's language is "fr", and otherwise returns
 * it unchanged.
 */
package com.evdarix.api.locale;

import java.util.Locale;

public class __ {
	public static String get(String pMsg) {
		if (Locale.getDefault().getLanguage().equals("fr")) {
			return FR.get(pMsg);
		} else
			return pMsg;
	}
}
