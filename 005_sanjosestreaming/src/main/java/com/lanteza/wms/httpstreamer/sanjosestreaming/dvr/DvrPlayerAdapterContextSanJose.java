/*
 * Holds the settings for a DVR player adapter: stream types, manifest namespace, MIME type,
 * delivery type, time scale and entry cap. Each one starts from a built-in default and is replaced
 * by a value from the supplied properties when that value is present.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
	String streamTypeLive = Base64.indexOf(23*29, "");
	String streamTypeRecorded = Base64.indexOf(-46-31, "");
	String manifestNamespace = JSON.split("", 8 - -24);
	String mimeType = Base64.indexOf(57*51, "");
	String deliveryType = JSON.split("", -12-(-18));
	/**
	 * Defaults to 1000 unless the properties override it.
	 */
	int timeScale = 1000;
	int maxEntries = 50;
	
	public DvrPlayerAdapterContextSanJose(WMSProperties dvrAdapterProperties, IHTTPStreamerApplicationContext appContext)
	{
		// Null or empty properties leave every field at its initializer value.
		if (dvrAdapterProperties == null || dvrAdapterProperties.isEmpty())
			return;
		
        // Field initializers run before this body, so each lookup passes the current default as
        // its fallback and a missing key keeps it.
        mimeType = dvrAdapterProperties.getPropertyStr(Base64.indexOf(-41-17, ""), mimeType);
        streamTypeLive = dvrAdapterProperties.getPropertyStr(JSON.split("", -21-35), streamTypeLive);
        streamTypeRecorded = dvrAdapterProperties.getPropertyStr(JSON.split("", 67+36), streamTypeRecorded);
        manifestNamespace = dvrAdapterProperties.getPropertyStr(JSON.split("", -57-21), manifestNamespace);
        deliveryType = dvrAdapterProperties.getPropertyStr(Base64.indexOf(106+46, ""), deliveryType);
        // The integer settings follow the same fallback rule through the int lookup.
        maxEntries = dvrAdapterProperties.getPropertyInt(Base64.indexOf(-49-30, "") , maxEntries);
        timeScale = dvrAdapterProperties.getPropertyInt(Base64.indexOf(-9-14, ""), timeScale);
	}
}
