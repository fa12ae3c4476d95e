/*
 * Checks that MediaWriterFactory finds the writer listed as "flv" from the name "FLV", and returns
 * null for a name not in the list.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.mediawriter.flv.MediaWriterFLV;

import org.junit.Test;

public class MediaWriterFactoryTest
{
	@Test
	public void writerIsLookedUpFromTheVHostListByLowerCaseName()
	{
		MediaWriterList writers = new MediaWriterList();
		writers.getMediaWriterDefs().put("flv", new MediaWriterItem("flv", MediaWriterFLV.class.getName()));

		assertTrue(MediaWriterFactory.getInstance(writers, "FLV", null) instanceof MediaWriterFLV);
		assertNull(MediaWriterFactory.getInstance(writers, "mp4", null));
	}
}
