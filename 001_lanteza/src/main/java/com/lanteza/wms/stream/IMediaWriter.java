/*
 * Defines a writer that is bound to a parent stream and a configured item. Packets reach it
 * through writePackets as several lists passed side by side, with first and last flags, and
 * metadata entries arrive by key.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream stream);
	public void writePackets(List packetDataBufferList, List packetSizeList, List metaDataList, List packetTimecodeList, List packetDurationList, List packetBufferTypeList, List packetFrameTypeList, boolean first, boolean last);
	public void setVersionFile(boolean versionFile);
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public void putMetaData(String key, AMFData amfData);
	public long getDuration();
}
