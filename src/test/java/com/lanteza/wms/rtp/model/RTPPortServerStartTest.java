/*
 * Starts a real server from a copied configuration in a fresh temporary home. It then opens an
 * RTPPort on a free loopback UDP port for a track of a stream on the default virtual host. The
 * test sends one datagram and waits for the handler to receive the same bytes. The finally blocks
 * release the port, server, system properties and home even when the check fails.
 */
package com.lanteza.wms.rtp.model;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerStartTest;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * RTP taken in over UDP: after the server's start, a datagram sent to a port opened through
 * RTPPort is handed on to its handler (the server sets MINA to heap buffers, which RTPPort reads).
 */
public class RTPPortServerStartTest
{
	@Test(timeout = 30000)
	public void datagramToRTPPortReachesHandlerAfterServerStart() throws Exception
	{
		// nanoTime keeps each run's home apart.
		File home = new File(System.getProperty("java.io.tmpdir"), "rtpport_home_" + System.nanoTime());
		// Two free ports are written into the copied configuration.
		ServerStartTest.copyConf(ServerStartTest.findShippedConf(), new File(home, "conf"), ServerStartTest.freePort(), ServerStartTest.freePort());
		System.setProperty(Bootstrap.PROP_APPHOME, home.getPath());
		System.setProperty(Bootstrap.PROP_CONFIGHOME, home.getPath());
		Server server = new Server();
		server.start();
		try
		{
			IVHost vhost = VHostSingleton.getInstance("_defaultVHost_");
			RTPSession session = new RTPSession("s1");
			session.setVHost(vhost);
			RTPStream stream = new RTPStream(vhost.getRTPContext(), "s1");
			stream.setSession(session);
			RTPTrack track = new RTPTrack("t1");
			stream.addTrack(track);

			InetAddress loopback = InetAddress.getByName("127.0.0.1");
			// Binding port 0 lets the system pick a free port; the socket is closed so RTPPort can
			// bind it.
			DatagramSocket client = new DatagramSocket(0, loopback);
			int port = client.getLocalPort();
			client.close();
			RTPPort rtpPort = new RTPPort("127.0.0.1", port, null, -1, false);
			rtpPort.setTrack(track);
			final BlockingQueue<byte[]> received = new ArrayBlockingQueue<byte[]>(4);
			rtpPort.setHandler(new IRTPMessageHandler()
			{
				public void handleMessage(SocketAddress remoteAddress, byte[] message, int offset, int length)
				{
					// Copies just the given range, as the handler is passed an array with an
					// offset and length.
					received.add(Arrays.copyOfRange(message, offset, offset + length));
				}
			});
			rtpPort.bind(1);

			client = new DatagramSocket(0, loopback);
			try
			{
				byte[] payload = {(byte)0x80, 96, 0, 1, 0, 0, 0, 0, 1, 2, 3, 4, 0x47};
				client.send(new DatagramPacket(payload, payload.length, loopback, port));
				// poll returns null after 5 s without a datagram, which fails the comparison.
				assertArrayEquals(payload, received.poll(5, TimeUnit.SECONDS));
			}
			finally
			{
				client.close();
				// The port is unbound here, before the outer finally stops the server.
				rtpPort.unbind();
			}
		}
		finally
		{
			server.stopServer();
			System.clearProperty(Bootstrap.PROP_APPHOME);
			System.clearProperty(Bootstrap.PROP_CONFIGHOME);
			ServerStartTest.deleteAll(home);
		}
	}
}
