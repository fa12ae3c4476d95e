/*
 * Wraps one MINA DatagramAcceptor together with its own ExpiringSessionRecycler; newInstance
 * builds it on the executor of the vhost's transport thread pool when there is one.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

// one MINA datagram acceptor (one I/O processor) of a vhost, shared by the unicast RTP ports given to it
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	/**
	 * Each wrapper owns a separate recycler, not shared with any other acceptor.
	 */
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public UDPTransportUnicastAcceptor(Executor executor)
	{
		this.acceptor = new DatagramAcceptor(executor);
	}

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		Executor executor = null;
		if (vhost != null && vhost.getTransportThreadPool() != null)
			executor = vhost.getTransportThreadPool().getExecutor();
		// With no vhost, no transport pool or no pool executor, a new cached thread pool is
		// created for this instance alone.
		if (executor == null)
			executor = Executors.newCachedThreadPool();
		return new UDPTransportUnicastAcceptor(executor);
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
