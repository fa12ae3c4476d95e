/*
 * Keeps one manager per virtual host, created on first request by the synchronized getInstance and
 * held in a static map from which nothing here removes it. The token and definition maps are
 * handed out as live, unsynchronized HashMaps, and newGUID draws ids from a SecureRandom.
 */
package com.lanteza.wms.security;

import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * The secure tokens handed out on one virtual host, and the token types (definitions) it knows.
 */
public class SecureTokenManager
{
	private static Map<IVHost, SecureTokenManager> instances = new HashMap<IVHost, SecureTokenManager>();

	private Map<String, SecureToken> tokenList = new HashMap<String, SecureToken>();
	private Map<String, SecureTokenDef> secureTokenDefs = new HashMap<String, SecureTokenDef>();
	private SecureRandom random = new SecureRandom();

	public static synchronized SecureTokenManager getInstance(IVHost vhost)
	{
		SecureTokenManager manager = instances.get(vhost);
		if (manager == null)
		{
			manager = new SecureTokenManager();
			instances.put(vhost, manager);
		}
		return manager;
	}

	public Map<String, SecureToken> getTokenList()
	{
		return tokenList;
	}

	public Map<String, SecureTokenDef> getSecureTokenDefs()
	{
		return secureTokenDefs;
	}

	public String newGUID()
	{
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
			sb.append(Integer.toHexString((bytes[i] & 0xFF) | 0x100).substring(1));
		return sb.toString();
	}
}
