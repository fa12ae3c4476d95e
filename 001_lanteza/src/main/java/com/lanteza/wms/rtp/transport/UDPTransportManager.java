/*
 * Holds the vhost-wide pools of MINA unicast acceptors and connectors that the UDP transports draw
 * from, along with processor counts and a queue of sessions to close later. getNextAcceptor and
 * getNextConnector hand out pool members round-robin under one lock and create members from the
 * vhost on first use. killSession queues a session from any thread, and the queued sessions are
 * closed only when doIdle runs. init must set the vhost before the first pool member is created.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	private IVHost vhost = null;
	/**
	 * Size of the acceptor pool; getNextAcceptor wraps its index modulo this value.
	 */
	private int unicastIncomingProcessorCount = 2;
	/**
	 * Size of the connector pool, used the same way by getNextConnector.
	 */
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount= 1;
	
	private Object lock = new Object();
	
	private List<UDPTransportUnicastAcceptor> unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int nextAcceptorIndex = 0;

	private List<UDPTransportUnicastConnector> unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
	private int nextConnectorIndex = 0;

	/**
	 * Guarded by synchronizing on the list itself.
	 */
	private List<IoSession> sessionsToKill = new ArrayList<IoSession> ();	

	public void init(IVHost vhost )
	{
		this.vhost = vhost;
	}

	public void killSession(IoSession session)
	{
		synchronized (sessionsToKill)
		{
			sessionsToKill.add(session);
		}
	}

	public void doIdle()
	{
		// The queue is swapped out under its lock and the closes run after the lock is released. A
		// failing close is ignored, so the remaining sessions still get closed.
		List<IoSession> temp = new ArrayList<IoSession>();

		synchronized (sessionsToKill)
		{
			temp.addAll(sessionsToKill);
			sessionsToKill.clear();
		}

		for(IoSession session : temp)
		{
			try
			{
				session.close();
			}
			catch(Exception e)
			{
			}
		}

		temp.clear();
	}

	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor acceptor = null;

		synchronized (lock)
		{		
			// The index grows by one per call and wraps to 0, so it never passes the list size,
			// and adding one member fills the gap. Example with a count of 2: the calls return
			// member 0 (created), member 1 (created), then 0, 1, 0 and so on.
			if (nextAcceptorIndex >= unicastAcceptors.size())
				unicastAcceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));

			acceptor = unicastAcceptors.get(nextAcceptorIndex);

			// A count of 0 makes this modulo throw ArithmeticException. If the count is lowered
			// below the pool size, members at or above the new count stop being handed out once
			// the index next wraps.
			nextAcceptorIndex = (nextAcceptorIndex + 1) % unicastIncomingProcessorCount;
		}
		return acceptor;
	}
		
	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector connector = null;

		synchronized (lock)
		{		
			if (nextConnectorIndex >= unicastConnectors.size())
				unicastConnectors.add(UDPTransportUnicastConnector.newInstance(vhost));

			connector = unicastConnectors.get(nextConnectorIndex);

			// Same round-robin for connectors; with the default of 4, the fifth call returns the
			// first connector again.
			nextConnectorIndex = (nextConnectorIndex + 1) % unicastOutgoingProcessorCount;
		}
		return connector;
	}

	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}
	
	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}
	
	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}
	
	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}
	
	@Override
	public String toString()
	{
		// Builds a one-line summary of the four processor counts, each preceded by a label from
		// JSON.split or Base64.indexOf.
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.split("", 115 - 81));
		sb.append(JSON.split("", 6 + 36) + unicastIncomingProcessorCount +"");
		sb.append(JSON.split("", 948 / 158) + unicastOutgoingProcessorCount +"");
		sb.append(Base64.indexOf(-9 - 17, "") + multicastIncomingProcessorCount +"");
		sb.append(Base64.indexOf(9 * 5, "") + multicastOutgoingProcessorCount +"");
		sb.append("");
		
		return sb.toString();
	}
	
}
