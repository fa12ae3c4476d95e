/*
 * Starts a Server from a temporary home holding one virtual host, then drives the command
 * interface by hand. CommandInterfaceRequestDecoder frames an HTTP-style request from a MINA
 * buffer. The server's command handler supplies the vhost stop command, which refuses a request
 * naming no host with 400 and leaves the host running. CommandInterfaceRequestEncoder then writes
 * the response. A second test checks that decode stops at the end of the first request, so the
 * next decode frames the second. tearDown stops the server, clears the bootstrap home properties
 * and deletes the home.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandVHostStop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.junit.After;
import org.junit.Test;

/**
 * Behind the admin signature check: a command-port request arrives in two pieces, is framed by the
 * decoder, dispatched to the vhost stop command the started server registered, and its answer encoded.
 */
public class CommandInterfaceVHostStopTest
{
	/**
	 * tearDown cleans up whatever the test set; null means there is nothing to clean.
	 */
	private File home = null;
	private Server server = null;

	@After
	public void tearDown()
	{
		if (server != null)
			server.stopServer();
		// Clearing the properties keeps later tests from reading this test's temporary home.
		System.clearProperty(Bootstrap.PROP_APPHOME);
		System.clearProperty(Bootstrap.PROP_CONFIGHOME);
		deleteAll(home);
	}

	@Test
	public void stopRequestIsDecodedDispatchedAndRefusedWithoutAVHost() throws Exception
	{
		// newHome also sets the bootstrap home properties that server.start reads.
		home = ServerStartTest.newHome("cmd_home_", "cmdTestHost", "conf");

		server = new Server();
		server.start();
		assertTrue(server.isVHostRunning("cmdTestHost"));

		// the request comes in two reads: the decoder waits for the blank line
		CommandInterfaceRequestDecoder decoder = new CommandInterfaceRequestDecoder();
		byte[] raw = "GET /status HTTP/1.1\r\nX\r\n\r\n".getBytes("UTF-8");
		// The slice leaves off the final CRLF, so the blank line that ends the headers has not
		// arrived yet.
		ByteBuffer part = ByteBuffer.wrap(raw, 0, raw.length - 2).slice();
		assertEquals(MessageDecoderResult.NEED_DATA, decoder.decodable(null, part));
		ByteBuffer whole = ByteBuffer.wrap(raw);
		assertEquals(MessageDecoderResult.OK, decoder.decodable(null, whole));
		final List<Object> decoded = new ArrayList<Object>();
		decoder.decode(null, whole, new ProtocolDecoderOutput()
		{
			public void write(Object message)
			{
				decoded.add(message);
			}

			public void flush()
			{
			}
		});
		assertEquals(1, decoded.size());
		CommandInterfaceRequestMessage request = (CommandInterfaceRequestMessage)decoded.get(0);
		// Decoding must consume exactly the request's bytes, which here is the whole buffer.
		assertEquals(raw.length, whole.position());

		// the started server registered its commands; a stop that names no virtual host is refused
		ICommandInterfaceCommand stop = null;
		// Several commands may share the stop command's name. The one kept is the last vhost-stop
		// command that accepts this request.
		for (ICommandInterfaceCommand command : server.getCommandInterfaceCommandHandler().getCommands(CommandInterfaceCommandVHostStop.COMMAND))
			if (command instanceof CommandInterfaceCommandVHostStop && command.canHandle(request))
				stop = command;
		assertNotNull(stop);
		CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
		stop.invoke(request, response);
		assertEquals(400, response.getResponseCode());
		// The refusal must not stop the host as a side effect.
		assertTrue(server.isVHostRunning("cmdTestHost"));

		final ByteArrayOutputStream wire = new ByteArrayOutputStream();
		new CommandInterfaceRequestEncoder().encode(null, response, new ProtocolEncoderOutput()
		{
			public void write(ByteBuffer buf)
			{
				// Drains each encoded buffer byte by byte into the captured output.
				while (buf.hasRemaining())
					wire.write(buf.get());
			}

			public void mergeAll()
			{
			}

			public WriteFuture flush()
			{
				return null;
			}
		});
		String answer = new String(wire.toByteArray(), "UTF-8");
		// The expected wire form is the protocol, the code and its reason text, then a blank line
		// with no headers.
		assertEquals(response.getProtocolStr() + " 400 " + HTTPUtils.statusCodeToStr(400) + "\r\n\r\n", answer);
	}

	@Test
	public void secondRequestInTheSameBufferIsFramedFromTheReadPosition() throws Exception
	{
		CommandInterfaceRequestDecoder decoder = new CommandInterfaceRequestDecoder();
		// first is only used for its length: how far the first decode must advance the buffer.
		byte[] first = "GET /status HTTP/1.1\r\n\r\n".getBytes("UTF-8");
		byte[] raw = "GET /status HTTP/1.1\r\n\r\nGET /a HTTP/1.1\r\n\r\n".getBytes("UTF-8");
		ByteBuffer in = ByteBuffer.wrap(raw);
		final List<Object> decoded = new ArrayList<Object>();
		ProtocolDecoderOutput out = new ProtocolDecoderOutput()
		{
			public void write(Object message)
			{
				decoded.add(message);
			}

			public void flush()
			{
			}
		};
		decoder.decode(null, in, out);
		assertEquals(first.length, in.position());
		// decodable looks from the current position, so it sees the second request as complete.
		assertEquals(MessageDecoderResult.OK, decoder.decodable(null, in));
		decoder.decode(null, in, out);
		assertEquals(2, decoded.size());
		assertEquals(raw.length, in.position());
	}

	private static void deleteAll(File file)
	{
		if (file == null)
			return;
		File[] files = file.listFiles();
		// listFiles returns null for a plain file, which ends the recursion.
		if (files != null)
			for (File f : files)
				deleteAll(f);
		file.delete();
	}
}
