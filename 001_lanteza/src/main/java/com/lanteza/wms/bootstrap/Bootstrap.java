package com.lanteza.wms.bootstrap;

import com.lanteza.wms.server.Server;

import java.io.File;

/**
 * Starts the server. The server home is the system property com.lanteza.wms.AppHome (or, failing
 * that, the working directory); the configuration home, which holds conf/, is the system property
 * com.lanteza.wms.ConfigHome (or the server home). A configuration served from a URL is named by
 * the system property com.lanteza.wms.ConfigURL.
 */
public class Bootstrap
{
	public static final String PROP_APPHOME = "com.lanteza.wms.AppHome";
	public static final String PROP_CONFIGHOME = "com.lanteza.wms.ConfigHome";
	public static final String PROP_CONFIGURL = "com.lanteza.wms.ConfigURL";
	public static final String PROP_NATIVEBASE = "com.lanteza.wms.native.base";

	public static final int HOME_CONFIG = 1;
	public static final int HOME_APP = 2;

	private static String homePath(String path)
	{
		return new File(path).getAbsolutePath();
	}

	/**
	 * 1: the configuration home (holds conf/); 2: the server's install home.
	 */
	public static String getServerHome(int type)
	{
		// An empty property counts as unset here and for the other properties below.
		String appHome = System.getProperty(PROP_APPHOME);
		if (appHome == null || appHome.length() == 0)
			appHome = System.getProperty("user.dir");
		if (type == HOME_CONFIG)
		{
			String configHome = System.getProperty(PROP_CONFIGHOME);
			if (configHome != null && configHome.length() > 0)
				return homePath(configHome);
		}
		return homePath(appHome);
	}

	public static String getConfigURL()
	{
		String configURL = System.getProperty(PROP_CONFIGURL);
		if (configURL == null || configURL.length() == 0)
			return null;
		return configURL;
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	public static String getVHostsXMLURL()
	{
		String configURL = getConfigURL();
		// Adds config=VHosts.xml as one more query parameter: "cfg" gives "cfg?config=VHosts.xml",
		// while "cfg?x=1" gives "cfg?x=1&config=VHosts.xml".
		if (configURL != null)
			return configURL + (configURL.indexOf('?') >= 0 ? "&" : "?") + "config=VHosts.xml";
		File file = new File(getServerHome(HOME_CONFIG) + File.separator + "conf" + File.separator + "VHosts.xml");
		// With no URL configuration and no local conf/VHosts.xml, the result is null.
		if (!file.exists())
			return null;
		return file.toURI().toString();
	}

	/**
	 * "win", "mac" or "linux" (any other system is taken as linux).
	 */
	public static String getNativeOS()
	{
		String osName = System.getProperty("os.name", "").toLowerCase();
		if (osName.startsWith("windows"))
			return "win";
		if (osName.startsWith("mac"))
			return "mac";
		return "linux";
	}

	public static String getNativeLibPath()
	{
		String nativeBase = System.getProperty(PROP_NATIVEBASE);
		if (nativeBase == null || nativeBase.length() == 0)
			nativeBase = getServerHome(HOME_APP) + File.separator + "lib-native";
		// Any os.arch containing "64" (amd64, x86_64, aarch64) counts as 64-bit. For example,
		// Windows on amd64 gives lib-native/win64.
		String arch = System.getProperty("os.arch", "").indexOf("64") >= 0 ? "64" : "32";
		return nativeBase + File.separator + getNativeOS() + arch;
	}

	public static void main(String[] args)
	{
		String configHome = getServerHome(HOME_CONFIG);
		// Exits with status 1, before the server is created, when the configuration home has no
		// conf folder.
		if (!new File(configHome + File.separator + "conf").isDirectory())
		{
			System.err.println("Bootstrap: no conf/ folder in " + configHome + " (set -D" + PROP_CONFIGHOME + ")");
			System.exit(1);
		}
		Server server = new Server();
		server.start();
	}
}
