/*
 * Every method synchronizes on the instance, which guards the worker list, the client-to-worker
 * map and the listeners. Clients registered before start are held with no worker and handed out
 * round-robin when start creates the threads. Later clients are assigned as they register. halt
 * stops every worker and forgets all clients, so after a restart clients must register again.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The idle worker threads of a virtual host: idle clients are spread over the workers, each worker calls
 * onIdle on its clients every poll period.
 */
public class IdleWorkersUtil
{
	private int workerCount = 1;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	/**
	 * Round-robin cursor: with three workers, clients registered in turn go to workers 0, 1, 2, 0.
	 */
	private int nextWorker = 0;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private Map<IIdleNotify, IdleWorkerUtil> clientWorkers = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();

	public synchronized void setWorkerCount(int workerCount)
	{
		// Takes effect only at the next start; running workers are not resized.
		this.workerCount = Math.max(workerCount, 1);
	}

	public synchronized void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
		for (IdleWorkerUtil worker : workers)
			worker.setPollFreq(pollFreq);
	}

	public synchronized void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
		for (IdleWorkerUtil worker : workers)
			worker.setMinimumWaitTime(minimumWaitTime);
	}

	public synchronized void start()
	{
		// Calling start while workers exist does nothing; a restart needs halt first.
		if (!workers.isEmpty())
			return;
		for (int i = 0; i < workerCount; i++)
		{
			IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, workerCount);
			worker.setMinimumWaitTime(minimumWaitTime);
			worker.setDaemon(true);
			workers.add(worker);
			worker.start();
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerCreate(worker);
		}
		// clients registered before the start
		for (Map.Entry<IIdleNotify, IdleWorkerUtil> entry : clientWorkers.entrySet())
		{
			IdleWorkerUtil worker = workers.get(nextWorker++ % workers.size());
			entry.setValue(worker);
			worker.registerIdleClient(entry.getKey());
		}
	}

	public synchronized void halt()
	{
		for (IdleWorkerUtil worker : workers)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerDestroy(worker);
		}
		workers.clear();
		clientWorkers.clear();
	}

	public synchronized void registerIdleClient(IIdleNotify idleClient)
	{
		// Null and already registered clients are ignored, so each client is held by one worker at
		// most.
		if (idleClient == null || clientWorkers.containsKey(idleClient))
			return;
		IdleWorkerUtil worker = null;
		if (!workers.isEmpty())
		{
			worker = workers.get(nextWorker++ % workers.size());
			worker.registerIdleClient(idleClient);
		}
		// Before start the value is null, a placeholder that start fills in.
		clientWorkers.put(idleClient, worker);
	}

	public synchronized void unregisterIdleClient(IIdleNotify idleClient)
	{
		IdleWorkerUtil worker = clientWorkers.remove(idleClient);
		if (worker != null)
			worker.unregisterIdleClient(idleClient);
	}

	public synchronized void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.add(listener);
		// Replays creation for workers that already exist, so a late listener still sees every
		// worker.
		for (IdleWorkerUtil worker : workers)
			listener.onIdleWorkerCreate(worker);
	}

	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.remove(listener);
	}
}
