/*
 * Receives one message as a byte range, with the sender's socket address.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress remoteAddress, byte[] message, int offset, int length);
}
