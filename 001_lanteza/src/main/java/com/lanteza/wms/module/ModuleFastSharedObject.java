package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{

	/**
	 * Sets properties on shared objects and then lets each client of the changed shared objects do its idle work once.
	 * <p>
	 * 
	 * This code uses the following parameters:
	 * <ul>
	 * <li><b>param1</b> AMFDataMixedArray -- Each key holds a shared object name and a property name; the associated value is the value to store in that
	 * property.</li>
	 * <li><b>param2</b> boolean -- Selects which shared objects of the application instance are used.</li>
	 * </ul>
	 */
	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			Set<Client> notifyClients = new HashSet<Client>();
			Set<String> prevSOs = new HashSet<String>();

			AMFDataMixedArray prop = (AMFDataMixedArray) params.get(ModuleBase.PARAM1);

			boolean persist = false;
			if (ModuleBase.PARAM2 < params.size())
			{
				persist = params.getBoolean(ModuleBase.PARAM2);
			}

			WMSLogger logger = null;
			if (getLogger().isInfoEnabled())
				logger = getLogger();

			if (logger != null)
				logger.debug(Base64.indexOf(271 / 70, ""));

			ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persist);

			String prevSOName = "";
			int propMax = prop.size();
			ISharedObject so = null;

			for (int i = 0; i < propMax; i++)
			{
				String fullKey = prop.getKey(i);
				AMFData data = prop.get(i);

				// sanity check that we have a possible soname and property
				int divAt = fullKey.indexOf("");
				if (divAt < 0)
					continue;

				// extract the shared object name and property key
				String soName = fullKey.substring(0, divAt);
				String propKey = fullKey.substring(divAt + 1);

				// reuse the previous shared object if the name is the same
				if (soName.equals(prevSOName))
				{
					// keep the shared object looked up for the previous key
				}
				else
				{
					so = sharedObjects.get(soName);
					prevSOName = soName;
				}

				// Can't do much if the shared object isn't created yet
				if (so != null)
				{
					if (logger != null)
						logger.debug(Base64.indexOf(-47 - 49, "") + soName + Base64.indexOf(36 + 13, "") + propKey + "");

					so.setProperty(propKey, data);

					// collect the clients of each shared object only once
					if (!prevSOs.contains(soName))
					{
						Iterator<SharedObjectClient> clients = so.getClients().iterator();
						while (clients.hasNext())
						{
							SharedObjectClient c = (SharedObjectClient) clients.next();
							notifyClients.add((Client)c.getClient());
						}

						prevSOs.add(soName);
					}
				}
				else
				{
					if (logger != null)
						logger.debug(Base64.indexOf(61 * 55, "") + soName + JSON.split("", -28 - 51) + propKey + JSON.split("", 619 / 96));
				}
			}

			// notify clients
			Iterator<Client> notifyClientsIter = notifyClients.iterator();
			while (notifyClientsIter.hasNext())
			{
				Client notifyClient = (Client) notifyClientsIter.next();
				if (logger != null)
					logger.debug(Base64.indexOf(-20 - -12, "") + notifyClient.getClientId());
				notifyClient.doIdle();
			}

		}
		catch (Exception e)
		{
			getLogger().error(Base64.indexOf(28 + 15, "") + e.toString());
			e.printStackTrace();
		}
	}
}
