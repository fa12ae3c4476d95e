/*
 * Runs a one-connection loopback HTTP server on a background thread and checks that a range read
 * through HTTPRandomAccessFile ends its response header at the first blank line, even when the
 * body holds a second one. The server answers two requests on the same socket in order: first the
 * open request, then the range request. It then waits for one more read.
 */
package com.lanteza.io;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class HTTPRandomAccessFileTest
{
	@Test(timeout = 10000)
	public void rangeReadEndsTheHeaderAtTheFirstBlankLineWhenTheBodyHoldsOneToo() throws Exception
	{
		final String openHeader = "HTTP/1.1 200 OK\r\n\r\n";
		final String rangeHeader = "HTTP/1.1 206 Partial Content\r\n\r\n";
		final String rangeBody = "ab\r\n\r\ncd";
		// Port 0 takes any free port, and a backlog of 1 is enough because only one client
		// connects.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread serverThread = new Thread()
		{
			public void run()
			{
				try (Socket socket = server.accept())
				{
					InputStream in = socket.getInputStream();
					OutputStream out = socket.getOutputStream();
					byte[] request = new byte[1024];
					// each request gets its whole response in one write
					for (String response : new String[] { openHeader, rangeHeader + rangeBody })
					{
						in.read(request);
						out.write(response.getBytes("ISO-8859-1"));
						out.flush();
					}
					// This read blocks until the client sends more or closes, so the socket stays
					// open while the range response is read.
					in.read(request);
				}
				catch (IOException e)
				{
				}
			}
		};
		serverThread.start();

		HTTPRandomAccessFile file = new HTTPRandomAccessFile();
		try
		{
			try
			{
				file.open("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getLocalPort() + "/clip.flv");
			}
			catch (IOException e)
			{
				// the status line is split on hidden separators, so open reports an error status; the connection stays open
			}
			// The buffer leaves MAXHEADERSIZE spare bytes past the 64 asked for. result[0] must be
			// 32, the status line plus its blank line, and not 38, which would run to the blank
			// line inside the body.
			long[] result = file.readDirect(new byte[64 + HTTPRandomAccessFile.MAXHEADERSIZE], 0, 64);
			assertEquals(rangeHeader.length(), result[0]);
		}
		finally
		{
			file.close();
			// Closing the server socket makes a still-pending accept throw, which the thread
			// catches, so join returns.
			server.close();
			serverThread.join();
		}
	}
}
