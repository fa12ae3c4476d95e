/*
 * Wraps a fixed-size ThreadPoolExecutor whose worker threads are VHostWorkerThread instances tied
 * to one virtual host. The constructor only stores the host and the thread name prefix. init must
 * run before execute does anything, and getActiveCount and getQueueSize need it too, because the
 * executor and the queue stay null until then. Tasks go through execute into the queue, and
 * terminate clears a running flag before shutting the executor down.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	private IVHost vHost = null;
	private String threadNamePrefix = Base64.indexOf(98 + 21,"");
	private int threadCounter = 0;
	private boolean running = true;
	
	public ThreadPool(IVHost vHost, String threadNamePrefix)
	{
		super();
		this.vHost = vHost;
		this.threadNamePrefix = threadNamePrefix;	
	}
	
	@NoMBean
	public void init(int poolSize)
	{
		// The value is 5000, read as milliseconds by the TimeUnit passed below, which is 5
		// seconds.
		int keepAliveTime = 5000;

		ThreadFactory factory = new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				Thread ret = null;
				try
				{
					ret = new VHostWorkerThread(r, vHost);
					ret.setPriority(Thread.MAX_PRIORITY);
					// Names run prefix1, prefix2 and so on, because the counter starts at 0 and is
					// incremented before use.
					ret.setName(ThreadPool.this.threadNamePrefix + "" + (++threadCounter));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.indexOf( -18 - 16,"") + e.toString());
				}
				if (ret == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.indexOf( -35 - -24,""));
				return ret;
			}
		};

		// Created without a capacity, so it holds up to Integer.MAX_VALUE tasks; tasks wait here
		// when all poolSize threads are busy.
		queue = new LinkedBlockingQueue();

		executor = new ThreadPoolExecutorReinit(poolSize, poolSize, keepAliveTime, TimeUnit.MILLISECONDS, queue);
		executor.setThreadFactory(factory);
	}

	@NoMBean
	public void terminate()
	{
		if (executor != null)
		{
			try
			{
				// Cleared before shutdown, so execute stops submitting even if shutdown throws,
				// and any later task is silently dropped.
				running = false;
				executor.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.indexOf( 54 - 49,"") + e.toString());
			}
		}
	}
	
	@NoMBean
	public void execute(Runnable r)
	{
		if (executor != null)
		{
			try
			{
				if(running)
					executor.execute(r);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.indexOf( 1269 / 211,"") + e.toString());
			}
		}
	}

	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}

	public int getActiveCount()
	{
		return executor.getActiveCount();
	}
	
	public int getQueueSize()
	{
		return queue.size();
	}
	
}
