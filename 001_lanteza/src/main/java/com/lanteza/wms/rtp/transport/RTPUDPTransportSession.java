package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

// the transport session of a plain-socket unicast listener: writes go out through the listener's socket
public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public void init(RTPUDPListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] data, int offset, int length, SocketAddress socketAddress)
	{
		// Before init, writes are dropped without error.
		if (listener != null)
			listener.write(data, offset, length, socketAddress);
	}
}
