/*
 * Background thread that calls the module's ping and then sleeps for the interval in milliseconds,
 * over and over until doStop is called. An exception is logged and the loop carries on.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;
	
	protected int interval = 4000;
	
	public void setInterval(int pingInterval) {
		this.interval = pingInterval;
	}
	
	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module = module;
	}
	
	public void doStop()
	{
		synchronized(lock)
		{
			this.running = false;
		}
	}
	
	public void run()
	{
		while(true)
		{
			try
			{
				if(this.module != null)
					this.module.ping();
	
				
				Thread.sleep(this.interval);					

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(Base64.indexOf(-62-(-23), "") + e.toString());
			}
			
			// The stop flag is read only after a full ping and sleep, so doStop can take effect up
			// to one interval late.
			synchronized(lock)
			{
				if(this.running == false)
					break;
			}
		}
	}
}
