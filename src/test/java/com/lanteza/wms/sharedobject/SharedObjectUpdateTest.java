/*
 * Checks the updates a shared object sends to a client. A proxy IVHost answers every call with
 * false, zero or null by return type, and a Client joins a SharedObject registered in a
 * SharedObjects map. The RTMP bytes that getClientUpdates queues must match a hex dump, and a
 * second call must queue nothing. A second test adds a client to an object never put in any map.
 */
package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class SharedObjectUpdateTest
{
	private static byte[] hex(String str)
	{
		// Spaces only group the bytes; each pair of hex digits becomes one byte.
		str = str.replace(" ", "");
		byte[] b = new byte[str.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private static IVHost vhost()
	{
		return (IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class[]{IVHost.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				Class<?> type = method.getReturnType();
				// A proxy must return a non-null value for a primitive return type, or unboxing
				// throws, so primitives get false or zero.
				if (type == boolean.class)
					return false;
				if (type.isPrimitive() && type != void.class)
					return type == long.class ? (Object)0L : type == double.class ? (Object)0.0 : type == float.class ? (Object)0f : (Object)0;
				return null;
			}
		});
	}

	@Test
	public void connectedClientGetsInitialUpdateWithSlotsThenNothingNew()
	{
		Client client = new Client(vhost(), 5);
		SharedObjects sharedObjects = new SharedObjects(false);
		SharedObject so = new SharedObject("room", false, null);
		sharedObjects.put("room", so);
		so.addClient(client);
		so.setProperty("topic", "news");

		so.getClientUpdates(client);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header's length field 00002f is 47, the byte count of the body that follows it.
		client.getRespFunctions().output(out, 4096);

		// RTMP message type 19 on chunk stream 3: name "room", version 1, then use-success (11),
		// clear (8) and change (4) of slot "topic" = "news"
		assertArrayEquals(hex("03 000000 00002f 13 00000000"
			+ "0004 726f6f6d 00000001 00000020 00000000"
			+ "0b 00000000 08 00000000"
			+ "04 0000000e 0005 746f706963 02 0004 6e657773"), out.toByteArray());

		// A second call finds no new change for this client, so nothing is pending.
		so.getClientUpdates(client);
		assertFalse(client.getRespFunctions().isPending());
	}

	@Test
	public void clientJoinsAnObjectThatHasNoParentYet()
	{
		Client client = new Client(vhost(), 6);
		SharedObject so = new SharedObject("lobby", false, null);
		// The object has no parent map, and joining must still register the client.
		so.addClient(client);
		assertTrue(so.isClient(client));
	}
}
