/*
 * Runs a background loop that calls the vhost's doWatchdog once per interval until halt is called.
 * Each pass bumps runCount, calls doWatchdog when a vhost is set, sleeps interval milliseconds,
 * and then checks running under the same object lock that halt takes. A halt therefore takes
 * effect only after the current sleep ends.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread {
	private VHost vHost = null;
	/**
	 * Milliseconds passed to Thread.sleep between passes; the constructor always replaces this
	 * default.
	 */
	private int interval = 1000;
	private boolean running = true;
	private boolean debug = false;
	private long runCount = 0;

	public VHostWatchdog(VHost vHost, int interval) {
		super(vHost);
		this.vHost = vHost;
		this.interval = interval;
	}

	synchronized public void halt() {
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.indexOf(1470 / 254, ""));
		running = false;
	}
	
	public long getRunCount()
	{
		return runCount;
	}
	
	@Override
	public void run() {
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.split("", -37 - -19));
		while (true) {
			try {
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.split("", 498 / 88)+vHost);
				runCount++;
				if (vHost != null)
					vHost.doWatchdog();
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.indexOf(-7 - -46, "")+interval);
				Thread.sleep(interval);
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.split("", 704 / 114)+running);
				synchronized (this) {
					if (!running)
						break;
				}
			} catch (Exception e) {
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(JSON.split("", 7 - 51)+e.toString());
			}
		}
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.split("", 19 * 19));
	}
}
