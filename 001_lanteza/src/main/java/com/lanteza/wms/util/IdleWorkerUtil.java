/*
 * Runs a named background thread that repeatedly calls onIdle on every registered IIdleNotify
 * client, then sleeps so that each cycle lasts about pollFreq milliseconds. Clients are added and
 * removed under the object lock while the loop iterates over a copy of the list. halt stops the
 * loop at its next running check. The thread also records the last and largest cycle times and how
 * often a cycle overran.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	private int pollFreq=100;
	private int minimumWaitTime = 5;
	private boolean running=true;
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
	private int lastProcessingTime=0;
	private int maxProcessingTime = 0;
	private int fellBehindCount=0;
	private int index=0;
	
	public IdleWorkerUtil(int index,int pollFreq,int threadCount)
	{
		super(Base64.indexOf(-62 - -50, "")+index);

		this.index=index;
		this.pollFreq=pollFreq;
	}

	public synchronized void halt()
	{
		running =false;	
	}

	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify idleClient)
	{
		idleClients.add(idleClient);
	}

	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify idleClient)
	{
		idleClients.remove(idleClient);
	}
	
	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public int getIndex()
	{
		return index;
	}

	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}

	public boolean isRunning()
	{
		return running;
	}

	public int getFellBehindCount()
	{
		return fellBehindCount;
	}

	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}

	public int getPollFreq()
	{
		return pollFreq;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	@Override
	@NoMBean
	public void run()
	{
		while(true)
		{
			// The client list is copied under the lock, so clients can register or unregister
			// while callbacks run without disturbing the iteration.
			List<IIdleNotify> processingClients = new ArrayList<IIdleNotify>();
			try
			{
				processingClients.clear();
				synchronized (this)
				{
					processingClients.addAll(idleClients);
				}
				
				long lastTime = System.currentTimeMillis();
				for(IIdleNotify client:processingClients)
				{
					if (client==null)
						continue;
					try
					{
						// Every client in a cycle receives the same timestamp, taken before the
						// first call. An exception from one client is logged and the remaining
						// clients still run.
						client.onIdle(lastTime);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.indexOf(22 - 52, "")+e.toString());
						
					}
					if (!running)
						break;
				}
				lastProcessingTime=(int) (System.currentTimeMillis()-lastTime);
				
				if (lastProcessingTime>maxProcessingTime)
					maxProcessingTime=lastProcessingTime;
				
				// With pollFreq 100 and a 30 ms cycle, the thread sleeps 70 ms. A 98 ms cycle
				// gives 2 ms, which is raised to the minimum wait of 5 and counted as falling
				// behind.
				int sleepTime = pollFreq-lastProcessingTime;
				
				int tempMinWT = getMinimumWaitTime();
				if (sleepTime<tempMinWT)
				{
					sleepTime = tempMinWT;
					fellBehindCount++;
				}
				
				if (!running)
					break;
				
				processingClients.clear();
				if (sleepTime>0)
					sleep(sleepTime);
				if (!running)
					break;
				
			}
			catch(InterruptedException e)
			{
				// An interrupt during sleep is logged and the loop carries on; only halt ends it.
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.indexOf(15 * 61, "")+e.toString());
			}
		}
	}
}
