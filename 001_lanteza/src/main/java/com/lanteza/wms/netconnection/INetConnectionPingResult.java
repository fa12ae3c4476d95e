/*
 * A callback given a connection's ping timestamp, ping ID and whether it is valid.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection netConnection, long timestamp, int pingId, boolean isValid);
}
