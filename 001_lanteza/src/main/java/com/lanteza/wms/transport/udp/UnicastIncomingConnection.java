/*
 * Holds where an incoming unicast binding lives: the owning transport, the MINA datagram acceptor,
 * the connector slot index and the RTP handler adapter. getAddress works out the binding's local
 * address from these.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import java.net.SocketAddress;
import java.util.Set;

import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	public UnicastIncoming parent = null;
	public DatagramAcceptor acceptor = null;
	public int connectorIndex = -1;
	public RTPUDPHandler handlerAdapter = null;

	public UnicastIncomingConnection(UnicastIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	// the local address the handler is bound to on the acceptor
	public SocketAddress getAddress()
	{
		IoSession session = handlerAdapter == null ? null : handlerAdapter.getSession();
		// The handler's own session gives the exact service address whenever one exists.
		if (session != null)
			return session.getServiceAddress();
		// Otherwise searches the acceptor's managed addresses for a session whose handler is this
		// adapter.
		Set<SocketAddress> addresses = acceptor.getManagedServiceAddresses();
		for (SocketAddress address : addresses)
		{
			if (acceptor.isManaged(address) && handlerAdapter != null)
			{
				for (IoSession managed : acceptor.getManagedSessions(address))
				{
					if (managed.getHandler() == handlerAdapter)
						return address;
				}
			}
		}
		// With no match, a single managed address must be this binding's. With several, they
		// cannot be told apart, so the result is null.
		return addresses.size() == 1 ? addresses.iterator().next() : null;
	}
}
