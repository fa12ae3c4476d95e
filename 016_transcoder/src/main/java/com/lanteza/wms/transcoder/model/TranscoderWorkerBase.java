package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

// A worker runs on the vhost handler thread pool while it has work waiting; it stops after maxCycleCount items and
// schedules itself again so the workers of all sessions share the pool.
public abstract class TranscoderWorkerBase implements ITranscoderWorker, Runnable
{
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;
	protected Object lock = new Object();
	protected boolean active = true;
	protected boolean isRunning = false;
	protected int maxCycleCount = 10;
	protected long frameCount = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		// Copied once at init. Later changes in the session are not seen here.
		this.nativeObj = transcodingSession.getNativeObj();
	}

	protected abstract boolean isWorkWaiting();

	public abstract void run();

	public void runIfNeeded()
	{
		synchronized(lock)
		{
			// Checking and setting isRunning under one lock keeps at most one run of this worker
			// in flight. execute is then called outside the lock.
			if (isRunning || !isWorkWaiting())
				return;
			isRunning = true;
		}
		execute(this);
	}

	protected void execute(Runnable runnable)
	{
		ThreadPool threadPool = null;
		IApplicationInstance appInstance = liveStreamTranscoder == null ? null : liveStreamTranscoder.getAppInstance();
		IVHost vhost = appInstance == null ? null : appInstance.getVHost();
		if (vhost != null)
			threadPool = vhost.getHandlerThreadPool();

		// Without a vhost pool, each run gets its own daemon thread, which does not keep the JVM
		// alive.
		if (threadPool != null)
			threadPool.execute(runnable);
		else
		{
			Thread thread = new Thread(runnable);
			thread.setDaemon(true);
			thread.start();
		}
	}

	public void doNativeLogging()
	{
		if (transcodingSession != null)
			transcodingSession.doNativeLogging();
	}

	public long incFrameCount()
	{
		synchronized(lock)
		{
			// Returns the count before the increment, so the first call returns 0.
			return frameCount++;
		}
	}

	public long getFrameCount()
	{
		synchronized(lock)
		{
			return frameCount;
		}
	}

	public Object getLock()
	{
		return lock;
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return active;
		}
	}

	// stops the worker; returns true while it is still running its last cycle
	public boolean deactivate()
	{
		synchronized(lock)
		{
			active = false;
			// active is cleared at once, but a run already in flight finishes the item it holds
			// first.
			return isRunning;
		}
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}

	// an encoder is in use once it has encoded a frame
	public boolean isEncoderInUse()
	{
		synchronized(lock)
		{
			return active && frameCount > 0;
		}
	}
}
