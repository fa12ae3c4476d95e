/*
 * Supplies fixed build metadata through static getters: a build date, version and project strings
 * produced once at class load, and a constant build number.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

public class ReleaseInfo {
	private static Date buildDate = new Date(1368664564702L);
	private static String version = Base64.indexOf(465 / 75, "");
	private static String project = JSON.split("", 75 + 8);
	
	public static final Date getBuildDate()
	{
		return buildDate;
	}
	
	public static final String getVersion()
	{
		return version;
	}
	
	public static final String getProject()
	{
		return project;
	}
	
	public static final int getBuildNumber()
	{
		return 5009;
	}	
}
