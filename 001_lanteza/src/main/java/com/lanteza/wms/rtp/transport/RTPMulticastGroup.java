/*
 * Passes each datagram of a group to that group's handler through the group's own UDPRunner, so
 * each group has its own queue and its messages are handled in arrival order, while an atomic
 * counter tallies packets without locking.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

// one joined multicast group of a shared multicast port and the handler its datagrams go to
public class RTPMulticastGroup
{
	private String ip = null;
	private int port = 0;
	private IUDPMessageHandler handler = null;
	private UDPRunner runner = new UDPRunner();
	private AtomicLong packetCount = new AtomicLong();

	public RTPMulticastGroup(String ip, int port, IUDPMessageHandler handler)
	{
		this.ip = ip;
		this.port = port;
		this.handler = handler;
	}

	public void handleMessage(Executor executor, SocketAddress socketAddress, Object message)
	{
		// The runner is switched whenever the caller passes a different executor instance, so the
		// most recent one is used.
		if (runner.getExecutor() != executor)
			runner.setExecutor(executor);
		runner.handleMessage(socketAddress, handler, message);
	}

	public long incPacketCount()
	{
		return packetCount.incrementAndGet();
	}
}
