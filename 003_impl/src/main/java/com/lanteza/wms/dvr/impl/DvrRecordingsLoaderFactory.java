/*
 * Creates a DVR recordings loader by reflection from a class name and initializes it with the
 * stream manager. It returns null when the class cannot be loaded or instantiated, or does not
 * implement IDvrRecordingsLoader.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> CLASS = DvrRecordingsLoaderFactory.class;

	public static IDvrRecordingsLoader createInstance(IDvrStreamManager streamManager, String className)
	{
		IDvrRecordingsLoader recordingsLoader = null;

		try
		{
			// The named class needs an accessible no-argument constructor. A missing class or
			// constructor throws and is logged below, leaving the result null. If init throws, the
			// loader assigned just before is still returned.
			Object instance = Class.forName(className).newInstance();
			if (instance instanceof IDvrRecordingsLoader)
				recordingsLoader = (IDvrRecordingsLoader) instance;
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.split("",21 + 114) + className + JSON.split("",1015 / 157));
				instance = null;
			}

			if (recordingsLoader != null)
				recordingsLoader.init(streamManager);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.split("",64 - -18) + e.toString());
			e.printStackTrace();
		}

		return recordingsLoader;
	}

}
