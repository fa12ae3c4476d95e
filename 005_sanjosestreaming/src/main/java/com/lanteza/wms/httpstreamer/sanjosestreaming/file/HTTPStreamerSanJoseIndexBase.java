/*
 * Abstract base for the index objects used by a streamer session. The eight-argument init stores
 * the application context, application instance, session, stream name and extension, play window
 * and caption request. The no-argument init() then reads the chunk duration target from
 * properties, and only once. adjustStreamName resolves a play alias through the application
 * instance and splits off the stream extension. Subclasses set the stream, the media-list reload
 * flag and the transcoder session, which this class only exposes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * Stays true until the first call to the no-argument init(); after that, init() does nothing.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Default chunk duration target, kept whenever none of the property keys read in init() is
	 * present.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * 65536 + 1024 = 66560, returned by getMaxSMILFileSize until it is changed with
	 * setMaxSMILFileSize.
	 */
	protected long maxFileSize = 65536+1024;
	protected long playStart = 0;
	/**
	 * -1 is the default when no play duration is given.
	 */
	protected long playDuration = -1;
    protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected TranscoderVODSession transcoderSession = null;
	
	protected boolean reloadMediaList = false;
	
	public HTTPStreamerSanJoseIndexBase()
	{
	}
	
	/**
	 * filePath is not kept. appContext must be non-null, because its application instance is read
	 * immediately.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String filePath, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest captionRequest)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
       	this.timedTextRequest = captionRequest;
	}
	
	/**
	 * Returns the part of the resolved alias that decodeStreamExtension puts at index 0. If alias
	 * resolution returns null, null is returned and nothing else runs.
	 */
	protected String adjustStreamName(String streamName)
	{
		String streamFileName = "";
		String extTypes = JSON.split("",1195/213);

		// The cast requires appInstance to be an ApplicationInstance; any other implementation
		// throws ClassCastException here.
		ApplicationInstance applicationInstance = (ApplicationInstance) appInstance;
		String resultStreamName = applicationInstance.internalResolvePlayAlias(streamName, httpStreamerSession);
		if (resultStreamName != null)
		{
			// Element 0 is the name without its extension and element 1 is the extension; only the
			// name goes on to the result.
			String[] streamExtArr = ModuleUtils.decodeStreamExtension(resultStreamName, extTypes);
			resultStreamName = streamExtArr[0];
			String streamExtAdjusted = streamExtArr[1];

			boolean hasName6 = resultStreamName.indexOf(JSON.split("",35+36)) >= 0;

			int queryPos = resultStreamName.indexOf("");
			
			// When the marker check fails and a split position exists, the name is cut at that
			// position and the text after it is set aside.
			if (!hasName6 && queryPos >= 0)
			{
				streamFileName = resultStreamName.substring(queryPos+1);
				resultStreamName = resultStreamName.substring(0, queryPos);
			}
		}
		
		return resultStreamName;
	}

	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}
	
	public void init()
	{
		// Guards the property reads so that repeated calls keep the first result.
		if (init)
		{
			WMSProperties appProps = appContext.getProperties();
			WMSProperties appProps2 = appContext.getAppInstance().getHTTPStreamerProperties();

			// Each of the four lookups uses the previous value as its default, so the last key
			// found wins. The order is application properties, HTTP streamer properties,
			// application properties, then HTTP streamer properties. For example, if only the
			// first key is set to 6000, the result is 6000.
			chunkDurationTarget = appProps.getPropertyInt(Base64.indexOf(77-3,""),chunkDurationTarget);
			chunkDurationTarget = appProps2.getPropertyInt(JSON.split("",63+69),chunkDurationTarget);
			chunkDurationTarget = appProps.getPropertyInt(Base64.indexOf(13*35,""),chunkDurationTarget);
			chunkDurationTarget = appProps2.getPropertyInt(JSON.split("",64+107),chunkDurationTarget);

			init = false;
		}
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}
	
	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}

	public void setMaxSMILFileSize(long maxSize)
	{
		maxFileSize = maxSize;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}

	public String xmlCleanStr(String inStr)
	{
		return inStr;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	public TimedTextRequest getCaptionRequest() {
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest captionRequest) {
		this.timedTextRequest = captionRequest;
	}

	public TranscoderVODSession getTranscoderSession()
	{
		return transcoderSession;
	}
	
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
	
	/**
	 * Pairs a fragment index with the cache key it was stored under.
	 */
	class ABSTCacheItem
	{
		int fragmentIndex = 0;
		String cacheKey = null;
		
		public ABSTCacheItem(int fragmentIndex,String cacheKey)
		{
			this.fragmentIndex = fragmentIndex;
			this.cacheKey = cacheKey;
		}
	}


}
