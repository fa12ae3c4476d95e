/*
 * Creates a caption converter from a class name by reflection: it loads the class, builds an
 * instance with its no-argument constructor, casts it and calls init with the context. Any failure
 * along that path is logged and returns null, so callers must check the result.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextCEA608ConverterFactory
{
	private static final Class<TimedTextCEA608ConverterFactory> factoryClass = TimedTextCEA608ConverterFactory.class;

	public static ITimedTextCEA608Converter createInstance(TimedTextMediaReaderContext ctx, String className)
	{
		ITimedTextCEA608Converter converter = null;
		try
		{
			Class<?> c = Class.forName(className);
			converter = (ITimedTextCEA608Converter)c.newInstance();
			converter.init(ctx);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(factoryClass).error("TimedTextCEA608ConverterFactory.createInstance[" + className + "]: " + e.toString());
			converter = null;
		}
		return converter;
	}
}
