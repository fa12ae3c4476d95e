package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

/**
 * Holds related audio, video and data timecodes. A value of -1 means the timecode is not set.
 */
public class DvrRelatedTimecodes
{

    /** audio timecode */
    public long a = -1;
    /** video timecode */
    public long v = -1;
    /** data timecode */
    public long d = -1;
    
	public DvrRelatedTimecodes()
	{
	}

	public DvrRelatedTimecodes(long a, long v, long d)
	{
		this.a = a;
		this.v = v;
		this.d = d;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.indexOf(-5 - -48, ""), a, v, d);
	}
}
