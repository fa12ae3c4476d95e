/*
 * Turns the first metadata buffer of a media reader into a one-line Base64 string, or gives null
 * when there is no metadata or reading fails.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	
	public static String extractMetaDataString(IMediaReader mediaReader)
	{
		String meta = null;
		List metaList = mediaReader.getMetadata();
		try
		{
			if (metaList.size() > 0)
			{
				// array() returns the whole backing array regardless of position and limit; a
				// buffer without one throws, and that error is logged.
				byte[] mebyte = ((ByteBuffer)metaList.get(0)).array();
				// 8: encode without line breaks
				meta = Base64.encodeBytes(mebyte,8);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(JSON.split("", 1266/224) + e.toString());
		}
		return meta;
	}

}
