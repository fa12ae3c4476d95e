/*
 * Defines a transcoder attached to one incoming stream. init gives it the stream, its type, the
 * application and its configured item. Packets and metadata then arrive through the handle
 * methods, and resetStream, close and shutdown end or restart the work.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoder
{
	public void init(String streamName, IMediaStream stream, String streamType, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);
	public WMSProperties getProperties();
	public LicenseHolder getLicenseHolder();
	public boolean isTemplateLoaded();
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket);
	public void handleOnMetadata(IMediaStream stream, AMFPacket amfPacket, long timecode, boolean insert);
	public void resetStream(IMediaStream stream);
	public void close(IMediaStream stream);
	public void shutdown(IMediaStream stream);
}
