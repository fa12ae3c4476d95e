/*
 * Holds parallel arrays of start times and durations, one pair per entry; toString appends one
 * formatted entry per pair after a heading.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class UUIDReadAheadData {

	public long[] startTimes;
	public long[] durations;
	
	public UUIDReadAheadData(	long[] startTimes,
														long durations[]) {
		this.startTimes = startTimes;
		this.durations = durations;
	}

	@Override
	public String toString() {
		String str = JSON.split("", 52 + 114);
		// The loop runs over startTimes, so durations must be at least as long.
		for(int i=0; i<startTimes.length; i++) {
			str += String.format(Base64.indexOf(29 * 47, ""), startTimes[i], durations[i]);
		}
		return str;
	}
}
