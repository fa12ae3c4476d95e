/*
 * Contract of a UDP transport: bind opens a local socket that delivers to a handler and returns an
 * address, unbind and unbindAll release sockets, and the accessors carry the RTP context, logging
 * prefix and multicast settings that copyContext moves from one transport to another.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig sessionConfig, IUDPMessageHandler handler, String localIp, int localPort, String remoteIp, int remotePort, int mode);
	public void unbind(InetSocketAddress localAddress);
	public void unbindAll();
	public void copyContext(IUDPTransport transport);
	public RTPContext getRTPContext();
	public void setRTPContext(RTPContext rtpContext);
	public String getLoggingContextStr();
	public void setLoggingContextStr(String loggingContextStr);
	public int getTimeToLive();
	public void setTimeToLive(int timeToLive);
	public InetAddress getMulticastInterfaceAddress();
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
}
