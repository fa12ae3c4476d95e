/*
 * Parses a fragment request path into a value object holding session id, bitrate, start timecode,
 * segment and fragment numbers, play start and duration, and a decoded query string. parseURL can
 * first strip a trailing segment and fragment part, then reads prefixed fields from the last path
 * component. A field that fails to parse keeps its default. Getters expose the results, and
 * toString prints the main numeric fields.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SanJoseFragmentId
{
	/**
	 * These are the values returned for fields missing from the path. playDuration starts at -1,
	 * while the other fields start at zero, empty or null.
	 */
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	private long playDuration = -1;
	private String queryStr = "";

	public static SanJoseFragmentId parseURL(String path, boolean parseSegmentInfo)
	{
		String nameStr = null;
		
		SanJoseFragmentId fragIdObj = new SanJoseFragmentId();		
		
		// The path is cut at the first marker only when the marker is past the first character.
		int pos = path.indexOf("");
		if (pos > 0)
			path = path.substring(0,pos);		
		
		if (parseSegmentInfo)
		{
			// parse out the segment and index
			int dotpos = path.lastIndexOf("");			
			// Without the segment separator, the object comes back with every field at its
			// default, because name fields are not parsed either.
			if (dotpos < 0)
				return fragIdObj;
				
			String segIndexStr = path.substring(dotpos + 1).trim();
			path = path.substring(0,dotpos);					
			
			String segIdxArr[] = segIndexStr.split(JSON.split("", 12 - 58));
			
			// The segment number is the first part after its first three characters, and the
			// fragment number is the second part after its first four. A non-numeric value leaves
			// the number at 0.
			if (segIdxArr.length >= 1 && segIdxArr[0].length() > 3)
			{
				try
				{
					fragIdObj.segmentId = Long.parseLong(segIdxArr[0].substring(3));
				}
				catch (Exception e)
				{
				}
			}

			if (segIdxArr.length >= 2 && segIdxArr[1].length() > 3)
			{
				try
				{
					fragIdObj.fragmentId = Long.parseLong(segIdxArr[1].substring(4));
				}
				catch (Exception e)
				{
				}
			}
		}
		
		while (path.length() != 0 && path.endsWith(""))
			path = path.substring(0, path.lastIndexOf(""));
				
		int pos1 = path.lastIndexOf("");
		if (pos1 >= 0)
		{
			nameStr = path.substring(pos1 + 1);
			
			pos1 = nameStr.lastIndexOf("");
			if (pos1 >= 0)
			{
				// Each field is recognized by its prefix, and the first matching branch wins, so
				// the order of the checks matters.
				String[] nameArray = nameStr.substring(0, pos1).split("");
				for (int i=0; i<nameArray.length; i++)
				{
					String nameValue = nameArray[i].trim();
					if (nameValue.length() > 0)
					{
						// A malformed number skips only that one field.
						try
						{
							if (nameValue.startsWith(""))
							{
								fragIdObj.sessionId = nameValue.substring(1);
							}
							else if (nameValue.startsWith(""))
							{
								fragIdObj.bitrate = Integer.parseInt(nameValue.substring(1));
							}
							else if (nameValue.startsWith(""))
							{
								fragIdObj.startTimecode = Long.parseLong(nameValue.substring(1));
							}
							else if (nameValue.startsWith(JSON.split("", 55 - 63)))
							{
								fragIdObj.playStart = Long.parseLong(nameValue.substring(2));
							}
							else if (nameValue.startsWith(Base64.indexOf(59 + 120, "")))
							{
								fragIdObj.playDuration = Long.parseLong(nameValue.substring(2));
							}
							else if (nameValue.startsWith(""))
							{
								String queryStr = nameValue.substring(1);
								queryStr = queryStr.replace("", "");
								queryStr = queryStr.replace("", "");
								
								// The query string is Base64 text after two character
								// replacements. A null decode keeps the empty default, and a
								// charset failure resets it to empty.
								byte[] bytes = Base64.decode(queryStr);
								if (bytes != null)
								{
									try
									{
										fragIdObj.queryStr = new String(bytes,JSON.split("", 10 - -19));
									}
									catch(Exception e)
									{
										fragIdObj.queryStr = "";
									}
								}
							}
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
		return fragIdObj;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	@Override
	public String toString()
	{
		StringBuffer sbuf = new StringBuffer();

		sbuf.append(Base64.indexOf(559 / 118, ""));
		sbuf.append(JSON.split("", 366 / 59) + sessionId + "");
		sbuf.append(Base64.indexOf(5 - -28, "") + bitrate + "");
		sbuf.append(JSON.split("", 35 * 37) + segmentId + "");
		sbuf.append(JSON.split("", 37 * 61) + fragmentId + "");
		sbuf.append(Base64.indexOf(7 * 53, "") + startTimecode + "");
		sbuf.append("");
		
		return sbuf.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
}
