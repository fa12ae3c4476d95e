package com.lanteza.wms.client;

/**
 * One connection as the connection counters see it. The first grab decides whether the
 * connection was accepted or rejected; only the first release after a grab is recorded.
 */
public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	private boolean grabbed = false;
	private boolean accepted = false;
	private boolean released = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	public synchronized boolean grabConnection(boolean accept)
	{
		if (grabbed)
			return false;
		grabbed = true;
		accepted = accept;
		return true;
	}

	/**
	 * ret[0] says whether this release is to be counted: a grab happened and there was no release
	 * before. ret[1] is the grab's accept flag. Later calls give ret[0] false.
	 */
	public synchronized boolean[] releaseConnection()
	{
		boolean[] ret = new boolean[2];
		ret[0] = grabbed && !released;
		ret[1] = accepted;
		released = true;
		return ret;
	}
}
