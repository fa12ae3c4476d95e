package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

// the transport session of a multicast listener: writes go to the listener's group
public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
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
