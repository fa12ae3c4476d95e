/*
 * Caches Verimatrix key responses by position id and fetches missing keys in the background.
 * getKey serves a key from the cache, or makes a blocking server request and caches the key if it
 * is good. preFetchKey refreshes a cached entry's access time or queues the resource, then
 * runIfNeeded hands this runnable to the thread pool when no drain task is running. run drains the
 * queue one resource per pass, and trim evicts entries not accessed within trimTimeout. The map,
 * queue and flags are all guarded by lock, and deactivate stops further runs and trims.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	/**
	 * Set true in runIfNeeded and cleared by run only when it exits under the same lock, so at
	 * most one drain task is submitted at a time.
	 */
	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	
	/**
	 * Idle time in milliseconds before trim evicts an entry: 10*60*1000 = 600000 ms, or ten
	 * minutes.
	 */
	protected int trimTimeout = 10 * 60 * 1000;
	
	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}
	
	public VerimatrixResource getKey(long resourceId, long positionCount, String streamName)
	{
		VerimatrixResource ret = null;
		
		String positionId = VerimatrixResource.getPositionId(resourceId, positionCount, streamName);

		if(ret == null)
		{
			synchronized(this.lock)
			{
				ret = this.resourceList.get(positionId);
			}
			
			if(ret != null)
			{
				if(this.module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.indexOf(-39-(- -60), "") + positionId);
			}
		}
		
		if(ret == null)
		{
			try
			{
				// On a cache miss the request runs synchronously on the caller's thread. Only a
				// good key is stored; a bad key or an exception leaves ret null.
				if(this.module.isServerAvailable() == true)
				{
					VerimatrixKeyResponse kr = VerimatrixUtils.vermatrixKeyFileRequest(this.module.serverIpAddress, this.module.serverPort, this.module.pingTimeout, this.module.serverSecure, resourceId, streamName, positionCount);
					if(kr.isGoodKey())
					{
						ret = new VerimatrixResource(resourceId, positionCount, streamName);
						ret.key = kr.key;
						ret.location = kr.location;
						ret.locationBase = kr.locationBase;
						ret.lastAccessTime = System.currentTimeMillis();
	
						synchronized(this.lock)
						{
							this.resourceList.put(positionId, ret);
						}
						
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.indexOf(51-11, "") + e.toString());
			}
			
			if(ret != null)
			{
				if(this.module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.split("", (384/122)) + positionId);
			}
		}
		
		
		if(ret == null)
		{
			if(this.module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.indexOf(37*57, "") + positionId);
		}
		
		return ret;
	}
	

	public void preFetchKey(long resourceId, long positionCount, String streamName)
	{
		preFetchKey(new VerimatrixResource(resourceId, positionCount, streamName));
	}
	
	public void preFetchKey(VerimatrixResource resource)
	{
		String positionId = resource.getPositionId();
		long now = System.currentTimeMillis();
			
		synchronized(this.lock)
		{
			// A cached key only gets its access time refreshed so trim keeps it. Otherwise the
			// resource is queued once, with duplicates found through VerimatrixResource's equals.
			VerimatrixResource vResource = this.resourceList.get(positionId);
			
			if(vResource != null)
			{
				vResource.lastAccessTime = now;
			}
			else
			{
				if(!this.fetchQueue.contains(resource))
					this.fetchQueue.add(resource);
			}
			
			// runIfNeeded is called even on a cache hit, but it submits nothing unless work is
			// queued.
			runIfNeeded();			
		}
	}
	
	public void clearCache()
	{
		synchronized(this.lock)
		{
			this.resourceList.clear();
		}
	} 
	
	public int getTrimTimeout()
	{
		return this.trimTimeout;
	}
	
	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}
	
	public boolean isRunning()
	{
		boolean ret = false;
		
		synchronized(this.lock)
		{
			ret = this.isRunning;
		}
		
		return ret;
	}

	protected void runIfNeeded()
	{
		synchronized(this.lock)
		{
			// A run is submitted only while active, when no drain task is already running and the
			// queue is not empty.
			if(this.active && ! this.isRunning && this.isWorkWaiting())
			{
				this.isRunning = true;
				this.threadPool.execute(this);
			}
		}
	}
	
	public boolean isWorkWaiting()
	{
		boolean ret = false;
		
		synchronized(this.lock)
		{
			ret = this.fetchQueue.size() > 0 ? true : false;
		}
		
		return ret;
	}
	
	public void deactivate()
	{
		synchronized(this.lock)
		{
			this.active = false;
		}
	}

	public void trim()
	{
		List<VerimatrixResource> workingList = new ArrayList<VerimatrixResource>();
		
		synchronized(this.lock)
		{
			if(!this.active) 
				return;

			// Values are copied out so each eviction check takes the lock only briefly instead of
			// across the whole scan. A deactivate seen between entries ends the trim early.
			workingList.addAll(resourceList.values());
		}
		
		long now = System.currentTimeMillis();
		
		for (VerimatrixResource resource : workingList)
		{
			String positionId = resource.getPositionId();
			boolean removed = false;
			
			synchronized(this.lock)
			{
				// With the default timeout, an entry last accessed 600001 ms ago is removed, and
				// one accessed exactly 600000 ms ago is kept.
				if(now - resource.lastAccessTime > this.trimTimeout)
				{
					this.resourceList.remove(positionId);
					removed = true;
				}
				
				if(!this.active)
					return;
			}
			
			if(removed)
			{
				if(this.module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.indexOf(-60-(- -13), "") + positionId);
			}
		}
	}
	
	@Override
	public void run()
	{
		VerimatrixResource resource = null;
		
		while(true)
		{
			try
			{
				// resource is null on the first pass, so the loop dequeues before fetching
				// anything. Each later pass fetches the dequeued resource, or skips it when the
				// server is unavailable.
				if(resource != null && this.module.isServerAvailable())
				{
					VerimatrixKeyResponse kr = VerimatrixUtils.vermatrixKeyFileRequest(this.module.serverIpAddress, this.module.serverPort, this.module.pingTimeout, this.module.serverSecure, resource.resourceId, resource.resourceStreamName, resource.resourcePosition);
					if(kr.isGoodKey())
					{
						String positionId = resource.getPositionId();

						resource.key = kr.key;
						resource.location = kr.location;
						resource.locationBase = kr.locationBase;
						resource.lastAccessTime = System.currentTimeMillis();
						
						synchronized(this.lock)
						{
							this.resourceList.put(positionId, resource);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.indexOf(39*19, "") + e.toString());
			}
			
			// isRunning is cleared in the same locked block that saw the empty queue. A
			// preFetchKey arriving after that therefore starts a new task instead of being
			// stranded in the queue.
			synchronized(this.lock)
			{
				if(this.active && this.fetchQueue.size() > 0)
					resource = this.fetchQueue.remove(0);
				else
				{
					this.isRunning = false;
					break;
				}
			}
		}
	}
}
