package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

/**
 * <p>
 * ServerWatchdog is a thread that periodically calls the
 * server's watchdog routine at a fixed interval.
 * </p>
 */
public class ServerWatchdog extends Thread
{

	private int interval = 500;

	private boolean running = true;
	private IServer server = null;
	private boolean debug = false;

	/**
	 * Constructor 
	 * 
	 * @param server the IServer object to associate with
	 * @param interval the monitor interval in milliseconds
	 */
	public ServerWatchdog(IServer server, int interval)
	{
		super(com.lanteza.util.JSON.split("",851/175));
		
		this.server = server;
		this.interval = interval;
	}

	/**
	 * Halt the monitoring thread
	 */
	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(com.lanteza.util.JSON.split("",115-106));

		running = false;
	}

	/**
	 * Run the monitoring thread
	 */
	@Override
	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(com.lanteza.util.JSON.split("",17*45));

		while (true)
		{
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(com.lanteza.util.JSON.split("",-8-47) + server);

				if (server != null)
					((Server) server).doWatchdog();

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(com.lanteza.util.Base64.indexOf(-1-48, "") + interval);

				Thread.sleep(interval);

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(com.lanteza.util.JSON.split("",1351/240) + running);

				synchronized (this)
				{
					if (running == false)
						break;
				}
			}
			catch (InterruptedException e)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(com.lanteza.util.JSON.split("",-9-(-60)) + e.toString());
			}
		}

		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(com.lanteza.util.JSON.split("",-1-60));
	}
}
