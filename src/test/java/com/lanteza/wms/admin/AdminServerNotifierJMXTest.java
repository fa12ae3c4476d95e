/*
 * Registers the AdminServerNotifier singleton on the platform MBean server, listens to it, and
 * sends two connection licence-limit notifications built from proxy clients. Both must arrive in
 * send order, with the sent types, the registered name as source and consecutive sequence numbers.
 * Their messages must name the client's vhost, application, instance, IP and referrer only where
 * the client has them.
 */
package com.lanteza.wms.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.vhost.IVHost;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Test;

public class AdminServerNotifierJMXTest
{
	private final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
	private ObjectName name;

	/**
	 * The platform server outlives each test, so the name is unregistered afterwards; registering
	 * it again would otherwise fail.
	 */
	@After
	public void unregister() throws Exception
	{
		if (name != null && mbs.isRegistered(name))
			mbs.unregisterMBean(name);
	}

	// a client, its vhost, application and instance answering only the names a notification carries
	private static <T> T named(Class<T> iface, final Map<String, Object> answers)
	{
		// Any method whose name is not in the map answers null.
		return iface.cast(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method m, Object[] args)
			{
				return answers.get(m.getName());
			}
		}));
	}

	private static IClient client(boolean withApp)
	{
		Map<String, Object> c = new java.util.HashMap<String, Object>();
		c.put("getVHost", named(IVHost.class, java.util.Collections.<String, Object>singletonMap("getName", "vhostA")));
		// Without an application, the client answers null for getAppInstance and getApplication.
		if (withApp)
		{
			c.put("getAppInstance", named(IApplicationInstance.class, java.util.Collections.<String, Object>singletonMap("getName", "instB")));
			c.put("getApplication", named(IApplication.class, java.util.Collections.<String, Object>singletonMap("getName", "appC")));
		}
		c.put("getIp", "127.0.0.1");
		c.put("getReferrer", "refD");
		return named(IClient.class, c);
	}

	@Test(timeout = 20000)
	public void licenceLimitNotificationsReachAJMXListenerInOrder() throws Exception
	{
		name = new ObjectName("admintest:type=AdminServerNotifier");
		mbs.registerMBean(AdminServerNotifier.getInstance(), name);
		// The MBean info lists exactly one notification info entry.
		assertEquals(1, mbs.getMBeanInfo(name).getNotifications().length);

		// Notifications are collected in a queue and polled with a wait, so delivery on another
		// thread is still seen; each poll waits up to 5 seconds within the 20 second test limit.
		final BlockingQueue<Notification> received = new LinkedBlockingQueue<Notification>();
		mbs.addNotificationListener(name, new NotificationListener()
		{
			public void handleNotification(Notification n, Object handback)
			{
				received.add(n);
			}
		}, null, null);

		AdminServerNotifier.sendConnectionLicenseLimit(client(true), AdminServerNotifier.NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT);
		AdminServerNotifier.sendConnectionLicenseLimit(client(false), AdminServerNotifier.NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT);

		Notification first = received.poll(5, TimeUnit.SECONDS);
		Notification second = received.poll(5, TimeUnit.SECONDS);
		assertNotNull(first);
		assertNotNull(second);
		assertEquals(AdminServerNotifier.NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT, first.getType());
		assertEquals(AdminServerNotifier.NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT, second.getType());
		// The listener sees the registered ObjectName as the source.
		assertEquals(name, first.getSource());
		// The second notification's sequence number follows the first's by exactly one.
		assertEquals(first.getSequenceNumber() + 1, second.getSequenceNumber());
		for (String value : new String[] { "vhostA", "appC", "instB", "127.0.0.1", "refD" })
			assertTrue(value, first.getMessage().contains(value));
		// a client without an application instance names none
		assertTrue(second.getMessage().contains("vhostA") && second.getMessage().contains("127.0.0.1"));
		assertFalse(second.getMessage().contains("appC") || second.getMessage().contains("instB"));
	}
}
