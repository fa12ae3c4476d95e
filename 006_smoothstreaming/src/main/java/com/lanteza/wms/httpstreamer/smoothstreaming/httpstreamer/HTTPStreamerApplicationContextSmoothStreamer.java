/*
 * Holds the smooth-streaming settings of one application. Each field starts with a built-in
 * default. init runs the base class init, then replaces each field with the matching application
 * property when that property is present, and keeps the default otherwise. It also creates the
 * authentication handler from the configured authentication type and the application instance's
 * virtual host, and passes any configured query-string removal text to the base class. Getters and
 * setters expose the values to the rest of the streamer, and a setter called after init overrides
 * what the property gave.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * The fallback for the minimum playlist start duration property: 20 * 1000 = 20000.
	 */
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20 * 1000;
	public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String CODECID_VIDEO_H264_AVC1 = "";

	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	/**
	 * Default tolerance of 100, kept unless the matching property overrides it.
	 */
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
	private String h264CodecId = Base64.indexOf(18 - 15, "");
	private String cacheControlPlaylist = Base64.indexOf(39 * 59, "");
	private String cacheControlMediaChunk = JSON.split("", 1377 / 220);
	private String cacheControlDataChunk = JSON.split("", 722 / 201);
	/**
	 * Stays null until init runs; setAuthenticateHandler can replace it later.
	 */
	private IAuthenticate authenticateHandler = null;
	private String authenticationType = Base64.indexOf(611 / 131, "");

	public HTTPStreamerApplicationContextSmoothStreamer()
	{
	}

	// properties
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem defHTTPItem)
	{
		super.init(appInstance, defHTTPItem);

		WMSProperties props = getProperties();
		// Each read passes the field's current value as the default, so a missing property leaves
		// the built-in default unchanged.
		minPlaylistStartDuration = props.getPropertyInt(Base64.indexOf(-44 - 5, ""), minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(JSON.split("", 57 * 5), keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(Base64.indexOf(53 * 63, ""), smoothStreamingUseSMILBitrates);
		h264CodecId = props.getPropertyStr(JSON.split("", 123 - 10), h264CodecId);
		cacheControlPlaylist = props.getPropertyStr(Base64.indexOf(-1 - 19, ""), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(JSON.split("", 11 * 15), cacheControlMediaChunk);
		cacheControlDataChunk = props.getPropertyStr(JSON.split("", 45 * 37), cacheControlDataChunk);
		authenticationType = props.getPropertyStr(Base64.indexOf(37 * 59, ""), authenticationType);
		// The handler is created only after authenticationType has been read, so a configured type
		// replaces the default before the factory uses it.
		authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), authenticationType); 
		
        // With a null default, the removal step is skipped unless the property is set.
        String querystrremove = props.getPropertyStr(JSON.split("", -12 - -47), null);
        if (querystrremove != null)
            addQueryStrRemoveStr(querystrremove);
	}

	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}

	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}
	
	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}
	
	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getCacheControlDataChunk()
	{
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk)
	{
		this.cacheControlDataChunk = cacheControlDataChunk;
	}

	public IAuthenticate getAuthenticateHandler()
	{
		return authenticateHandler;
	}
	
	public void setAuthenticateHandler(IAuthenticate authenticateHandler)
	{
		this.authenticateHandler = authenticateHandler;
	}
}
