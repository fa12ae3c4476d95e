/*
 * Declares the per-application settings for HTTP streaming: the application instance and vhost,
 * properties, the repeater media caster definition, the stream type string, stream domain
 * protection, HTTP origin mode and query string filtering. init receives the application instance
 * and the item the context is set up from.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public interface IHTTPStreamerApplicationContext
{
	/**
	 * The three HTTP origin mode values, 0 to 2, defined for use with getHTTPOriginMode and
	 * setHTTPOriginMode.
	 */
	public static final int HTTPORIGINMODE_OFF = 0;
	public static final int HTTPORIGINMODE_AUTO = 1;
	public static final int HTTPORIGINMODE_ON = 2;

	public void init(IApplicationInstance appInstance, HTTPStreamerItem packetizerItem);

	public WMSProperties getProperties();

	public IApplicationInstance getAppInstance();

	public IVHost getVHost();

	public MediaCasterItem getRepeaterMediaCasterDef();
	public void setRepeaterMediaCasterDef(MediaCasterItem streamInfo);

	public String getStreamTypeStr();
	public void setStreamTypeStr(String streamType);

	public boolean isStreamDomainProtectionActive();
	public void setStreamDomainProtectionActive(boolean state);

	public int getHTTPOriginMode();
	public void setHTTPOriginMode(int mode);
	public boolean isHTTPOriginOn();
	
	public void addQueryStrRemoveList(String queryStrRemoveStr);
	public Map<String, String> filterQueryStr(Map<String, String> queryStrMap);
}
