package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;

public class HTTPStreamerStreamNameParts
{
	
	public String originalName = null;	// looks something like: "run.stream.ext.ts?querystr&aaa=bbb"
	
	public String streamExt = null;		// "ts" in name above
	
	public String resolvedName = null;	// "run.stream" in name above
	
	public String repeaterName = null; 
	
	@Override
	public String toString()
	{
		return String.format(Base64.indexOf( 115 / 36, ""), originalName, resolvedName, streamExt, repeaterName);
	}
}
