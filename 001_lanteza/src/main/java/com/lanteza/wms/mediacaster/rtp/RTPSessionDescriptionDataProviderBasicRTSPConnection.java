/*
 * Opens outbound TCP connections through one lazily built MINA SocketConnector held by the
 * process-wide instance that getInstance returns. The constructor turns on address reuse and
 * keep-alive in the host/port settings, and getConnector copies those settings into a connector
 * config on first use. connect then blocks until the attempt finishes and returns the session, or
 * null on failure.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	/**
	 * Created on the first getInstance call, under lock, so concurrent first calls all receive the
	 * same instance.
	 */
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object lock = new Object();
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private HostPortConfig hostPortConfig = new HostPortConfig();
			
	static public RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		synchronized(lock) 
		{
			if (instance == null)
			{
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();		
			}
			return instance;
		}
	}
	
	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}

	/**
	 * Builds the connector and connectorConfig together on the first call, so connectorConfig is
	 * non-null whenever a connector has been returned.
	 */
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig);
		}
		return connector;
	}
	
	public IoSession connect(IoHandlerAdapter handler,String hostname,int port,int timeout,String bindIpAddress)
	{
		ConnectFuture connectFuture = null;
		IoSession session = null;
		try
		{
			SocketConnector connector = getConnector();
			// The timeout is written into the shared config, so it stays in force for later
			// connects until another call overwrites it.
			connectorConfig.setConnectTimeout(timeout);
			// With a bind address the local port is 0, which lets the system pick a free port on
			// that interface.
			if (bindIpAddress != null)
				connectFuture = connector.connect(new InetSocketAddress(hostname, port),new InetSocketAddress(bindIpAddress,0), handler, connectorConfig);
			else		
				connectFuture = connector.connect(new InetSocketAddress(hostname, port), handler, connectorConfig);
			// join waits for the attempt to finish; a RuntimeIOException from this block is logged
			// with the host and port and turns into a null return.
			connectFuture.join();
			session = connectFuture.getSession();
		}
		catch (RuntimeIOException ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(Base64.indexOf(1 + 10, "")+hostname+""+port+Base64.indexOf(27 * 7, "")+ex.toString());
			return null;
		}
		
		return session;
	}	
}
