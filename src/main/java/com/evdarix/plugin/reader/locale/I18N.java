/*
 * Registers a French label for the go-to-page string when the device's default language is French.
 */
package com.evdarix.plugin.reader.locale;

import com.evdarix.api.locale.FR;

import java.util.Locale;

public class I18N {

    public static final String GO_TO_PAGE = "Go to page";

    public static void init() {
        if (Locale.getDefault().getLanguage().equals("fr")) {
            FR.set(GO_TO_PAGE, "Aller à...");
        }
    }
}
