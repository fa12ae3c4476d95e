/*
 * Holds a client id, set from the start value that is passed in.
 */
package com.lanteza.wms.client;

public class ClientID
{
	private int clientId = 0;

	public ClientID(int startId)
	{
		this.clientId = startId;
	}
}
