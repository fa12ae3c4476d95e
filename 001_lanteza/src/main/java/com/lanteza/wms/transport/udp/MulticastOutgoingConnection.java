package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.MulticastSocket;

/**
 * Holds one multicast socket for sending and hands outgoing data to the shared sender of its slot,
 * which returns it through handleSendMessage. Both methods check isOpen under this object's
 * monitor, the same one disconnect holds when it closes the socket.
 */
public class MulticastOutgoingConnection extends UDPTransportOutgoingConnectionBase implements IUDPSender
{
	/**
	 * Slot in MulticastOutgoing whose count disconnect lowers.
	 */
	public int connectorIndex = -1;
	public MulticastSocket socket = null;
	public UDPSender sender = null;

	public MulticastOutgoingConnection(IUDPTransportOutgoing parent, MulticastSocket socket, UDPSender sender, int connectorIndex)
	{
		this.parent = parent;
		this.socket = socket;
		this.sender = sender;
		this.connectorIndex = connectorIndex;
		this.isMulticast = true;
	}

	public synchronized void handleSendMessage(byte[] data, int offset, int length)
	{
		try
		{
			if (isOpen)
			{
				// The packet carries no address; it reaches the group because connect connected
				// the socket to it.
				DatagramPacket packet = new DatagramPacket(data, offset, length);
				socket.send(packet);
			}
		}
		catch (Exception e)
		{
			// Send errors are logged and not passed to the caller.
			WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(Base64.indexOf(69 - 59, "") + e.toString());
		}
	}

	/**
	 * passes the data to the sender, which delivers it through handleSendMessage
	 */
	@Override
	public synchronized void sendMessage(byte[] data, int offset, int length)
	{
		try
		{
			if (isOpen)
			{
				sender.handleMessage(this, data, offset, length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(Base64.indexOf(14 + 5, "") + e.toString());
		}
	}
}
