/*
 * Pairs an id with its definition and stamps the creation time in milliseconds; isExpired is true
 * once the age exceeds the timeout, e.g. 60001 ms against 60000, and never for a timeout of 0 or
 * less.
 */
package com.lanteza.wms.security;

public class SecureToken
{
	private String guid = null;
	private SecureTokenDef tokenDef = null;
	private long createTime = System.currentTimeMillis();

	public SecureToken(String guid, SecureTokenDef tokenDef)
	{
		this.guid = guid;
		this.tokenDef = tokenDef;
	}

	public String getGUID()
	{
		return guid;
	}

	public SecureTokenDef getTokenDef()
	{
		return tokenDef;
	}

	public long getCreateTime()
	{
		return createTime;
	}

	public boolean isExpired()
	{
		long timeout = tokenDef.getTimeout();
		return timeout > 0 && System.currentTimeMillis() - createTime > timeout;
	}
}
