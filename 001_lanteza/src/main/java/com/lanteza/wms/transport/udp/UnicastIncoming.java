/*
 * Binds unicast UDP listening addresses onto a fixed-size pool of MINA DatagramAcceptors,
 * spreading bindings across them. init sizes the pool and takes the executor from the vhost's
 * transport thread pool, so it must run before bind. bind picks an acceptor under lock, builds an
 * acceptor config that runs events on that executor, binds, and on failure retries on the wildcard
 * address with the same port. Each successful bind is recorded with its acceptor index so unbind
 * can lower the right per-acceptor count, and those counts drive later acceptor selection.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * Public, static and not final, so a change affects every instance.
	 */
	public static int MINCONNECTIONS = 20; // a connector below this count is filled first
	private IVHost vhost = null;
	/**
	 * Stored only; the pool size used elsewhere is connectors.length.
	 */
	private int connectorCount = -1;;
	private ConnectorHolder[] connectors = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;
	
	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		this.connectors = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	// called from synchronized(lock)
	private final int selectConnectorIndex()
	{
		// Scans in order: the first empty slot gets a new acceptor, else the first one below
		// MINCONNECTIONS wins, else the least loaded. With MINCONNECTIONS 20, counts [30, 22] give
		// index 1; counts [25, null] give index 1 with a new acceptor. A zero-sized pool returns
		// 0, and bind then fails in its outer catch and returns null.
		int selectorIndex = 0;
		int maxConnections = Integer.MAX_VALUE;
		for(int i = 0; i < connectors.length; i++)
		{
			if(connectors[i] == null)
			{
				connectors[i] =  new ConnectorHolder(new DatagramAcceptor(executor));
				selectorIndex = i;
				break;
			}
			else if(connectors[i].count < MINCONNECTIONS)
			{
				selectorIndex = i;
				break;
			}
			else if(connectors[i].count < maxConnections)
			{
				maxConnections = connectors[i].count;
				selectorIndex = i;
			}
		}
		return selectorIndex;
	}
	
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String address, int port)
	{
		UnicastIncomingConnection connection = null;
		try
		{
			synchronized(lock)
			{
				int selectorIndex = selectConnectorIndex();
				ConnectorHolder holder = connectors[selectorIndex];
				
				InetSocketAddress socketAddress = null;
				// A null address binds the wildcard address.
				if(address==null)
					socketAddress = new InetSocketAddress(port);
				else
					socketAddress = new InetSocketAddress(address, port);
					
		        DatagramAcceptorConfig cfg = new DatagramAcceptorConfig();
		        // MANUAL thread model plus the ExecutorFilter makes session events run on the
		        // vhost's transport executor.
		        cfg.setThreadModel(ThreadModel.MANUAL);
		    	cfg.getFilterChain().addLast(Base64.indexOf(48 + 33,""), new ExecutorFilter(new ExecutorExecutor(executor)));

		        IoSessionConfig ioSessionConfig = cfg.getSessionConfig();
		    	// The datagram config is applied only when one is given and the session config is
		    	// datagram-specific.
		    	if (config != null && ioSessionConfig instanceof DatagramSessionConfig) 
		    	{
		    		config.configureSessionConfig((DatagramSessionConfig)ioSessionConfig);
		    	}

		    	RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, socketAddress, null);
	    		boolean bindSuccess = false;
	    		String bindExceptionMessage = JSON.split("", 22 - 25);
	    		try {
	    			holder.acceptor.bind(socketAddress,handlerAdapter,cfg);
	    			bindSuccess = true;
	    		}
	    		catch(Exception e)
	    		{
	    			bindExceptionMessage = e.toString();
	    		}

	    		// retry on the wildcard address with the same port
	    		if(!bindSuccess && socketAddress.getAddress() != null)
	    		{
		    		socketAddress = new InetSocketAddress(socketAddress.getPort());
		    		handlerAdapter = new RTPUDPHandler(handler, socketAddress, null);
		    		try {
		    			holder.acceptor.bind(socketAddress, handlerAdapter, cfg);
		    			bindSuccess = true;
		    		}
		    		catch(Exception e)
		    		{
		    			bindExceptionMessage = e.toString();
		    		}

	    		}
	    		
	    		if(bindSuccess)
	    			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.split("", 17 - 26)+socketAddress.toString());
	    		else
	    		{
	    			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.split("", 42 - -52)+socketAddress.toString()+Base64.indexOf(43 - 1,"")+bindExceptionMessage);
	    			// Returns before any count changes; a newly created acceptor stays in its slot
	    			// with count 0.
	    			return null;
	    		}
	    		
				// The selector index is stored so unbind decrements the holder this binding was
				// counted against.
				connection = new UnicastIncomingConnection(this, holder.acceptor, selectorIndex, handlerAdapter);
				connections.add(connection);
				holder.count++;
				connectionCount++;
			}
		}
		catch(Exception e)
		{
			// Any other failure, such as an unresolvable address, is logged and null is returned.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.indexOf(29 * 61,"") + e.toString());
			e.printStackTrace();
		}
		return connection;
	}

	public void unbind(IUDPTransportIncomingConnection connection)
	{
		UnicastIncomingConnection con = null;
		try
		{
			synchronized(lock)
			{
				// An unknown or already unbound connection is ignored, so counts are never lowered
				// twice.
				if(connection instanceof UnicastIncomingConnection)
				{
					if(connections.contains(connection))
					{
						con = (UnicastIncomingConnection)connection;
						int selectorIndex = con.connectorIndex;
						connectors[selectorIndex].count--;
						connectionCount--;
						connections.remove(con);
					}
				}
			}
			
			if(con!=null)
			{
				// Unbinding runs outside the pool lock, under the connection's own monitor, so it
				// does not block binds on other connections.
				synchronized(con)
				{
					con.handlerAdapter.unbind();
					con.acceptor.unbind(con.getAddress());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.split("", 16 - 39) + e.toString());
			e.printStackTrace();
		}
	}
	
	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionCount;
		}
	}

	/**
	 * count is the number of live bindings on this acceptor; it is read and changed only under the
	 * outer lock.
	 */
	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
		}
	}
}
