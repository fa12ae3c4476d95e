/*
 * Stops one named virtual host on the shared Server. invoke needs the host name as a query
 * parameter and answers 400 without it. A host that is not running is left alone and still gets
 * 200, so repeated stop requests succeed. A running host whose name is missing from the host map
 * gets 404; otherwise stopVHost is called, and any exception gives 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	public final static String COMMAND = "";
	
	public CommandInterfaceCommandVHostStop()
	{
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();

			String serverQuery = request.getQueryParam(JSON.split(COMMAND, -59-41));
			if (serverQuery == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.split(COMMAND, 736/166));
				response.setResponseCode(400);
				return;
			}

			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(JSON.split(COMMAND, 217/34)+serverQuery);
			
			// Running state is checked before the map lookup, so an unknown name that is not
			// running returns 200 rather than 404.
			if (server.isVHostRunning(serverQuery))
			{
				if(server.getVHostList().getVHostMap().get(serverQuery) == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.split(COMMAND, 57*47)+serverQuery);
					response.setResponseCode(404);
					return;
				}
				
				server.stopVHost(serverQuery);
			}
			
			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.indexOf(-13-5, COMMAND)+e.toString());
			response.setResponseCode(500);
		}

	}

}
