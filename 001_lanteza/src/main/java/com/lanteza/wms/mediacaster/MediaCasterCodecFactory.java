/*
 * Builds a MINA demultiplexing codec factory with `MediaCasterDecoder` and `MediaCasterEncoder`
 * registered, and logs a message when it is constructed.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class MediaCasterCodecFactory extends DemuxingProtocolCodecFactory
{
	public MediaCasterCodecFactory()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.split("", 49 * 25));
		super.register(MediaCasterDecoder.class);
		super.register(MediaCasterEncoder.class);
	}
}
