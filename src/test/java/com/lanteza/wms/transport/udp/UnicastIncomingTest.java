package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.QuietLogging;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;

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
				return method.getName().equals("getTransportThreadPool") ? pool : null;
			}
		});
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
			pool.terminate();
		}
	}
}
