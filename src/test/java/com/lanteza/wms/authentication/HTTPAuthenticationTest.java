/*
 * Feeds the Basic and the Digest HTTP providers a request without credentials. Each must refuse
 * it, set response code 401 and set a header, taken as its challenge. The response is a proxy that
 * records only setResponseCode and setHeader calls into a map.
 */
package com.lanteza.wms.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class HTTPAuthenticationTest
{
	private static IHTTPRequest request(final String authorization)
	{
		return (IHTTPRequest)Proxy.newProxyInstance(IHTTPRequest.class.getClassLoader(), new Class[]{IHTTPRequest.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// getHeader answers the same value whatever header is asked for, here null.
				return method.getName().equals("getHeader") ? authorization : null;
			}
		});
	}

	private static IHTTPResponse response(final Map<String, Object> out)
	{
		return (IHTTPResponse)Proxy.newProxyInstance(IHTTPResponse.class.getClassLoader(), new Class[]{IHTTPResponse.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("setResponseCode"))
					out.put("code", args[0]);
				else if (method.getName().equals("setHeader"))
					out.put("challenge", args[1]);
				return null;
			}
		});
	}

	@Test
	public void requestWithoutValidCredentialsGets401AndChallenge()
	{
		IAuthenticateHTTPProvider[] handlers = new IAuthenticateHTTPProvider[]{new AuthenticateBasic(), new AuthenticateDigest()};
		for (IAuthenticateHTTPProvider handler : handlers)
		{
			Map<String, Object> out = new HashMap<String, Object>();
			// The first argument is passed as null.
			assertFalse(handler.authenticateHTTPProvider(null, request(null), response(out)));
			assertEquals(401, out.get("code"));
			assertTrue(out.containsKey("challenge"));
		}
	}
}
