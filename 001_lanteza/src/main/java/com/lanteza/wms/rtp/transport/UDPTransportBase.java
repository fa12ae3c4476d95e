/*
 * Tracks which local socket addresses are taken: a transport with an RTP context uses that
 * context's lock and address set, and transports without one share a single static lock and set.
 * Subclasses get the executor for handler calls from getExecutor and reserve an address with
 * acquireSocketAddress inside synchronized(getSocketLock()).
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

// what every UDP transport shares: its RTP context, logging context, multicast TTL/interface, socket address bookkeeping
public abstract class UDPTransportBase implements IUDPTransport
{
	private static final Object localSocketLock = new Object();
	/**
	 * Static, so every transport without an RTP context sees the same reservations; adding an
	 * address already present returns false.
	 */
	private static final Set<SocketAddress> localSocketAddresses = new HashSet<SocketAddress>();

	protected RTPContext rtpContext = null;
	protected String loggingContextStr = "";
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;

	public void copyContext(IUDPTransport transport)
	{
		// References are copied, so both transports then share one RTP context and with it one
		// lock and address set.
		this.rtpContext = transport.getRTPContext();
		this.loggingContextStr = transport.getLoggingContextStr();
		this.timeToLive = transport.getTimeToLive();
		this.multicastInterfaceAddress = transport.getMulticastInterfaceAddress();
	}

	// executor that runs the message handlers: the vhost handler thread pool, or the calling thread
	protected Executor getExecutor()
	{
		IVHost vhost = rtpContext == null ? null : rtpContext.getVHost();
		if (vhost != null && vhost.getHandlerThreadPool() != null)
		{
			Executor executor = vhost.getHandlerThreadPool().getExecutor();
			if (executor != null)
				return executor;
		}
		// Without a vhost handler pool a new executor is built on each call that runs every
		// command inline on the caller's thread.
		return new Executor()
		{
			public void execute(Runnable command)
			{
				command.run();
			}
		};
	}

	protected Object getSocketLock()
	{
		// The lock must match the set that acquire and release use, so it is taken from the same
		// place: the context's lock, or the static one.
		return rtpContext != null ? rtpContext.getLock() : localSocketLock;
	}

	// must be called synchronized on getSocketLock()
	protected boolean acquireSocketAddress(SocketAddress address)
	{
		// Returns whether the address was newly reserved; with the static set a duplicate address
		// gives false.
		if (rtpContext != null)
			return rtpContext.acquireSocketAddress(address);
		return localSocketAddresses.add(address);
	}

	protected boolean releaseSocketAddress(SocketAddress address)
	{
		// Unlike acquire, release takes the lock itself, so callers need not hold it; with the
		// static set an address not reserved gives false.
		synchronized (getSocketLock())
		{
			if (rtpContext != null)
				return rtpContext.releaseSocketAddress(address);
			return localSocketAddresses.remove(address);
		}
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		// null is stored as an empty string, so getLoggingContextStr never returns null.
		this.loggingContextStr = loggingContextStr == null ? "" : loggingContextStr;
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public InetAddress getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public long getReceivedPacketCount(InetSocketAddress socketAddr)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress socketAddr)
	{
		return 0;
	}
}
