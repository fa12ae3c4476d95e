/*
 * init must run before connect. It sizes the connector slot array to at least one and takes the
 * executor from the virtual host's transport thread pool. Under one lock, each connect picks a
 * slot, lazily creates that slot's MINA DatagramConnector, connects an RTPUDPHandler to the remote
 * address, and records the connection with per-slot and total counts. disconnect undoes the counts
 * under the same lock and then closes the session under the connection's own monitor. A connector,
 * once created, stays in its slot even when its count falls to zero.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

// unicast UDP sending: connections spread over a few MINA datagram connectors
public class UnicastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * Target load per connector: each slot is filled up to this many connections before a later
	 * slot is used.
	 */
	public static int MINCONNECTIONS = 20;

	/**
	 * Pairs a connector with the number of live connections counted against it.
	 */
	class ConnectorHolder
	{
		public DatagramConnector connector = null;
		public int count = 0;

		public ConnectorHolder(DatagramConnector connector)
		{
			this.connector = connector;
		}
	}

	private IVHost vhost = null;
	private ConnectorHolder[] connectors = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;

	public void init(int connectorCount, IVHost vhost)
	{
		this.connectors = new ConnectorHolder[Math.max(1, connectorCount)];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	// called from synchronized(lock)
	private final int selectConnectorIndex()
	{
		int index = 0;
		int lowCount = Integer.MAX_VALUE;
		for (int i = 0; i < connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new DatagramConnector(executor));
				return i;
			}
			// With three slots, counts 20, 20 and an empty third slot create slot 2. Counts 25,
			// 21, 30 return slot 1, the least loaded; ties keep the lowest index because the
			// comparison is strict.
			if (connectors[i].count < MINCONNECTIONS)
				return i;
			if (connectors[i].count < lowCount)
			{
				lowCount = connectors[i].count;
				index = i;
			}
		}
		return index;
	}

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String ipAddress, int port)
	{
		UnicastOutgoingConnection connection = null;
		try
		{
			synchronized (lock)
			{
				int index = selectConnectorIndex();
				ConnectorHolder holder = connectors[index];

				InetSocketAddress remoteAddress = new InetSocketAddress(ipAddress, port);
				DatagramConnectorConfig cfg = new DatagramConnectorConfig();
				// MANUAL stops MINA from inserting a thread pool filter of its own into this
				// session.
				cfg.setThreadModel(ThreadModel.MANUAL);
				IoSessionConfig ioSessionConfig = cfg.getSessionConfig();
				// The caller's datagram options apply only when a config is given and the session
				// config is the datagram type.
				if (config != null && ioSessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)ioSessionConfig);

				RTPUDPHandler handlerAdapter = new RTPUDPHandler(null, remoteAddress, null);
				ConnectFuture future = holder.connector.connect(remoteAddress, handlerAdapter, cfg);
				// Waits for the connect to finish while still holding the lock, so connects run
				// one after another.
				future.join();

				connection = new UnicastOutgoingConnection(this, holder.connector, index, handlerAdapter, future);
				connections.add(connection);
				// Counts change only after the connection object exists. A connect that throws
				// earlier leaves them untouched and returns null.
				holder.count++;
				connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error("UnicastOutgoing.connect: " + ipAddress + ":" + port + ": " + e.toString());
		}
		return connection;
	}

	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		UnicastOutgoingConnection con = null;
		synchronized (lock)
		{
			// Unknown connections and repeat calls fall through here and change nothing.
			if (connection instanceof UnicastOutgoingConnection && connections.contains(connection))
			{
				con = (UnicastOutgoingConnection)connection;
				connectors[con.connectorIndex].count--;
				connectionCount--;
				connections.remove(con);
			}
		}
		if (con != null)
		{
			synchronized (con)
			{
				// isOpen is cleared under the connection's own monitor before the session is
				// closed.
				con.isOpen = false;
				try
				{
					if (con.connectFuture != null && con.connectFuture.isConnected())
						con.connectFuture.getSession().close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(UnicastOutgoing.class).error("UnicastOutgoing.disconnect: " + e.toString());
				}
			}
		}
	}

	public long getConnectionCount()
	{
		synchronized (lock)
		{
			// The lock also makes this read of the long atomic, which Java does not guarantee for
			// a plain long field.
			return connectionCount;
		}
	}
}
