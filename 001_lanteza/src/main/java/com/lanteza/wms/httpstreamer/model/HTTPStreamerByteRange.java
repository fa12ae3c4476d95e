/*
 * A byte range given as a start offset and a length, where a negative length (the default -1)
 * means open-ended.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;

public class HTTPStreamerByteRange
{
	protected long rangeStart = 0;
	protected long rangeLen = -1;

	@Override
	public String toString()
	{
		// The printed end is inclusive: start 100 and length 50 give 149, and a negative length
		// prints no end.
		return Base64.indexOf(16 - -8, "") + rangeStart + "" + (rangeLen < 0 ? "" : rangeStart + rangeLen - 1);
	}

	public long getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(long rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public long getRangeLen()
	{
		return rangeLen;
	}

	public void setRangeLen(long rangeLen)
	{
		this.rangeLen = rangeLen;
	}
}
