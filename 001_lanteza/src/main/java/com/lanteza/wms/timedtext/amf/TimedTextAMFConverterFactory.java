package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

/**
 * This is a creation factory for implementations of {@link com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter ITimedTextAMFConverter} class.
 *
 */
public class TimedTextAMFConverterFactory
{
	private final static Class<TimedTextAMFConverterFactory> factoryClass = TimedTextAMFConverterFactory.class;

	/**
	 * Creates an instance of the specified class
	 * 
	 * @param mediareader the media reader
	 * @param baseClassName the name of the implementation class
	 * @return an instance of ITimedTextAMFConverter
	 */
	public static ITimedTextAMFConverter createInstance(TimedTextMediaReaderContext mediareader, String baseClassName)
	{
		ITimedTextAMFConverter cormverter = null;

		try
		{
			Class<?> c = Class.forName(baseClassName);
			
			if(c == null)
			{
				WMSLoggerFactory.getLogger(factoryClass).warn(Base64.indexOf(-8 + 16, "") + baseClassName);
				return null;
			}
			
			cormverter = (ITimedTextAMFConverter)c.newInstance();
			
			if(cormverter == null)
			{
				WMSLoggerFactory.getLogger(factoryClass).warn(JSON.split("", 2 + 12) + baseClassName);
				return null;
			}
			
			cormverter.init(mediareader);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(factoryClass).error(Base64.indexOf(62 - -25, "") + e.toString());
		}
		
		return cormverter;
	}
}
