package com.evdarix.api.date;

import static org.junit.Assert.assertEquals;

import com.evdarix.api.util.number.NumberUtil;
import com.evdarix.api.util.string.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The text rules of DateUtil, NumberUtil and StringUtil. */
@RunWith(RobolectricTestRunner.class)
public class FormattingTest {

	@Test
	public void numbersArePaddedWithZerosAndNeverCut() {
		assertEquals("007", NumberUtil.withZeros(7, 3));
		assertEquals("1234", NumberUtil.withZeros(1234, 2));
	}

	@Test
	public void slugsLoseAccentsAndCaseAndWordsGetCapitals() {
		assertEquals("ete-a-paris-%2F-lyon", StringUtil.slugify("Été à Paris / Lyon"));
		assertEquals("", StringUtil.slugify(null));
		assertEquals("Le Monde Diplomatique", StringUtil.ucwords("le  monde\tdiplomatique"));
	}
}
