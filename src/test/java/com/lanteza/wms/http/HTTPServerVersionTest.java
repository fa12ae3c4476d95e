package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.MediaStreamBase;

// HTTP providers: the server-version provider answers a request with the product, version and build
public class HTTPServerVersionTest
{
	@Test
	public void versionProviderWritesProductVersionAndBuild() throws Exception
	{
		RtmpResponseMessage message = new RtmpResponseMessage("_defaultVHost_");
		new HTTPServerVersion().onHTTPRequest(null, null, new HTTPResponse(message));

		byte[] body = new byte[message.getBodyLength()];
		int offset = 0;
		for (org.apache.mina.common.ByteBuffer part : message.getBodyList())
		{
			int len = part.remaining();
			part.duplicate().get(body, offset, len);
			offset += len;
		}
		String text = new String(body, "UTF-8");
		assertTrue(text, text.contains(MediaStreamBase.productName + " " + ReleaseInfo.getVersion()));
		assertTrue(text, text.contains(String.valueOf(ReleaseInfo.getBuildNumber())));
	}

	// an HTTP streamer request gives the path that its request message was decoded with
	@Test
	public void streamerRequestGivesItsMessagePath() throws Exception
	{
		byte[] header = "GET /live/camera/playlist.m3u8 HTTP/1.1\r\n\r\n".getBytes("UTF-8");
		RtmpRequestMessage message = new RtmpRequestMessage();
		message.setBody(org.apache.mina.common.ByteBuffer.wrap(header));
		message.setHeaderLength(header.length);
		message.setPath("live/camera/playlist.m3u8");
		assertEquals("live/camera/playlist.m3u8", new HTTPStreamerRequest(message).getPath());
	}
}
