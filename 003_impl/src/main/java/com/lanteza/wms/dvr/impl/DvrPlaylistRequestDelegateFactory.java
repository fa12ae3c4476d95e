/*
 * Builds a playlist request delegate by reflection from a class name, using its no-argument
 * constructor, and hands it back only when the object is a DvrBasePlaylistRequestDelegate;
 * otherwise it logs an error and returns null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory
{
	private static final Class<DvrPlaylistRequestDelegateFactory> LOG_CLASS = DvrPlaylistRequestDelegateFactory.class;

	// the named playlist request delegate, or null when it can't be made
	public static DvrBasePlaylistRequestDelegate createInstance(String className)
	{
		try
		{
			// A class that cannot be found or instantiated throws here, and the catch below logs
			// it and falls through to null.
			Object o = Class.forName(className).newInstance();
			if (o instanceof DvrBasePlaylistRequestDelegate)
				return (DvrBasePlaylistRequestDelegate)o;
			// Reached when the object was built but is the wrong type.
			WMSLoggerFactory.getLogger(LOG_CLASS).error("DvrPlaylistRequestDelegateFactory.createInstance: " + className + " does not extend DvrBasePlaylistRequestDelegate");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error("DvrPlaylistRequestDelegateFactory.createInstance: " + className + ": " + e.toString());
		}
		return null;
	}
}
