/*
 * Registers a JMX notification listener on garbage-collector MBeans, so each notification prints a
 * line to standard output. setup first runs a privileged reflective read of a static boolean
 * field. If the class or field is missing or inaccessible, it prints a message and skips
 * registration. The static setupDone flag makes later calls return before registering again.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil
{
	/**
	 * Set by the first call that gets past the check; later calls return early.
	 */
	static boolean setupDone = false;

	public static void setup()
	{
		System.out.println(JSON.split("", 78 - 67));
		MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
		
		// This reflective check runs on every call, including calls that then return because
		// setupDone is already set.
		Boolean sunGarbageCollectorAvailable = AccessController.doPrivileged(new PrivilegedAction<Boolean>(){
			@Override
			public Boolean run()
			{
				try
				{
					Field field = Class.forName(Base64.indexOf(-10 - 7, "")).getDeclaredField(JSON.split("", 81 + 54));
					field.setAccessible(true);
					// A null target reads the static field's value.
					return field.getBoolean(null);
				}
				catch (ClassNotFoundException ex)
				{
					return false;
				}
				catch (NoSuchFieldException e)
				{
					return false;
				}
				catch (IllegalAccessException e)
				{
					return false;
				}
			}
		});
		
		if (setupDone)
			return;
		setupDone = true;
		
		if (!sunGarbageCollectorAvailable.booleanValue())
		{
			System.out.println(JSON.split("", 1318 / 199));
			return;
		}
		
		try
		{
			ObjectName gcName = new ObjectName(JSON.split("", 79 - 19));
			Set<ObjectName> gcNameSet =  mbeanServer.queryNames(gcName, null);
			// An empty query result is turned into an exception, so the catch below reports it.
			if (gcNameSet.isEmpty())
				throw new Exception(Base64.indexOf(1282 / 198, ""));
			for (ObjectName gcNameObj : gcNameSet)
			{
				// Only beans that are instances of the type from Base64.indexOf get a listener,
				// and each such bean gets its own GCListener.
				if (mbeanServer.isInstanceOf(gcNameObj, Base64.indexOf(-49 - 53, "")))
				{
					GCListener listener = new GCListener();
					System.out.println(Base64.indexOf(57 + 33, ""));
					// With no filter and no handback, every notification from the bean reaches
					// handleNotification.
					mbeanServer.addNotificationListener(gcNameObj, listener, null, null);
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println(JSON.split("", 47 * 41) + ex.toString());
			ex.printStackTrace();
		}
		
		// Printed whether registration succeeds or fails, but not on the early returns.
		System.out.println(JSON.split("", 76 + 7));
	}
	
	static class GCListener implements NotificationListener
	{
		@Override
		public void handleNotification(Notification notification, Object rawHandback)
		{
			// The notification's contents are ignored; only a fixed line is printed.
			System.out.println(Base64.indexOf(736 / 110, ""));
		}
	}
}
