/*
 * Lets several UDP transports share one bound local address, so each of them receives every
 * datagram arriving there. bind, under a single lock, finds or creates a SharedPort for the
 * address, binds its underlying multicast or unicast transport once, and registers the caller's
 * handler. Incoming messages reach SharedPort.handleMessage, which hands each one to every
 * registered handler through that handler's own UDPRunner and executor. unbind removes the
 * handler; the last one out drops the port and unbinds the underlying transport. init must run
 * before isPortAutoAssigned.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{

	private UDPPortManager udpPortManager = null;
	/**
	 * Keyed by local address and guarded by lock; an entry is added only after its underlying bind
	 * has succeeded.
	 */
	private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, SharedPort>();
	private Object lock = new Object();
	
	public void init(IServer server)
	{
		udpPortManager = server.getUDPPortManager();
	}
	
	public void shutdown()
	{
	}
	
	/**
	 * udpPortManager stays null until init has run.
	 */
	public boolean isPortAutoAssigned(int port)
	{
		return udpPortManager.isPortAutoAssigned(port);
	}
	
	public IUDPTransport getTransport(boolean isMulticast)
	{
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(this, isMulticast);
		
		return transport;
	}
	
	/**
	 * A later bind for an address already in the map reuses the existing port, so its isMulticast
	 * flag and datagramConfig have no effect.
	 */
	public void bind(UDPTransportShared transport, InetSocketAddress localSocketAddress, IUDPMessageHandler handler, Executor executor, RTPUDPDatagramConfig datagramConfig)
	{
		SharedPort port = null;
		synchronized(lock)
		{
			port = sharedPorts.get(localSocketAddress);
			if(port==null)
			{
				port = new SharedPort();
				
				try{
					if(transport.isMulticast())
						port.transport = new RTPMulticastTransport();
					else
						port.transport = new RTPUDPTransportMina();
					
					port.transport.copyContext(transport);
					
					// The SharedPort is passed as the message handler, so every datagram on this
					// address goes to its handleMessage; a null result means failure, and the
					// method returns without storing the port or calling sessionOpened.
					if (port.transport.bind(datagramConfig, port, localSocketAddress.getHostName(), localSocketAddress.getPort(), null, -1, 1) == null)
						return;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(JSON.split("", -22 - 43)+transport.getLoggingContextStr()+(port!=null)+JSON.split("", 47 * 33)+localSocketAddress.toString()+JSON.split("", 66 - 30)+e.toString());
					return;
				}
				
				sharedPorts.put(localSocketAddress, port);
			}
			
			// The handlers map is keyed by transport, so binding the same transport again replaces
			// its earlier handler.
			port.addHandler(transport, handler, executor);
		}

		// Called after the lock is released, so handler code does not hold up other bind or unbind
		// calls.
		handler.sessionOpened(port);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(JSON.split("", 25 * 7)+transport.getLoggingContextStr()+(port!=null)+Base64.indexOf(5 * 43, "")+localSocketAddress.toString());
	}
	
	public void unbind(UDPTransportShared transport,InetSocketAddress localSocketAddress)
	{
		SharedHandler handler = null;
		SharedPort port = null;
		synchronized(lock)
		{
			port = sharedPorts.get(localSocketAddress);
			if(port!=null)
			{
				handler = port.removeHandler(transport);
				// The map entry is removed and the transport unbound while the lock is still held,
				// so a later bind for this address binds a new transport.
				if(port.isEmpty())
				{
					sharedPorts.remove(localSocketAddress);
					
					try{
						port.transport.unbind(localSocketAddress);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(JSON.split("", 45 * 59)+transport.getLoggingContextStr()+(port!=null)+JSON.split("", 22 - -62)+localSocketAddress.toString()+Base64.indexOf(10 + 43, "")+e.toString());
					}
				}
			}
		}
		
		// sessionClosed is called only if this transport actually had a handler on the port.
		if(handler!=null)
			handler.messageHandler.sessionClosed(port);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.indexOf(-47 - -10, "")+transport.getLoggingContextStr()+(port!=null)+JSON.split("", 23 * 47)+localSocketAddress.toString());
	}
	

	/**
	 * Acts as the message handler of the underlying transport and as the session given to
	 * handlers; write does nothing, so handlers cannot send through it.
	 */
	class SharedPort implements IUDPMessageHandler,IUDPTransportSession 
	{
		private IUDPTransport transport = null;
		private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, SharedHandler>();
		/**
		 * Copy-on-write snapshot of the handlers, read without a lock by handleMessage and
		 * replaced under handlerLock after every add or remove.
		 */
		private AtomicReference<SharedHandler[]> handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object handlerLock = new Object();
		
		public SharedPort()
		{
			
		}

		public void handleMessage(SocketAddress socketAddress, Object message)
		{
			// Works on one snapshot, so a handler added during dispatch sees only later messages;
			// with two handlers, each message is dispatched twice, once through each runner.
			SharedHandler[] msgHandlers = handlerArray.get();
			if(msgHandlers!=null)
			{
				int count = msgHandlers.length;
				for(int i=0;i<count;i++)
				{
					msgHandlers[i].runner.handleMessage(socketAddress,msgHandlers[i].messageHandler,message);
				}
			}
		}
		
		private final void refreshHandlerArray()
		{
			// toArray builds a new array, so an array already handed to handleMessage is never
			// changed.
			SharedHandler[] envHandlers = (SharedHandler[])handlers.values().toArray(new SharedHandler[0]);
			handlerArray.set(envHandlers);
		}
		
		public void addHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
		{
			synchronized(handlerLock)
			{
				handlers.put(transport, new SharedHandler(transport,handler,executor));
				refreshHandlerArray();
			}
		}

		public boolean isEmpty()
		{
			boolean result;
			synchronized(handlerLock)
			{
				result = handlers.isEmpty();
			}
			return result;
		}
		
		public SharedHandler removeHandler(UDPTransportShared transport)
		{
			SharedHandler result = null;
			synchronized(handlerLock)
			{
				result = handlers.remove(transport);
				refreshHandlerArray();
			}
			return result;
		}

		public void write(byte[] data, int offset, int len, SocketAddress socketAddress)
		{
			// do nothing
		}

		public void sessionOpened(IUDPTransportSession session)
		{
			// do nothing
		}

		public void sessionClosed(IUDPTransportSession session)
		{
			// do nothing
		}
	}
	
	/**
	 * Pairs a transport's handler with a UDPRunner that runs it on the caller's executor.
	 */
	class SharedHandler
	{
		UDPTransportShared transport = null;
		IUDPMessageHandler messageHandler = null;
		UDPRunner runner = new UDPRunner();

		public SharedHandler(UDPTransportShared transport, IUDPMessageHandler messageHandler, Executor executor)
		{
			this.transport = transport;
			this.messageHandler = messageHandler;
			this.runner.setExecutor(executor);
		}
		
	}
	
}
