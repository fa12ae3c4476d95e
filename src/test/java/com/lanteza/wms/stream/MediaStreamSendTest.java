/*
 * Checks two output paths of a disconnected media stream. Named data sent with send or sendAMF3
 * reaches the callback registered under that name. A packet header whose timecode overflows 24
 * bits is written in the extended form, by StreamUtils and by the DVR repeater's own writer alike.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrLiveRepeaterPlayer;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MediaStreamSendTest
{
	@Test
	public void sentDataReachesTheStreamCallbackAsADataMessage()
	{
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		// The map has no application and the properties are empty, so the stream needs nothing
		// around it.
		stream.init(new MediaStreamMap(null), 1, new WMSProperties());
		final List<String> seen = new ArrayList<String>();
		stream.registerCallback("onCue", new IMediaStreamCallback()
		{
			public void onCallback(IMediaStream s, RequestFunction function, AMFDataList params)
			{
				seen.add(function.getType() + " " + params.getString(1));
			}
		});
		stream.send("onCue", "a");
		stream.sendAMF3("onCue", "b");
		// In RTMP, type 18 is the AMF0 data message and 15 the AMF3 one; the value that was sent
		// sits at index 1 of the params.
		assertEquals("[18 a, 15 b]", seen.toString());
	}

	// a timecode past the 24-bit header field is marked 0xFFFFFF and follows the header in full
	@Test
	public void packetTimecodePastTwentyFourBitsGoesOutExtended()
	{
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(new MediaStreamMap(null), 1, new WMSProperties());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 0x1000000 is 16777216, one past the largest 24-bit value 0xFFFFFF, so it can't fit in
		// the header field.
		StreamUtils.packetOutput(out, stream, new AMFPacket(8, 1, 0), 0x1000000L, new AMFObj(4, 0), new byte[16], 128, false);
		// chunk id 4, timecode marker, length 0, type 8, stream id 1, then the timecode itself
		assertEquals("4" + "ffffff" + "000000" + "08" + "01000000" + "01000000", new BigInteger(1, out.toByteArray()).toString(16));
	}

	// the DVR repeater's copy of the same header writer
	@Test
	public void dvrRepeaterTimecodePastTwentyFourBitsGoesOutExtended()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new DvrLiveRepeaterPlayer().packetOutput(out, new byte[0], 0, 0, new byte[0], 0, 0, 0x1000000L, 8, new AMFObj(4, 0), new byte[16], 128);
		// BigInteger drops the leading zero nibble, so the first byte 0x04 shows as "4"; the
		// stream id is written little-endian and the extended timecode big-endian.
		assertEquals("4" + "ffffff" + "000000" + "08" + "01000000" + "01000000", new BigInteger(1, out.toByteArray()).toString(16));
	}
}
