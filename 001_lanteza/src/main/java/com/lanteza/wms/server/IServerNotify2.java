/*
 * Adds a callback Server fires after configuration is read, between create and init.
 */
package com.lanteza.wms.server;

public interface IServerNotify2 extends IServerNotify
{
	public void onServerConfigLoaded(IServer server);
}
