/*
 * Hooks for a connection's MINA IoSession events (idle, opened and closed), each given both the
 * connection and the session.
 */
package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

public interface INetConnectionIdle
{
	public void onIdle(INetConnection netConnection, IoSession ioSession);
	public void onSessionOpened(INetConnection netConnection, IoSession ioSession);
	public void onSessionClosed(INetConnection netConnection, IoSession ioSession);
}
