/*
 * Routes UDP binds either to a single inner transport or to the UDPPortSharingManager, and records
 * which route each local address took. A bind is shared only in mode 1 on a port the sharing
 * manager did not auto-assign. All other binds go to the inner transport, which is created on
 * first need as RTPMulticastTransport or RTPUDPTransportMina according to the multicast flag and
 * given this object's context. unbind and unbindAll look up the recorded AddressHolder and send
 * the release down the same route.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport 
{
	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	/**
	 * Created by getOrCreateTransport on first need and then kept; changing multicast afterwards
	 * does not replace it.
	 */
	private IUDPTransport transport = null;
	
	/**
	 * Keyed by the requested address and guarded by lock; binding the same address again
	 * overwrites the earlier holder.
	 */
	private Map<InetSocketAddress,AddressHolder> addressHolders = new HashMap<InetSocketAddress, AddressHolder>();
	private Object lock = new Object();
	
	class AddressHolder
	{
		InetSocketAddress address;
		boolean shared = false;
		
		AddressHolder(InetSocketAddress address, boolean shared)
		{
			this.address = address;
			this.shared = shared;
		}
	}
	
	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}

	private IUDPTransport getOrCreateTransport()
	{
		synchronized(lock)
		{
			if (transport == null)
			{
				if (multicast)
					transport = new RTPMulticastTransport();
				else
					transport = new RTPUDPTransportMina();
				transport.copyContext(this);
			}
			return transport;
		}
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig sessionConfig, IUDPMessageHandler handler, String localIp, int localPort, String remoteIp, int remotePort, int mode)
	{
		InetSocketAddress localAddress = localIp == null ? new InetSocketAddress(localPort) : new InetSocketAddress(localIp, localPort);

		// Example: mode 1 on a fixed port is shared, while mode 1 on an auto-assigned port, or any
		// other mode, uses the inner transport.
		boolean shared = mode == 1 && !portSharingManager.isPortAutoAssigned(localPort); 

		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(JSON.split("", 29 * 29)+getLoggingContextStr()+JSON.split("", 596 / 169)+localPort +Base64.indexOf(124 - 53, "") +(mode == 1)+JSON.split("", -46 - -56)+portSharingManager.isPortAutoAssigned(localPort) + Base64.indexOf(1685 / 242, "")+shared);
			
		IUDPTransport transport = null;
		// getOrCreateTransport locks the same object again, which Java allows because monitors are
		// reentrant.
		synchronized(lock)
		{
			if (!shared)
				transport = getOrCreateTransport();
			addressHolders.put(localAddress, new AddressHolder(localAddress, shared));
		}
		
		Executor executor = getExecutor();

		if (transport != null)
		{
			// The bind itself runs outside the lock. The holder stays recorded and the requested
			// address is returned whatever the inner bind returns.
			transport.bind(sessionConfig, handler, localIp, localPort, remoteIp, remotePort, mode);
		}
		else
		{
			portSharingManager.bind(this, localAddress, handler, executor, sessionConfig);
		}
		
		return localAddress;
	}
	
	
	protected void unbind(AddressHolder holder, IUDPTransport transport)
	{
		if (holder == null)
			return;
		
		// Callers always pass a non-null transport for a holder that is not shared; for a shared
		// holder the transport may be null and is not touched.
		if (!holder.shared)
		{
			transport.unbind(holder.address);
		}
		else
		{
			portSharingManager.unbind(this, holder.address);
		}
	}

	public void unbind(InetSocketAddress localAddress)
	{
		IUDPTransport transport = null;
		AddressHolder holder = null;
		
		synchronized(lock)
		{
			holder = addressHolders.remove(localAddress);
			// The inner transport is fetched only for a holder that is not shared, and is created
			// here if it does not exist yet.
			if (holder != null && !holder.shared)
				transport = getOrCreateTransport();
		}
		
		unbind(holder, transport);
	}

	public void unbindAll()
	{
		List<AddressHolder> temp = new ArrayList<AddressHolder>();
		IUDPTransport transport = null;
		
		synchronized(lock)
		{
			// Holders are collected and the map cleared under the lock, and the inner transport is
			// fetched once if any holder is not shared. The releases then run outside the lock.
			for(AddressHolder holder : addressHolders.values())
			{
				if (holder != null)
				{
					if (!holder.shared)
					{
						if (transport == null)
							transport = getOrCreateTransport();
					}
					temp.add(holder);
				}
			}
			addressHolders.clear();
		}
		
		for(AddressHolder holder: temp)
		{
			unbind(holder, transport);
		}
	}

	public boolean isMulticast() {
		return multicast;
	}

	public void setMulticast(boolean multicast) {
		this.multicast = multicast;
	}
}
