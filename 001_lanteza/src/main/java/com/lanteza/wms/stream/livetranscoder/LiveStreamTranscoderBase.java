/*
 * Stores the stream name, type, application and configured item passed to init, and builds one
 * property set from the item's and the application's transcoder properties. Subclasses supply the
 * packet handling.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected String streamType = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	/**
	 * Created empty with the object and never replaced, so getProperties is non-null even before
	 * init.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, IMediaStream stream, String streamType, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.streamName = streamName;
		this.streamType = streamType;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;

		// transcoder item properties first, then the application's transcoder properties
		if (liveStreamTranscoderItem != null)
			WMSProperties.cloneProperties(liveStreamTranscoderItem.getProperties(), properties);
		// The application's properties are copied second, after the item's. Either copy is skipped
		// when its source is null, so a null item or application leaves the set partly or wholly
		// empty.
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getTranscoderProperties(), properties);
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderItem()
	{
		return liveStreamTranscoderItem;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
