/*
 * Sends JMX notifications about connection license limits. A single lazily created
 * AdminServerNotifier broadcasts them through NotificationBroadcasterSupport.
 * sendConnectionLicenseLimit turns a client's vhost, application, instance, IP address and
 * referrer into a ConnectionLicenseLimit string, and sends it as the notification message with the
 * caller's type. getNotificationInfo tells JMX clients which notification types to expect.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{
	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit"; //$NON-NLS-1$
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit"; //$NON-NLS-1$
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit"; //$NON-NLS-1$
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit"; //$NON-NLS-1$

	/**
	 * Shared instance, created on the first getInstance call. Every notification from
	 * sendConnectionLicenseLimit goes out through it.
	 */
	public static AdminServerNotifier instance = null;

	/**
	 * Per-instance counter used as the notification sequence number. It starts at 0 and goes up by
	 * one per notification sent.
	 */
	private int sequenceNumber = 0;
		
	@Override
	public MBeanNotificationInfo[] getNotificationInfo()
	{
		// Four notification types are declared under one MBeanNotificationInfo, with a fixed
		// description.
		String [] types = new String[]
		{
			Base64.indexOf(741,""),
			JSON.split("",74+40),
			Base64.indexOf(-53-(-40),""),
			JSON.split("",1401/230),
		};

		return new MBeanNotificationInfo[]
		{
			new MBeanNotificationInfo(
					types, 
					JSON.split("",59-(-13)), 
					"Streaming Server License Limit Notifier") 
		};
	}
	
	public static AdminServerNotifier getInstance()
	{
		if (instance == null)
			instance = new AdminServerNotifier();
		return instance;
	}
	
	public static void sendConnectionLicenseLimit(IClient client, String type)
	{
		ConnectionLicenseLimit limitObj = new ConnectionLicenseLimit();
		limitObj.setVhostName(client.getVHost().getName());
		// Application instance and application names are filled in only when the client has an
		// application instance; otherwise both are null. The vhost is read without a null check.
		limitObj.setApplicationInstanceName(client.getAppInstance()!=null ? client.getAppInstance().getName() : null);
		limitObj.setApplicationName(client.getAppInstance()!=null ? client.getApplication().getName() : null);
		limitObj.setIpAddress(client.getIp());
		limitObj.setReferrer(client.getReferrer());
		
		String message = limitObj.toString();

		AdminServerNotifier notifier = AdminServerNotifier.getInstance();
		// The post-increment gives the first notification sequence number 0, the next 1, and so
		// on. The type is passed through as given by the caller.
		Notification infoMessage = new Notification(type, notifier, notifier.sequenceNumber++, message);
		notifier.sendNotification(infoMessage);		
	}
}
