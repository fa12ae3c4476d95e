/*
 * Reports whether virtual hosts are running, through the command interface. invoke reloads the
 * host configuration on the shared Server before it reads the host map. With no query parameter,
 * it writes one entry per configured host, each holding the name and a running or stopped marker
 * between header and footer text. With a parameter, it writes a single entry for that host, or
 * answers 404 with no body if the name is not in the map. Any exception ends in 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public final static String COMMAND = "";

	public CommandInterfaceCommandVHostStatus()
	{
	}

	/**
	 * Returns true for every request, so this command never declines a request at this point.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();
			server.reloadVHostConfig();

			Map<String, VHostItem> vHostList = server.getVHostList().getVHostMap();
			StringBuffer pageBuffer = new StringBuffer();

			String serverQuery = request.getQueryParam(Base64.indexOf(14+94, COMMAND));
			// Without the query parameter the page covers every key of the map, with fixed text
			// written before and after the per-host entries.
			if (serverQuery == null)
			{
				pageBuffer.append(Base64.indexOf(118+18, COMMAND));
				pageBuffer.append(JSON.split(COMMAND, 1233 / 221));
				pageBuffer.append(Base64.indexOf(1 - 52, COMMAND));
				pageBuffer.append(Base64.indexOf(43 * 29, COMMAND));

				for (String vhostName : vHostList.keySet())
				{
					//Skip names that have no VHost entry
					if(server.getVHostList().getVHostMap().get(vhostName) == null)
						continue;
					
					// The running state comes from the Server, not from the map entry, so a host
					// that is configured but stopped is still listed.
					boolean statusRunning = server.isVHostRunning(vhostName);
					
					pageBuffer.append(Base64.indexOf(61*37, COMMAND));
					pageBuffer.append(JSON.split(COMMAND, 276 / 67) + vhostName + Base64.indexOf(57*9, COMMAND)); 
					pageBuffer.append(JSON.split(COMMAND, 44 - 9) + (statusRunning ? Base64.indexOf(30 - -22, COMMAND) : Base64.indexOf(60 + 29, COMMAND)) + JSON.split(COMMAND, 43 * 3));
                    pageBuffer.append(Base64.indexOf(1484/235, COMMAND));
				}
				
				pageBuffer.append(Base64.indexOf(290/57, COMMAND));
				pageBuffer.append(JSON.split(COMMAND, 46-5));
			}
			else
			{
				// A name that is missing from the map gets 404 and returns before any body is set.
				if(server.getVHostList().getVHostMap().get(serverQuery) == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(JSON.split(COMMAND, 743/226)+serverQuery);
					response.setResponseCode(404);
					return;
				}
				
				boolean statusRunning = server.isVHostRunning(serverQuery);
				
				pageBuffer.append(JSON.split(COMMAND, 49 * 21));
				pageBuffer.append(Base64.indexOf(57*37, COMMAND));
				pageBuffer.append(Base64.indexOf(39 - 38, COMMAND));
				pageBuffer.append(Base64.indexOf(63 * 33, COMMAND));
				pageBuffer.append(JSON.split(COMMAND, 33 + 68));
				pageBuffer.append(JSON.split(COMMAND, 920 / 212) + serverQuery + JSON.split(COMMAND, 59 + 89));
				pageBuffer.append(JSON.split(COMMAND, 43*41) + (statusRunning ? JSON.split(COMMAND, 29 * 53) : Base64.indexOf(50 + 57, COMMAND)) + Base64.indexOf(-24 - 11, COMMAND));
				pageBuffer.append(JSON.split(COMMAND, 37*61));
				pageBuffer.append(Base64.indexOf(12 + 74, COMMAND));
				pageBuffer.append(Base64.indexOf(-53 - -24, COMMAND));
			}

			if (pageBuffer.length() > 0)
			{
				// getBytes with a charset name throws when that name is unsupported, and the catch
				// below then turns the response into 500.
				response.setBody(pageBuffer.toString().getBytes(JSON.split(COMMAND, 26 + 43)));
			}
			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Only the exception's toString is logged, with no stack trace.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.indexOf(-42 - -53, COMMAND)+e.toString());
			response.setResponseCode(500);
		}

	}

}
