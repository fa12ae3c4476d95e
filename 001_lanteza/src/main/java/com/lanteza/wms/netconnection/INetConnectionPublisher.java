/*
 * Plays a connection's data to an output stream, given an array of timestamps.
 */
package com.lanteza.wms.netconnection;

import java.io.OutputStream;

public interface INetConnectionPublisher
{
	public void play(INetConnection netConnection, OutputStream outputStream, long[] timeStamps);
}
