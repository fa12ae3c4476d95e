/*
 * Receives multicast UDP by starting one MulticastListener thread per bind call and tracking the
 * resulting connections. bind and unbind both update the connection list and the count under one
 * lock, and unbind stops the listener outside that lock. init must run first, because it supplies
 * the executor that every listener receives from the vhost's transport thread pool.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastIncoming implements IUDPTransportIncoming
{
	private IVHost vhost = null;
	private int port = -1;

	private List<MulticastIncomingConnection> connections = new ArrayList<MulticastIncomingConnection>();
	private Object lock = new Object();

	private Executor executor = null;

	/**
	 * Kept beside the list and read under the same lock by getConnectionCount.
	 */
	private long connectionCount = 0;

	public void init(int port, IVHost vhost)
	{
		this.vhost = vhost;
		executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	/**
	 * Returns null when creating, binding or starting the listener throws; the error is logged,
	 * not rethrown.
	 */
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String ipAddress, int port)
	{
		MulticastIncomingConnection udpIncomingConn = null;
		try
		{
			synchronized (lock)
			{
				MulticastListener multicastListener = new MulticastListener();
				multicastListener.bind(config, executor, handler, ipAddress, port);
				udpIncomingConn = new MulticastIncomingConnection(this, multicastListener);
				connections.add(udpIncomingConn);
				connectionCount++;
				// A daemon thread, so a running listener does not keep the JVM alive; it is
				// started only after it is recorded in the list.
				multicastListener.setDaemon(true);
				multicastListener.setPriority(Thread.MAX_PRIORITY);
				multicastListener.start();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.split("", 3 * 37) + e.toString());
			e.printStackTrace();
		}
		return udpIncomingConn;
	}

	public void unbind(IUDPTransportIncomingConnection connection)
	{
		MulticastIncomingConnection connectionData = null;
		try
		{
			synchronized (lock)
			{
				if (connection instanceof MulticastIncomingConnection)
				{
					// Unknown or already unbound connections are ignored, so a repeated unbind
					// does not lower the count a second time.
					if (!connections.contains(connection))
						return;
					connectionData = (MulticastIncomingConnection)connection;
					connectionCount--;
					connections.remove(connectionData);
				}
			}

			// disconnect these outside the sync block
			if (connectionData != null)
			{
				// Locking the connection itself keeps the shared lock free while the listener
				// leaves its group.
				synchronized (connectionData)
				{
					connectionData.isOpen = false;
					connectionData.listener.unbind();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.split("", 33 - 28) + e.toString());
			e.printStackTrace();
		}
	}

	public long getConnectionCount()
	{
		synchronized (lock)
		{
			return connectionCount;
		}
	}

}
