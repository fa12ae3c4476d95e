/*
 * Pluggable mapping from a stream name, video format and HTTP session to key info; init takes the
 * application instance.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IBuyDRMStreamNameToKeyInfo
{
	public void init(IApplicationInstance appInstance);
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String videoFormat, IHTTPStreamerSession httpSession);
}
