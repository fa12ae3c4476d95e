/*
 * Tracks connection accept, reject and disconnect events: running totals, a live count, last-event
 * times overall and per reject reason, and listener notification. Callers go through
 * acceptConnection, rejectConnection or disconnect. These consult the holder's grab or release
 * result, check the caller's key against a key built once from ModuleConnect.keyTemplate, and XOR
 * the caller's key array in place. They then update the counters under this object's monitor and
 * notify listeners outside it. The incrementAccept, incrementReject and decrement methods skip the
 * holder step but keep the key check, and the getters read under the same monitor.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by reject reason. With two slots, only reasons 0 and 1 can be recorded; any other
	 * value throws ArrayIndexOutOfBoundsException in recordReject and in the by-reason getters.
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
	/**
	 * Guarded by its own monitor rather than this object's, so registering a listener never waits
	 * on a counter update.
	 */
	private List connectionListeners = new ArrayList();
	private IConnectionValidator connectionValidator = null;
	/**
	 * Null until the first verifyModuleKey call builds it; after that it is only read, and every
	 * key check shares it.
	 */
	private byte[] verifyKey = null;
	/**
	 * The write lock covers the one-time build of verifyKey; the read lock covers each comparison.
	 */
	private WMSReentrantReadWriteLock keyLock = new WMSReentrantReadWriteLock();
	
	public ConnectionCounter()
	{
		super();
		resetCounters();
	}
	
	/**
	 * Clears each per-reason slot. The loop is bounded by rejectCountsByReason alone, so the three
	 * per-reason arrays must keep the same length.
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
	
	@NoMBean
	public void addConnectionListener(IConnectionNotify listener)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.add(listener);
		}
	}

	@NoMBean
	public void removeConnectionListener(IConnectionNotify listener)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.remove(listener);
		}
	}

	/**
	 * Copies the listener list under its lock and calls listeners outside it, so a listener may
	 * add or remove listeners during its callback without a ConcurrentModificationException. A
	 * listener removed mid-loop still receives this event.
	 */
	private final void fireAcceptConnection(ConnectionHolder connectionHolder,Date lastConnectAcceptedTime,long lastConnectAcceptedStamp)
	{
		ArrayList clCopy = null;
		synchronized(connectionListeners)
		{
			clCopy = new ArrayList(connectionListeners);
		}
		for(IConnectionNotify listener : (ArrayList<IConnectionNotify>)clCopy)
		{
			listener.onAcceptConnection(this,connectionHolder,lastConnectAcceptedTime,lastConnectAcceptedStamp);
		}
	}
	
	/**
	 * Same copy-then-notify pattern as fireAcceptConnection, with the reject reason passed
	 * through.
	 */
	private final void fireRejectConnection(ConnectionHolder connectionHolder,int reason,Date lastConnectRejectedTime,long lastConnectRejectedStamp)
	{
		ArrayList clCopy = null;
		synchronized(connectionListeners)
		{
			clCopy = new ArrayList(connectionListeners);
		}
		for(IConnectionNotify listener : (ArrayList<IConnectionNotify>)clCopy)
		{
			listener.onRejectConnection(this,connectionHolder,reason,lastConnectRejectedTime,lastConnectRejectedStamp);
		}
	}

	private final void fireDisconnect(ConnectionHolder connectionHolder,boolean isConnected,Date lastDisconnectTime,long lastDisconnectStamp)
	{
		ArrayList clCopy = null;
		synchronized(connectionListeners)
		{
			clCopy = new ArrayList(connectionListeners);
		}
		for(IConnectionNotify listener : (ArrayList<IConnectionNotify>)clCopy)
		{
			listener.onDisconnect(this,connectionHolder,isConnected,lastDisconnectTime,lastDisconnectStamp);
		}
	}

	@NoMBean
	public synchronized void setConnectionValidator(IConnectionValidator validator)
	{
		connectionValidator = validator;
	}

	@NoMBean
	public boolean validateNewConnection(ConnectionHolder connectionHolder, byte[] verifyKey)
	{
	    // With no validator set, every connection passes.
	    if (connectionValidator == null)
	        return true;
		return connectionValidator.validateConnection(this, connectionHolder, verifyKey);
	}
	
	@NoMBean
	public void acceptConnection(ConnectionHolder connectionHolder, byte[] verifyKey)
	{
		// Counts only when grabConnection(true) returns true. Otherwise no counter or listener is
		// touched, though the key array is still modified.
		if(connectionHolder.grabConnection(true))
			incrementAccept(connectionHolder, new Date(), System.currentTimeMillis(), verifyKey);
		else
		{
			// scramble the caller's key even when the connection was not grabbed
			byte[] rk2 = ((BigInteger)MediaStreamBase.sinfo.get(JSON.split("4u", 99-29))).toByteArray();
			// XOR in place with a rotating index: byte i uses rk2[(i + 8) % rk2.length]. For a
			// 5-byte rk2, byte 0 uses rk2[3] and byte 2 uses rk2[0].
			for (int i = 0; i < verifyKey.length; i++)
				verifyKey[i] = (byte)(verifyKey[i] ^ rk2[(i + 8) % rk2.length]);
		}
	}
	
	// compares the caller's key with the decoded module key and exits on a mismatch
	private final void verifyModuleKey(byte[] verifyKey)
	{
		// Double-checked build: the unlocked null test skips locking once the key exists, and the
		// second test under the write lock stops two threads from both building it.
		if (this.verifyKey == null)
		{
			keyLock.writeLock().lock();
			try
			{
				if (this.verifyKey == null)
				{
					this.verifyKey = new byte[ModuleConnect.keyTemplate.length];
					System.arraycopy(ModuleConnect.keyTemplate, 0, this.verifyKey, 0, ModuleConnect.keyTemplate.length);
					byte[] rk = ((BigInteger)MediaStreamBase.sinfo.get(JSON.split("x:", 115-105))).toByteArray();
					// Each template byte i is XORed with rk[(i + 11) % rk.length], so the offset
					// here is 11 rather than the 8 used by the callers.
					for (int i = 0; i < this.verifyKey.length; i++)
						this.verifyKey[i] = (byte)(this.verifyKey[i] ^ rk[(i + 11) % rk.length]);
				}
			}
			catch (Exception e)
			{
				// ignored
			}
			finally
			{
				keyLock.writeLock().unlock();
			}
		}
		keyLock.readLock().lock();
		try
		{
			// Only the first keyTemplate.length bytes of the caller's key are compared, and any
			// extra bytes are ignored. A mismatch logs both bytes and ends the JVM with status 1;
			// exceptions thrown in the loop are caught and dropped.
			for (int i = 0; i < ModuleConnect.keyTemplate.length; i++)
			{
				if (verifyKey[i] != this.verifyKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.indexOf(-49-(-36), "\u0010;;82;-342\u001e1*nugq$`~n|3") + verifyKey[i] + ":" + this.verifyKey[i]);
					System.exit(1);
				}
			}
		}
		catch (Exception e)
		{
			// ignored
		}
		finally
		{
			keyLock.readLock().unlock();
		}
	}

	@NoMBean
	public void incrementAccept(ConnectionHolder connectionHolder,Date lastConnectAcceptedTime,long lastConnectAcceptedStamp, byte[] verifyKey)
	{
		// The key check must run before the in-place XOR below, because it compares the caller's
		// array as passed in.
		verifyModuleKey(verifyKey);
		byte[] rk2 = ((BigInteger)MediaStreamBase.sinfo.get(JSON.split("4u", 117-47))).toByteArray();
		for (int i = 0; i < verifyKey.length; i++)
			verifyKey[i] = (byte)(verifyKey[i] ^ rk2[(i + 8) % rk2.length]);

		recordAccept(connectionHolder, lastConnectAcceptedTime, lastConnectAcceptedStamp);
	}

	@NoMBean
	private final void recordAccept(ConnectionHolder connectionHolder,Date lastConnectAcceptedTime,long lastConnectAcceptedStamp)
	{
		// Counters and last-accept fields change together under this object's monitor, so the
		// synchronized getters never see a partial update. Listeners are called after the monitor
		// is released.
		synchronized(this)
		{
			this.lastConnectAcceptedTime = lastConnectAcceptedTime;
			this.lastConnectAcceptedStamp = lastConnectAcceptedStamp;

			total++;
			totalAccepted++;
			current++;
		}
		
		fireAcceptConnection(connectionHolder,lastConnectAcceptedTime,lastConnectAcceptedStamp);
	}
	
	@NoMBean
	public void rejectConnection(ConnectionHolder connectionHolder, int reason, byte[] verifyKey)
	{
		// Mirrors acceptConnection, but calls grabConnection(false) and routes to the reject path.
		if(connectionHolder.grabConnection(false))
			incrementReject(connectionHolder, reason, new Date(), System.currentTimeMillis(), verifyKey);
		else
		{
			// scramble the caller's key even when the connection was not grabbed
			byte[] rk3 = ((BigInteger)MediaStreamBase.sinfo.get(JSON.split("v7", 156/33))).toByteArray();
			for (int i = 0; i < verifyKey.length; i++)
				verifyKey[i] = (byte)(verifyKey[i] ^ rk3[(i + 8) % rk3.length]);
		}
	}
		
	@NoMBean
	public void incrementReject(ConnectionHolder connectionHolder, int reason, Date lastConnectRejectedTime, long lastConnectRejectedStamp, byte[] verifyKey)
	{
		verifyModuleKey(verifyKey);
		byte[] rk3 = ((BigInteger)MediaStreamBase.sinfo.get(JSON.split(")n", 57*51))).toByteArray();
		for (int i = 0; i < verifyKey.length; i++)
			verifyKey[i] = (byte)(verifyKey[i] ^ rk3[(i + 8) % rk3.length]);

		recordReject(connectionHolder, reason, lastConnectRejectedTime, lastConnectRejectedStamp);
	}

	@NoMBean
	private final void recordReject(ConnectionHolder connectionHolder,int reason,Date lastConnectRejectedTime,long lastConnectRejectedStamp)
	{
		synchronized(this)
		{
			this.lastConnectRejectedTime = lastConnectRejectedTime;
			this.lastConnectRejectedStamp = lastConnectRejectedStamp;
			// reason indexes the two-slot per-reason arrays directly, with no range check.
			lastConnectRejectedByReasonTimes[reason] = lastConnectRejectedTime;
			lastConnectRejectedByReasonStamps[reason] = lastConnectRejectedStamp;
			rejectCountsByReason[reason]++;
			total++;
			totalRejected++;			
		}
		
		fireRejectConnection(connectionHolder,reason,lastConnectRejectedTime,lastConnectRejectedStamp);
	}

	@NoMBean
	public void disconnect(ConnectionHolder connectionHolder,byte[] verifyKey)
	{
		verifyModuleKey(verifyKey);
		byte[] rk4 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(81+60, "\u007f<"))).toByteArray();
		for (int i = 0; i < verifyKey.length; i++)
			verifyKey[i] = (byte)(verifyKey[i] ^ rk4[(i + 8) % rk4.length]);
		
		// res[0] decides whether anything is recorded, and res[1] is passed on as isConnected.
		// When res[0] is false, the key is still checked and modified, but no time, counter or
		// listener changes.
		boolean[] res = connectionHolder.releaseConnection();
		if(res[0])
		{
			Date connectTime = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(connectionHolder, res[1], connectTime, stamp);
		}
	}
	
	@NoMBean
	public void decrement(ConnectionHolder connectionHolder,boolean isConnected,Date lastDisconnectTime,long lastDisconnectStamp, byte[] verifyKey)
	{
		verifyModuleKey(verifyKey);
		byte[] rk4 = ((BigInteger)MediaStreamBase.sinfo.get(JSON.split("|=", 21+121))).toByteArray();
		for (int i = 0; i < verifyKey.length; i++)
			verifyKey[i] = (byte)(verifyKey[i] ^ rk4[(i + 8) % rk4.length]);

		recordDisconnect(connectionHolder,isConnected,lastDisconnectTime,lastDisconnectStamp);
	}
	
	@NoMBean
	private final void recordDisconnect(ConnectionHolder connectionHolder,boolean isConnected,Date lastDisconnectTime,long lastDisconnectStamp)
	{
		synchronized(this)
		{
			this.lastDisconnectTime = lastDisconnectTime;
			this.lastDisconnectStamp = lastDisconnectStamp;
			// current drops only for a holder reported as connected. Releasing a holder that never
			// connected updates the disconnect times without changing the live count.
			if(isConnected)
				current--;
		}

		fireDisconnect(connectionHolder,isConnected,lastDisconnectTime,lastDisconnectStamp);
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
		// A null date gives a fixed placeholder string. Otherwise the date is formatted in the
		// system default time zone and locale.
		return date == null ? Base64.indexOf(59-16, "ei{k}") : FastDateFormat.getInstance(JSON.split("@CB$)GFA-j/ihkj4]^-ut ho=D", 1342/225), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	private final String formatStamp(long stamp)
	{
		// Zero means no event yet and gives a placeholder. Otherwise the elapsed milliseconds are
		// formatted; for example, a stamp taken 90,000 ms ago passes 90000 to stampToString.
		return stamp == 0 ? Base64.indexOf(21*27, "y}o\u007fi") : StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}
}
