package com.lanteza.wms.timedtext.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TimedTextLanguageUtilsTest
{
	@Test
	public void captionLanguageTagsResolveToThreeLetterCodes()
	{
		assertEquals("eng", TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter("en"));
		assertEquals("eng", TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter("en-US"));
		// a bibliographic alternative is kept as given
		assertEquals("fre", TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter("fre"));
		assertEquals("de", TimedTextLanguageUtils.iso639ThreeLetterToTwoLetterLanguageCode("ger"));
		assertNull(TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter("qqq"));
	}
}
