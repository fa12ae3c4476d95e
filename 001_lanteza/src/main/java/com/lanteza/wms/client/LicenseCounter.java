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

public class LicenseCounter extends ConnectionCounterBase
{
	private int licenseType = 0;
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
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
	private ILicenseValidator licenseValidator = null;
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();
	private byte[] verifyKey = null;
	private WMSReentrantReadWriteLock keyLock = new WMSReentrantReadWriteLock();
	
	public LicenseCounter(int licenseType)
	{
		super();
		this.licenseType = licenseType;
		resetCounters();
	}
	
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
	public synchronized void setLicenseValidator(ILicenseValidator validator)
	{
		licenseValidator = validator;
	}

	@NoMBean
	public boolean validateNewConnection(LicenseHolder licenseHolder, byte[] verifyKey)
	{
        if(licenseValidator == null)
            return true;
        return licenseValidator.validateLicense(this, licenseHolder, verifyKey);
	}
	
	@NoMBean
	public void acceptConnection(LicenseHolder licenseHolder, byte[] verifyKey)
	{
		if(licenseHolder.grabConnection(true))
			incrementAccept(licenseHolder, new Date(), System.currentTimeMillis(), verifyKey);
		else
		{
			// scramble the caller's key even when the connection was not grabbed
			byte[] rk2 = ((BigInteger)MediaStreamBase.sinfo.get(JSON.split("w4", 1114/215))).toByteArray();
			for (int i = 0; i < verifyKey.length; i++)
				verifyKey[i] = (byte)(verifyKey[i] ^ rk2[(i + 8) % rk2.length]);
		}
	}
	
	// compares the caller's key with the decoded module key and exits on a mismatch
	private final void verifyModuleKey(byte[] verifyKey)
	{
		if (this.verifyKey == null)
		{
			keyLock.writeLock().lock();
			try
			{
				if (this.verifyKey == null)
				{
					this.verifyKey = new byte[ModuleConnect.keyTemplate.length];
					System.arraycopy(ModuleConnect.keyTemplate, 0, this.verifyKey, 0, ModuleConnect.keyTemplate.length);
					byte[] rk = ((BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(-46-(-12), ",n"))).toByteArray();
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
			for (int i = 0; i < ModuleConnect.keyTemplate.length; i++)
			{
				if (verifyKey[i] != this.verifyKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.split("\0++(\"+=#$\"\u000e!:>%7!t0.>,c", 114-47) + verifyKey[i] + ":" + this.verifyKey[i]);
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
	public void incrementAccept(LicenseHolder licenseHolder,Date lastConnectAcceptedTime,long lastConnectAcceptedStamp, byte[] verifyKey)
	{
		verifyModuleKey(verifyKey);
		byte[] rk2 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(649/178, "q6"))).toByteArray();
		for (int i = 0; i < verifyKey.length; i++)
			verifyKey[i] = (byte)(verifyKey[i] ^ rk2[(i + 8) % rk2.length]);
		
		recordAccept(licenseHolder, lastConnectAcceptedTime, lastConnectAcceptedStamp);
	}

	@NoMBean
	private final void recordAccept(LicenseHolder licenseHolder,Date lastConnectAcceptedTime,long lastConnectAcceptedStamp)
	{
		synchronized(this)
		{
			this.lastConnectAcceptedTime = lastConnectAcceptedTime;
			this.lastConnectAcceptedStamp = lastConnectAcceptedStamp;

			total++;
			totalAccepted++;
			current++;
		}
		
		fireAcceptLicense(licenseHolder,lastConnectAcceptedTime,lastConnectAcceptedStamp);
	}
	
	@NoMBean
	public void rejectConnection(LicenseHolder licenseHolder, int reason, byte[] verifyKey)
	{
		if(licenseHolder.grabConnection(false))
			incrementReject(licenseHolder, reason, new Date(), System.currentTimeMillis(), verifyKey);
		else
		{
			// scramble the caller's key even when the connection was not grabbed
			byte[] rk3 = ((BigInteger)MediaStreamBase.sinfo.get(JSON.split("#`", 25*25))).toByteArray();
			for (int i = 0; i < verifyKey.length; i++)
				verifyKey[i] = (byte)(verifyKey[i] ^ rk3[(i + 8) % rk3.length]);
		}
	}
		
	@NoMBean
	public void incrementReject(LicenseHolder licenseHolder, int reason, Date lastConnectRejectedTime, long lastConnectRejectedStamp, byte[] verifyKey)
	{
		verifyModuleKey(verifyKey);
		byte[] rk3 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(52-3, "c "))).toByteArray();
		for (int i = 0; i < verifyKey.length; i++)
			verifyKey[i] = (byte)(verifyKey[i] ^ rk3[(i + 8) % rk3.length]);
		
		recordReject(licenseHolder, reason, lastConnectRejectedTime, lastConnectRejectedStamp);
	}

	@NoMBean
	private final void recordReject(LicenseHolder licenseHolder,int reason,Date lastConnectRejectedTime,long lastConnectRejectedStamp)
	{
		synchronized(this)
		{
			this.lastConnectRejectedTime = lastConnectRejectedTime;
			this.lastConnectRejectedStamp = lastConnectRejectedStamp;
			lastConnectRejectedByReasonTimes[reason] = lastConnectRejectedTime;
			lastConnectRejectedByReasonStamps[reason] = lastConnectRejectedStamp;
			rejectCountsByReason[reason]++;
			total++;
			totalRejected++;			
		}
		
		fireRejectLicense(licenseHolder,reason,lastConnectRejectedTime,lastConnectRejectedStamp);
	}

	@NoMBean
	public void disconnect(LicenseHolder licenseHolder,byte[] verifyKey)
	{
		verifyModuleKey(verifyKey);
		byte[] rk2 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(35*9, "i."))).toByteArray();
		for (int i = 0; i < verifyKey.length; i++)
			verifyKey[i] = (byte)(verifyKey[i] ^ rk2[(i + 8) % rk2.length]);
		
		boolean[] res = licenseHolder.releaseConnection();
		if(res[0])
		{
			Date connectTime = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(licenseHolder, res[1], connectTime, stamp);
		}
	}
	
	@NoMBean
	public void decrement(LicenseHolder licenseHolder,boolean isConnected,Date lastDisconnectTime,long lastDisconnectStamp, byte[] verifyKey)
	{
		verifyModuleKey(verifyKey);
		byte[] rk2 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(27+72, "1v"))).toByteArray();
		for (int i = 0; i < verifyKey.length; i++)
			verifyKey[i] = (byte)(verifyKey[i] ^ rk2[(i + 8) % rk2.length]);

		recordDisconnect(licenseHolder,isConnected,lastDisconnectTime,lastDisconnectStamp);
	}

	@NoMBean
	private final void recordDisconnect(LicenseHolder licenseHolder,boolean isConnected,Date lastDisconnectTime,long lastDisconnectStamp)
	{
		synchronized(this)
		{
			this.lastDisconnectTime = lastDisconnectTime;
			this.lastDisconnectStamp = lastDisconnectStamp;
			if(isConnected)
				current--;
		}

		fireDisconnectLicense(licenseHolder,isConnected,lastDisconnectTime,lastDisconnectStamp);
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
		return date == null ? Base64.indexOf(40-20, "zp`rj") : FastDateFormat.getInstance(JSON.split("GFA)&JED*o,twvi1Z[.x{-kj:A", 62+68), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	private final String formatStamp(long stamp)
	{
		return stamp == 0 ? Base64.indexOf(51*41, "ei{k}") : StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}
	
	public int getLicenseType()
	{
		return licenseType;
	}

	@NoMBean
	public void addLicenseListener(ILicenseNotify listener)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.add(listener);
		}
	}

	@NoMBean
	public void removeLicenseListener(ILicenseNotify listener)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.remove(listener);
		}
	}

	private final void fireAcceptLicense(LicenseHolder licenseHolder,Date lastConnectAcceptedTime,long lastConnectAcceptedStamp)
	{
		ArrayList<ILicenseNotify> clCopy = null;
		synchronized(licenseListeners)
		{
			clCopy = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for(ILicenseNotify listener : clCopy)
		{
			listener.onAcceptLicense(this,licenseHolder,lastConnectAcceptedTime,lastConnectAcceptedStamp);
		}
	}
	
	private final void fireRejectLicense(LicenseHolder licenseHolder,int reason,Date lastConnectRejectedTime,long lastConnectRejectedStamp)
	{
		ArrayList<ILicenseNotify> clCopy = null;
		synchronized(licenseListeners)
		{
			clCopy = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for(ILicenseNotify listener : clCopy)
		{
			listener.onRejectLicense(this,licenseHolder,reason,lastConnectRejectedTime,lastConnectRejectedStamp);
		}
	}

	private final void fireDisconnectLicense(LicenseHolder licenseHolder,boolean isConnected,Date lastDisconnectTime,long lastDisconnectStamp)
	{
		ArrayList<ILicenseNotify> clCopy = null;
		synchronized(licenseListeners)
		{
			clCopy = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for(ILicenseNotify listener : clCopy)
		{
			listener.onDisconnect(this,licenseHolder,isConnected,lastDisconnectTime,lastDisconnectStamp);
		}
	}
}
