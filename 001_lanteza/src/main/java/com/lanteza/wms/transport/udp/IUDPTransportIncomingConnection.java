package com.lanteza.wms.transport.udp;

public interface IUDPTransportIncomingConnection
{
	public IUDPTransportIncoming getParent();
	public boolean isOpen();
}
