/*
 * Three checks on the HTTP layer. The server-version provider must write the product name, version
 * and build number into a response body. An HTTP streamer request must return the path set on its
 * request message. HTTPUtils must send a request with the method its caller passes, as recorded by
 * a JDK HttpServer on loopback.
 */
package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.MediaStreamBase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

// HTTP providers: the server-version provider answers a request with the product, version and build
public class HTTPServerVersionTest
{
	@Test
	public void versionProviderWritesProductVersionAndBuild() throws Exception
	{
		RtmpResponseMessage message = new RtmpResponseMessage("_defaultVHost_");
		// The provider is called with null for its first two arguments and a response that wraps
		// message.
		new HTTPServerVersion().onHTTPRequest(null, null, new HTTPResponse(message));

		byte[] body = new byte[message.getBodyLength()];
		int offset = 0;
		// The body may be split over several MINA buffers. Each is read through a duplicate so
		// that its own position is untouched, and offset advances by each part's length.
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
		// The header length covers the request line and the blank line. The path is stored without
		// its leading slash, and that is what getPath must return.
		message.setHeaderLength(header.length);
		message.setPath("live/camera/playlist.m3u8");
		assertEquals("live/camera/playlist.m3u8", new HTTPStreamerRequest(message).getPath());
	}

	// an HTTP request made through the utilities goes out with the method its caller names
	@Test(timeout = 20000)
	public void requestGoesOutWithTheCallersMethod() throws Exception
	{
		// A one-element array lets the handler, running on the server's thread, pass the method
		// back to the test.
		final String[] method = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				method[0] = exchange.getRequestMethod();
				// A response length of -1 tells HttpServer there is no body.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
		try
		{
			String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/item";
			HTTPUtils.HTTPRequestToByteArray(url, "DELETE", null, null);
			assertEquals("DELETE", method[0]);
		}
		finally
		{
			// stop(0) shuts the server down at once, even when the assertion has failed.
			server.stop(0);
		}
	}
}
