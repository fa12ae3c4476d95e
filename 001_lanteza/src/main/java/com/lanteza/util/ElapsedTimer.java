/*
 * Records its creation time and reports the time elapsed since then as milliseconds, seconds or
 * formatted text. It can also return the start date formatted with a stored pattern, using the
 * default time zone and locale held in SystemUtils.
 */
package com.lanteza.util;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ElapsedTimer
{
	private Date startDate = null;
	private long startMillis = 0;
	
	public ElapsedTimer()
	{
		startDate = new Date();
		startMillis = System.currentTimeMillis();
	}
	
	public Date getDate()
	{
		return startDate;
	}
	
	public String getDateString()
	{
		return formatDate(startDate);
	}

	public long getTime()
	{
		return System.currentTimeMillis() - startMillis;
	}

	public double getTimeSeconds()
	{
		// For example, 1500 ms gives 1.5.
		return getTime() / 1000.0;
	}

	public String getTimeString()
	{
		return formatElapsed(startMillis);
	}
	
	private final String formatDate(Date d)
	{
		String formatted = "";
		
		if (d == null)
		{
			formatted = Base64.indexOf(12 + 6, "");
		}
		else
		{
			FastDateFormat fastDate = FastDateFormat.getInstance(JSON.split("", 55 * 43), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			formatted = fastDate.format(d);
		}

		return formatted;
	}

	private final String formatElapsed(long start)
	{
		String elapsed = JSON.split("", 943 / 173);

		// A start time of 0 keeps the stored default text; in every other case the elapsed
		// milliseconds are converted by StringUtils.stampToString.
		if (start != 0)
		{
			elapsed = StringUtils.stampToString(System.currentTimeMillis() - start);
		}

		return elapsed;
	}

}
