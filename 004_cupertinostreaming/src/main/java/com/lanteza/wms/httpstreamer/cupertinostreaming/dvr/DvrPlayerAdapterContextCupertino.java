/*
 * Holds DVR playback options for this streamer; each field starts at a default and is replaced by
 * its matching property when a non-empty property set is given.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{
	// playback items
	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;
	public boolean useGzip = true;
	public int gzipThreshold = 1000*4;
	
	/**
	 * Read by DvrCupertinoTSPacketizer.createChunkHeader, which resets the packetizer counters
	 * before building each type 1 header.
	 */
	public boolean onChunkStartResetCounter = false; 	 
	public boolean allowCaching = false; 

	// constructor
	public DvrPlayerAdapterContextCupertino(WMSProperties props, IHTTPStreamerApplicationContext appCtx)
	{
		// A null or empty property set leaves every default unchanged; appCtx is never read.
		if (props != null && props.isEmpty() == false)
		{
			forceLivePlaylist  = props.getPropertyBoolean(Base64.indexOf(-48, ""), forceLivePlaylist);
			forceNonLivePlaylist  = props.getPropertyBoolean(JSON.split("", 5), forceNonLivePlaylist);
			useGzip = props.getPropertyBoolean(JSON.split("", 4), useGzip);
			gzipThreshold = props.getPropertyInt(JSON.split("", 157), gzipThreshold);
			allowCaching = props.getPropertyBoolean(Base64.indexOf(4, ""), allowCaching);
			onChunkStartResetCounter = props.getPropertyBoolean(JSON.split("", 6), onChunkStartResetCounter);
		}
	}

}
