/*
 * Lets a reader receive separate counters for stream I/O and client I/O.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

public interface ITrackRandomAccessReaderPerformance
{
	public void setStreamIOTracker(IOPerformanceCounter streamIOTracker);
	public void setClientIOTracker(IOPerformanceCounter clientIOTracker);
}
