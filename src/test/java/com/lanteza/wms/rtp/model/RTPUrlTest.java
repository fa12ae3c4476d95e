/*
 * Parses RTSP URLs into host, application, instance, stream and query. It checks that a SETUP URL
 * with a track suffix names the same stream as its DESCRIBE URL. A true second argument makes a
 * malformed URL throw.
 */
package com.lanteza.wms.rtp.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RTPUrlTest
{
	@Test
	public void setupUrlNamesTheSameStreamAsDescribe()
	{
		// %20 decodes to a space and the query is split off the stream name.
		RTPUrl describe = new RTPUrl("rtsp://127.0.0.1:1935/live/_inst_/cam%201.sdp?token=abc", false);
		assertEquals("127.0.0.1", describe.getHost());
		assertEquals("live", describe.getAppName());
		assertEquals("_inst_", describe.getAppInstanceName());
		assertEquals("cam 1.sdp", describe.getStreamName());
		assertEquals("token=abc", describe.getQueryStr());

		RTPUrl setup = new RTPUrl("rtsp://127.0.0.1:1935/live/_inst_/cam%201.sdp/trackID=2", true);
		assertEquals("cam 1.sdp", setup.getStreamName());
		// The ids are equal, so both requests point at one stream.
		assertEquals(describe.getUrlId(), setup.getUrlId());

		// two pieces: application and stream, default instance
		RTPUrl vod = new RTPUrl("rtsp://127.0.0.1/vod/mp4:sample.mp4", false);
		assertEquals("vod", vod.getAppName());
		assertEquals("", vod.getAppInstanceName());
		assertEquals("mp4:sample.mp4", vod.getStreamName());
	}

	/**
	 * The tolerant parse must pass its assertions before the strict one throws; a failed assertion
	 * would not match the expected exception.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void malformedUrlFailsOnlyWhenAsked()
	{
		RTPUrl loose = new RTPUrl("rtsp://127.0.0.1/live/my stream", false);
		assertEquals("live", loose.getAppName());
		assertEquals("my stream", loose.getStreamName());
		new RTPUrl("rtsp://127.0.0.1/live/my stream", true);
	}
}
