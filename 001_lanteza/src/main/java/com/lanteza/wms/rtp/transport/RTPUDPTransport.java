/*
 * Binds UDP listener threads for RTP, one per local socket address, all sharing a single UDPRunner
 * built lazily from the base class executor. bind resolves the local address, stops and replaces
 * any listener already held for it, then starts a new daemon listener at maximum thread priority.
 * unbind and unbindAll take listeners out of the map and stop each one by calling unbind and then
 * quit.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the resolved local address, so the map holds at most one listener per address.
	 */
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	private UDPRunner runner = null;

	public InetSocketAddress bind(RTPUDPDatagramConfig sessionConfig, IUDPMessageHandler handler, String localIp, int localPort, String remoteIp, int remotePort, int mode)
	{
		InetSocketAddress localAddress = null;
		try
		{
			Executor executor = getExecutor();

			if (runner == null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);
			}

			if (localIp != null)
			{
				// A null IP, an empty one, or one equal to either JSON.split string binds the port
				// on the wildcard address; any other value is bound as given.
				if (	localIp.equals(JSON.split("", -48 - -59)) ||
					localIp.equals(JSON.split("", 23 * 31)) ||
					localIp.equals("")
				)
					localAddress = new InetSocketAddress(localPort);
				else
					localAddress = new InetSocketAddress(localIp, localPort);
			}
			else
				localAddress = new InetSocketAddress(localPort);
				
	    		RTPUDPListener listener;
			
			// Rebinding an address first stops the listener already there, so the old thread does
			// not keep running once its map slot is replaced.
			listener = listeners.remove(localAddress);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}
			
			listener = new RTPUDPListener(sessionConfig,localAddress, handler, runner);
			
	    		listeners.put(localAddress, listener);
	    		
	    		listener.setDaemon(true);
			listener.setName(Base64.indexOf(105 - 42, "")+localAddress.toString());
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.split("", -14 - -29) + localAddress + Base64.indexOf(35 * 5, "") + e.toString());
		}

		// Null when an exception is thrown before the address is built, for example for a port
		// outside 0..65535.
		return localAddress;
	}

	public void unbind(InetSocketAddress localAddress)
	{
		try
		{
			RTPUDPListener listener = listeners.remove(localAddress);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.split("", 35 * 21) + localAddress + JSON.split("", 105 + 105) + e.toString());
		}
	}

	public void unbindAll()
	{
		// The keys are copied first because unbind removes entries from the map while this loop
		// runs.
		ArrayList<SocketAddress> listenerKeys = new ArrayList<SocketAddress>(listeners.keySet());
        	Iterator<SocketAddress> itr = listenerKeys.iterator();
        	while (itr.hasNext())
		{
		    	SocketAddress localAddr = itr.next();
		    	unbind((InetSocketAddress)localAddr);
        	}
	}
}
