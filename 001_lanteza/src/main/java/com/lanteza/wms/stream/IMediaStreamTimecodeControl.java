/*
 * Read access to a stream's timecode bookkeeping: the last received, sent and flushed timecodes
 * per audio, video and data, plus the packet count, offset, first and last packet timecodes and
 * the last flush time.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamTimecodeControl
{
	/**
	 * The only member here that changes state; every other member is a getter.
	 */
	public void resetTimecodes();
	public int getPacketCount();
	public long getTimecodeOffset();
	public long getLastReceivedAudioTC();
	public long getLastReceivedVideoTC();
	public long getLastReceivedDataTC();
	public long getLastSentAudioTC();
	public long getLastSentVideoTC();
	public long getLastSentDataTC();
	public long getLastFlushAudioTC();
	public long getLastFlushVideoTC();
	public long getLastFlushDataTC();
	public long getLastFlushTimecode();
	public long getLastFlushRTTimecode();
	public long getLastFlushTime();
	public long getLastPacketTC();
	public long getFirstPacketTC();
}
