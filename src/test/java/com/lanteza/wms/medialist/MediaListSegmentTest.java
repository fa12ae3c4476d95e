package com.lanteza.wms.medialist;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The SMIL text of a segment is built while renditions may be added to it.
 */
public class MediaListSegmentTest
{
	@Test
	public void smilTextIsBuiltWhileARenditionIsAdded()
	{
		final MediaListSegment segment = new MediaListSegment();
		// stands in for another thread that adds a rendition while the first one is written
		segment.addRendition(new MediaListRendition()
		{
			public String toSMILString()
			{
				if (segment.getRenditions().size() == 2)
					segment.addRendition(new MediaListRendition());
				return super.toSMILString();
			}
		});
		segment.addRendition(new MediaListRendition());

		segment.toSMILString();

		assertEquals(3, segment.getRenditions().size());
	}
}
