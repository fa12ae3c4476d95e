/*
 * Creates a timed-text delegate by reflection from a class name. It loads the class, builds it
 * with its no-argument constructor, casts it to IVODTimedTextDelegate and calls init. Any failure,
 * such as an unknown class, a missing constructor or a wrong type, is logged and null is returned.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;

public class VODTimedTextDelegateFactory {

	private static final Class<VODTimedTextDelegateFactory> logClass = VODTimedTextDelegateFactory.class;


	public static IVODTimedTextDelegate createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext timedTextMediaReaderContext, String delegateClassName) {

		IVODTimedTextDelegate delegate = null;

		try {

			@SuppressWarnings("rawtypes")
			Class clazz = Class.forName(delegateClassName);
			if (clazz == null) { 
				WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(41 * 27, "")+delegateClassName);
			} else {
				delegate = (IVODTimedTextDelegate) clazz.newInstance();
				if (delegate == null) { 
					WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(31 * 15, "")+delegateClassName);
				} else {
					// init runs only after construction succeeds. Building the providers through
					// initializeTimedTextProviders is left to the caller.
					delegate.init(mediaReader, timedTextMediaReaderContext);
				}
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.split("", 43 * 13)+e.toString());
		}
		
		
		return delegate;
	
	}
	
}
