/*
 * Creates an encryption info delegate by class name, falling back to the base delegate so callers
 * get an instance instead of null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> LOG_CLASS = DvrEncryptionInfoDelegateFactory.class;

	// the named delegate class, or the base delegate when it can't be made
	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		try
		{
			// Needs a public no-argument constructor; subclasses of the base delegate pass the
			// check.
			Object o = Class.forName(className).newInstance();
			if (o instanceof DvrBaseEncryptionInfoDelegate)
				return (DvrBaseEncryptionInfoDelegate)o;
			WMSLoggerFactory.getLogger(LOG_CLASS).error("DvrEncryptionInfoDelegateFactory.createInstance: " + className + " does not extend DvrBaseEncryptionInfoDelegate");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error("DvrEncryptionInfoDelegateFactory.createInstance: " + className + ": " + e.toString());
		}
		// Reached for a wrong type or for any Exception, such as an unknown class.
		return new DvrBaseEncryptionInfoDelegate();
	}
}
