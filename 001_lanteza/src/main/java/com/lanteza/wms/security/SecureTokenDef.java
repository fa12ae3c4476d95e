/*
 * Named token type, read-only after construction, with a shared secret and a timeout in
 * milliseconds as SecureToken.isExpired reads it; 0 or less disables expiry.
 */
package com.lanteza.wms.security;

public class SecureTokenDef
{
	private String name = null;
	private String sharedSecret = null;
	private long timeout = 0;

	public SecureTokenDef(String name, String sharedSecret, long timeout)
	{
		this.name = name;
		this.sharedSecret = sharedSecret;
		this.timeout = timeout;
	}

	public String getName()
	{
		return name;
	}

	public String getSharedSecret()
	{
		return sharedSecret;
	}

	public long getTimeout()
	{
		return timeout;
	}
}
