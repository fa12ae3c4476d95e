/*
 * Incoming UDP transport. init sets it up for a virtual host. bind attaches a message handler to
 * an address and port and returns a connection, which unbind takes back later.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportIncoming
{
	public void init(int count, IVHost vhost);
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String address, int port);
	public void unbind(IUDPTransportIncomingConnection connection);
	public long getConnectionCount();
}
