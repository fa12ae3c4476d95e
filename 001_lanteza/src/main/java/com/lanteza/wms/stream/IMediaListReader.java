/*
 * Contract for a reader that takes a media list. It is configured with a reader item and
 * properties, then initialised for an application instance, a stream, a read type, a base path, a
 * media name and an HTTP streamer session.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IMediaListReader
{
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties properties);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName, IHTTPStreamerSession httpStreamerSession);
	public String getMediaExtension();
	/**
	 * The session given to init can be read here or replaced later through the setter.
	 */
	public IHTTPStreamerSession getHTTPStreamerSession();
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession);
}
