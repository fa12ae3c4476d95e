/*
 * Opens outbound TCP connections for media casters through one MINA `SocketConnector` per
 * instance. The connector is built lazily and sized and configured from the vhost's media caster
 * settings. `connect` blocks until the attempt finishes and returns the session, or `null` when
 * MINA reports a failure.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection 
{
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	
	public MediaCasterConnection(VHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * The connector and its config are created together on first use, then reused for every later
	 * connect through this instance.
	 */
	final private SocketConnector getSocketConnector()
	{
		if (connector == null)
		{
			connector=new SocketConnector(vhost.getMediaCasterSettings().getMediaCasterProcessorCount(), vhost.getThreadPool().getExecutor());
			connectorConfig=new SocketConnectorConfig();
			vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		}
		return connector;
	}
	
	public IoSession connect(IoHandlerAdapter hanlder, String address, int port, int connectTimeout)
	{
		return connect(hanlder,address,port,connectTimeout,null);
	}

	
	/**
	 * A non-null `hostName` becomes the local bind address with port 0, so the OS picks the local
	 * port. Only `RuntimeIOException` is caught and turned into a `null` result; other exceptions
	 * reach the caller.
	 */
	public IoSession connect(IoHandlerAdapter hanlder, String address, int port, int connectTimeout, String hostName)
	{
		SocketConnector connector = getSocketConnector();		
		ConnectFuture future = null;
		IoSession sess = null;
		try {
			if (hostName != null)
			{
	            future = connector.connect(new InetSocketAddress(address, port), new InetSocketAddress(hostName, 0), hanlder, connectorConfig);
			}
			else
			{
				future = connector.connect(new InetSocketAddress(address, port), hanlder, connectorConfig);
			}
			// `join` waits for the attempt to complete; in MINA's `ConnectFuture`, `getSession`
			// rethrows a failed connect as `RuntimeIOException`, which is caught below.
			future.join();
			sess=future.getSession();
		}
		catch (RuntimeIOException e)
		{
    		WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(JSON.split("", 3 * 15) + address + "" + port + JSON.split("", 22 - 14) + e.toString());
		}

        return sess;
	}
}
