/*
 * Declares callbacks for a store's recording start, pause, resume, reset and stop, plus timeReset
 * carrying source and packet times and a TimeMapRecord.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingListener
{
	public void recordingStarted(IDvrStreamStore store);
	public void recordingPaused(IDvrStreamStore store);
	public void recordingResumed(IDvrStreamStore store);
	public void recordingReset(IDvrStreamStore store);
	public void recordingStopped(IDvrStreamStore store);
	public void timeReset(IDvrStreamStore store, long sourceTime, long packetTime, TimeMapRecord timeMap);
}
