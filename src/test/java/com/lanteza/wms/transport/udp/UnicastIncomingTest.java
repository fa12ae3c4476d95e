/*
 * Checks UDP binding on a port already held by another socket. UnicastIncoming, whose proxy vhost
 * supplies only a two-thread pool, must return null and count no connections.
 * UDPPortSharingManager with a UDPTransportShared must open no session on the taken port. Once
 * that socket closes, a second bind to the same address must open a session and pass an incoming
 * datagram to the handler. Sockets, the pool and the shared binding are released in finally
 * blocks, so a failed assertion still frees them.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.QuietLogging;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportLoopbackTest;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.Rule;
import org.junit.Test;

public class UnicastIncomingTest
{
	@Rule
	public QuietLogging quietLogging = new QuietLogging();

	@Test(timeout = 10000)
	public void bindOnAPortInUseReturnsNoConnectionAndCountsNone() throws Exception
	{
		final ThreadPool pool = new ThreadPool(null, "udp");
		pool.init(2);
		IVHost vhost = (IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class<?>[] { IVHost.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// The proxy returns the pool only for getTransportThreadPool and null for every
				// other method.
				return method.getName().equals("getTransportThreadPool") ? pool : null;
			}
		});
		// Port 0 lets the system choose a free port, and this socket then holds it so the bind
		// below finds it in use.
		DatagramSocket taken = new DatagramSocket(0);
		try
		{
			UnicastIncoming incoming = new UnicastIncoming();
			incoming.init(1, vhost);
			assertNull(incoming.bind(new RTPUDPDatagramConfig(), null, "127.0.0.1", taken.getLocalPort()));
			assertEquals(0, incoming.getConnectionCount());
		}
		finally
		{
			taken.close();
			// Terminating the pool in finally stops its worker threads even when an assertion
			// fails.
			pool.terminate();
		}
	}

	@Test(timeout = 10000)
	public void sharedBindOnAPortInUseOpensNoSessionAndKeepsNoDeadPort() throws Exception
	{
		// The handler records sessions and messages in arrival order. A session is expected first,
		// then the datagram, so four slots are enough.
		final BlockingQueue<Object> events = new ArrayBlockingQueue<Object>(4);
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void handleMessage(SocketAddress socketAddress, Object message)
			{
				events.add(message);
			}

			public void sessionOpened(IUDPTransportSession session)
			{
				events.add(session);
			}

			public void sessionClosed(IUDPTransportSession session)
			{
			}
		};
		UDPPortSharingManager manager = new UDPPortSharingManager();
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(manager, false);
		transport.setRTPContext(RTPUDPTransportLoopbackTest.rtpContext());
		DatagramSocket taken = new DatagramSocket(0);
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", taken.getLocalPort());
		try
		{
			manager.bind(transport, address, handler, null, new RTPUDPDatagramConfig());
			// The queue is checked right after the failed bind, with no wait, to show that
			// sessionOpened was never called.
			assertTrue(events.isEmpty());
			// Closing the socket here frees the port for the next bind. The second close in
			// finally has no further effect.
			taken.close();
			// once the port is free, a bind opens it afresh and a datagram sent to it reaches the handler
			manager.bind(transport, address, handler, null, new RTPUDPDatagramConfig());
			// poll waits up to five seconds and returns null on timeout, which fails the
			// instanceof check. A session here shows the failed bind left nothing behind that
			// blocks this address.
			assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof IUDPTransportSession);
			DatagramSocket client = new DatagramSocket();
			client.send(new DatagramPacket(new byte[] { 1, 2, 3 }, 3, InetAddress.getByName("127.0.0.1"), address.getPort()));
			client.close();
			// The three-byte datagram reaches handleMessage as a MINA ByteBuffer.
			assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof ByteBuffer);
		}
		finally
		{
			taken.close();
			// unbind releases the shared port that the second bind opened.
			manager.unbind(transport, address);
		}
	}
}
