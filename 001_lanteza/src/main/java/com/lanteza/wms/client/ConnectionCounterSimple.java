/*
 * Keeps the same connection statistics as ConnectionCounter: totals, a live count, and last-event
 * times overall and per reject reason. It has no listeners, validator, key checks or holder grab
 * and release. Callers pass times and stamps directly to incrementAccept, incrementReject and
 * decrement. Every write and read holds this object's monitor, so each getter sees a complete
 * update.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Two slots, one per reject reason; reason values other than 0 or 1 throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private long[] rejectCountsByReason = new long[2];
	private long current = 0;
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date[] lastConnectRejectedByReasonTimes = new Date[2];
	private long[] lastConnectRejectedByReasonStamps = new long[2];

	public ConnectionCounterSimple()
	{
		super();
		resetCounters();
	}
	
	/**
	 * Clears each per-reason slot. The loop is bounded by rejectCountsByReason's length, so all
	 * three per-reason arrays must stay the same size.
	 */
	private final void resetCounters()
	{
		for(int i=0;i<rejectCountsByReason.length;i++)
		{
			rejectCountsByReason[i] = 0;
			lastConnectRejectedByReasonTimes[i] = null;
			lastConnectRejectedByReasonStamps[i] = 0;
		}
	}
	
	/**
	 * The holder argument is not used. Only the supplied time and stamp are stored, so the caller
	 * chooses the clock.
	 */
	@NoMBean
	public void incrementAccept(ConnectionHolder connectionHolder,Date lastConnectAcceptedTime,long lastConnectAcceptedStamp)
	{
		synchronized(this)
		{
			this.lastConnectAcceptedTime = lastConnectAcceptedTime;
			this.lastConnectAcceptedStamp = lastConnectAcceptedStamp;

			total++;
			totalAccepted++;
			current++;
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder connectionHolder,int reason,Date lastConnectRejectedTime,long lastConnectRejectedStamp)
	{
		synchronized(this)
		{
			this.lastConnectRejectedTime = lastConnectRejectedTime;
			this.lastConnectRejectedStamp = lastConnectRejectedStamp;
			// Per-reason fields are updated together with the overall ones, so right after a
			// reject the by-reason getters for that reason match the overall last-reject values.
			lastConnectRejectedByReasonTimes[reason] = lastConnectRejectedTime;
			lastConnectRejectedByReasonStamps[reason] = lastConnectRejectedStamp;
			rejectCountsByReason[reason]++;
			total++;
			totalRejected++;			
		}
	}

	@NoMBean
	public void decrement(ConnectionHolder connectionHolder,boolean isConnected,Date lastDisconnectTime,long lastDisconnectStamp)
	{
		synchronized(this)
		{
			this.lastDisconnectTime = lastDisconnectTime;
			this.lastDisconnectStamp = lastDisconnectStamp;
			// Only a holder reported as connected lowers current; the disconnect times are updated
			// either way.
			if(isConnected)
				current--;
		}
	}

	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}
	
	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}
	
	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastConnectRejectedByReasonStamps[reason]);
	}
	
	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastConnectRejectedByReasonStamps[reason];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastConnectRejectedByReasonTimes[reason];
	}
	
	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastConnectRejectedByReasonTimes[reason]);
	}

	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}
	
	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return total;
	}

	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	private final String formatDate(Date date)
	{
		// Null gives a placeholder. Otherwise the date is formatted with the system default time
		// zone and locale.
		return date == null ? Base64.indexOf(-21-(-40), "}qcse") : FastDateFormat.getInstance(Base64.indexOf(690/104, "CBM%*FA@.k0hkjm5^_\"tw!on>E"), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	private final String formatStamp(long stamp)
	{
		// A zero stamp gives a placeholder. Otherwise the age in milliseconds, now minus stamp, is
		// passed to stampToString.
		return stamp == 0 ? Base64.indexOf(15*23, "7?-9/") : StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}
}
