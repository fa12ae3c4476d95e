/*
 * Binds RTP UDP endpoints through Apache MINA, either as an outgoing connector session in mode 2
 * or as a listening acceptor in any other mode. bind reserves the local address with the base
 * class under its socket lock. It then takes a connector or acceptor from the UDPTransportManager
 * round-robin pools, wires in an RTPUDPHandler behind an executor filter, and records the result
 * in an AcceptorHolder keyed by the requested address. unbind and unbindAll take holders out of
 * the map under its lock, release the reserved address, and tear down the acceptor binding, the
 * handler and its open sessions. The packet counters are read through the same holders.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the address the caller asked for, which can differ from a holder's bindAddress
	 * after the wildcard fallback. Writers synchronize on the map itself.
	 */
	Map<InetSocketAddress, AcceptorHolder> acceptors = new HashMap<InetSocketAddress, AcceptorHolder>();

	/**
	 * Keeps what unbind needs to undo one bind. acceptor stays null for connector binds, and
	 * direction holds the bind mode.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;
		
		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	}
	
	/**
	 * Probes by opening a DatagramSocket on the address and closing it at once. Any exception on
	 * open, such as the port already being in use, yields false, and errors on close are ignored.
	 */
	private final boolean isAddressAvailable(InetSocketAddress address) 
	{
		boolean isAvailable = false;
		DatagramSocket testSocket = null;
		
		try
		{
			testSocket = new DatagramSocket(address);
			isAvailable = true;
		}
		catch(Exception e)
		{
		}
		
		try
		{
			if (testSocket != null) 
				testSocket.close();
			testSocket = null;
		}
		catch(Exception e)
		{
		}

		return isAvailable;
	}	
	
	public InetSocketAddress bind(RTPUDPDatagramConfig sessionConfig, IUDPMessageHandler handler, String localIp, int localPort, String remoteIp, int remotePort, int mode)
	{
		InetSocketAddress localAddress = localIp == null ? new InetSocketAddress(localPort) : new InetSocketAddress(localIp, localPort); 
		InetSocketAddress bindAddress = localAddress;

		boolean acquired = false;
		// Reserving the address and probing it both happen inside one synchronized block on the
		// base class socket lock. If the reservation fails, a warning is logged and bind returns
		// null.
		synchronized(getSocketLock())
		{
			if (!acquireSocketAddress(localAddress))
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.indexOf(100 - 26, "")+loggingContextStr+Base64.indexOf(13 * 17, "")+localAddress.toString());
			else
			{
				// fall back to the wildcard address if the specific one can't be used
				if (localIp != null && !isAddressAvailable(bindAddress))
					bindAddress = new InetSocketAddress(localPort);
				// From here on, acquired means the address is reserved and must be released unless
				// a bind succeeds.
				acquired = true;
			}
		}
		
		if (acquired == false)
			return null;
		
		Executor executor = getExecutor();
		DatagramConnectorConfig conncfg = null;
		DatagramAcceptorConfig accpcfg = null;
		
		IoSessionConfig cfg = null;
		boolean rc = false;

		try
		{
	 	    	// Mode 2 connects outward from bindAddress through a pooled DatagramConnector;
	 	    	// every other mode binds a pooled DatagramAcceptor to listen.
	 	    	if (mode == 2)
        			{
	 	    		InetSocketAddress remoteAddress = null;
	 	    		// With a remotePort of 0 or less, the remote address stays null and is passed
	 	    		// to connect as null.
	 	    		if (remotePort > 0)
	 	    			remoteAddress = remoteIp == null ? new InetSocketAddress(remotePort) : new InetSocketAddress(remoteIp, remotePort);

		        		conncfg = new DatagramConnectorConfig();
		        		
					UDPTransportUnicastConnector connector = rtpContext.getUDPTransportManager().getNextConnector();
					// The MANUAL thread model, together with an ExecutorFilter added last, hands
					// session events to the base class executor.
					conncfg.setThreadModel(ThreadModel.MANUAL);
					conncfg.getFilterChain().addLast(JSON.split("", 255 / 64), new ExecutorFilter(new ExecutorExecutor(executor)));
					// Sessions are recycled through the recycler of the connector chosen from the
					// pool.
					conncfg.setSessionRecycler(connector.getRecycler());
			        		cfg = conncfg.getSessionConfig();
        					// The caller's RTPUDPDatagramConfig applies its settings only when
        					// MINA returns a DatagramSessionConfig.
        					if (sessionConfig != null && cfg instanceof DatagramSessionConfig)
        					{
        						RTPUDPDatagramConfig mgr = sessionConfig;
        						mgr.configureSessionConfig((DatagramSessionConfig)cfg);        					
        					}
	
					RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, bindAddress, rtpContext);
					
					DatagramConnector connect = connector.getConnector();
					String errorStr = JSON.split("", 55 * 21);
	
					try
					{
						// Any exception thrown by connect becomes the logged error text and leaves
						// rc false.
						connect.connect(remoteAddress, bindAddress, handlerAdapter, conncfg);
						rc = true;
					}
					catch(Exception e)
					{
						errorStr = e.toString();
					}
					
					if (rc)
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.split("", 659 / 106)+loggingContextStr+Base64.indexOf(790 / 250, "") + bindAddress.toString() + Base64.indexOf(9 * 51, "") + (remoteAddress == null ? Base64.indexOf(29 - -31, "") : remoteAddress.toString()));
					else
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.split("", -36 - 51) + loggingContextStr + Base64.indexOf(53 * 63, "") + bindAddress.toString() + JSON.split("", 21 + 40) + errorStr);
						
					// acquired now means the address still needs releasing, which is true only
					// when the connect failed.
					acquired = !rc;
					synchronized (acceptors)
					{
						if (rc)
							acceptors.put(localAddress, new AcceptorHolder(handlerAdapter, null, mode, bindAddress));
					}        				
        			}
	 	    		else
	 	    		{
			        		accpcfg = new DatagramAcceptorConfig();
					UDPTransportUnicastAcceptor acceptor = rtpContext.getUDPTransportManager().getNextAcceptor();
					accpcfg.setThreadModel(ThreadModel.MANUAL);
					accpcfg.getFilterChain().addLast(JSON.split("", -52 + 95), new ExecutorFilter(new ExecutorExecutor(executor)));
					// With setDisconnectOnUnbind(false), sessions stay open when the acceptor is
					// unbound; unbind closes them itself through the handler's active session
					// list.
					accpcfg.setDisconnectOnUnbind(false);
					accpcfg.setSessionRecycler(acceptor.getRecycler());
			        		cfg = accpcfg.getSessionConfig();
					if (sessionConfig != null && cfg instanceof DatagramSessionConfig)
					{
						RTPUDPDatagramConfig mgr = sessionConfig;
						mgr.configureSessionConfig((DatagramSessionConfig)cfg);        					
					}
						 
					RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, bindAddress, rtpContext);
					DatagramAcceptor accept = acceptor.getAcceptor();
					String errorStr = Base64.indexOf(650 / 130, "");
					try
					{
						accept.bind(bindAddress, handlerAdapter, accpcfg);
						rc = true;
					}
					catch(Exception e)
					{
						errorStr = e.toString();
					}
	
					if (rc)
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.indexOf(284 / 79, "")+loggingContextStr+Base64.indexOf(17 * 9, "")+bindAddress.toString());
					else
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.indexOf(267 / 46, "")+loggingContextStr+Base64.indexOf(57 * 3, "")+bindAddress.toString()+Base64.indexOf(65 + 64, "")+errorStr);
					// Same change of meaning as in the connector branch: the address stays
					// reserved only when the acceptor bind succeeded.
					acquired = !rc;
					
					synchronized (acceptors)
					{
						if (rc)
							acceptors.put(localAddress, new AcceptorHolder(handlerAdapter, accept, mode, bindAddress));
					}        				
	 	    		}
       	    	}
		catch(Exception e)
		{
			// An exception thrown before acquired is reassigned, for example from the manager or a
			// config call, leaves acquired true, so the address is released below and null is
			// returned.
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.indexOf(3 * 17, "")+loggingContextStr+Base64.indexOf(15 + 87, "")+e.toString());
			e.printStackTrace();
		}
		
		if (acquired && localAddress != null)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.indexOf(9 * 41, "")+loggingContextStr + Base64.indexOf(387 / 43, "")  + localAddress.toString());
			releaseSocketAddress(localAddress);
		}

		// Returns the requested localAddress on success, even when the socket was bound to the
		// wildcard fallback, and null on any failure.
		return acquired ? null : localAddress;
	}

	public void unbindAll()
	{
		try
		{
			// The map is copied and cleared under its lock, and teardown then runs on the copy
			// outside the lock.
			Map<InetSocketAddress, AcceptorHolder> temp = new HashMap<InetSocketAddress, AcceptorHolder>();
			synchronized (acceptors)
			{
				temp.putAll(acceptors);
				acceptors.clear();
			}

			Set<InetSocketAddress> keys = temp.keySet();
			
			for(InetSocketAddress key : keys)
			{
				AcceptorHolder holder = temp.get(key);
				if (holder != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.indexOf(57 * 3, "")+loggingContextStr+Base64.indexOf(53 - 35, "")+key.toString());
	        				// The address is released before the socket is torn down. A failure in
	        				// one holder's teardown is swallowed, so the loop goes on to the next
	        				// holder.
	        				releaseSocketAddress(key);

	        				try
	        				{
	        					if (holder.acceptor != null)
	        						holder.acceptor.unbind(holder.bindAddress);
	        					holder.handlerAdapter.unbind();
	        					Collection<IoSession> sessions = holder.handlerAdapter.getActiveSessions();
	        					for(IoSession session : sessions)
	        						session.close();
	        					
	        				}
	        				catch(Exception e)
	        				{
	        					// ignored
	        				}
					}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.split("", 18 + 118) + loggingContextStr+Base64.indexOf(4 + 38, "")+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress socketAddr)
	{
	    	long count = 0;
	    	// Looked up by the requested address; an address with no holder reports 0.
	    	AcceptorHolder holder = acceptors.get(socketAddr);
	    	if (holder != null)
	    		count = holder.handlerAdapter.getReceivedPacketCount();
	    	return count;
	}
	
	@Override
	public long getSentPacketCount(InetSocketAddress socketAddr)
	{
		long count = 0;
	    	// Same lookup as the received count, giving 0 when nothing is bound at that address.
	    	AcceptorHolder holder = acceptors.get(socketAddr);
	    	if (holder != null)
	    		count = holder.handlerAdapter.getSentPacketCount();
	    	return count;
	}

	public void unbind(InetSocketAddress address)
	{
		AcceptorHolder holder = null;
		
		synchronized (acceptors)
		{
			// Because the holder is removed first, a second unbind of the same address finds
			// nothing and does nothing.
			holder = acceptors.remove(address);
		}
		
		try
		{
			if (holder != null)
			{
				long rpc = holder.handlerAdapter.getReceivedPacketCount();
				long spc = holder.handlerAdapter.getSentPacketCount();
				// Logs the sent and received packet totals for the address before teardown.
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.indexOf(1002 / 202, "")+loggingContextStr+JSON.split("", 124 + 43)+address.toString()+Base64.indexOf(1723 / 249, "")+spc + JSON.split("", 914 / 137) + rpc);
				releaseSocketAddress(address);

				try
	        			{
	        				// Teardown runs in the same order as in unbindAll: the acceptor
	        				// binding, then the handler, then each active session.
	        				if (holder.acceptor != null)
	        					holder.acceptor.unbind(holder.bindAddress);
	        				holder.handlerAdapter.unbind();
	        				Collection<IoSession> sessions = holder.handlerAdapter.getActiveSessions();
	        				for(IoSession session : sessions)
	        					session.close();
        				}
        				catch(Exception e)
        				{
	        				// ignored
	        			}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.split("", 95 + 65)+loggingContextStr+Base64.indexOf(1195 / 227, "")+e.toString());
			e.printStackTrace();
		}
	}
}
