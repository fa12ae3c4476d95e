/*
 * Every method that reads or changes the port or address sets synchronizes on one lock object, and
 * getLock exposes it so a caller can group several calls into one step. A pair is keyed by its
 * even base port, found by clearing the low bit, so either port of a pair names the same
 * reservation. Pairs picked by the no-argument acquire are also recorded port by port as
 * auto-assigned, which lets isPortAutoAssigned tell them apart from pairs requested by number.
 * releaseUDPPortPair drops both records. Socket addresses live in a separate set with plain add
 * and remove semantics.
 */
package com.lanteza.wms.transport.udp;

import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

// hands out RTP/RTCP port pairs (even port + next odd port) from the datagram starting port upward
// and keeps the local socket addresses that are bound
public class UDPPortManager
{
	/**
	 * Upper bound of the automatic search: a base wraps back to the start once it passes MAXPORT -
	 * 1, so the last pair handed out is 65532/65533.
	 */
	public static final int MAXPORT = 65534;

	private Object lock = new Object();
	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	/**
	 * Base where the next automatic search resumes; -1 makes the first search begin at the
	 * starting port.
	 */
	private int nextPort = -1;
	private Set<Integer> usedPortPairs = new HashSet<Integer>();
	private Set<Integer> autoAssignedPorts = new HashSet<Integer>();
	private Set<SocketAddress> socketAddresses = new HashSet<SocketAddress>();

	public Object getLock()
	{
		return lock;
	}

	public boolean acquireSocketAddress(SocketAddress addr)
	{
		synchronized (lock)
		{
			// Set.add returns false when the address is already held, so the result tells whether
			// this caller got it.
			return socketAddresses.add(addr);
		}
	}

	public boolean releaseSocketAddress(SocketAddress addr)
	{
		synchronized (lock)
		{
			return socketAddresses.remove(addr);
		}
	}

	public int[] expandToPortPair(int rtpPort)
	{
		// Clearing the low bit maps 6973 to the pair 6972/6973, and 6972 maps to the same pair.
		int base = rtpPort & ~1;
		return new int[] {base, base + 1};
	}

	// reserves the pair holding the given port: its base port, or -1 when the pair is taken
	public int acquireUDPPortPair(int port)
	{
		int base = port & ~1;
		synchronized (lock)
		{
			if (usedPortPairs.contains(new Integer(base)))
				return -1;
			// Pairs requested by number are not added to autoAssignedPorts, so isPortAutoAssigned
			// stays false for them.
			usedPortPairs.add(new Integer(base));
			return base;
		}
	}

	// the next free pair at or above the starting port, that the operating system lets us bind
	public int acquireUDPPortPair()
	{
		synchronized (lock)
		{
			int start = datagramStartingPort & ~1;
			// Restarts at the even starting port when nextPort was never set, sits below a lowered
			// starting port, or has run past the top.
			if (nextPort < start || nextPort > MAXPORT - 1)
				nextPort = start;
			// One full cycle over the even bases. With starting port 6970 that is (65534 - 6970) /
			// 2 = 29282 candidates, 6970 through 65532, so each base is tried at most once per
			// call.
			int range = (MAXPORT - start) / 2;
			for (int i = 0; i < range; i++)
			{
				int base = nextPort;
				// Advances before the checks, so the next call resumes after this candidate
				// whether or not it is taken.
				nextPort += 2;
				if (nextPort > MAXPORT - 1)
					nextPort = start;
				Integer key = new Integer(base);
				if (usedPortPairs.contains(key))
					continue;
				// Both ports must bind right now. A pair held by another process is skipped, stays
				// unreserved, and is tried again on a later search.
				if (!isPortFree(base) || !isPortFree(base + 1))
					continue;
				usedPortPairs.add(key);
				autoAssignedPorts.add(key);
				autoAssignedPorts.add(new Integer(base + 1));
				return base;
			}
		}
		return -1;
	}

	public void releaseUDPPortPair(int port)
	{
		// Lets a -1 returned by a failed acquire be passed straight back.
		if (port < 0)
			return;
		int base = port & ~1;
		synchronized (lock)
		{
			usedPortPairs.remove(new Integer(base));
			autoAssignedPorts.remove(new Integer(base));
			autoAssignedPorts.remove(new Integer(base + 1));
		}
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized (lock)
		{
			return autoAssignedPorts.contains(new Integer(port));
		}
	}

	private final boolean isPortFree(int port)
	{
		DatagramSocket socket = null;
		try
		{
			// Binds the port on the wildcard address, and the finally block closes the socket
			// again. Any exception, such as the port being in use, counts as not free.
			socket = new DatagramSocket(port);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (socket != null)
				socket.close();
		}
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		this.datagramStartingPort = datagramStartingPort;
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}
}
