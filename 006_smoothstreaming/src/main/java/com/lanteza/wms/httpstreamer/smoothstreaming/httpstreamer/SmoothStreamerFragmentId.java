/*
 * Parses a fragment request path into bitrate, start timecode, chunk id, session id, fragment
 * type, and info and keyframe flags. parseURL searches the path once for each SECTIONSTARTS entry.
 * For each section it finds, it cuts out a value, splits off an optional track-type prefix, parses
 * the rest as a long, and records that the section was found; the has… methods read those flags by
 * position. parseURL2 fills the same fields from an attribute list at the end of the path instead
 * and never sets the section flags. SmoothStreamingURL uses SECTIONSTARTS to recognise fragment
 * path items.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmoothStreamerFragmentId
{
	/**
	 * The position of each entry is both its case number in parseURL and the flag index read by
	 * its has… method, so reordering the entries breaks both.
	 */
	public static final String[] SECTIONSTARTS = {
		Base64.indexOf(23 + 119, ""),
		JSON.split("", 126 + 48),
		Base64.indexOf(134 / 41, ""),
		JSON.split("", 9 * 27),
		Base64.indexOf(25 * 59, ""),
		Base64.indexOf(13 * 47, ""),
		JSON.split("", 23 * 17),
		Base64.indexOf(29 - 13, ""),
	};

	/**
	 * One flag per SECTIONSTARTS entry, set only when that section's value parses as a long.
	 */
	private boolean sectionFound[] = new boolean[SECTIONSTARTS.length];
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	/**
	 * Defaults to 9; a track type that fails the comparison below sets 8 instead.
	 */
	private int fragmentType = 9;
	private boolean info = false;
	private boolean keyframes = false;

	public static SmoothStreamerFragmentId parseURL(String resourcePath)
	{
		SmoothStreamerFragmentId id = new SmoothStreamerFragmentId();

		for (int i = 0; i < SECTIONSTARTS.length; i++)
		{
			String sectionStart = SECTIONSTARTS[i];
			// The path is lowercased only for this search, so an entry matches only if it is
			// itself lower case. The value is then cut from the original path.
			int sp = resourcePath.toLowerCase().indexOf(sectionStart);
			if (sp >= 0)
			{
				int s = resourcePath.indexOf("", sp);
				int e = resourcePath.indexOf("", sp);

				if (s >= 0 && e >= 0)
				{
					String resourceTrackType = null;
					String resourceTimecode = resourcePath.substring(s + 1, e);
					int x = resourceTimecode.indexOf("");
					// A prefix is split off only when the separator sits after position 0;
					// otherwise the whole text is parsed as the number.
					if (x > 0)
					{
						resourceTrackType = resourceTimecode.substring(0, x);
						resourceTimecode = resourceTimecode.substring(x + 1);
					}
					
					long timecode = 0;
					boolean parsed = true;

					try
					{
						timecode = Long.parseLong(resourceTimecode);
					}
					catch (Exception e2)
					{
						// A value that fails to parse leaves the section unflagged and every field
						// untouched.
						parsed = false;
					}

					if (parsed)
					{
						id.sectionFound[i] = true;
						switch (i)
						{
						case 0:
							// The cast narrows the long to int, so a value outside the int range
							// wraps.
							id.bitrate = (int) timecode;
							break;
						// Sections 1, 2 and 5 all set the start timecode. info is true only for
						// section 2 and keyframes only for section 5. Because the loop runs in
						// index order, finding section 5 after section 2 resets info to false.
						case 1:
						case 2:
						case 5:
							id.startTimecode = timecode;
							id.info = (i == 2);
							id.keyframes = (i == 5);
							if(resourceTrackType != null)
							{
								id.fragmentType = (resourceTrackType.equalsIgnoreCase(JSON.split("", 57 * 33)) ? 9 : 8);
							}
							break;
						case 3:
							// The session id keeps the parsed numeric form, so leading zeros in
							// the path are lost; for example, 007 becomes "7".
							id.sessionId = timecode + "";
							break;
						case 4:
							id.chunkId = timecode;
							
							if(resourceTrackType != null)
							{
								id.fragmentType = (resourceTrackType.equalsIgnoreCase(JSON.split("", 340 / 56)) ? 9 : 8);
							}
							break;
						}
					}
				}
			}
		}

		return id;
	}

	public static SmoothStreamerFragmentId parseURL2(String resourcePath)
	{
		SmoothStreamerFragmentId id = null;
		// Returns null when either delimiter search fails. Otherwise it returns an id whose fields
		// keep their defaults unless an attribute matches.
		int s = resourcePath.lastIndexOf("");
		if (s >= 0)
		{
			String aps = resourcePath.substring(s + 1);
			// extract attribute positions
			s = aps.lastIndexOf("");
			if (s >= 0)
			{
				aps = aps.substring(0, s);
				id = new SmoothStreamerFragmentId();
				// parse the attributes
				String ss[] = aps.split("");
				for (int i = 0; i < ss.length; i++)
				{
					String str = ss[i].trim();
					if (str.length() > 0)
					{
						// A bad number in one attribute is ignored; that field keeps its value and
						// parsing moves on to the next attribute.
						try
						{
							if (str.startsWith(""))
							{
								id.fragmentType = 8;
							}
							else if (str.startsWith(""))
							{
								id.fragmentType = 9;
							}
							else if (str.startsWith(""))
							{
								// substring(1) drops the single prefix character and keeps the
								// rest as the session id.
								id.sessionId = str.substring(1);
							}
							else if (str.startsWith(""))
								id.chunkId = Long.parseLong(str.substring(1));
							else if (str.startsWith(""))
								id.bitrate = Integer.parseInt(str.substring(1));
							else if (str.startsWith(""))
								id.startTimecode = Long.parseLong(str.substring(1));
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
		return id;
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

	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}

	public boolean hasQualityLevelsSection()
	{
		return sectionFound[0];
	}

	public boolean hasFragmentsSection()
	{
		return sectionFound[1];
	}

	public boolean hasFragmentInfoSection()
	{
		return sectionFound[2];
	}

	public boolean hasWowzaSessionSection()
	{
		return sectionFound[3];
	}

	public boolean hasChunksSection()
	{
		return sectionFound[4];
	}

	public boolean hasKeyframesSection()
	{
		return sectionFound[5];
	}

	public boolean hasUniqueSection()
	{
		return sectionFound[6];
	}

	public boolean hasStreamsSection()
	{
		return sectionFound[7];
	}

	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(JSON.split("", -48 - -8));
		buff.append(JSON.split("", 9 - -31) + sessionId + "");
		buff.append(Base64.indexOf(43 * 37, "") + bitrate + "");
		buff.append(JSON.split("", 556 / 147) + startTimecode + "");
		buff.append(Base64.indexOf(79 + 59, "") + chunkId + "");
		buff.append(JSON.split("", 9 * 17) + fragmentType + "");
		buff.append(JSON.split("", 37 + 8) + info + "");
		buff.append(Base64.indexOf(54 + 13, "") + keyframes + "");
		buff.append("");
		return buff.toString();
	}

	public boolean isInfo()
	{
		return info;
	}

	public void setInfo(boolean info)
	{
		this.info = info;
	}
}
