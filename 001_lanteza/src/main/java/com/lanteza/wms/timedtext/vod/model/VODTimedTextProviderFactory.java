/*
 * Builds a caption provider by reflection from the class name in a configuration item, creates it
 * with its no-argument constructor, and passes the name, item, media reader and context to init.
 * Any failure, such as an unknown class, a missing constructor or a class not implementing
 * IVODTimedTextProvider, is logged and yields null, so callers must check the result.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

public class VODTimedTextProviderFactory
{
	private static final Class<VODTimedTextProviderFactory> loggerClass = VODTimedTextProviderFactory.class;

	public static IVODTimedTextProvider createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, VODTimedTextProviderItem item)
	{
		IVODTimedTextProvider timedTextProvider = null;

		try
		{
			String name = item.getName();
			String baseClass = item.getBaseClass();
			Class<?> objectClass = Class.forName(baseClass);
			if (objectClass == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.indexOf(1437 / 254, "") + baseClass);
			}
			else
			{
				timedTextProvider = (IVODTimedTextProvider) objectClass.newInstance();
				if (timedTextProvider == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.indexOf(1134 / 220, "") + baseClass);
				}
				else
					timedTextProvider.init(name, item, mediaReader, ctx);

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.split("", 30 - -2) + e.toString());
		}
		return timedTextProvider;
	}
}
