package com.lanteza.wms.server;

public class Server implements IServer
{
	public static Server getInstance()
	{
		return null;
	}
}
