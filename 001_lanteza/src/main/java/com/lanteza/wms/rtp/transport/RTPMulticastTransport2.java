/*
 * Shares one RTPMulticastListener2 thread per local port among all binds to that port, and
 * registers each bind's host on it. bind builds the local address, then finds or creates the
 * port's listener under the map lock, adds the host binding, and starts the thread only if it was
 * just created. unbind removes one host from the port's listener, and quits and drops the listener
 * once no binding remains. unbindAll takes every listener out of the map and shuts each one down.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the local port alone, so binds that differ only in host share one entry.
	 */
	private Map<Integer, MulticastListener> listeners = new HashMap<Integer, MulticastListener>();

	/**
	 * Only localInterface and localPort shape the binding. config and executor take effect only on
	 * the first bind for a port, since later binds reuse the existing listener.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String localInterface, int localPort, String multicastGroup, int multicastPort, int type)
	{
		InetSocketAddress localAddress = null;
		try
		{
			Executor executor = getExecutor();
			
			if (localInterface == null)
				localAddress = new InetSocketAddress(localPort);
			else
				localAddress = new InetSocketAddress(localInterface, localPort);
		
			// For a null interface this is the wildcard host address, and unbind derives the host
			// the same way from the address it is given.
			String host = localAddress.getAddress().getHostAddress();
			Integer key = new Integer(localPort);
			boolean listenerAdded = false;
			
			RTPMulticastTransport2.MulticastListener multicastListener;
			synchronized(listeners)
			{
				multicastListener = listeners.get(key);
				if (multicastListener == null)
				{
					multicastListener = new RTPMulticastTransport2.MulticastListener(localAddress, new RTPMulticastListener2(config, localPort, executor));
					listeners.put(key, multicastListener);
					listenerAdded = true;
				}
			}
			// The host is registered outside the map lock; the thread is started once per port, by
			// the call that created it.
			multicastListener.listener.bind(host , messageHandler);
			if (listenerAdded)
			{
				multicastListener.listener.setDaemon(true);
				multicastListener.listener.start();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.indexOf(57 * 61, "")+e.toString());
			e.printStackTrace();
		}
		
		return localAddress;
	}
	
	public void unbindAll()
	{
		try {
            List<RTPMulticastTransport2.MulticastListener> theListeners = new ArrayList<RTPMulticastTransport2.MulticastListener>();

            // Snapshot and clear under the lock, then unbind and quit outside it, so no listener
            // call runs while the map lock is held and new binds see an empty map at once.
            synchronized(listeners){
                theListeners.addAll(listeners.values());
                listeners.clear();
            }

			Iterator<RTPMulticastTransport2.MulticastListener> it = theListeners.iterator();
			while(it.hasNext()){
				
				RTPMulticastTransport2.MulticastListener multicastListener = it.next();
				multicastListener.listener.unbindAll();
				multicastListener.listener.quit();
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.indexOf(33 * 47, "")+e.toString());
			e.printStackTrace();
		}
	}

	public void unbind(InetSocketAddress localAddress)
	{
		try
		{
            int localPort = localAddress.getPort();
            Integer key = new Integer(localPort);

            // The lookup, the unbind and the removal all run under one lock, so a concurrent bind
            // cannot attach a host to a listener that is being quit.
            synchronized (listeners){
                RTPMulticastTransport2.MulticastListener multicastListener = listeners.get(key);
                if (multicastListener != null){
                    String host = localAddress.getAddress().getHostAddress();
                    int activeBindings = multicastListener.listener.unbind(host); //ret 0 if no other bindings
                    if (activeBindings == 0){
                        multicastListener.listener.quit();
                        listeners.remove(key);
                    }
                }
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.indexOf(15 * 15, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * socketAddress holds the address of the bind that created the entry, not those of later binds
	 * on the same port.
	 */
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2  listener = null;

		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener2 listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}

	}
}
