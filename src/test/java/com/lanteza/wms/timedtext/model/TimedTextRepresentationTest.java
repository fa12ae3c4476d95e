/*
 * Checks that a language never registered on a TimedTextRepresentation has data track index -1,
 * even when another language has one.
 */
package com.lanteza.wms.timedtext.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimedTextRepresentationTest
{
	@Test
	public void dataTrackIndexOfALanguageNeverAddedIsMinusOne()
	{
		TimedTextRepresentation representation = new TimedTextRepresentation("ttml");
		representation.addDataTrackIndex("eng", 2);
		assertEquals(-1, representation.getDataTrackIndex("fra"));
	}
}
