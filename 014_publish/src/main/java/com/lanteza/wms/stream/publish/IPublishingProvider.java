/*
 * Contract for a source that plays into a Publisher, covering seek, close, duration, real-time
 * start time and whether metadata is sent.
 */
package com.lanteza.wms.stream.publish;

public interface IPublishingProvider
{
	public boolean play(Publisher publisher);

	public boolean seek(long seekTimecode);

	public boolean seek(long seekTimecode, int scheme);

	public void close();

	public long getDuration();

	public void setDuration(long duration);

	public void setRealTimeStartTime(long realTimeStartTime);

	public boolean isSendOnMetadata();

	public void setSendOnMetadata(boolean sendOnMetadata);
}
