/*
 * Receives each incoming UDP message with its source address, plus session open and close events.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPMessageHandler
{
	public void handleMessage(SocketAddress socketAddress, Object message);
	public void sessionOpened(IUDPTransportSession session);
	public void sessionClosed(IUDPTransportSession session);
}
