/*
 * Sends outgoing RTP datagrams over a MINA session and counts each send on its RTPUDPHandler. init
 * must run before write; until then the session is null and write does nothing.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoAcceptor;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;

	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;
		this.udpHandler = udpHandler;
	}
	
	public void write(byte[] data, int offset, int length, SocketAddress socketAddr)
	{
		try
		{
			if(session != null)
			{
				// For a session owned by an acceptor, a packet bound for a peer other than the
				// session's remote goes out through a new session from the same local address to
				// that peer. Every other packet is written on the session itself.
				if (socketAddr != null && !socketAddr.equals(session.getRemoteAddress()) && session.getService() instanceof IoAcceptor)
					((IoAcceptor)session.getService()).newSession(socketAddr, session.getLocalAddress()).write(ByteBuffer.wrap(data, offset, length));
				else
					session.write(ByteBuffer.wrap(data, offset, length));
				// The counter rises only after the write call returns without throwing; exceptions
				// are logged and not rethrown.
				if (udpHandler != null)
					udpHandler.incSentPacketCount();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(Base64.indexOf(57 * 47, "")+e.toString());
		}
	}

}
