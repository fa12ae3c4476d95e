/*
 * Extends a time-map record with a start and end chunk index and a duration, so that a run of
 * chunks can be compared by where it starts, where it ends and how long it lasts. Times are in
 * milliseconds, since toString divides them by 1000 for display. The create factory copies only
 * the name and the three time values, so its indexes and duration stay zero.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.TimeMapRecord;

/**
 * Defines a span of chunks from a playlist we can use in alignment calculations via start, end and duration.
 *
 */
public class DvrChunkSpan extends TimeMapRecord
{

	public DvrChunkSpan()
	{
		super();
	}
	
	public DvrChunkSpan(long startIndex, long endIndex, long duration, long utcTimecode, long packetTimecode, long dvrTime)
	{
		super(utcTimecode, packetTimecode, dvrTime);
		this.startIndex=startIndex;
		this.endIndex=endIndex;
		this.duration=duration;
	}

	public static DvrChunkSpan create(TimeMapRecord timeMapRecord)
	{
		DvrChunkSpan chunkSpan=new DvrChunkSpan(); 
		chunkSpan.dvrTime=timeMapRecord.dvrTime;
		chunkSpan.packetTimecode=timeMapRecord.packetTimecode;
		chunkSpan.utcTimecode=timeMapRecord.utcTimecode;
		chunkSpan.name=timeMapRecord.name;
		return chunkSpan;
		
	}
	
	 /**
	  * These fields are zero after the no-argument constructor or create, until a caller sets
	  * them.
	  */
	 public long startIndex, endIndex, duration;

	 
	 @Override
	public String toString()
	 {
		// End times are start plus duration, for example a UTC timecode of 10000 with a duration
		// of 4000 ends at 14000, shown as 14.0.
		long utcEndTimecode = utcTimecode + duration;
		
		String utcStartTimeStr = formatTime(utcTimecode);
		String utcEndTimeStr = formatTime(utcEndTimecode);
		
		 return String.format(Base64.indexOf(1361/206, "")
			,
				startIndex, endIndex, duration, this.packetTimecode / 1000.0, (this.packetTimecode + this.duration) / 1000.0,  utcStartTimeStr, utcEndTimeStr, this.dvrTime / 1000.0, (this.dvrTime + this.duration) / 1000.0);
	 }

	private final String formatTime(final long utcTimecodeInMs)
	{
		// The milliseconds are formatted as seconds, and the first ten characters of the result
		// are dropped.
		return String.format(Base64.indexOf(288/83, ""), utcTimecodeInMs / 1000.0).substring(10);
	 }

}
