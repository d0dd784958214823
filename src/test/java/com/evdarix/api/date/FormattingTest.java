/*
 * Robolectric tests of the text helpers: DateUtil under the default English locale, NumberUtil
 * padding, and StringUtil slugs and capitals, each checked against a fixed expected string.
 */
package com.evdarix.api.date;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import com.evdarix.api.util.number.NumberUtil;
import com.evdarix.api.util.string.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The text rules of DateUtil, NumberUtil and StringUtil. */
@RunWith(RobolectricTestRunner.class)
public class FormattingTest {

	@Test
	public void datesReadInEnglishWithWhatIsKnownOfThem() {
		// Robolectric's locale is English: DateUtilTest covers the French names
		assertEquals("Sunday 1st January 2012", DateUtil.format(2012, 0, 1));
		// An issue map without a day gives month and year only, with the year given as a string
		// and the month as a number.
		Map<String, Object> issue = new HashMap<String, Object>();
		issue.put("year", "2013");
		issue.put("month", 3);
		assertEquals("March 2013", DateUtil.format(issue));
		// a day without its month is dropped
		assertEquals("2014", DateUtil.format(2014, -1, 9));
		// Durations are in milliseconds: 7200000 is 2 hours, and 90000000 is 25 hours, which reads
		// "1 jour". A negative time reads as under an hour. These texts stay French even under the
		// English locale.
		assertEquals("2 heures", DateUtil.getShortTextFromTime(7200000L));
		assertEquals("1 jour", DateUtil.getShortTextFromTime(90000000L));
		assertEquals("moins d'une heure", DateUtil.getShortTextFromTime(-5L));
	}

	@Test
	public void numbersArePaddedWithZerosAndNeverCut() {
		// Padding is on the left to the given width, while 1234 keeps all four digits at width 2.
		assertEquals("007", NumberUtil.withZeros(7, 3));
		assertEquals("1234", NumberUtil.withZeros(1234, 2));
	}

	@Test
	public void slugsLoseAccentsAndCaseAndWordsGetCapitals() {
		// Accents and case go, spaces become hyphens, and the slash is percent-encoded, so " / "
		// becomes "-%2F-". A null input gives an empty string.
		assertEquals("ete-a-paris-%2F-lyon", StringUtil.slugify("Été à Paris / Lyon"));
		assertEquals("", StringUtil.slugify(null));
		// Runs of spaces and tabs collapse into one space.
		assertEquals("Le Monde Diplomatique", StringUtil.ucwords("le  monde\tdiplomatique"));
	}
}
