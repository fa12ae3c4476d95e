package com.lanteza.wms.http;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.MediaStreamBase;

// HTTP providers: the server-version provider answers a request with the product, version and build
public class HTTPServerVersionTest
{
	@Test
	public void versionProviderWritesProductVersionAndBuild() throws Exception
	{
		RtmpResponseMessage message = new RtmpResponseMessage("_defaultVHost_");
		// Context and request are null, so the provider must need only the response.
		new HTTPServerVersion().onHTTPRequest(null, null, new HTTPResponse(message));

		byte[] body = new byte[message.getBodyLength()];
		int offset = 0;
		// The body may span several buffers. duplicate() leaves each part's position untouched
		// while it is copied.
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
}
