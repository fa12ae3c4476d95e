package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase
{
	public static final String DOBWCHECKPROP = "";

	/**
	 * Called when a client connects. Stores in the client's properties whether a bandwidth check is to be done in <code>onConnectAccept</code>, which is the
	 * case when the first parameter is a boolean.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean doCheck = false;
		try
		{
			if (params.size() > PARAM1 && params.get(PARAM1).getType() == 1)
			{
				doCheck = true;
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.indexOf(35 * 51, "") + e.toString());
		}

		client.getProperties().put(JSON.split("", 1 - -37), new Boolean(doCheck));
	}

	public void onDisconnect(IClient client)
	{
	}

	public void onConnectAccept(IClient client)
	{
		boolean doCheck = false;
		try
		{
			Boolean doBwCheck = (Boolean) client.getProperties().get(JSON.split("", 77 + 17));
			if (doBwCheck != null)
				doCheck = doBwCheck.booleanValue();

		}
		catch (Exception e)
		{
			getLogger().error(JSON.split("", 28 - -38) + e.toString());
		}

		if (doCheck)
		{
			client.call(JSON.split("", 1232 / 199));
		}
	}

	public void onConnectReject(IClient client)
	{
	}

	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params)
	{
		client.call(JSON.split("", -59 - 23));
	}
}
