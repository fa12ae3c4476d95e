/*
 * Carries the data for one playlist entry: its name and resolved URL, the play window, reset flag,
 * stream extension and query string. It also holds opaque extra and reader objects and the start
 * and stop timecodes. For both timecodes -1 means unset, as isStartTCValid and isStopTCValid
 * report. The class only stores values; it does no checking or conversion.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.JSON;

import java.net.URL;

public class PlaylistNode
{
	private URL url;
    private String name;
	private String id;
    private int duration = 0;
    private int size = 0;
    private Object extra = null;
    /**
     * These three defaults stay in effect only when the setters are not called;
     * MediaStreamFilePlay.setName overwrites all of them with the request's values.
     */
    private double playStart = -2;
    private double playLen = -1;
    private int playReset = 1;	
    /**
     * MediaStreamFilePlay.setName replaces this default with the caller's extension, and that
     * value is appended to the name when the node's URL is built.
     */
    private String streamExt = JSON.split("14/",33 * 23);
    private String queryStr = "";
    /**
     * Opaque to this class: stored and returned without being inspected.
     */
    private Object readerData = null;
    /**
     * -1 is the unset sentinel for both timecodes, so a real timecode of -1 would read as invalid.
     */
    private long startTC = -1;
    private long stopTC = -1;
    /**
     * Only stored and returned by this class.
     */
    private boolean sentStreamNotFound = false;

	public PlaylistNode()
	{
		// Repeats the field defaults; no other field is set here.
		extra = null;
		readerData = null;
	}	

	public Object getExtra()
	{
		return extra;
	}
	
	public void setExtra(Object _extra)
	{
		extra = _extra;
	}

	public int getDuration()
	{
		return duration;
	}
	
	public void setDuration(int _duration)
	{
		duration = _duration;
	}

	public int getSize()
	{
		return size;
	}
	
	public void setSize(int _size)
	{
		size = _size;
	}
	
	public String getID()
	{
		return id;
	}
	
	public void setID(String _id)
	{
		id = _id;
	}
	public String getName()
	{
		return name;
	}

	public void setName(String _name)
	{
		name = _name;
	}
	
	public URL getURL()
	{
		return url;
	}

	public void setURL(URL _url)
	{
		url = _url;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public void setPlayLen(double _playLen)
	{
		playLen = _playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}
	
	public void setPlayReset(int _playReset)
	{
		playReset = _playReset;
	}
	
	public double getPlayStart()
	{
		return playStart;
	}
	
	public void setPlayStart(double _playStart)
	{
		playStart = _playStart;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String _streamExt)
	{
		streamExt = _streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String _queryStr)
	{
		queryStr = _queryStr;
	}
	
	public Object getReaderData()
	{
		return readerData;				
	}
	
	public void setReaderData(Object _readerData)
	{
		readerData = _readerData;		
	}
	
	public long getStartTC()
	{
		return startTC;
	}
	
	public boolean isStartTCValid()
	{
		return startTC != -1;
	}
	
	public void setStartTC(long _startTC)
	{
		startTC = _startTC;
	}
	
	public long getStopTC()
	{
		return stopTC;
	}
	
	public void setStopTC(long _stopTC)
	{
		stopTC = _stopTC;
	}
	
	public boolean isStopTCValid()
	{
		return stopTC != -1;
	}
	
	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}
	
	public void setSentStreamNotFound(boolean _sentStreamNotFound)
	{
		sentStreamNotFound = _sentStreamNotFound;
	}

}
