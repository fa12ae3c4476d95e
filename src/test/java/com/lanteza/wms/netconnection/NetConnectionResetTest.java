/*
 * Checks that a NetConnection built on a proxy application instance still has data, audio and
 * video response objects for a stream it publishes after resetConnection runs. The proxy's only
 * real answer is the vhost returned by getVHost.
 */
package com.lanteza.wms.netconnection;

import static org.junit.Assert.assertNotNull;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.VHost;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * A server-to-server connection that is reset while it publishes keeps chunk slots for its streams.
 */
public class NetConnectionResetTest
{
	@Test
	public void publishedStreamKeepsItsSlotsAfterReset()
	{
		// The instance is not kept. Per the comment, building it gives the VHost below the client
		// id generator it takes from the server.
		new Server(); // a VHost takes its client id generator from the server
		final VHost vhost = new VHost("ncResetHost");
		// A dynamic proxy stands in for the application instance. getVHost returns the vhost made
		// above, and every other method returns null, so the connection sees null for anything
		// else it asks.
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class[]{IApplicationInstance.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals("getVHost") ? vhost : null;
			}
		});
		NetConnection netConnection = new NetConnection(appInstance, 1);
		MediaStreamLive stream = new MediaStreamLive();
		// The stream must be registered as published before the reset, since the test asks for its
		// slots afterward.
		netConnection.addPublishStreams(stream);

		netConnection.resetConnection();

		// A null from any of the three lookups means the reset dropped that response slot for the
		// stream.
		assertNotNull(netConnection.getRespAMFDataObj(stream));
		assertNotNull(netConnection.getRespAMFAudioObj(stream));
		assertNotNull(netConnection.getRespAMFVideoObj(stream));
	}
}
