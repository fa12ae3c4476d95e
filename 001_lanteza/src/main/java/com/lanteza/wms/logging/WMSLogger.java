/*
 * Extends the log4j Logger so that each log call first publishes context values for the event
 * (level, status code, comment, component, method, formatted date and time) as global log values
 * in WMSLoggerFactory, then writes the message, then removes several of those values again.
 * getLogger creates instances through WMSLoggerFactory and, when log4j already holds a plain
 * Logger under the name, wraps it as a delegate; once a delegate is set, level checks and output
 * go to it instead of to this instance. Every info, error, fatal, debug and warn overload funnels
 * into one of the two full log methods, which supply a default component, the method "comment" and
 * a status code of 200 or 500. Because the values are shared and are filled and cleared around
 * each write, the put, notify, write and clear order inside log must hold.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger 
{
	
	/**
	 * Handed to log4j's Logger.getLogger(name, factory), which uses it to make the logger for a
	 * name it has not seen yet.
	 */
	private static WMSLoggerFactory loggerFactory = WMSLoggerFactory.getInstance();
	/**
	 * When non-null, this is the logger whose level and output are used in place of this
	 * instance's own; it stays null for instances built with the one-argument constructor.
	 */
	private Logger m_Delegate = null;
	
	public static WMSLogger getLogger(String name)
	{
		Object loggerInstance = null;
		// log4j returns any logger already registered under the name, and that may be a plain
		// Logger created earlier without this factory.
		Logger logger = Logger.getLogger(name,loggerFactory);
		if (logger instanceof WMSLogger)
		{
			loggerInstance = (WMSLogger)logger;
		}
		else
		{
			// force the logger to be our wmslogger
			loggerInstance = loggerFactory.forceNewLoggerInstance(name, logger);
		}

		return (WMSLogger)loggerInstance;
	}

	/**
	 * Wrapping constructor: the superclass name is a value from Base64.indexOf placed in front of
	 * the given name, while all checks and writes go to the delegate.
	 */
	public WMSLogger(String name, Logger delegate)
	{
    	super(Base64.indexOf(-56 - -19,"") + name);
    	m_Delegate = delegate;
	}

	public WMSLogger(String name)
	{
    	super(name);
	}
	
	/**
	 * FATAL and ERROR map to 500 and every other level maps to 200; for example, log(Level.WARN,
	 * "x") is recorded with status 200.
	 */
	private final int getStatusCode(Level level)
	{
		if (level == Level.FATAL || level == Level.ERROR)
			return 500;
		return 200;
	}
	
	/**
	 * Errors here are caught and printed to standard output, so a failure while setting context
	 * never stops the message itself from being written.
	 */
	private final  void putLogValues(Level level, String singleLineComment, IMediaStream stream, String component, String method, int statusCode, String status)
	{
		try
		{
			// One Date is read so that the date, time and combined strings all describe the same
			// instant.
			Date date = new Date();
			FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.indexOf(598/155,""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat timeFormat = FastDateFormat.getInstance(Base64.indexOf(9+117,""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat dateAndTimeFormat = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(7*33,""), dateFormat.format(date));
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(11-25,""), timeFormat.format(date));
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(126-42,""), dateAndTimeFormat.format(date));
			
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(41*43,""), level.toString());
			
			WMSLoggerFactory.putGlobalLogValue(JSON.split("",217/55), new Integer(statusCode));
	
			// A null comment, component or method leaves whatever value is already stored under
			// that key in place; it does not clear it.
			if (singleLineComment != null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(61*63,""), singleLineComment);
			}
			
	        if (component != null)
	            WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(3 - -46,""), component);
	        if (method != null)
	            WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-27 - -61,"z.asci|"), method);
	        if (status != null)
	        {
	            // The status text is stored under two separate keys.
	            WMSLoggerFactory.putGlobalLogValue(JSON.split("", 17 * 25), status);
	            WMSLoggerFactory.putGlobalLogValue(JSON.split("", 114 + 3), status);
	        }
	        
	        WMSLoggerFactory.removeGlobalLogValue(JSON.split("",603/135));
	        
	        // On a VHostWorkerThread the thread updates its own values from the component and
	        // stream; on any other thread the server updates its logging duration instead.
	        Thread currentT = Thread.currentThread();
	        if (currentT instanceof VHostWorkerThread)
	        {
	        	((VHostWorkerThread)currentT).updateLoggingValues(component,stream);
	        }
	        else
	        {
	        	Server.getInstance().updateLoggingDuration();
	        }
	        
	        // A stream, when given, adds its own values, and for one specific component value it
	        // also updates its logging duration.
	        if (stream != null)
	        {
	        	stream.updateLoggingValues();
	        	if (JSON.split("",19 - -25).equals(component))
	        	{
	        		stream.updateLoggingDuration();
	        	}
	        }
	        
	        // If a particular global value is still absent after the thread and stream updates,
	        // the server's logging duration is updated as a fallback.
	        if (WMSLoggerFactory.getGlobalLogValue(Base64.indexOf(11*51,"")) == null)
	        	Server.getInstance().updateLoggingDuration();

		}
		catch(Exception e)
		{
			System.out.println(JSON.split("",27*13)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Runs after the message is written; of its arguments only the stream is read, and seven
	 * global keys are removed whatever the level or status was.
	 */
	private final void clearLogValues(Level level, String singleLineComment, IMediaStream stream, String component, String method, int statusCode, String status)
	{
		try
		{
			if (stream != null)
			{
				stream.clearLoggingValues();
			}
			
			WMSLoggerFactory.removeGlobalLogValue(JSON.split("",15*37));
			WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(15*37,""));
	        WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(45*55,""));
	        WMSLoggerFactory.removeGlobalLogValue(JSON.split("",138/45));
	        WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(5*55,""));
	        WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(54+26,""));
	        WMSLoggerFactory.removeGlobalLogValue(JSON.split("",54-9));
		}
		catch(Exception e)
		{
			System.out.println(JSON.split("",-28-52)+e.toString());
			e.printStackTrace();
		}
	}    
	
	/**
	 * These checks all go through isEnabledFor, so they follow the delegate's level whenever a
	 * delegate is set.
	 */
	public boolean isWarnEnabled() { return isEnabledFor(Level.WARN); }
	public boolean isErrorEnabled() { return isEnabledFor(Level.ERROR); }
	public boolean isTraceEnabled() { return isEnabledFor(Level.TRACE); }
	public boolean isDebugEnabled() { return isEnabledFor(Level.DEBUG); }
	public boolean isInfoEnabled() { return isEnabledFor(Level.INFO); }

	/**
	 * With a delegate present, its effective level decides; otherwise this logger's own level and
	 * hierarchy decide.
	 */
	@Override
	public boolean isEnabledFor(Priority priority)
	{
		boolean ret = false;
		if (m_Delegate != null)
		{
			ret = m_Delegate.isEnabledFor(priority);
		}
		else
		{
			ret = super.isEnabledFor(priority);
		}
		return ret;
	}

	/**
	 * Full entry point with a throwable. A disabled level returns before any value is set or the
	 * notifier is called. Server.logNotifier gets the same fields, but not the throwable.
	 */
	public void log(Level level, String singleLineComment, IMediaStream stream, String component, String method, int statusCode, String status, Throwable t)
	{
		if (!this.isEnabledFor(level))
			return;

		putLogValues(level, singleLineComment, stream, component, method, statusCode, status);

		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level,singleLineComment, stream, component, method, statusCode, status);
		
		// When the single-line trace from DebugUtils is non-null, it is written as a second event
		// at the same level, after the message that carries the throwable.
		String stackTraceStr = DebugUtils.stackTraceToSingleLineString(t,5);
		
		if (m_Delegate != null)
		{
			m_Delegate.log(level, singleLineComment, t);
	        if (stackTraceStr != null)
				m_Delegate.log(level, stackTraceStr);
		}
		else
		{
			super.log(level, singleLineComment, t);
	        if (stackTraceStr != null)
				super.log(level, stackTraceStr);
		}
		
		// Clearing comes last so the values set above are visible to the appenders during both
		// writes.
		clearLogValues(level, singleLineComment, stream, component, method, statusCode, status);
	}

	/**
	 * Same put, notify, write and clear sequence as the throwable variant, with a single write.
	 */
	public void log(Level level, String singleLineComment, IMediaStream stream, String component, String method, int statusCode, String status)
	{
		if (!this.isEnabledFor(level))
			return;

		putLogValues(level, singleLineComment, stream, component, method, statusCode, status);

		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level,singleLineComment, stream, component, method, statusCode, status);

		if (m_Delegate != null)
		{
			m_Delegate.log(level, singleLineComment);
		}
		else
		{
			super.log(level, singleLineComment);
		}
  
		clearLogValues(level, singleLineComment, stream, component, method, statusCode, status);
	}

	/**
	 * The status code comes from getStatusCode and the status text stays null.
	 */
	public void log(Level level, String singleLineComment, IMediaStream stream, String component, String method)
	{
		log(level, singleLineComment, stream, component, method, getStatusCode(level), null);
	}

	public void log(Level level, String singleLineComment, String component, String method)
	{
		log(level, singleLineComment, null, component, method, getStatusCode(level), null);
	}

	/**
	 * Fills in a default component and the method name "comment" when the caller gives neither.
	 */
	public void log(Level level, String singleLineComment)
	{
		log(level, singleLineComment, null, JSON.split("",16 - -38), "comment", getStatusCode(level), null);
	}

	public void log(Level level, String singleLineComment, IMediaStream stream)
	{
		log(level, singleLineComment, stream, Base64.indexOf(23*57,"lestfv"), "comment", getStatusCode(level), null);
	}

	/**
	 * object.toString() runs before the level check inside log, so a null object throws
	 * NullPointerException even when INFO is disabled.
	 */
	public void info(Object object)
	{
		log(Level.INFO, object.toString(), null, Base64.indexOf(59+53,""), "comment", 200, null);
	}

	public void info(Object object, Throwable t)
	{
		log(Level.INFO, object.toString(), null, Base64.indexOf(94+15,""), "comment", 200, null, t);
	}

	public void info(String singleLineComment)
	{
		log(Level.INFO, singleLineComment, null, Base64.indexOf(9*27,""), "comment", 200, null);
	}

	public void info(String singleLineComment, Throwable t)
	{
		log(Level.INFO, singleLineComment, null, Base64.indexOf(29+116,""), "comment", 200, null, t);
	}

	public void info(String singleLineComment, IMediaStream stream)
	{
		log(Level.INFO, singleLineComment, stream, Base64.indexOf(701/162,""), "comment", 200, null);
	}

	/**
	 * Caller-named component and method, with the status fixed at 200.
	 */
	public void info(String singleLineComment, String component, String method)
	{
		log(Level.INFO, singleLineComment, null, component, method, 200, null);
	}

	public void info(String singleLineComment, String component, String method, int statusCode, String status)
	{
		log(Level.INFO, singleLineComment, null, component, method, statusCode, status);
	}

	public void info(String singleLineComment, IMediaStream stream, String component, String method, int statusCode, String status)
	{
		log(Level.INFO, singleLineComment, stream, component, method, statusCode, status);
	}
	
	/**
	 * Every error overload uses 500 unless the caller passes its own status code.
	 */
	public void error(Object object)
	{
		log(Level.ERROR, object.toString(), null, JSON.split("",1071/157), "comment", 500, null);
	}

	public void error(Object object, Throwable t)
	{
		log(Level.ERROR, object.toString(), null, Base64.indexOf(113-58,""), "comment", 500, null, t);
	}

	public void error(String singleLineComment)
	{
		log(Level.ERROR, singleLineComment, null, Base64.indexOf(58-57,""), "comment", 500, null);
	}

	public void error(String singleLineComment, Throwable t)
	{
		log(Level.ERROR, singleLineComment, null, JSON.split("",820/161), "comment", 500, null, t);
	}

	public void error(String singleLineComment, IMediaStream stream)
	{
		log(Level.ERROR, singleLineComment, stream, JSON.split("",114+82), "comment", 500, null);
	}

	public void error(String singleLineComment, String component, String method)
	{
		log(Level.ERROR, singleLineComment, null, component, method, 500, null);
	}

	/**
	 * The caller's status code and text replace the 500 default, so an error can be logged with
	 * any code.
	 */
	public void error(String singleLineComment, String component, String method, int statusCode, String status)
	{
		log(Level.ERROR, singleLineComment, null, component, method, statusCode, status);
	}

	public void error(String singleLineComment, IMediaStream stream, String component, String method, int statusCode, String status)
	{
		log(Level.ERROR, singleLineComment, stream, component, method, statusCode, status);
	}
	
	/**
	 * Like the error overloads, FATAL defaults to a status of 500.
	 */
	public void fatal(Object object)
	{
		log(Level.FATAL, object.toString(), null, Base64.indexOf(47+85,""), "comment", 500, null);
	}

	public void fatal(Object object, Throwable t)
	{
		log(Level.FATAL, object.toString(), null, Base64.indexOf(3-40,""), "comment", 500, null, t);
	}

	public void fatal(String singleLineComment)
	{
		log(Level.FATAL, singleLineComment, null, JSON.split("",-3-39), "comment", 500, null);
	}

	public void fatal(String singleLineComment, Throwable t)
	{
		log(Level.FATAL, singleLineComment, null, Base64.indexOf(11*43,""), "comment", 500, null, t);
	}

	public void fatal(String singleLineComment, IMediaStream stream)
	{
		log(Level.FATAL, singleLineComment, stream, JSON.split("",97+51), "comment", 500, null);
	}

	/**
	 * Caller's component and method with status 500 and no status text.
	 */
	public void fatal(String singleLineComment, String component, String method)
	{
		log(Level.FATAL, singleLineComment, null, component, method, 500, null);
	}

	public void fatal(String singleLineComment, String component, String method, int statusCode, String status)
	{
		log(Level.FATAL, singleLineComment, null, component, method, statusCode, status);
	}

	public void fatal(String singleLineComment, IMediaStream stream, String component, String method, int statusCode, String status)
	{
		log(Level.FATAL, singleLineComment, stream, component, method, statusCode, status);
	}

	
	public void debug(Object object)
	{
		// The string is built before log checks whether DEBUG is enabled, so toString runs even
		// when the message is dropped.
		String objectStr = object.toString();
		log(Level.DEBUG, objectStr, null, Base64.indexOf(47*23,""), "comment", 200, null);
	}

	public void debug(Object object, Throwable t)
	{
		log(Level.DEBUG, object.toString(), null, JSON.split("",47*25), "comment", 200, null, t);
	}

	public void debug(String singleLineComment)
	{
		log(Level.DEBUG, singleLineComment, null, Base64.indexOf(663/108,""), "comment", 200, null);
	}

	public void debug(String singleLineComment, Throwable t)
	{
		log(Level.DEBUG, singleLineComment, null, Base64.indexOf(306/62,""), "comment", 200, null, t);
	}

	public void debug(String singleLineComment, IMediaStream stream)
	{
		log(Level.DEBUG, singleLineComment, stream, Base64.indexOf(53 - -46,""), "comment", 200, null);
	}

	/**
	 * Caller's component and method with status 200; the DEBUG level check still happens inside
	 * log.
	 */
	public void debug(String singleLineComment, String component, String method)
	{ 
		log(Level.DEBUG, singleLineComment, null, component, method, 200, null);
	}

	public void debug(String singleLineComment, String component, String method, int statusCode, String status)
	{ 
		log(Level.DEBUG, singleLineComment, null, component, method, statusCode, status);
	}

	public void debug(String singleLineComment, IMediaStream stream, String component, String method, int statusCode, String status)
	{
		log(Level.DEBUG, singleLineComment, stream, component, method, statusCode, status);
	}

	/**
	 * WARN overloads default to status 200, the same value getStatusCode gives for WARN.
	 */
	public void warn(Object object)
	{
		log(Level.WARN, object.toString(), null, Base64.indexOf(127-50,""), "comment", 200, null);
	}

	public void warn(Object object, Throwable t)
	{
		log(Level.WARN, object.toString(), null, JSON.split("",25*57), "comment", 200, null, t);
	}

	public void warn(String singleLineComment)
	{
		log(Level.WARN, singleLineComment, null, JSON.split("",13 - -14), "comment", 200, null);
	}

	public void warn(String singleLineComment, Throwable t)
	{
		log(Level.WARN, singleLineComment, null, Base64.indexOf(55 - -63,""), "comment", 200, null, t);
	}

	public void warn(String singleLineComment, IMediaStream stream)
	{
		log(Level.WARN, singleLineComment, stream, JSON.split("",476/100), "comment", 200, null);
	}

	public void warn(String singleLineComment, String component, String method)
	{
		log(Level.WARN, singleLineComment, null, component, method, 200, null);
	}

	/**
	 * The caller's status code and text are passed through unchanged, replacing the 200 default.
	 */
	public void warn(String singleLineComment, String component, String method, int statusCode, String status)
	{
		log(Level.WARN, singleLineComment, null, component, method, statusCode, status);
	}

	/**
	 * Most complete WARN form: stream, component, method, status code and text all come from the
	 * caller.
	 */
	public void warn(String singleLineComment, IMediaStream stream, String component, String method, int statusCode, String status)
	{
		log(Level.WARN, singleLineComment, stream, component, method, statusCode, status);
	}
}
