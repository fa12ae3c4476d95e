/*
 * Checks that the TTML and the MP4/3GPP VOD caption providers return null AMF data for a language
 * missing from their convertedAMF maps while another language is present.
 */
package com.lanteza.wms.timedtext.vod.model;

import static org.junit.Assert.assertNull;

import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

import org.junit.Test;

public class VODCaptionProviderAMFTest
{
	@Test
	public void ttmlAMFDataForALanguageNotInTheCaptionFileIsNull()
	{
		VODCaptionProviderTTML provider = new VODCaptionProviderTTML();
		// Only the English rendition is put straight into convertedAMF, so a French lookup over 0
		// to 10000 finds nothing.
		provider.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		assertNull(provider.getTimedTextAMF("fra", 0, 10000));
	}

	@Test
	public void mp4AMFDataForALanguageNotInTheTextTracksIsNull()
	{
		VODCaptionProviderMP4_3GPP provider = new VODCaptionProviderMP4_3GPP();
		provider.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		assertNull(provider.getTimedTextAMF("fra", 0, 10000));
	}
}
