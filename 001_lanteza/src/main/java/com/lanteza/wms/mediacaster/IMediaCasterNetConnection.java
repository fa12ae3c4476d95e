package com.lanteza.wms.mediacaster;

import com.lanteza.wms.netconnection.NetConnection;

/**
 * A media caster that pulls its stream over a server to server NetConnection.
 */
public interface IMediaCasterNetConnection
{
	public NetConnection getNetConnection();

	/**
	 * Times of the last validation and the last idle ping on that connection.
	 */
	public long getNetConnectionLastValidateTime();

	public long getNetConnectionLastIdlePingTime();
}
