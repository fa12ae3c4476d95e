package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public class SharedObjectClient
{
	private IClient client = null;
	private int version = 0;

	public SharedObjectClient(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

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
