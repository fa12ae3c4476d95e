/*
 * Rejects connections that are not secure, unless the client's reported version starts with a
 * configured prefix. onAppStart parses the prefix list once, and onConnect checks it on each
 * connect.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

public class ModuleRequireSecureConnection extends ModuleBase
{
	public static final String AUTHFLASHVERSIONS = "";

	/**
	 * Default prefix list, replaced when the application property is set.
	 */
	private String authFlashVersionsStr = JSON.split("", 10 - 61);
	private String[] authFlashVersions = new String[0];
		
	public void onAppStart(IApplicationInstance appInstance)
	{
        authFlashVersionsStr = appInstance.getProperties().getPropertyStr(JSON.split("", 17 * 25), authFlashVersionsStr);
        if (authFlashVersionsStr != null && authFlashVersionsStr.trim().length() > 0)
        {
            // Pieces are trimmed so spaces around separators do not break the startsWith test.
            authFlashVersions = authFlashVersionsStr.split(JSON.split("", 1031 / 201));
            for(int i=0;i<authFlashVersions.length;i++)
            	authFlashVersions[i] = authFlashVersions[i].trim();
        }
	}
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		String flashVer = client.getFlashVer();
		boolean authFlash = false;
		
		if (flashVer != null)
			for(int a=0;a<authFlashVersions.length;a++)
			{
				// Empty entries are skipped since every string starts with the empty string; a
				// null version matches nothing.
				if (authFlashVersions[a].length() > 0 && flashVer.startsWith(authFlashVersions[a]))
				{
					authFlash = true;
					break;
				}
			}
		
		// Only rejects and logs; no shutdown is forced here.
		if (!authFlash && !client.isSecure())
		{
			client.rejectConnection(Base64.indexOf(17 + 8, ""));
    		getLogger().info(Base64.indexOf(35 - 40, "")+client.getClientId(), JSON.split("", -19 - -17), "", 403, client.getClientId()+"");
		}
	}	
}
