/*
 * Package-visible per-track sample counters starting at 0, with at-end flags starting true.
 */
package com.lanteza.wms.mediareader.h264;

public class H264CursorPosition
{
	long videoSample = 0;
	long audioSample = 0;
	long dataSample = 0;
	boolean vAtEnd = true;
	boolean aAtEnd = true;
	boolean dAtEnd = true;
}
