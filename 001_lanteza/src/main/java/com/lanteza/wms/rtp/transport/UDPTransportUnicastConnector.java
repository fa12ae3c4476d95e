/*
 * Wraps one MINA DatagramConnector together with its own ExpiringSessionRecycler; newInstance
 * builds it on the executor of the vhost's transport thread pool when there is one.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

// one MINA datagram connector (one I/O processor) of a vhost, shared by the unicast RTP ports given to it
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	/**
	 * Each wrapper owns a separate recycler, not shared with any other connector.
	 */
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public UDPTransportUnicastConnector(Executor executor)
	{
		this.connector = new DatagramConnector(executor);
	}

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		Executor executor = null;
		if (vhost != null && vhost.getTransportThreadPool() != null)
			executor = vhost.getTransportThreadPool().getExecutor();
		// With no vhost, no transport pool or no pool executor, a new cached thread pool is
		// created for this instance alone.
		if (executor == null)
			executor = Executors.newCachedThreadPool();
		return new UDPTransportUnicastConnector(executor);
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
