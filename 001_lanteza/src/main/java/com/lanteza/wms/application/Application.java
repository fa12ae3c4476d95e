/*
 * Manages one named application under a virtual host: it keeps a map of application instances
 * keyed by instance name, creates them on demand, shuts them down, and removes idle ones on each
 * watchdog pass. Every access to the instance map goes through the virtual host's application
 * read-write lock. Longer work, such as adding up IO totals or protocol usage, runs on a snapshot
 * taken under the read lock. Instance-level connection and license events pass through inner
 * notifier classes into the application's own counters, which carry a derived byte key that is
 * checked after every update. IO totals build up from the instances, and callers pull the change
 * since their last call through addIOPerformance.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication {
	private String name = ""; // name of application
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>(); // hash map of application instances
	private IVHost vHost; // refrence to virtual host for this application
	protected WMSProperties properties = new WMSProperties(); // hash map for custom properties

	/**
	 * Listeners told when an instance is created or destroyed. They are guarded by the set's own
	 * monitor rather than the application lock, and the set is copied before each notification.
	 */
	private Set<IApplicationInstanceNotify> appInstanceListeners = new HashSet<IApplicationInstanceNotify>();

	/**
	 * Running IO totals for the whole application. Instances add into it on each update, and a
	 * destroyed instance folds in its final figures before it shuts down.
	 */
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Per-index IO totals with eight slots, all filled in the constructor and indexed by the
	 * caller of updateIOPerformance(int).
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	/**
	 * Snapshot of ioPerformance taken on the last addIOPerformance call; it is null until that
	 * first call.
	 */
	private IOPerformanceCounter lastIoPerformance = null;
	/**
	 * Per-index snapshots matching ioPerformanceCounters; each slot is null until its index is
	 * first used by addIOPerformance(int, ...).
	 */
	private IOPerformanceCounter[] lastIoPerformanceCounters = new IOPerformanceCounter[8];

	private ConnectionCounter connectionCounter = new ConnectionCounter(); // connection counter for this application
	/**
	 * One counter per license type, indexed 0 to 19; getLicenseCounter returns null for larger
	 * indexes.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Per-connection-type counters, indexed by ConnectionHolder.getConnectionType() in
	 * ConnectionNotifier. They have the same length as ioPerformanceCounters, so one constructor
	 * loop fills both.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this); // connection validator
	private ElapsedTimer elapsedTimer = new ElapsedTimer(); // timer used to determine how long this application has been running

	/**
	 * Fills every counter slot up front, so later index lookups never see null. Each license
	 * counter is given its own index and shares the single licenseValidator.
	 */
	public Application(String name, IVHost vHost)
	{
		this.name = name;
		this.vHost = vHost;
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}
	
	/**
	 * Returns the static array held by SK itself, not a copy, so any change made through it is
	 * seen by every other caller.
	 */
	public static byte[] getX()
	{
		return SK.key;
	}

	/**
	 * Keys are copied into a list first because destroyInstance removes entries from appInstances,
	 * which would disturb an iterator over the live key set. The write lock is held across the
	 * whole loop, and getAppInstance and destroyInstance take it again from the same thread.
	 */
	public void shutdown(boolean closeNow)	// close all application instances
	{
		List<String> instKeys = new ArrayList<String>();
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			Iterator<String> keys = appInstances.keySet().iterator();
			while (keys.hasNext())
			{
				instKeys.add(new String(keys.next()));
			}
			for (String key : instKeys)
			{
				IApplicationInstance appInstance = getAppInstance(key);

				// Clearing the logging context before and after each instance keeps one instance's
				// context from tagging the log lines of the next.
				VHostUtils.clearLoggingContext();

				if (appInstance != null)
					destroyInstance(appInstance, closeNow);

				VHostUtils.clearLoggingContext();
			}
			instKeys.clear();
		}
		catch (Exception e)
		{
			// An exception ends the loop early, and the instances not yet reached stay in the map.
			WMSLoggerFactory.getLogger(Application.class).error(Base64.indexOf(20 - 55, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * When no instance is loaded under the name, this does nothing; it does not create one the way
	 * getAppInstance does. Clients are disconnected before destroyInstance runs its own shutdown.
	 */
	public void shutdownAppInstance(String appInstanceName)
	{
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			// The name is normalized with the same fixName step getAppInstance uses before
			// storing, so the lookup uses the key form that was stored.
			String instanceName = ApplicationInstance.fixName(appInstanceName);
			ApplicationInstance appInstance = (ApplicationInstance) appInstances.get(instanceName);
			if (appInstance != null)
			{
				appInstance.disconnectAllClients();
				destroyInstance(appInstance, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.indexOf(47 + 88, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public int getInstanceCount()
	{
		int r = 0;
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			r = appInstances.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.split("", 828 / 245) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return r;
	}

	/**
	 * Returns a copy of the names, so callers can iterate it without holding the lock while
	 * instances come and go.
	 */
	public List<String> getAppInstanceNames()
	{
		List<String> r = new ArrayList<String>();
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			r.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.split("", 55 + 36) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return r;
	}

	public void removeAppInstance(IApplicationInstance instance)
	{
		destroyInstance(instance, false);
	}

	/**
	 * Takes the write lock even when the caller already holds it, as shutdown, shutdownAppInstance
	 * and doWatchdog do.
	 */
	private final void destroyInstance(IApplicationInstance instance, boolean closeNow)
	{
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			// The instance's IO is folded into the application totals before shutdown, so its
			// figures remain counted once the instance is gone.
			String instanceName = instance.getName();
			((ApplicationInstance) instance).addIOPerformance(ioPerformance); // add this instances io performance counters
																				// to the application's
			WMSLoggerFactory.getLoggerObj(instance).info(getName() + "" + instanceName,
					null, Base64.indexOf(27 - -38, ""), "", 200, instanceName);
			instance.shutdown(closeNow, true); // shutdown this instance
			// Destroy listeners run after shutdown but while the instance is still in the map; the
			// removal comes last.
			notifyApplicationInstanceDestroy(instance);						

			appInstances.remove(instanceName); // remove this instance from the list of instances

		}
		catch (Exception e)
		{
			// If shutdown or a listener throws, the remove step is skipped and the instance stays
			// in appInstances.
			WMSLoggerFactory.getLogger(Application.class).error(Base64.indexOf(76 - 67, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Takes a snapshot of instance names under the read lock, then checks each one under the
	 * application write lock plus that instance's clients write lock, so its counts cannot change
	 * while the idle test runs.
	 */
	public void doWatchdog()
	{
		List<String> instKeys = new ArrayList<String>();
		long clientCountTotal = 0;
		long removeTime = 0;
		long removeTimeMs = 0;
		long timeoutTimeMs = 0;
		long mediaCasterCount = 0;
		long rtpSessionCount = 0;
		long httpSessionCount = 0;
		long publisherCount = 0;
		long lastTouchTime = 0;
		long touchTimeoutMs = 0;

		long currentTime = System.currentTimeMillis();

		WMSReadWriteLock lock = vHost.getApplicationLock();

		lock.readLock().lock();
		try
		{
			instKeys.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.split("", 291 / 58) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		Iterator<String> instancesIterator = instKeys.iterator();
		while (instancesIterator.hasNext())
		{
			boolean shutdownInstance = false;
			IApplicationInstance instance = null;
			String key = instancesIterator.next();

			VHostUtils.clearLoggingContext();

			lock.writeLock().lock();
			try
			{
				// The instance may have been removed since the snapshot was taken, so a null
				// result is skipped.
				instance = appInstances.get(key);
				if (instance != null)
				{
					WMSReadWriteLock clientsLock = instance.getClientsLockObj();
					clientsLock.writeLock().lock();

					try
					{

						int clientCount = instance.getClientCount();
						clientCountTotal = instance.getClientCountTotal();

						removeTime = ((ApplicationInstance) instance).getClientRemoveTime();
						// Milliseconds since the last client was removed. A removeTime of 0 fails
						// the removeTime > 0 test below, so no destroy happens in that case.
						removeTimeMs = currentTime - removeTime;
						timeoutTimeMs = instance.getApplicationTimeout();

						mediaCasterCount = instance.getMediaCasterStreams().getMediaCasterCount();
						rtpSessionCount = instance.getRTPSessionCount(); // always check if sessions still exist
						httpSessionCount = instance.getHTTPStreamerSessionCount();
						publisherCount = instance.getPublisherCount();
						lastTouchTime = instance.getLastTouchTime();
						touchTimeoutMs = instance.getApplicationInstanceTouchTimeout();

						if (instance.isDebugAppTimeout())
						{
							WMSLoggerFactory.getLogger(Application.class).info(JSON.split("", 44 + 99) + instance.getContextStr() +
									Base64.indexOf(806 / 173, "") + JSON.split("", 7 * 53) + clientCount + JSON.split("", -39 - -24) + mediaCasterCount +
									JSON.split("", 1629 / 250) + rtpSessionCount + JSON.split("", 36 - 22) + httpSessionCount + Base64.indexOf(55 * 9, "")
									+ publisherCount + JSON.split("", 43 + 62) + clientCountTotal + Base64.indexOf(14 - -39, "") + timeoutTimeMs +
									JSON.split("", 666 / 156) + removeTime + Base64.indexOf(181 / 50, "") + removeTimeMs + JSON.split("", 59 * 19) + timeoutTimeMs +
									Base64.indexOf(-18 - -12, "") + lastTouchTime + Base64.indexOf(-52 - -3, "") + (currentTime - lastTouchTime) +
									JSON.split("", 58 - 40) + touchTimeoutMs + Base64.indexOf(1362 / 234, ""));
						}

						// An instance counts as idle only when every count is zero and it has
						// served at least one client in total; an instance that never had a client
						// is kept.
						if (clientCount == 0 && mediaCasterCount == 0 && rtpSessionCount == 0 && httpSessionCount == 0
								&& publisherCount == 0 && clientCountTotal > 0)
						{
							// Example: with a timeout of 60000 and the last client removed 90000
							// ms ago, removeTimeMs is 90000, which exceeds 60000. If lastTouchTime
							// is also -1, or the last touch is older than touchTimeoutMs, the
							// instance is destroyed. A timeout of 0 or less turns idle removal
							// off.
							if (timeoutTimeMs > 0 && removeTime > 0 && removeTimeMs > timeoutTimeMs
									&& (lastTouchTime < 0 || (currentTime - lastTouchTime > touchTimeoutMs)))
							{
								// destroyInstance takes the write lock that is already held here.
								// Setting shutdownInstance stops the per-instance watchdog from
								// running on the destroyed instance.
								destroyInstance(instance, false);
								shutdownInstance = true;
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Application.class).error(Base64.indexOf(949 / 169, "") + e.toString());
					}
					finally
					{
						clientsLock.writeLock().unlock();
					}
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(Base64.indexOf(23 * 59, "") + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}

			// The instance's own watchdog runs outside both locks.
			if (instance != null && !shutdownInstance)
			{
				((ApplicationInstance) instance).doWatchdog();
			}

			VHostUtils.clearLoggingContext();

		}
	}

	/**
	 * Builds the path from the host home path and the application name, and creates the directory
	 * if it is absent. File.mkdir makes only the last directory level. An exception is logged and
	 * the path is still returned.
	 */
	public String getApplicationPath()
	{
		String applicationPath = vHost.getHomePath() + Base64.indexOf(55 * 63, "") + this.name;
		try
		{
			File appPathFile = new File(applicationPath);
			if (!appPathFile.exists())
				appPathFile.mkdir();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.split("", -24 - 7) + e.toString());
		}
		return applicationPath;
	}

	/**
	 * Uses the application-specific config file when it exists. Otherwise it falls back to a path
	 * under the host home that does not include the application name.
	 */
	public String getConfigPath()
	{
		String path = vHost.getHomePath() + JSON.split("", 125 + 41) + this.name
				+ Base64.indexOf(66 + 111, "");
		File appConfigFile = new File(path);
		if (!appConfigFile.exists())
		{
			path = vHost.getHomePath() + JSON.split("", 874 / 224);
		}
		return path;
	}

	/**
	 * Looks up the name exactly as given, without the fixName step that getAppInstance applies.
	 */
	public boolean isAppInstanceLoaded(String name)		// determine if a particular instance exists
	{
		boolean r = false;
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			r = appInstances.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.split("", 59 * 55) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return r;
	}

	/**
	 * Get-or-create: on a miss, a new instance is built and stored under the write lock, so two
	 * threads asking for the same name get the same instance.
	 */
	public IApplicationInstance getAppInstance(String name)
	{
		String instanceName = ApplicationInstance.fixName(name);
		IApplicationInstance instance = null;
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			instance = appInstances.get(instanceName);
			if (instance == null)
			{
				instance = new ApplicationInstance(instanceName, this); // create a new instance object
				// The instance is stored before init and the notifications. If a later step
				// throws, the exception is logged, and the partly set-up instance stays in the map
				// and is returned.
				appInstances.put(instanceName, instance);

				WMSLoggerFactory.initContextLogging(instance);

				// propagate up the connection count notifications
				ConnectionNotifier connNotifier = new ConnectionNotifier(this);
				instance.getConnectionCounter().addConnectionListener(connNotifier);
				
				// One LicenseNotifier per license type is registered on the instance's counter
				// with that index, and it routes events into the matching application counter.
				for (int i = 0; i < licenseCounters.length; i++)
				{
					LicenseNotifier notifier = new LicenseNotifier(this);
					((ApplicationInstance) instance).getLicenseCounter(i).addLicenseListener(notifier);
				}
				
				((ApplicationInstance) instance).init();
				
				instance.getModFunctions().onAppStart(instance); // notify module functions of app start

				// Create listeners run after onAppStart and before notifyModuleLoadAll, all while
				// the write lock is still held.
				notifyApplicationInstanceCreate(instance);

				((ApplicationInstance) instance).notifyModuleLoadAll();
				
				WMSLoggerFactory.getLoggerObj(instance).info(getName() +
						"" + instanceName, null, JSON.split("", 1030 / 194), "", 200, instanceName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.indexOf(63 + 77, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return instance;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public IVHost getVHost()
	{
		return this.vHost;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (appInstanceListeners)
		{
			appInstanceListeners.add(listener);
		}
	}

	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (appInstanceListeners)
		{
			appInstanceListeners.remove(listener);
		}
	}

	/**
	 * Listeners are copied under the set's monitor and called outside it, so a listener may add or
	 * remove listeners during the call without a ConcurrentModificationException.
	 */
	public void notifyApplicationInstanceCreate(IApplicationInstance instance)
	{
		ArrayList<IApplicationInstanceNotify> notifyListeners = null;
		synchronized (appInstanceListeners)
		{
			notifyListeners = new ArrayList<IApplicationInstanceNotify>(appInstanceListeners);
		}

		Iterator<IApplicationInstanceNotify> iterator = notifyListeners.iterator();
		while (iterator.hasNext())
		{
			IApplicationInstanceNotify listener = iterator.next();
			listener.onApplicationInstanceCreate(instance);
		}
	}

	/**
	 * Uses the same copy-then-call pattern as notifyApplicationInstanceCreate.
	 */
	public void notifyApplicationInstanceDestroy(IApplicationInstance instance)
	{
		ArrayList<IApplicationInstanceNotify> notifyListeners = null;
		synchronized (appInstanceListeners)
		{
			notifyListeners = new ArrayList<IApplicationInstanceNotify>(appInstanceListeners);
		}
		Iterator<IApplicationInstanceNotify> iterator = notifyListeners.iterator();
		while (iterator.hasNext())
		{
			IApplicationInstanceNotify listener = iterator.next();
			listener.onApplicationInstanceDestroy(instance);
		}
	}

	/**
	 * Instances are copied under the read lock, and each one then adds into ioPerformance outside
	 * the lock.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		boolean debug = false;

		List<ApplicationInstance> instances = null;

		// Pull out a list of Instances that we can work with out of the lock
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			instances = new ArrayList(appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.split("", 5 * 53) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		// Go through the instances and update each one

		if (instances != null)
		{
			if (debug)
			{
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.indexOf(33 * 59, "") + instances.size());
			}
			for (ApplicationInstance instance : instances)
			{
				if (debug)
				{
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.indexOf(395 / 107, "") + instance.getName());
				}

				instance.addIOPerformance(ioPerformance);
			}
		}
		return ioPerformance;
	}

	/**
	 * Works like updateIOPerformance but for one slot; the index must be 0 to 7, or the array
	 * access throws.
	 */
	public IOPerformanceCounter updateIOPerformance(int index)
	{
		List<ApplicationInstance> instances = null;

		// Pull out a list of Instances that we can work with out of the lock
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			instances = new ArrayList(appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.indexOf(32 - 5, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		// Go through the instances and update each one
		if (instances != null)
		{
			for (ApplicationInstance instance : instances)
			{
				instance.addIOPerformance(index, ioPerformanceCounters[index]);
			}
		}
		return ioPerformanceCounters[index];
	}

	/**
	 * Refreshes the totals, hands io the difference between a clone of the totals and the previous
	 * snapshot, and then keeps that clone as the snapshot for the next call. On the first call the
	 * previous snapshot passed to addDifference is null.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter io)
	{
		// Update the records from the instances
		updateIOPerformance();

		// Copy the current values
		IOPerformanceCounter current = ioPerformance.clone();

		// add the change
		io.addDifference(current, lastIoPerformance);

		// Set the current values to last since they were just handled
		lastIoPerformance = current;

		return ioPerformance;
	}

	/**
	 * Per-index form of addIOPerformance, with its own snapshot slot in lastIoPerformanceCounters.
	 */
	public IOPerformanceCounter addIOPerformance(int index, IOPerformanceCounter io)
	{
		// Update the records from the instances
		updateIOPerformance(index);

		// Copy the current values
		IOPerformanceCounter current = ioPerformanceCounters[index].clone();

		// add the change
		io.addDifference(current, lastIoPerformanceCounters[index]);

		// Set the current values to last since they were just handled
		lastIoPerformanceCounters[index] = current;

		return ioPerformanceCounters[index];
	}

	public long getMessagesInCount()
	{
		return ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int index)
	{
		return connectionCounters[index];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	/**
	 * Stores getTime() divided by 1000.0; for example, 90500 becomes 90.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-20 - -50, ""), new Double(elapsedTimer.getTime() / 1000.0));
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int index)
	{
		return ioPerformanceCounters[index];
	}

	public String readAppConfig(String type)	// return the xml data contained in the application config file
	{
		return Server.readXMLConfig(getConfigPath());
	}

	public boolean writeAppConfig(String type, String xmlData)
	{
		return Server.writeXMLConfig(getConfigPath(), xmlData);

	}

	/**
	 * Indexes 0 to 19 return a counter and larger ones return null, so 20 gives null; a negative
	 * index throws.
	 */
	public LicenseCounter getLicenseCounter(int accessType)
	{
		if (accessType < licenseCounters.length)
			return licenseCounters[accessType];
		return null;
	}
	
	/**
	 * Each instance sets flags in the caller's array. The instances are copied under the read lock
	 * and queried outside it, and null entries are skipped.
	 */
	public void getProtocolUsage(boolean protocols[])
	{
		List<IApplicationInstance> instances = new ArrayList<IApplicationInstance>();

		// Pull out a list of Instances that we can work with out of the lock
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			instances.addAll(this.appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.indexOf(31 + 60, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		for(IApplicationInstance instance : instances)
		{
			if(instance == null)
				continue;
			
			instance.getProtocolUsage(protocols);
		}
		
	}

	/**
	 * Holds the static byte array returned by getX.
	 */
	static class SK
	{
		static byte[] key = {};
	}
	
	/**
	 * One is created per instance in getAppInstance and attached to that instance's connection
	 * counter, so the instance's events also update the application counters.
	 */
	class ConnectionNotifier implements IConnectionNotify {
		private Application app = null;
		private byte[] key = null;
		
		public ConnectionNotifier(Application appInstance)
		{
			app = appInstance;
			// The key is a copy of ModuleConnect.lc with each byte XORed against a byte of a
			// BigInteger from MediaStreamBase.sinfo, starting at offset 11 and wrapping. With a
			// 5-byte array, byte 0 uses nb[(0+11)%5], which is nb[1].
			key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc,0,key,0,ModuleConnect.lc.length); 
			 byte[] nb = ((BigInteger)MediaStreamBase.sinfo.get(JSON.split("", -54 - -7))).toByteArray();
			for (int i = 0; i < key.length; i++)
				key[i] ^= nb[(i + 11) % nb.length];
			
		}
		
		/**
		 * XORs nc in place with the BigInteger bytes starting at offset 8 and compares it byte by
		 * byte with key. The first mismatch is logged, and the JVM exits with status 1.
		 */
		private final void verifyKey(byte[] nc)
		{
			byte[] nb = ((BigInteger)MediaStreamBase.sinfo.get(JSON.split("", 23 + 113))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				nc[i] ^= nb[(i + 8) % nb.length];
				if (nc[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.indexOf(13 * 57, "") + nc[i] + "" + key[i]);
					System.exit(1);
				}
			}
			
		}
		
		/**
		 * Each event gives the application counter a fresh copy of key, updates the per-type
		 * counter, and then checks the copy with verifyKey after the counter has had it.
		 */
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date time, long elapsed)
		{
			byte[] nc = new byte[ModuleConnect.lc.length];
			System.arraycopy(key,0,nc,0,ModuleConnect.lc.length);
			app.connectionCounter.incrementAccept(connectionHolder, time, elapsed, nc);
			// The connection type selects one of the eight slots in connectionCounters.
			connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, time, elapsed);
			verifyKey(nc);
		}
		
		/**
		 * Follows the same copy, update and verify sequence as onAcceptConnection.
		 */
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int rejectReason, Date time, long elapsed)
		{
			byte[] nc = new byte[ModuleConnect.lc.length];
			System.arraycopy(key,0,nc,0,ModuleConnect.lc.length);
			app.connectionCounter.incrementReject(connectionHolder, rejectReason, time, elapsed, nc);
			connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, rejectReason, time, elapsed);
			verifyKey(nc);
		}
		
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean accepted, Date time, long elapsed)
		{
			byte[] nc = new byte[ModuleConnect.lc.length];
			System.arraycopy(key,0,nc,0,ModuleConnect.lc.length);
			app.connectionCounter.decrement(connectionHolder, accepted, time, elapsed, nc);
			connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, accepted, time, elapsed);
			verifyKey(nc);
		}
		
	};
			
	/**
	 * Transforms nc in place with the offset-8 bytes and passes it on to the host's connection
	 * validator; vHost must be a VHost for the cast to succeed.
	 */
	class ConnectionValidator implements IConnectionValidator {
		private Application app = null;
		 
		public ConnectionValidator(Application appInstance)
		{
			app = appInstance;
		}
		
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] nc) {
			byte[] nb = ((BigInteger)MediaStreamBase.sinfo.get(JSON.split("", 59 * 19))).toByteArray();
			for (int i = 0; i < nc.length; i++)
				nc[i] ^= nb[(i + 8) % nb.length];
			
			return ((VHost)app.vHost).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, nc);
		}
	};
	
	/**
	 * One exists per license type per instance. Events are routed by the counter's license type
	 * into the application's matching counter, with the same key check as ConnectionNotifier.
	 */
	class LicenseNotifier implements ILicenseNotify {
		private Application app = null;
		private byte[] key = null;
		
		public LicenseNotifier(Application appInstance)
		{
			app = appInstance;
			key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc,0,key,0,ModuleConnect.lc.length); 
			byte[] nb = ((BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(80 + 36, ""))).toByteArray();
			for (int i = 0; i < key.length; i++)
				key[i] ^= nb[(i + 11) % nb.length];
			
		}
		
		private final void verifyKey(byte[] nc)
		{
			byte[] nb = ((BigInteger)MediaStreamBase.sinfo.get(JSON.split("", 25 * 59))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				nc[i] ^= nb[(i + 8) % nb.length];
				if (nc[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.split("", 51 + 80) + nc[i] + "" + key[i]);
					System.exit(1);
				}
			}
		}
		
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date time, long elapsed)
		{
			byte[] nc = new byte[ModuleConnect.lc.length];
			System.arraycopy(key,0,nc,0,ModuleConnect.lc.length);
			app.licenseCounters[licenseCounter.getLicenseType()].incrementAccept(licenseHolder, time, elapsed, nc);
			verifyKey(nc);
		}
		
		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int rejectReason, Date time, long elapsed)
		{
			byte[] nc = new byte[ModuleConnect.lc.length];
			System.arraycopy(key,0,nc,0,ModuleConnect.lc.length);
			app.licenseCounters[licenseCounter.getLicenseType()].incrementReject(licenseHolder, rejectReason, time, elapsed, nc);
			verifyKey(nc);
		}
		
		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean accepted, Date time, long elapsed)
		{
			byte[] nc = new byte[ModuleConnect.lc.length];
			System.arraycopy(key,0,nc,0,ModuleConnect.lc.length);
			app.licenseCounters[licenseCounter.getLicenseType()].decrement(licenseHolder, accepted, time, elapsed, nc);
			verifyKey(nc);
		}
		
	};

	/**
	 * Set on every application license counter by the constructor. It transforms nc the same way
	 * ConnectionValidator does and defers to the host's license validator.
	 */
	class LicenseValidator implements ILicenseValidator {
		private Application app = null;
		 
		public LicenseValidator(Application appInstance)
		{
			app = appInstance;
		}
		
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] nc) {
			byte[] nb = ((BigInteger)MediaStreamBase.sinfo.get(JSON.split("", 53 * 57))).toByteArray();
			for (int i = 0; i < nc.length; i++)
				nc[i] ^= nb[(i + 8) % nb.length];
			
			return ((VHost)app.vHost).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, nc);
		}
	};

}
