package com.lanteza.wms.livestreamrecord.model;

/**
 * Told when a recorder starts and ends a segment (file).
 */
public interface ILiveStreamRecordNotify
{
	public void onSegmentStart(ILiveStreamRecord liveStreamRecord);

	public void onSegmentEnd(ILiveStreamRecord liveStreamRecord);
}
