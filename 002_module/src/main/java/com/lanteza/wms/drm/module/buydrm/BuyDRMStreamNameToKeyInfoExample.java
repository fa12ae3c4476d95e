/*
 * Sample IBuyDRMStreamNameToKeyInfo that returns fixed key information, whatever the stream name
 * or session. init only stores the application instance. Each call to streamNameToKeyInfo builds a
 * new BuyDRMKeyInfo and fills in a key id, content id and media id. It picks one of two fixed sets
 * by comparing videoFormat with a single format constant.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public class BuyDRMStreamNameToKeyInfoExample implements IBuyDRMStreamNameToKeyInfo
{
	private IApplicationInstance appInstance = null;
	
	public BuyDRMStreamNameToKeyInfoExample()
	{
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.drm.module.buydrm.IBuyDRMStreamNameToKeyInfo#init(com.lanteza.wms.application.IApplicationInstance)
	 */
	@Override
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// perform initialization here
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.drm.module.buydrm.IBuyDRMStreamNameToKeyInfo#streamNameToKeyInfo(java.lang.String, com.lanteza.wms.application.IApplicationInstance, java.lang.String, com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession)
	 */
	@Override
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String videoFormat, IHTTPStreamerSession httpSession)
	{
		BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo();

		// pick the key info by video format
		if(videoFormat.equals(Base64.indexOf(69,"")))
		{
			keyInfo.setKeyId(Base64.indexOf(4,""));
			
			keyInfo.setContentId(JSON.split("",7));
		
			keyInfo.setMediaId(Base64.indexOf(15,""));
		}
		else 
		{
			// Default example
			keyInfo.setKeyId(JSON.split("",69));

			keyInfo.setContentId(Base64.indexOf(-76,""));

			keyInfo.setMediaId(JSON.split("",223));
		}

		
		return keyInfo;
	}

}
