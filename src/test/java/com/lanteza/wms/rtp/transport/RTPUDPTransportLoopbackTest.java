/*
 * Exercises the UDP transports over the loopback address. RTPUDPTransport binds a port and passes
 * received datagrams and session events to an IUDPMessageHandler, whose callbacks fill blocking
 * queues the test polls with timeouts. A write without a destination must reach the last sender.
 * RTPMulticastListener must report its session closed and stop running after unbind.
 * RTPUDPTransportMina, given the context from rtpContext, returns null for a port in use and binds
 * it once freed.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.QuietLogging;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.SocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.Rule;
import org.junit.Test;

public class RTPUDPTransportLoopbackTest
{
	@Rule
	public QuietLogging quietLogging = new QuietLogging();

	@Test(timeout = 10000)
	public void datagramToBoundPortReachesHandlerAndReplyGoesBack() throws Exception
	{
		// The queues carry results from the transport's threads to the test thread. Polling with a
		// timeout makes a missing callback fail rather than hang.
		final BlockingQueue<byte[]> received = new ArrayBlockingQueue<byte[]>(4);
		final BlockingQueue<IUDPTransportSession> sessions = new ArrayBlockingQueue<IUDPTransportSession>(4);
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void handleMessage(SocketAddress socketAddress, Object message)
			{
				ByteBuffer buffer = (ByteBuffer)message;
				// Copies the bytes between the buffer's position and its limit.
				byte[] data = new byte[buffer.remaining()];
				buffer.get(data);
				received.add(data);
			}

			public void sessionOpened(IUDPTransportSession session)
			{
				sessions.add(session);
			}

			public void sessionClosed(IUDPTransportSession session)
			{
			}
		};

		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		// Binding port 0 lets the OS choose a free port; closing the probe leaves that port number
		// for the transport.
		DatagramSocket probe = new DatagramSocket(0, loopback);
		int port = probe.getLocalPort();
		probe.close();

		RTPUDPTransport transport = new RTPUDPTransport();
		InetSocketAddress bound = transport.bind(new RTPUDPDatagramConfig(), handler, "127.0.0.1", port, null, -1, 1);
		// The bound address must report the port that was asked for.
		assertEquals(port, bound.getPort());
		// sessionOpened must fire after bind; its session is kept for the reply below.
		IUDPTransportSession session = sessions.poll(5, TimeUnit.SECONDS);
		assertNotNull(session);

		DatagramSocket client = new DatagramSocket(0, loopback);
		try
		{
			client.setSoTimeout(5000);
			// The payload is compared byte for byte and is not interpreted.
			byte[] payload = {(byte)0x80, 33, 0, 1, 0, 0, 0, 0, 1, 2, 3, 4, 0x47};
			client.send(new DatagramPacket(payload, payload.length, loopback, port));
			byte[] got = received.poll(5, TimeUnit.SECONDS);
			assertArrayEquals(payload, got);

			// a write without a destination goes back to the last sender
			byte[] reply = {1, 2, 3};
			session.write(reply, 0, reply.length, null);
			DatagramPacket in = new DatagramPacket(new byte[16], 16);
			client.receive(in);
			assertEquals(3, in.getLength());
			// Byte 1 being 2 shows the reply arrived intact.
			assertEquals(2, in.getData()[1]);
		}
		finally
		{
			client.close();
			// unbindAll runs in finally, so the port is released even when an assertion fails.
			transport.unbindAll();
		}
	}

	@Test(timeout = 10000)
	public void sendOnlyMulticastListenerEndsAfterUnbind() throws Exception
	{
		final BlockingQueue<IUDPTransportSession> closed = new ArrayBlockingQueue<IUDPTransportSession>(4);
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void handleMessage(SocketAddress socketAddress, Object message)
			{
			}

			public void sessionOpened(IUDPTransportSession session)
			{
			}

			public void sessionClosed(IUDPTransportSession session)
			{
				closed.add(session);
			}
		};

		RTPMulticastListener listener = new RTPMulticastListener();
		listener.bind(new RTPUDPDatagramConfig(), null, handler, "127.0.0.1", 0, 2);
		// A daemon thread cannot keep the JVM alive if the listener never ends.
		listener.setDaemon(true);
		listener.start();
		// The short pause lets the listener thread start before unbind.
		Thread.sleep(200);
		listener.unbind();
		assertNotNull(closed.poll(5, TimeUnit.SECONDS));
		// join waits at most 2 seconds, and isRunning must be false after that.
		listener.join(2000);
		assertFalse(listener.isRunning());
	}

	// an RTP context whose vhost hands out only its UDP transport manager; the socket addresses are the server's
	public static RTPContext rtpContext()
	{
		// A Server is constructed and not kept.
		new Server();
		final UDPTransportManager manager = new UDPTransportManager();
		// The proxy answers getUDPTransportManager with the manager above and every other method
		// with null.
		return new RTPContext((IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class<?>[] { IVHost.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals("getUDPTransportManager") ? manager : null;
			}
		}));
	}

	@Test(timeout = 10000)
	public void bindOnAPortInUseReturnsNoAddressAndFreesIt() throws Exception
	{
		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		transport.setRTPContext(rtpContext());
		// Holding the port first makes the first bind fail.
		DatagramSocket taken = new DatagramSocket(0);
		int port = taken.getLocalPort();
		try
		{
			// A port already in use must give null rather than an exception.
			assertNull(transport.bind(new RTPUDPDatagramConfig(), null, "127.0.0.1", port, null, -1, 1));
			taken.close();
			// once the port is free, the same address binds
			assertEquals(port, transport.bind(new RTPUDPDatagramConfig(), null, "127.0.0.1", port, null, -1, 1).getPort());
		}
		finally
		{
			// Closing a second time is harmless, because DatagramSocket.close does nothing on a
			// closed socket.
			taken.close();
			transport.unbindAll();
		}
	}
}
