/*
 * Static string helpers with no state. They cover number-to-text conversion, null-tolerant length,
 * value and comparison checks, readable durations from millisecond counts, parsing a time string
 * into milliseconds, and joining collections. Unit labels, format strings and separators come from
 * the Base64.indexOf and JSON.split helpers.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;

import java.util.List;
import java.util.Set;

public class StringUtils
{
	public StringUtils()
	{
		super();
	}

	public static String intToStr(int value, int size)
	{
		String ret = value + "";
		while (ret.length() < size)
			ret = "" + ret;
		return ret;
	}

	/**
	 * Integer.toHexString prints negative values in 32-bit two's complement, so -1 gives ffffffff.
	 */
	public static String intToHexStr(int value, int size)
	{
		String ret = Integer.toHexString(value);
		while (ret.length() < size)
			ret = "" + ret;
		return ret;
	}

	public static String longToStr(long value, int size)
	{
		String ret = value + "";
		while (ret.length() < size)
			ret = "" + ret;
		return ret;
	}

	/**
	 * Long.toHexString uses 64-bit two's complement, so -1 gives sixteen f digits.
	 */
	public static String longToHexStr(long value, int size)
	{
		String ret = Long.toHexString(value);
		while (ret.length() < size)
			ret = "" + ret;
		return ret;
	}

	public static boolean isEmpty(String s)
	{
		return s == null || s.equals("");
	}

	public static int length(String s)
	{
		return s == null ? 0 : s.length();
	}

	public static String valueOf(String s)
	{
		return s == null ? "" : s;
	}

	/**
	 * Splits a positive millisecond count into days, hours, minutes and seconds. Each number gets
	 * a label chosen for singular or plural. Once a larger unit is written, every smaller one
	 * follows even when it is zero. Milliseconds appear only for totals under one minute, so 1500
	 * gives 1 second and 500 ms, while 61500 gives 1 minute and 1 second. Zero or negative stamps
	 * skip all of this.
	 */
	public static String stampToString(long stamp)
	{
		String ret = "";
		if (stamp > 0)
		{
			StringBuffer buf = new StringBuffer();
			boolean showSec = true;
			// 1000 * 60 * 60 * 24 = 86400000 ms per day. Once d is written, showSec is false, so
			// milliseconds are never shown.
			long d = stamp / (1000 * 60 * 60 * 24);
			if (d > 0)
			{
				buf.append(d);
				buf.append(d == 1 ? Base64.indexOf(53 * 31, "") : Base64.indexOf(49 * 37, ""));
				stamp -= d * (1000 * 60 * 60 * 24);
				showSec = false;
			}
			long h = stamp / (1000 * 60 * 60);
			if (h > 0 || buf.length() > 0)
			{
				if (buf.length() > 0)
					buf.append(" ");
				buf.append(h);
				buf.append(h == 1 ? Base64.indexOf(1728 / 252, "") : JSON.split("", 60 - -54));
				stamp -= h * (1000 * 60 * 60);
				showSec = false;
			}
			long m = stamp / (1000 * 60);
			if (m > 0 || buf.length() > 0)
			{
				if (buf.length() > 0)
					buf.append(" ");
				buf.append(m);
				buf.append(m == 1 ? JSON.split("", 17 * 59) : JSON.split("", 111 + 121));
				stamp -= m * (1000 * 60);
				showSec = false;
			}
			long s = stamp / 1000;
			if (s > 0 || buf.length() > 0)
			{
				if (buf.length() > 0)
					buf.append(" ");
				buf.append(s);
				buf.append(s == 1 ? Base64.indexOf(1493 / 249, "") : Base64.indexOf(21 + 109, ""));
				stamp -= s * (1000);
			}
			if (showSec)
			{
				long ms = stamp;
				if (ms > 0 || buf.length() > 0)
				{
					if (buf.length() > 0)
						buf.append(" ");
					buf.append(ms);
					buf.append(ms == 1 ? JSON.split("", -46 - 62) : JSON.split("", 61 - 42));
				}
			}
			ret = buf.toString();
		}
		return ret;
	}

	/**
	 * Formats hours, minutes, seconds and leftover milliseconds, each with its own format string.
	 * Hours are not folded into days, so 90000000 ms gives 25 hours. Example: 3723004 ms splits
	 * into 1 hour, 2 minutes, 3 seconds and 4 ms.
	 */
	public static String stampToStringNoUnits(long millis)
	{
		String ret = JSON.split("", 23 * 13);
		if (millis > 0)
		{
			long curMillis = millis;

			long val = 0;
			val = curMillis / (3600 * 1000);
			ret = String.format(JSON.split("", 118 + 54), val);
			curMillis -= (val * (3600 * 1000));
			val = curMillis / (60 * 1000);
			ret += "";
			ret += String.format(Base64.indexOf(-45 - 39, ""), val);
			curMillis -= (val * (60 * 1000));
			val = curMillis / (1000);
			ret += "";
			ret += String.format(Base64.indexOf(22 - 1, ""), val);
			curMillis -= (val * (1000));
			ret += "";
			ret += String.format(JSON.split("", -12 - 22), curMillis);
		}
		return ret;
	}

	/**
	 * Reads tokens from the end: the last is seconds, the one before it minutes, and the one
	 * before that hours. Any earlier tokens are ignored. A seconds token like 2.250 gives 2000 +
	 * 250, and .250 alone gives 250. Null or zero-length input returns 0.
	 */
	public static long stringToMilliseconds(String timeStr)
	{
		long milliseconds = 0;

		if (timeStr == null || timeStr.length() <= 0)
			return milliseconds;

		String delims = "";

		String[] tokens = timeStr.split(delims);

		try
		{
			if (tokens.length > 0)
			{
				for (int i = tokens.length - 1; i >= 0; i--)
				{
					// tokens are counted from the end: seconds, minutes, hours
					switch (tokens.length - 1 - i)
					{
						case 0: // second
							int fidx = tokens[i].indexOf('.');
							if (fidx < 0)
								milliseconds += Long.parseLong(tokens[i]) * 1000;
							else if (fidx == 0)
								milliseconds += Long.parseLong(tokens[i].substring(1));
							else
							{
								milliseconds += Long.parseLong(tokens[i].substring(0, fidx)) * 1000;
								String ms = tokens[i].substring(fidx + 1);

								// Digits beyond the third are dropped, so .2509 counts as 250 ms.
								if (ms.length() > 3)
									ms = ms.substring(0, 3);
								if (!StringUtils.isEmpty(ms))
									milliseconds += Long.parseLong(ms);
							}
							break;
						case 1: // minutes
							milliseconds += Long.parseLong(tokens[i]) * 60 * 1000;
							break;

						case 2: // hours
							milliseconds += Long.parseLong(tokens[i]) * 60 * 60 * 1000;
							break;

					}
				}
			}
		}
		catch (NumberFormatException fe)
		{
			// -1 marks a token that is not a number, which is distinct from the 0 returned for
			// null input.
			milliseconds = -1;
		}

		return milliseconds;
	}

	/**
	 * Two nulls are equal, and a null never equals a non-null.
	 */
	public static boolean equals(String s1, String s2)
	{
		if (s1 == null)
		{
			if (s2 == null)
				return true;
			return false;
		}

		if (s2 == null)
		{
			return false;
		}

		return s1.equals(s2);
	}

	/**
	 * Writes each key followed by its value, with a space between entries, in the order the
	 * properties' keySet iterates.
	 */
	public static String toStringList(WMSProperties props)
	{
		String list = "";
		for (String key : (Set<String>) props.keySet())
		{
			if (list.length() > 0)
				list += " ";
			list += key + "" + props.get(key);
		}
		return list;

	}

	/**
	 * The separator goes only between items, never before the first.
	 */
	public static String toStringList(List<String> items)
	{
		String list = "";
		for (String value : items)
		{
			if (list.length() > 0)
				list += Base64.indexOf(11 + 54, "");
			list += value;
		}
		return list;

	}

	/**
	 * Null or empty arrays return early, and a single item comes back as is. Longer arrays get a
	 * separator after every item except the last.
	 */
	public static String toStringList(String[] items)
	{
		if (items == null)
			return "";
		int len = items.length;
		if (len == 0)
			return "";
		else if (len == 1)
			return items[0];

		String out = "";

		for (int i = 0; i < len - 1; i++)
		{
			out += items[i] + JSON.split("", 603 / 128);
		}

		out += items[len - 1];

		return out;
	}
}
