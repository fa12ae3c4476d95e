/*
 * Opens one listener thread per bind call and keeps it in a map keyed by the address that bind
 * returns, so that unbind and the packet-count queries can find it again. bind picks either the
 * local interface and port or the multicast group and port. It binds an RTPMulticastListener using
 * the transport's executor and logging context, sets time-to-live, interface, daemon status and
 * priority, and then starts the thread. unbind stops one listener and unbindAll stops all of them;
 * both act only on listeners that are still in the map.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the address built in bind; binding an equal address again replaces the earlier
	 * entry.
	 */
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();
	
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String localInterface, int localPort, String multicastGroup, int multicastPort, int type)
	{
		InetSocketAddress localAddress = null;
		try
		{
			RTPMulticastListener listener = null;
			String bindHost = null;
			int bindPort = 0;
			
			if (type == 1)
			{
			
				bindHost = localInterface;
				bindPort = localPort;
				if (localInterface == null)
					localAddress = new InetSocketAddress(localPort);
				else
					localAddress = new InetSocketAddress(localInterface, localPort);
			}
			else
			{
				bindHost = multicastGroup;
				bindPort = multicastPort;
				if (multicastGroup == null)
					localAddress = new InetSocketAddress(multicastPort);
				else
					localAddress = new InetSocketAddress(multicastGroup, multicastPort);
			}

            listener = new RTPMulticastListener();

			
			Executor executor = getExecutor();
			listener.setLoggingContextStr(loggingContextStr);
			listener.bind(config, executor, messageHandler, bindHost, bindPort, type);
            // The entry is stored before the thread is configured and started, so if a later step
            // throws, the listener stays in the map and the caller still gets localAddress back.
            listeners.put(localAddress, new MulticastListener(localAddress, listener));
			listener.setTimeToLive(this.timeToLive);
			listener.setInterfaceAddress(this.multicastInterfaceAddress);
			listener.setDaemon(true);
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.indexOf(19 - -15, "")+e.toString());
			e.printStackTrace();
		}
		
		// Null only if building the address threw; otherwise it is returned even when binding or
		// starting failed.
		return localAddress;
	}
	
	public void unbindAll()
	{
		try 
		{
			// An exception from any listener's unbind leaves the loop, and clear is then never
			// reached.
			Iterator<InetSocketAddress> it = listeners.keySet().iterator();
			while(it.hasNext())
			{
				InetSocketAddress localAddress = it.next();
				MulticastListener listener = listeners.get(localAddress);
				if (listener != null)
				{
					listener.listener.unbind();
				}
			}
			listeners.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(JSON.split("", 45 * 45)+e.toString());
			e.printStackTrace();
		}
	}

	public void unbind(InetSocketAddress localAddress)
	{
		try
		{
			// remove both finds and forgets the entry, so a second unbind of the same address does
			// nothing.
			MulticastListener listener = listeners.remove(localAddress);
			if (listener != null)
			{
				listener.listener.unbind();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.indexOf(13 * 57, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public long getReceivedPacketCount(InetSocketAddress localAddress)
	{
		// An unknown address reports 0 rather than failing; the sent count below works the same
		// way.
		long rPackets = 0;
		MulticastListener listener = listeners.get(localAddress);
		if (listener != null)
		{
			rPackets = listener.listener.getReceivedPacketCount();
		}
		return rPackets;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress localAddress)
	{
		long rPackets = 0;
		MulticastListener listener = listeners.get(localAddress);
		if (listener != null)
		{
			rPackets = listener.listener.getSentPacketCount();
		}
		return rPackets;
	}

	/**
	 * Pairs the bound address with its listener thread; only the listener field is read in this
	 * class.
	 */
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;
		
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
		
	}
}
