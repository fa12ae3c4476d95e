/*
 * Pairs a client with the shared-object version number recorded for it.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public class SharedObjectClient
{
	private IClient client = null;
	// -1 until the client got its first (initial) update
	private int version = -1;

	public SharedObjectClient(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	/**
	 * Reads straight through to the wrapped client, so a null client makes this throw
	 * NullPointerException.
	 */
	public int getClientId()
	{
		return client.getClientId();
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
