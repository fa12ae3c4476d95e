/*
 * Declares what an application exposes to the rest of the server: its named instances and their
 * shutdown, its paths, name, virtual host and properties, listeners for instance creation and
 * destruction, and counters for messages, bytes, I/O, connections and licences. Most methods are
 * getters, and the counter values are read through them.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

public interface IApplication
{
	public void shutdown(boolean closeNow);
	/**
	 * Shuts down one instance by name, whereas shutdown acts on the whole application.
	 */
	public void shutdownAppInstance(String appInstanceName);
	public int getInstanceCount();
	public List<String> getAppInstanceNames();
	public void doWatchdog();
	public String getApplicationPath();
	public String getConfigPath();
	public boolean isAppInstanceLoaded(String name);
	public IApplicationInstance getAppInstance(String name);
	public String getName();
	public void setName(String name);
	public IVHost getVHost();
	public WMSProperties getProperties();
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener);
	/**
	 * Has an overload taking an int index, as do addIOPerformance and getIoPerformanceCounter;
	 * what each index selects is left to implementations.
	 */
	public IOPerformanceCounter updateIOPerformance();
	public IOPerformanceCounter updateIOPerformance(int index);
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter io);
	public IOPerformanceCounter addIOPerformance(int index, IOPerformanceCounter io);
	public long getMessagesInCount();
	public long getMessagesInCountRate();
	public long getMessagesOutCount();
	public long getMessagesOutCountRate();
	public long getMessagesInBytes();
	/**
	 * Byte rates are returned as doubles, while message count rates are longs.
	 */
	public double getMessagesInBytesRate();
	public long getMessagesOutBytes();
	public double getMessagesOutBytesRate();
	public ConnectionCounter getConnectionCounter();
	/**
	 * The indexed form returns a ConnectionCounterSimple rather than the full ConnectionCounter.
	 */
	public ConnectionCounterSimple getConnectionCounter(int index);
	public IConnectionValidator getConnectionValidator();
	public ILicenseValidator getLicenseValidator();
	public String getDateStarted();
	public double getTimeRunningSeconds();
	public void updateLoggingDuration();
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int index);
	public LicenseCounter getLicenseCounter(int accessType);
	/**
	 * Returns nothing: results go into the array that the caller allocates and passes in.
	 */
	public void getProtocolUsage(boolean protocols[]);
}
