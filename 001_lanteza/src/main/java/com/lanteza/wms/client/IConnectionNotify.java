/*
 * Callbacks that receive the counter and the connection holder on accept, reject or disconnect,
 * each with a Date and a long time; reject also gets an error number, and disconnect gets whether
 * the connection had been accepted.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, Date date, long time);
	public void onRejectConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, int errno, Date date, long time);
	public void onDisconnect(ConnectionCounter counter, ConnectionHolder connectionHolder, boolean accepted, Date date, long time);
}
