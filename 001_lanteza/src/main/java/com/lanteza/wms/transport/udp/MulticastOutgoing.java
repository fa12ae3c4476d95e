package com.lanteza.wms.transport.udp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Sends multicast UDP, giving each connect call its own socket joined and connected to the group
 * while sharing a pool of UDPSender instances across connections. Senders sit in a fixed array of
 * slots sized by init, created on demand and chosen by selectConnectorIndex. connect and
 * disconnect keep the slot counts, connection list and total under one lock; disconnect then
 * closes the socket under the connection's own monitor. init must run before connect.
 */
public class MulticastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * Tracks how many open connections share one sender.
	 */
	class ConnectorHolder
	{
		public int count = 0;
		public UDPSender sender = null;

		public ConnectorHolder(UDPSender sender)
		{
			this.sender = sender;
		}
	}

	public static int MINCONNECTIONS = 20;

	private int maxConnectors = -1;
	private IVHost vhost = null;

	private Executor executor = null;

	private ConnectorHolder[] connectorHolders = null;
	private List<MulticastOutgoingConnection> connections = new ArrayList<MulticastOutgoingConnection>();
	private Object lock = new Object();

	private long connectionCount = 0;

	public void init(int maxConnectors, IVHost vhost)
	{
		this.maxConnectors = maxConnectors;

		connectorHolders = new ConnectorHolder[maxConnectors];
		this.vhost = vhost;
		executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	/**
	 * Called only under lock in connect. Scans slots in order: an empty slot gets a new sender and
	 * is chosen; otherwise the first slot below MINCONNECTIONS is chosen; if every created slot is
	 * at or above it, the lowest count wins, the earliest on a tie. With MINCONNECTIONS 20, slot 0
	 * takes 20 connections before slot 1 is created; with three full slots at counts 25, 22, 22,
	 * index 1 is returned.
	 */
	private final int selectConnectorIndex()
	{
		int connectIndex = 0;
		int lowCount = Integer.MAX_VALUE;

		for (int i = 0; i < connectorHolders.length; i++)
		{

			// if there are more connectors slots available create the next slot
			if (connectorHolders[i] == null)
			{
				connectorHolders[i] = new ConnectorHolder(new UDPSender(executor));
				connectIndex = i;
				break;
			}

			// add connects to a connector that we know supports them
			if (connectorHolders[i].count < MINCONNECTIONS)
			{
				connectIndex = i;
				break;
			}

			// add connects to the connector with the lowest count
			if (connectorHolders[i].count < lowCount)
			{
				lowCount = connectorHolders[i].count;
				connectIndex = i;
			}

		}

		return connectIndex;
	}

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String ipAddress, int port)
	{
		MulticastOutgoingConnection udpOutgoingConn = null;
		MulticastSocket multicastSocket = null;
		try
		{
			synchronized (lock)
			{
				int connectorIndex = selectConnectorIndex();
				ConnectorHolder connectorHolder = connectorHolders[connectorIndex];

				InetAddress groupAddress = InetAddress.getByName(ipAddress);

				multicastSocket = new MulticastSocket(port);

				multicastSocket.setTrafficClass(config.getTrafficClass());

				multicastSocket.setReceiveBufferSize(config.getReceiveBufferSize());
				multicastSocket.setSendBufferSize(config.getSendBufferSize());
				multicastSocket.setReuseAddress(config.isReuseAddress());
				multicastSocket.setSoTimeout(config.getMulticastTimeout());

				multicastSocket.joinGroup(groupAddress);
				// Connecting fixes the group and port as the destination, which lets
				// MulticastOutgoingConnection send packets that carry no address.
				multicastSocket.connect(groupAddress, port);
				udpOutgoingConn = new MulticastOutgoingConnection(this, multicastSocket, connectorHolder.sender, connectorIndex);
				connections.add(udpOutgoingConn);
				// Counts rise only once every socket step has succeeded; a thrown step leaves them
				// untouched.
				connectorHolder.count++;
				connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(JSON.split("", 828 / 234) + e.toString());
		}
		
		// On failure the half-built socket is closed and null is returned.
		if (udpOutgoingConn == null)
		{
			if (multicastSocket != null)
			try
			{
				multicastSocket.close();
			}
			catch (Exception e)
			{
			}
			multicastSocket = null;
		}

		return udpOutgoingConn;
	}

	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		MulticastOutgoingConnection connectionData = null;
		MulticastSocket multicastSocket = null;
		try
		{
			synchronized (lock)
			{
				// Unknown or already disconnected connections are ignored, so a slot count drops
				// once per connection.
				if (connection instanceof MulticastOutgoingConnection && connections.contains(connection))
				{
					connectionData = (MulticastOutgoingConnection)connection;
					int connectorIndex = connectionData.connectorIndex;
					connectorHolders[connectorIndex].count--;
					connectionCount--;
					multicastSocket = connectionData.socket;
					connections.remove(connectionData);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(JSON.split("", 180 / 40) + e.toString());
		}

		// disconnect these outside the sync block
		if (connectionData != null)
		{
			// The connection's send methods are synchronized on the same monitor, so a send in
			// progress finishes before the socket closes and later sends see isOpen false.
			synchronized (connectionData)
			{
				connectionData.isOpen = false;
				if (multicastSocket != null)
					try
					{
						multicastSocket.close();
					}
					catch(Exception e)
					{
					}
				multicastSocket = null;
			}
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
