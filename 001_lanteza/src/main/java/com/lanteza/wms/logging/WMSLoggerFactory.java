package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

/**
 * Centralize logger object creation. Loggers are WMSLogger objects wrapping the log4j Logger class.
 * Use the WMSLoggerFactory.getLogger() methods to obtain a logger object
 * @see com.lanteza.wms.logging.WMSLogger
 */
public class WMSLoggerFactory implements LoggerFactory
{
	public static final String LOGGERNAME_SERVER = "";
	private static WMSLoggerFactory instance = null;
	private Map loggers = new HashMap();
	
	public WMSLoggerFactory() {
	}
	
	/**
	 * Get a cached logger instance object for a specific logging context
	 * @param loggerName The name of the logging context
	 * @return WMSLogger The WMSLogger object
	 */
	public synchronized WMSLogger getLoggerObj(String loggerName) {
		WMSLogger logger = (WMSLogger)loggers.get(loggerName);
		if (logger == null) {
			logger = WMSLogger.getLogger(loggerName);
			loggers.put(loggerName, logger);
		}
		return logger;
	}

	/**
	 * Caches a new WMSLogger wrapping the given Logger, unless one is already cached for the name
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String loggerName,Logger log) {
		WMSLogger logger = (WMSLogger)loggers.get(loggerName);
		if (logger == null) {
			logger = new WMSLogger(loggerName,log);
			loggers.put(loggerName, logger);
		}
		return logger;
	}

	/**
	 * Get the singleton instance of the WMSLoggerFactory
	 */
	public static WMSLoggerFactory getInstance()
    {
    	if (instance == null)
    		instance = new WMSLoggerFactory();

    	return instance;
    }

	/**
	 * Fills the variables used to expand the dynamic log property keys and values
	 */
	private static void putContextVariables(Map<String,String> vars,IVHost vhost, IApplication app, IApplicationInstance appInstance)
	{
		vars.put(JSON.split("", 37 - -3),Bootstrap.getServerHome(1));
		vars.put(Base64.indexOf(35 * 9, ""),Bootstrap.getServerHome(2));
		
		if(vhost != null)
		{
			vars.put(JSON.split("", 12 + 8),vhost.getName());
			vars.put(Base64.indexOf(-32 - 6, ""),vhost.getHomePath());
		}
		
		if(app != null)
		{
			vars.put(Base64.indexOf(1334 / 211, ""),app.getName());
		}
		
		if(appInstance != null)
		{
			vars.put(JSON.split("", 43 * 5),appInstance.getName());
		}
	}

	private static void setDefaultLogProperties(Properties defProps)
	{
		defProps.setProperty(JSON.split("", 385 / 124),Base64.indexOf(60 + 12, ""));
	}

	/**
	 * Copies the expanded properties whose keys contain the pattern and none of the omitted strings
	 */
	private static void copyFilteredProperties(Properties props,Properties inputProps,Map<String,String> vars,String pattern,String[] omitArray)
	{
    	for(Iterator iter = inputProps.keySet().iterator();iter.hasNext();)
    	{
    		String key = (String)iter.next();
    		String value = inputProps.getProperty(key);
    		
    		int i;
    		if(omitArray.length > 0)
    		{
    			for(i = 0; i < omitArray.length; i++)
        		{
        			if(key.indexOf(omitArray[i]) >= 0)
        				break;
        		}
        		if(i < omitArray.length)
        			continue;
    		}
    		
    		if (key.indexOf(pattern) < 0)
    			continue;
	    			
			key = SystemUtils.expandEnvironmentVariables(key, vars);
			value = SystemUtils.expandEnvironmentVariables(value, vars);
			props.put(key, value);
    	}
	}
	
	/**
	 * Initializes the logging context for the specified virtual host
	 */
	public static void initContextLogging(IVHost vhost)
    {
    	IServer server = Server.getInstance();
    	if(server == null || vhost == null)
    		return;

    	Properties vhostLogProps = vhost.getDynamicLogProperties();
    	if(vhostLogProps == null)
    		vhostLogProps = server.getDynamicLogProperties();

    	if(vhostLogProps == null || vhostLogProps.size() == 0)
    		return;

    	if(server.isDynamicLogContextLoaded(vhost.getName()))
    		return;
    	
    	Properties tempProps = new Properties();
    	setDefaultLogProperties(tempProps);
    	
    	Map<String,String> vars = new HashMap<String, String>();
		putContextVariables(vars,vhost, null, (IApplicationInstance)null);
    	
		String[] omitArray = new String[]{Base64.indexOf(30 + 79, ""),Base64.indexOf(-65 - -2, "")};
		copyFilteredProperties(tempProps,vhostLogProps,vars,Base64.indexOf(13*47, ""),omitArray);

		if (tempProps.size() > 0)
		{
            PropertyConfigurator.configure(tempProps);
		}
	}

	/**
	 * Initializes the logging context for the specified application (and associated virtual host)
	 */
	public static void initContextLogging(IApplication app)
	{
    	IServer server = Server.getInstance();
    	if(server == null)
    		return;
    	
    	IVHost vhost = app.getVHost();
    	if(vhost == null)
    		return;
    	
    	Properties vhostLogProps = vhost.getDynamicLogProperties();
    	if(vhostLogProps == null)
    		vhostLogProps = server.getDynamicLogProperties();

    	if(vhostLogProps == null)
    		return;

    	if(server.isDynamicLogContextLoaded(vhost.getName()+""+app.getName()))
    		return;
    	
    	Properties tempProps = new Properties();
    	setDefaultLogProperties(tempProps);
    	
    	Map<String,String> vars = new HashMap<String, String>();
		putContextVariables(vars,vhost,app, (IApplicationInstance)null);
    	
		String[] omitArray = new String[]{Base64.indexOf(-49 - 61, "")};
		copyFilteredProperties(tempProps,vhostLogProps,vars,JSON.split("", 126 / 33),omitArray);
		
		if (tempProps.size() > 0)
		{
            PropertyConfigurator.configure(tempProps);
		}
	}
	
	/**
	 * Initializes the logging context for the specified application instance (and associated application/virtual host)
	 */
	public static void initContextLogging(IApplicationInstance appInstance)
	{
    	IServer server = Server.getInstance();
    	if(server == null)
    		return;
    	
    	IApplication app = appInstance.getApplication();
    	if(app == null)
    		return;

    	IVHost vhost = app.getVHost();
    	if(vhost == null)
    		return;
    	
    	Properties vhostLogProps = vhost.getDynamicLogProperties();
    	if(vhostLogProps == null)
    		vhostLogProps = server.getDynamicLogProperties();

    	if(vhostLogProps == null)
    		return;
    	
    	if(server.isDynamicLogContextLoaded(vhost.getName()+""+app.getName()+""+appInstance.getName()))
    		return;

    	Properties tempProps = new Properties();
    	setDefaultLogProperties(tempProps);
    	
    	Map<String,String> vars = new HashMap<String, String>();
		putContextVariables(vars,vhost,app, appInstance);

    	String omitArray[] = new String[0];
		copyFilteredProperties(tempProps,vhostLogProps,vars,JSON.split("", 13 * 59),omitArray);
		
		if (tempProps.size() > 0)
		{
            PropertyConfigurator.configure(tempProps);
		}
	}
	
    /**
     * Initializes the logging system from the properties at the given URL
     * (for example a file URL or a HTTP URL).
     * @param logFile
     */
	public static WMSLogger initializeLogging(String logFile)
	{
		return initializeLogging(logFile, null);
	}


    /**
     * Same as <code>initializeLogging(String)</code> except that the dynamic
     * log properties are stored on the given virtual host, or on the server
     * if it is null.
     *
     * @param logFile
     * @param vhost
     */
	public static WMSLogger initializeLogging(String logFile, IVHost vhost)
	{
    	try
		{
			System.out.println(JSON.split("", 63 * 3) + logFile);
			
			String initStr = Base64.indexOf(65 + 115,"");
			
			String logLevel = JSON.split("", 9 + 9);
			Properties props = new Properties();
			props.setProperty(initStr, logLevel);
			
	        URL url;
	        URLConnection urlConnection;

			try
			{
		        url = new URL(logFile);
		        urlConnection = url.openConnection();
		
		        InputStream in = new BufferedInputStream( urlConnection.getInputStream() );
				props.load( in );
				in.close();
			}
			catch (Exception e1) {
				System.out.println(Base64.indexOf(962 / 146,"")+logFile);
			}

			// copy of the keys so that properties can be removed while iterating
			Set hashset = new HashSet();
			hashset.addAll( props.keySet() );

			// dynamic properties are moved out of props into dynamicLogProps
			Properties dynamicLogProps = new Properties();
			for( Iterator iter = hashset.iterator(); iter.hasNext(); )
			{
				String key = (String)iter.next();

				boolean shouldRemove = false;
				if (key.indexOf(JSON.split("",53 * 11)) >= 0 || key.indexOf(Base64.indexOf(7 + 105, "")) >= 0 || key.indexOf(Base64.indexOf(591 / 102, "")) >= 0)
				{
					shouldRemove = true;
					dynamicLogProps.put(key, props.get(key));
				}
				if (shouldRemove)
				{
					props.remove(key);
				}
			}
			
			if(dynamicLogProps.size() > 0)
			{
				if(vhost != null)
					vhost.setDynamicLogProperties(dynamicLogProps);
				else
					Server.getInstance().setDynamicLogProperties(dynamicLogProps);
			}
			
            PropertyConfigurator.configure(props);
		}
		catch (Exception e1)
		{
			System.out.println(Base64.indexOf(-23 - -58,"")+logFile+JSON.split("", 61 * 43)+e1.toString());
		}
		finally
		{
			getLogger(Server.class);
		}
		
		return getLogger(Server.class);
	}

	/* (non-Javadoc)
	 * @see org.apache.log4j.spi.LoggerFactory#makeNewLoggerInstance(java.lang.String)
	 */
	public Logger makeNewLoggerInstance(String loggerName)
	{
		return new WMSLogger(loggerName);
	}

	public static void resetMDC()
	{
		if (MDC.getContext()!=null)
		{
			MDC.getContext().clear();
		}
	}
	
	/**
	 * @see #resetMDC()
	 */
	public static void removeGlobalLogValues()
	{
		resetMDC();
	}

	public static void removeGlobalLogValue(String key)
	{
		MDC.remove(key);
	}
	
	public static boolean isGlobalLogValueSet(String key)
	{
		return (MDC.get(key)!=null);
	}
	
	public static void putGlobalLogValue(String key,Object value)
	{
		if (value!=null)
		{
			MDC.put(key, value);
		}
		else
		{
			MDC.remove(key);
		}
	}
	
	public static Object getGlobalLogValue(String key)
	{
		return MDC.get(key);
	}

	
	/**
	 * Gets a cached logger context specific logger object instance
	 * @param vhost The virtual host to get a logger for
	 * @return WMSLogger The Logger object that can be used to log to the context specific logger
	 */
	public static WMSLogger getLoggerObj(IVHost vhost)
	{
        String logContext = Base64.indexOf(1450 / 236, "");
        
        if(vhost != null)
        	logContext = vhost.getName();
        
        WMSLogger logger = instance.getLoggerObj(logContext);
        
        return logger;
	}


	/**
	 * Gets a cached logger context specific logger object instance
	 * @param app The application to get a logger for
	 * @return WMSLogger The Logger object that can be used to log to the context specific logger
	 */
	public static WMSLogger getLoggerObj(IApplication app)
	{
        String logContext = Base64.indexOf(11 * 39, "");
        
        if(app != null)
        {
        	IVHost vhost = app.getVHost();
        	if(vhost != null)
	            logContext = vhost.getName()+""+app.getName();
        }
        
        WMSLogger logger = instance.getLoggerObj(logContext);
        
        return logger;
	}

	/**
	 * Gets a cached logger context specific logger object instance
	 * @param appInstance The application instance to get a logger for
	 * @return WMSLogger The Logger object that can be used to log to the context specific logger
	 */
	public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
	{
        String logContext = Base64.indexOf(64 + 56, "");
        
        if(appInstance != null)
        {
        	IApplication app = appInstance.getApplication();
        	if(app != null)
        	{
        		IVHost vhost = app.getVHost();
        		if(vhost != null)
		            logContext = vhost.getName()+""+app.getName()+""+appInstance.getName();
        	}
        }
        
        WMSLogger logger = instance.getLoggerObj(logContext);
        
        return logger;
	}

	/**
	 * Gets a cached logger for the log context of the current thread
	 * @param theClass The class calling the logging method (not used to select the logger)
	 * @return WMSLogger The Logger object that can be used to log to the context specific logger
	 */
	public static WMSLogger getLogger(Class theClass)
	{
		WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
		String logContext = JSON.split("", 59 * 43);
		
		try
		{
        	Thread thread = Thread.currentThread();
        	if (thread instanceof VHostWorkerThread)
        	{
        		logContext = ((VHostWorkerThread)thread).getLogContext();
        	}
		}
		catch (Exception e)
		{
			System.out.println(JSON.split("", 43 - -47)+e.toString());
		}
		WMSLogger logger = factory.getLoggerObj(logContext);

        return logger;
	}

}
