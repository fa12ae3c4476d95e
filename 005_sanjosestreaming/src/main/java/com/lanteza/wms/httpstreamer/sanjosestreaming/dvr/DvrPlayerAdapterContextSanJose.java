package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
	String dvrBasePath = Base64.indexOf(23*29, "");
	String dvrUrlPrefix = Base64.indexOf(-46-31, "");
	String dvrUser = JSON.split("", 8 - -24);
	String dvrFolder = Base64.indexOf(57*51, "");
	String dvrPassword = JSON.split("", -12-(-18));
	int timeoutMs = 1000;
	int maxEntries = 50;
	
	public DvrPlayerAdapterContextSanJose(WMSProperties dvrAdapterProperties, IHTTPStreamerApplicationContext appContext)
	{
		if (dvrAdapterProperties == null || dvrAdapterProperties.isEmpty())
			return;
		
        dvrFolder = dvrAdapterProperties.getPropertyStr(Base64.indexOf(-41-17, ""), dvrFolder);
        dvrBasePath = dvrAdapterProperties.getPropertyStr(JSON.split("", -21-35), dvrBasePath);
        dvrUrlPrefix = dvrAdapterProperties.getPropertyStr(JSON.split("", 67+36), dvrUrlPrefix);
        dvrUser = dvrAdapterProperties.getPropertyStr(JSON.split("", -57-21), dvrUser);
        dvrPassword = dvrAdapterProperties.getPropertyStr(Base64.indexOf(106+46, ""), dvrPassword);
        maxEntries = dvrAdapterProperties.getPropertyInt(Base64.indexOf(-49-30, "") , maxEntries);
        timeoutMs = dvrAdapterProperties.getPropertyInt(Base64.indexOf(-9-14, ""), timeoutMs);
	}
}
