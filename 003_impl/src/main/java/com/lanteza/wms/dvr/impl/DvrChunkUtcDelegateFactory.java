/*
 * Builds a UTC delegate by class name through reflection, which needs a public no-argument
 * constructor. The delegate is initialized with the store before it is returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> LOG_CLASS = DvrChunkUtcDelegateFactory.class;

	// the named UTC delegate, initialized for the store; null when it can't be made
	public static IDvrChunkUtcDelegate createInstance(IDvrStreamStore store, String className)
	{
		try
		{
			// Any Exception in this block, including one from a null name or a failing init, is
			// logged and yields null.
			Object o = Class.forName(className).newInstance();
			if (!(o instanceof IDvrChunkUtcDelegate))
			{
				// A wrong type is logged and returns null without calling init.
				WMSLoggerFactory.getLogger(LOG_CLASS).error("DvrChunkUtcDelegateFactory.createInstance: " + className + " does not implement IDvrChunkUtcDelegate");
				return null;
			}
			IDvrChunkUtcDelegate delegate = (IDvrChunkUtcDelegate)o;
			delegate.init(store);
			return delegate;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error("DvrChunkUtcDelegateFactory.createInstance: " + className + ": " + e.toString());
		}
		return null;
	}
}
