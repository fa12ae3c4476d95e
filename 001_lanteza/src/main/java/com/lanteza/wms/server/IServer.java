/*
 * Server-wide services offered to the rest of the program: configuration properties, the command
 * interface handler, lifecycle listener registration, I/O and connection counters overall or per
 * type, the shared thread pools and their core sizes, user agents, the UDP port manager, and
 * dynamic log contexts.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Properties;

public interface IServer
{
	public WMSProperties getProperties();
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();
	public void addServerListener(IServerNotify listener);
	public IOPerformanceCounter getIoPerformanceCounter();
	/**
	 * Server backs both type-indexed getters with 8-slot arrays, so valid types are 0 to 7 and any
	 * other value throws ArrayIndexOutOfBoundsException.
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int type);
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int type);
	public ThreadPool getHandlerThreadPool();
	public ThreadPool getTransportThreadPool();
	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);
	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int coreTransportPoolSize);
	public void setCommandInterfaceHostPort(HostPort hostPort);
	public String[] getUserAgents();
	public void setUserAgents(String[] userAgents);
	public List<String> getAdminInterfaceObjectList();
	public UDPPortManager getUDPPortManager();
	public boolean isAcceptWOWZConnections();
	public boolean isInitiateWOWZConnections();
	public Properties getDynamicLogProperties();
	public boolean isDynamicLogContextLoaded(String contextName);
}
