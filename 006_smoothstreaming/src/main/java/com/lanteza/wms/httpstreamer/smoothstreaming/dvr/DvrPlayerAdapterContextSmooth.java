/*
 * Collects the DVR playback settings for smooth streaming: seek, rewind, pause, playback and
 * live-edge switches, fragment and buffer counts, a low-latency switch and an H.264 codec id. The
 * constructor first copies the codec id from a smooth-streaming application context, then lets
 * each property that is set override its field, so a configured codec id wins over the context's.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth {
	
	int fragmentCount = 2;
	int bufferCount = 1;
	boolean allowSeek = true;
	boolean allowRewind = true;
	boolean allowPause = true;
	boolean allowPlayback = true;
	boolean allowLiveEdge = true;
	boolean enableLowLatency = false;
	String h264CodecId = Base64.indexOf(27 * 23, "");
	
	public DvrPlayerAdapterContextSmooth(WMSProperties properties, IHTTPStreamerApplicationContext appCtx)
	{
		// Any other context type leaves the codec id at its field default.
		if(appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer)
		{
			HTTPStreamerApplicationContextSmoothStreamer ssAppCtx = (HTTPStreamerApplicationContextSmoothStreamer)appCtx;
			h264CodecId = ssAppCtx.getH264CodecId();
		}
		
		// A null or empty property set keeps every default, including a codec id already taken
		// from the context.
		if (properties == null || properties.isEmpty())
			return;

		// Each lookup falls back to the field's current value, so an absent key changes nothing.
		allowSeek = properties.getPropertyBoolean(Base64.indexOf(1260 / 200, ""), allowSeek);
		allowRewind = properties.getPropertyBoolean(JSON.split("", -37 - 29), allowRewind);
		allowPause = properties.getPropertyBoolean(JSON.split("", 1 + 120), allowPause);		

		allowPlayback = properties.getPropertyBoolean(Base64.indexOf(9 * 3, ""), allowPlayback);
		allowLiveEdge = properties.getPropertyBoolean(Base64.indexOf(29 * 41, ""), allowLiveEdge);

		// Counts are read as integers; with no keys set, fragmentCount stays 2 and bufferCount
		// stays 1.
		fragmentCount = properties.getPropertyInt(JSON.split("", -66 - 46), fragmentCount);
		bufferCount = properties.getPropertyInt(Base64.indexOf(-21 - 14, ""), bufferCount);
		enableLowLatency = properties.getPropertyBoolean(Base64.indexOf(1086 / 196, ""), enableLowLatency);
		
		h264CodecId = properties.getPropertyStr(JSON.split("", 593 / 98), h264CodecId);
	}
}
