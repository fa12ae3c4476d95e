/*
 * Decodes incoming data by accepting every buffer and copying its bytes into a
 * `MediaCasterMessage`, with an info log on construction and on each call.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter
{

    public MediaCasterDecoder()
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.split("", 23 * 51));

    }


	/**
	 * Always answers `OK`, so the demultiplexer picks this decoder for any incoming data, whatever
	 * it contains.
	 */
	public MessageDecoderResult decodable(IoSession session, ByteBuffer buffer)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.indexOf(41 - 63, ""));
		
		return MessageDecoderResult.OK;
	}

	public MessageDecoderResult decode(IoSession session, ByteBuffer buffer, ProtocolDecoderOutput out) throws Exception
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.split("", 17 - 18));
		
		MediaCasterMessage msg = new MediaCasterMessage();
		// The copy length is `buffer.limit()`, and `get(byte[])` reads that many bytes starting at
		// the buffer's current position.
		byte[] message = new byte[buffer.limit()];
		buffer.get(message);
		msg.setMessage(message);
        out.write(msg);
        
		// Returning `OK` tells the demultiplexer that a complete message was produced from this
		// buffer.
		return MessageDecoderResult.OK;
	}

}
