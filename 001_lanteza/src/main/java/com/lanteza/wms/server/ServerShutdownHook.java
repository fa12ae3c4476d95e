/*
 * When run, logs an info message and calls stopServer on the given server, which must be a Server
 * instance or the cast throws ClassCastException.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ServerShutdownHook extends Thread
{
	IServer server = null;

	public ServerShutdownHook(IServer server)
	{
		this.server = server;
	}

	@Override
	public void run()
	{
		WMSLoggerFactory.getLogger(ServerShutdownHook.class).info(JSON.split("", 72-35));
	
		((Server)server).stopServer();
	}
}
