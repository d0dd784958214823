/*
 * A plain JUnit test that switches the default locale to France and restores it in finally, so
 * later tests see the usual locale again.
 */
package com.evdarix.api.date;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

/**
 * Plain JUnit: DateUtil reads its day and month names once, when it loads, so it is loaded here
 * under a French default locale, away from the Robolectric sandboxes.
 */
public class DateUtilTest {

	@Test
	public void issueDateReadsInFrenchWithFirstOfMonth() {
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.FRANCE);
		try {
			Map<String, Object> issue = new HashMap<String, Object>();
			issue.put("year", 2012);
			issue.put("month", "1");
			issue.put("day", 1);
			// The map's month counts from 1 ("1" is January) and may be a string, and the first
			// day of the month reads "1er".
			assertEquals("Dimanche 1er Janvier 2012", DateUtil.format(issue));
			// The int month argument counts from 0, so 7 is August. With false, the weekday is
			// left out.
			assertEquals("15 Août 2012", DateUtil.format(2012, 7, 15, false));
		} finally {
			Locale.setDefault(saved);
		}
	}
}
