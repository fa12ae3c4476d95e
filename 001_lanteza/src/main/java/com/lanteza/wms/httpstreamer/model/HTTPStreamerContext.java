/*
 * Per-vhost HTTP streamer state: it owns the session collection, a random GUID and an idle worker.
 * After init registers it with the vhost's idle workers, onIdle schedules session timeout checks
 * on the vhost handler thread pool, one at a time and no more often than idleIntervalMs. shutdown
 * unregisters it. getEncKey derives keys from the GUID, so regenerateGuid changes every key
 * derived afterwards.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.UUID;

public class HTTPStreamerContext implements IIdleNotify
{
	private IVHost vHost = null;
	private HTTPStreamerSessions sessions = null;
	
	private int idleIntervalMs = 500;
	private long lastIdleTime = -1;
	
	private HTTPStreamerIdleWorker idleWorker = new HTTPStreamerIdleWorker();
	private Object idleLock = new Object();
	private String guid = null;
	
	/**
	 * running is set under idleLock by onIdle and cleared under idleLock after checkTimeout
	 * returns or throws, so a new run starts only after the previous one ends.
	 */
	class HTTPStreamerIdleWorker implements Runnable
	{
		boolean running = false;
		long idleTime = -1;
		public void run()
		{
			try
			{
				sessions.checkTimeout(idleTime);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(Base64.indexOf(873 / 160, "") + e.toString());
			}
			
			synchronized(idleLock)
			{
				running = false;
			}
		}
	}
	
	/**
	 * Runs the sessions watchdog; for internal use and should not be called externally
	 */
	@NoMBean
	public void doWatchdog()
	{		
		// Reads the field once so the null check and the call use the same reference.
		HTTPStreamerSessions sessions = this.sessions;
		if (sessions != null)
			sessions.doWatchdog();
	}
	
	public HTTPStreamerContext(IVHost vHost)
	{
		this.vHost = vHost;
		sessions = new HTTPStreamerSessions(vHost);
		guid = UUID.randomUUID().toString();
	}
	
	public void regenerateGuid()
	{
		synchronized(guid)
		{
			guid = UUID.randomUUID().toString();
		}
	}
	
	public String getGuid()
	{
		String result = null;
		synchronized(guid)
		{
			result = guid;
		}
		return result;
	}
	
	public byte[] getEncKey(IApplicationInstance appInstance, String stream)
	{
		byte[] result = null;
		
		// The digest input joins the GUID, application name, instance name and stream name with
		// built separators. The first 16 bytes of the hash become the key, and null is returned
		// when hashing gives null.
		byte[] b = MD5DigestUtils.generateHashBytes(getGuid()+""+appInstance.getApplication().getName()+""+appInstance.getName()+""+stream);
		
		if (b != null)
		{
			result = new byte[16];
			System.arraycopy(b, 0, result, 0, result.length);
		}

		return result;
	}
	
	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void onIdle(long timeLeft)
	{
		// Start the idle worker on the first call or once the interval has passed, if it is not already running
		if(this.lastIdleTime == -1 || timeLeft - this.lastIdleTime >= this.idleIntervalMs)
		{
			boolean run = false;
			synchronized(this.idleLock)
			{
				if(!idleWorker.running)
				{
					idleWorker.running = true;
					idleWorker.idleTime = timeLeft;
					run = true;
				}
			}
			// lastIdleTime advances only when a worker is actually submitted. With interval 500
			// and last time 1000, a call at 1400 is skipped, and one at 1500 starts a run unless
			// the previous run is still going.
			if(run)
			{
				this.lastIdleTime = timeLeft;
				this.vHost.getHandlerThreadPool().execute(idleWorker);
			}
		}
	}

	public void init()
	{
		vHost.getIdleWorkers().registerIdleClient(this);		
	}

	public void shutdown()
	{
		vHost.getIdleWorkers().unregisterIdleClient(this);
	}
}
