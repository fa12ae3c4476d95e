package com.lanteza.wms.livestreamrecord.model;

/**
 * Chooses the name of the next file a recorder writes (a new version or the next segment).
 */
public interface ILiveStreamRecordFileVersionDelegate
{
	public String getFilename(ILiveStreamRecord liveStreamRecord);
}
