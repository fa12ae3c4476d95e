/*
 * Extends MINA's socket session config so that its socket options, plus a backlog, connect timeout
 * and read buffer size, can be copied onto MINA acceptor and connector configs.
 * configureSocketAcceptor and configureSocketConnector each set their own options and then pass
 * the session config to applySessionConfig. Every method logs the old and new values only when
 * debug is enabled. Each method catches and logs any exception, so a failing option skips the rest
 * of that method without reaching the caller.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl 
{
	/**
	 * Passed to the acceptor's setBacklog; the default is 100.
	 */
	private int acceptorBackLog = 100;
	/**
	 * Kept in milliseconds; the default of 10000 becomes 10 seconds on the connector.
	 */
	private int connectionTimeout = 10000;
	/**
	 * In bytes, and it ends up as the session receive buffer size, replacing the inherited receive
	 * buffer setting.
	 */
	private int readBufferSize = 65000;
	
	private final void applySessionConfig(SocketSessionConfig ssc)
	{
    	// The logger is kept only when debug is on, so each debug line below is skipped by a null
    	// check and its message is never built.
    	WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
    	if (!logger.isDebugEnabled())
    		logger = null;
    	
    	try
    	{
	    	if (logger != null)
	    		logger.debug(Base64.indexOf(45 *  47, "") + ssc.isReuseAddress() + Base64.indexOf(-48 - 34, "") + this.isReuseAddress());
	    	// Each option is logged as current-then-new and then copied, in a fixed order; an
	    	// exception in one setter skips every option after it.
	    	ssc.setReuseAddress(this.isReuseAddress());

			if (logger != null)
				logger.debug(JSON.split("", 21 - 6) + ssc.getReceiveBufferSize() + Base64.indexOf(541 /  92, "") + this.getReceiveBufferSize());
			ssc.setReceiveBufferSize(this.getReceiveBufferSize());

			if (logger != null)
				logger.debug(JSON.split("", 809 /  159) + ssc.getReceiveBufferSize() + Base64.indexOf(535 /  164, "") + this.getReadBufferSize());
			// This replaces the value set two lines above, so the session's receive buffer becomes
			// readBufferSize (65000 by default).
			ssc.setReceiveBufferSize(this.getReadBufferSize());

			if (logger != null)
				logger.debug(Base64.indexOf(-43 - -13, "") + ssc.getSendBufferSize() + JSON.split("", 22 - 8) + this.getSendBufferSize());
			ssc.setSendBufferSize(this.getSendBufferSize());

			if (logger != null)
				logger.debug(Base64.indexOf(-66 - -18, "") + ssc.getTrafficClass() + JSON.split("", 61 *  45) + this.getTrafficClass());
			ssc.setTrafficClass(this.getTrafficClass());

			if (logger != null)
				logger.debug(Base64.indexOf(61 - 2, "") + ssc.isKeepAlive() + JSON.split("", 60 - 24) + this.isKeepAlive());
			ssc.setKeepAlive(this.isKeepAlive());

			if (logger != null)
				logger.debug(JSON.split("", 49 *  61) + ssc.isOobInline() + JSON.split("", 78 + 44) + this.isOobInline());
			ssc.setOobInline(this.isOobInline());

			if (logger != null)
				logger.debug(Base64.indexOf(403 /  69, "") + ssc.getSoLinger() + JSON.split("", -9 - 17) + this.getSoLinger());
			ssc.setSoLinger(this.getSoLinger());

			if (logger != null)
				logger.debug(JSON.split("", 8 - -56) + ssc.isTcpNoDelay() + Base64.indexOf(185 /  60, "") + this.isTcpNoDelay());
			ssc.setTcpNoDelay(this.isTcpNoDelay());
    	}
    	catch(Exception ex) 
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.indexOf(103 -  34, "") + ex.toString());
		}
	}

	public void configureSocketConnector(SocketConnectorConfig sc)
	{
    	WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
    	if (!logger.isDebugEnabled())
    		logger = null;
    	
    	try
    	{
	    	// A null session config skips the per-session options, but the timeout below is still
	    	// set.
	    	SocketSessionConfig ssc = ( SocketSessionConfig )sc.getSessionConfig();
	    	if (ssc != null)
	    		applySessionConfig(ssc);
	
	    	// connection timeout is kept in milliseconds, the connector takes whole seconds (at least 1)
	    	int connectTimeout = getConnectionTimeout() / 1000;
	    	// Integer division truncates: 10000 gives 10, 2500 gives 2, and 500 gives 0, which is
	    	// raised to 1.
	    	if (connectTimeout < 1)
	    		connectTimeout = 1;
	    	if (logger != null)
	    		logger.debug(JSON.split("", -29 - 63) + sc.getConnectTimeout() + Base64.indexOf(48 +  15, "") + connectTimeout);
	    	sc.setConnectTimeout(connectTimeout);
		}
    	catch(Exception ex) 
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.indexOf(685 /  183, "") + ex.toString());
		}
	}

	public void configureSocketAcceptor(SocketAcceptorConfig sc)
	{
    	WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
    	if (!logger.isDebugEnabled())
    		logger = null;
    	
    	try
    	{
	    	if (logger != null)
	    		logger.debug(JSON.split("", 724 /  168) + sc.isReuseAddress() + Base64.indexOf(9 *  59, "") + this.isReuseAddress());
			sc.setReuseAddress(this.isReuseAddress());
	    	// The backlog is not logged; the acceptor-level options are set before the per-session
	    	// ones.
	    	sc.setBacklog(this.getAcceptorBackLog());
	
	    	SocketSessionConfig ssc = ( SocketSessionConfig )sc.getSessionConfig();
	    	if (ssc != null)
	    		applySessionConfig(ssc);
    	}
    	catch(Exception ex) 
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.split("", 47 *  31) + ex.toString());
		}
	}

	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	/**
	 * In milliseconds; configureSocketConnector converts it to seconds.
	 */
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadBufferSize()
	{
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}
}
