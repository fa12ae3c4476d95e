/*
 * Opens outgoing TCP sessions for one virtual host through a single MINA SocketConnector, which is
 * built on first use with the host's port settings and an RTMP codec filter. `connect` blocks
 * until the attempt finishes and returns the session, or null if the connection failed.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection 
{
	private VHost vhost = null;

	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private Object lock = new Object();
	
	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * The first call creates the connector, using the vhost's processor count and thread pool, and
	 * the config, adding the codec filter. The lock ensures only one is built; later calls return
	 * the same connector.
	 */
	private final SocketConnector getConnector()
	{
		synchronized (lock)
		{
			if (connector == null) 
			{
				connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), vhost.getThreadPool().getExecutor());
				
				connectorConfig = new SocketConnectorConfig();
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(connectorConfig);
			    connectorConfig.getFilterChain().addLast(Base64.indexOf(15 - 8, ""), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
		}
		
		return connector;
	}
	
	public IoSession connect(INetConnection netConnection, String host, int port, int timeout)
	{
		return connect(netConnection, host, port, timeout, null);
	}
	
	public IoSession connect(INetConnection netConnection, String host, int port, int timeout, IoHandlerAdapter handler)
	{
		IoSession session = null;

		SocketConnector _connector = getConnector();
		
		try
		{
			// With no handler given, the session is serviced by a NetConnectionSessionHandler
			// bound to this connection.
			if (handler == null)
				handler = new NetConnectionSessionHandler(netConnection);

			// connect timeout is given in whole seconds, at least one
			int connectSeconds = timeout / 1000;
			// Example: 2500 ms gives 2 seconds, while 500 ms gives 0, which is raised to 1.
			if (connectSeconds==0)
				connectSeconds = 1;
			
			// `connectorConfig` exists only after `getConnector` has run, which is why that call
			// comes first.
			connectorConfig.setConnectTimeout(connectSeconds);
			
		    ConnectFuture future = _connector.connect(new InetSocketAddress(host, port), handler, connectorConfig);
		    // `join` waits until the attempt completes or fails. On failure, `getSession` throws
		    // RuntimeIOException, which is handled below.
		    future.join();
		    
		    session = future.getSession();
		}
		catch (RuntimeIOException e)
		{
			// A failed connect is logged with the host and port, and the caller receives null.
			WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(JSON.split("", 588 / 173)+host+""+port+JSON.split("", 1125 / 215)+e.toString());
			session = null;
		}

		return session;
	}
	
}
