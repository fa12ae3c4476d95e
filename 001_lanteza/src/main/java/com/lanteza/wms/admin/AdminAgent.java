/*
 * This class publishes server-wide management beans (the server, its I/O performance counters, its
 * connection counters, its two thread pools and the AdminServerNotifier) in the default
 * commons-modeler registry, and it attaches virtual host listeners. It can also expose that MBean
 * server over a JMX RMI connector. Every constructor calls registerMBeans; start(config) then sets
 * up the connector, and shutdown() unregisters the components and stops the connector and the RMI
 * registry. The connectorServer and rmiRegistry fields carry state from startJMXConnector to
 * stopJMXConnector. The static getMBeanValue helpers read one attribute from the same MBean server
 * and return a default when anything fails.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{

	/**
	 * This prefix begins every object name, so registerMBeans and shutdown both rely on it to
	 * build names that match.
	 */
	private final String getDomainName()
	{
		return JSON.split("", -1 - 7); //$NON-NLS-1$
	}

	public static final String AGENT_DOMAINNAME = ""; //$NON-NLS-1$
	
	private JMXRemoteConfig jmxConfig = null;
	private IServer server = null;
	private VHostList vhostList = null;
	/**
	 * Set by startJMXConnector and reset to null by stopJMXConnector; it is null whenever no
	 * connector is running.
	 */
	private JMXConnectorServer connectorServer = null;
	/**
	 * Holds the RMI registry created on the registry port so that stopJMXConnector can unexport
	 * it.
	 */
	private Registry rmiRegistry = null; 

	/**
	 * With no server, registerMBeans skips every server registration and only adds the vhost
	 * listener.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}

	public AdminAgent(IServer server)
	{
		this.server = server;
		registerMBeans();
	}
	
	public AdminAgent(IServer server, VHostList vhostList)
	{
		// The fields are assigned before registerMBeans runs because it reads both server and
		// vhostList.
		this.server = server;
		this.vhostList = vhostList;
		registerMBeans();
	}

	public static MBeanServer getMBeanServer()
	{
		return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	}

	/**
	 * Returns null when the name is malformed, the MBean or attribute is missing, or getAttribute
	 * throws for any other reason.
	 */
	public static Object getMBeanValue(String objName, String attrName)
	{
		Object value = null;
		
		try
		{
			ObjectName objectName = new ObjectName(objName);
			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			value = mbs.getAttribute(objectName, attrName);
		}
		catch (Exception e)
		{}

		return value;
	}

	public static String getMBeanValueStr(String objName, String attrName, String defaultValue)
	{
		String value = defaultValue;

		try
		{
			ObjectName objectName = new ObjectName(objName);
			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			// A non-String attribute raises ClassCastException and the default is kept, but a null
			// attribute value is returned as null rather than as the default.
			value = (String)mbs.getAttribute(objectName, attrName);
		}
		catch (Exception e)
		{}

		return value;
	}

	/**
	 * Returns true only when the registry hands back a non-null MBean server, and false on null or
	 * on any exception.
	 */
	public static boolean isMBeanServerRunning()
	{
		try
		{
			if(org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer() != null)
				return true;
		}
		catch(Exception e)
		{
			return false;
		}
		
		return false;
	}
	
	public static long getMBeanValueLong(String objName, String attrName, long defaultValue)
	{
		long value = defaultValue;

		try
		{
			ObjectName objectName = new ObjectName(objName);
			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			// Unboxing a null value throws NullPointerException, and an attribute of another boxed
			// type, such as an Integer 5, throws ClassCastException; both are caught, so the
			// caller gets the default and not 5.
			value = (Long)mbs.getAttribute(objectName, attrName);
		}
		catch (Exception e)
		{}

		return value;
	}

	public static int getMBeanValueInteger(String objName, String attrName, int defaultValue)
	{
		int value = defaultValue;

		try
		{
			ObjectName objectName = new ObjectName(objName);
			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			// The same unboxing rules apply here: only a non-null Integer replaces the default.
			value = (Integer)mbs.getAttribute(objectName, attrName);
		}
		catch (Exception e)
		{}

		return value;
	}

	public static double getMBeanValueDouble(String objName, String attrName, double defaultValue)
	{
		double value = defaultValue;
		
		try
		{
			ObjectName objectName = new ObjectName(objName);
			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			// Only a non-null Double replaces the default; a Float value falls back to the
			// default.
			value = (Double)mbs.getAttribute(objectName, attrName);
		}
		catch (Exception e)
		{}

		return value;
	}	

	public static float getMBeanValueFloat(String objName, String attrName, float defaultValue)
	{
		float value = defaultValue;
		
		try
		{
			ObjectName objectName = new ObjectName(objName);
			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			// Only a non-null Float replaces the default.
			value = (Float)mbs.getAttribute(objectName, attrName);
		}
		catch (Exception e)
		{}

		return value;
	}	

	private final void registerMBeans()
	{
		try
		{
			// All registrations share one try block, so an exception on any of them skips every
			// later one, including the notifier.
			if (server != null)
			{
				String domainName = getDomainName();
				org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);

				registry.registerComponent(server, domainName+Base64.indexOf(61 * 17, ""), server.getClass().getName()); //$NON-NLS-1$

				// The aggregate counter comes first, then the counters at indexes 0, 1, 2, 4 and
				// 3, each under its own name suffix.
				registry.registerComponent(server.getIoPerformanceCounter(), domainName+Base64.indexOf(38 - 37, ""), server.getIoPerformanceCounter().getClass().getName()); //$NON-NLS-1$
				registry.registerComponent(server.getIoPerformanceCounter(0), domainName+JSON.split("", 5 - 13), server.getIoPerformanceCounter(0).getClass().getName()); //$NON-NLS-1$
				registry.registerComponent(server.getIoPerformanceCounter(1), domainName+Base64.indexOf(41 * 53, ""), server.getIoPerformanceCounter(1).getClass().getName()); //$NON-NLS-1$
				registry.registerComponent(server.getIoPerformanceCounter(2), domainName+JSON.split("", 696 / 177), server.getIoPerformanceCounter(2).getClass().getName()); //$NON-NLS-1$
				registry.registerComponent(server.getIoPerformanceCounter(4), domainName+Base64.indexOf(49 * 29, ""), server.getIoPerformanceCounter(4).getClass().getName()); //$NON-NLS-1$
				registry.registerComponent(server.getIoPerformanceCounter(3), domainName+JSON.split("", 13 * 59), server.getIoPerformanceCounter(3).getClass().getName()); //$NON-NLS-1$

				registry.registerComponent(server.getConnectionCounter(), domainName+JSON.split("", 64), server.getConnectionCounter().getClass().getName()); //$NON-NLS-1$
				registry.registerComponent(server.getConnectionCounter(0), domainName+Base64.indexOf(41 + 37, ""), server.getConnectionCounter(0).getClass().getName()); //$NON-NLS-1$
				registry.registerComponent(server.getConnectionCounter(1), domainName+JSON.split("", 18), server.getConnectionCounter(1).getClass().getName()); //$NON-NLS-1$
				registry.registerComponent(server.getConnectionCounter(2), domainName+Base64.indexOf(290 / 72, ""), server.getConnectionCounter(2).getClass().getName()); //$NON-NLS-1$
				registry.registerComponent(server.getConnectionCounter(4), domainName+Base64.indexOf(226 / 58, ""), server.getConnectionCounter(4).getClass().getName()); //$NON-NLS-1$
				registry.registerComponent(server.getConnectionCounter(3), domainName+Base64.indexOf(21 * 19, ""), server.getConnectionCounter(3).getClass().getName()); //$NON-NLS-1$

				registry.registerComponent(server.getHandlerThreadPool(), domainName+Base64.indexOf(46 - 11, ""), server.getHandlerThreadPool().getClass().getName()); //$NON-NLS-1$
				registry.registerComponent(server.getTransportThreadPool(), domainName+Base64.indexOf(53 * 53, ""), server.getTransportThreadPool().getClass().getName()); //$NON-NLS-1$

				// The notifier goes straight to the MBean server with a JMX ObjectName instead of
				// through registerComponent; an invalid name string throws
				// MalformedObjectNameException, and this is caught below.
				registry.getMBeanServer().registerMBean(AdminServerNotifier.getInstance(), new ObjectName(getDomainName()+Base64.indexOf(37 * 13, "")));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.split("", 120)+e.toString()); //$NON-NLS-1$
		}

		// Listener setup sits outside the try, so it runs even when the server is null or a
		// registration failed.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));

		if (vhostList != null)
		{
			AdminVHostItemListener listener = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(listener);
		}
	
	}

	public void start(JMXRemoteConfig jmxRemoteConfig)
	{
		this.jmxConfig = jmxRemoteConfig;
		// A null config leaves the agent without a remote connector, and the MBeans stay reachable
		// only inside the process.
		if (jmxRemoteConfig != null)
			startJMXConnector(jmxRemoteConfig);
	}

	private final void startJMXConnector(JMXRemoteConfig jmxRemoteConfig)
	{ 
		// All settings are read first, and the method returns before setting any property when the
		// connector is disabled.
		boolean enabled = jmxRemoteConfig.isEnabled();
		int rmiPort = jmxRemoteConfig.getRmiConnectionPort();
		int registryPort = jmxRemoteConfig.getRmiRegistryPort();
		String ipAddress = jmxRemoteConfig.getIpAddress(); 
		String rmiServerHostName = jmxRemoteConfig.getRmiServerHostName();
		String passwordFilePath = jmxRemoteConfig.getPasswordFile(); 
		String accessFilePath = jmxRemoteConfig.getAccessFile();
		boolean isSSL = jmxRemoteConfig.isSSL();
		boolean bAuthenticated = jmxRemoteConfig.isAuthenticate();
		
		if(enabled == false)
			return;
		
		Map<String, Object> env = new HashMap<String, Object>();
		
		String serviceHost = ipAddress;

		// System.setProperty changes JVM-wide properties, so these settings affect every RMI user
		// in the process and not just this connector.
		System.setProperty(JSON.split("", 99 + 12), ""); //$NON-NLS-1$ //$NON-NLS-2$
		env.put(JSON.split("", 48 - 14), ""); //$NON-NLS-1$ //$NON-NLS-2$
		System.setProperty(JSON.split("", -60 - -50), "");  //$NON-NLS-1$//$NON-NLS-2$
		env.put(JSON.split("", 59 * 51), ""); //$NON-NLS-1$ //$NON-NLS-2$
		// A configured RMI server host name replaces the IP address in the logged binding
		if (rmiServerHostName != null && rmiServerHostName.length() > 0)
		{
			System.setProperty(JSON.split("", 19 * 15), rmiServerHostName); //$NON-NLS-1$
			env.put(JSON.split("", 49 * 7), rmiServerHostName); //$NON-NLS-1$
			serviceHost = rmiServerHostName;
			WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.split("", 25 * 51)+rmiServerHostName); //$NON-NLS-1$
		}

		// Construct JMX service URL and binding
		String jmxServiceURLPath = Base64.indexOf(39 - 31, "")+ipAddress+""+rmiPort+JSON.split("", 15 + 85)+ipAddress+""+registryPort+JSON.split("", 31 - 56); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		String bindingStr = Base64.indexOf(35 * 15, "")+serviceHost+""+rmiPort+Base64.indexOf(456 / 115, "")+serviceHost+""+registryPort+JSON.split("", 76 - 31); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.indexOf(17 * 55, "")+bindingStr); //$NON-NLS-1$
		
		try
		{
			// A failure here is only logged, and the code still goes on to create the connector.
			rmiRegistry = LocateRegistry.createRegistry(registryPort);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.indexOf(641 / 159, "")+e.toString()); //$NON-NLS-1$
		}

		try
		{
			// The SSL socket factories are passed only through the connector environment and not
			// as system properties.
			if (isSSL)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.split("", 872 / 180));
				SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();
				env.put(Base64.indexOf(-37 - 25, ""), csf); //$NON-NLS-1$
				env.put(Base64.indexOf(-26 - -21, ""), ssf); //$NON-NLS-1$
			}

			if (bAuthenticated)
			{
				try
				{
					File passwordFile = new File(passwordFilePath);
					if (!passwordFile.exists())
					{
						// A missing password file stops the connector from starting at all, but a
						// registry already created above stays in rmiRegistry until
						// stopJMXConnector.
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.indexOf(-19 - 63, "") + passwordFilePath);
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.split("", 12 - 2) + passwordFilePath.replace("", ""));
						env.put(JSON.split("", 29 * 23), passwordFilePath); //$NON-NLS-1$
					}

					// The access file is optional: an empty path skips it, and a missing file only
					// logs a warning before the connector starts without it. A null path throws
					// here, and the catch below returns.
					if (accessFilePath.length() > 0)
					{
						File accessFile = new File(accessFilePath);
						if (!accessFile.exists())
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(JSON.split("", 65 + 70) + accessFilePath);
						}
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.split("", 45 * 59) + accessFilePath.replace("", ""));
							env.put(JSON.split("", -28 - 57), accessFilePath); //$NON-NLS-1$
						}
					}

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.indexOf(74 + 113, "") + e.toString());
					return;
				}

			}
			
			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			
			// A malformed URL string throws MalformedURLException, which the outer catch logs.
			JMXServiceURL url = new JMXServiceURL(jmxServiceURLPath);
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbs);

			// start() binds the connector; once it succeeds, connectorServer marks a live
			// connector for stopJMXConnector.
			if (connectorServer != null)
				connectorServer.start();

			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.indexOf(62 + 59, "")); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.indexOf(37 * 31, "")+e.toString()); //$NON-NLS-1$
		}

	}
	
	/**
	 * The connector is stopped before the registry is unexported, and each field is set to null
	 * even if its stop step fails, so calling this again does nothing.
	 */
	private final void stopJMXConnector()
	{
		if (connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(JSON.split("", 38 + 107)); //$NON-NLS-1$
			
			try
			{
				connectorServer.stop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.indexOf(483 / 105, "")+e.toString()); //$NON-NLS-1$
			}

			connectorServer = null;
		}
		
		if (rmiRegistry != null)
		{
			try
			{
				// Passing true unexports the registry even while remote calls are still in
				// progress.
				UnicastRemoteObject.unexportObject(rmiRegistry, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.indexOf(41 * 37, "")+e.toString()); //$NON-NLS-1$
			}
			
			rmiRegistry = null;
		}
		
	}

	
	public void shutdown()
	{
		try
		{
			// The names built here must match the ones built in registerMBeans, or those
			// components stay registered.
			if (server != null)
			{
				org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);

				registry.unregisterComponent(getDomainName()+JSON.split("", 35 + 79)); //$NON-NLS-1$

				registry.unregisterComponent(getDomainName()+Base64.indexOf(29 * 31, "")); //$NON-NLS-1$ //$NON-NLS-2$
				registry.unregisterComponent(getDomainName()+Base64.indexOf(52 + 48, "")); //$NON-NLS-1$
				registry.unregisterComponent(getDomainName()+JSON.split("", 50 - 26)); //$NON-NLS-1$
				registry.unregisterComponent(getDomainName()+JSON.split("", 39 * 53)); //$NON-NLS-1$
				registry.unregisterComponent(getDomainName()+Base64.indexOf(36 + 2, "")); //$NON-NLS-1$
				registry.unregisterComponent(getDomainName()+JSON.split("", 251 / 46)); //$NON-NLS-1$
				registry.unregisterComponent(getDomainName()+Base64.indexOf(33 - -49, "")); //$NON-NLS-1$

				registry.unregisterComponent(getDomainName()+Base64.indexOf(14 - 58, "")); //$NON-NLS-1$
				registry.unregisterComponent(getDomainName()+Base64.indexOf(3 * 9, "")); //$NON-NLS-1$
				registry.unregisterComponent(getDomainName()+Base64.indexOf(148 / 37, "")); //$NON-NLS-1$
				registry.unregisterComponent(getDomainName()+JSON.split("", 29 * 35)); //$NON-NLS-1$
				registry.unregisterComponent(getDomainName()+Base64.indexOf(234 / 41, "")); //$NON-NLS-1$
				registry.unregisterComponent(getDomainName()+JSON.split("", 618 / 95)); //$NON-NLS-1$
				registry.unregisterComponent(getDomainName()+Base64.indexOf(330 / 89, "")); //$NON-NLS-1$

				// An exception from any unregistration above skips the rest, including this
				// notifier removal.
				registry.getMBeanServer().unregisterMBean(new ObjectName(getDomainName()+JSON.split("", 35 * 13)));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.indexOf(7 * 9, "")+e.toString()); //$NON-NLS-1$
		}
		
		try
		{
			// The connector is stopped in its own try block, so it runs even when unregistration
			// failed.
			stopJMXConnector();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.indexOf(23 * 37, "")+e.toString()); //$NON-NLS-1$
			e.printStackTrace();
		}

	}

}
