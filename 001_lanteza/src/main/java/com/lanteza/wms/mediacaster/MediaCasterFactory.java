/*
 * Creates casters by reflection from the class name held in the `MediaCasterItem`, using the
 * no-argument constructor, then calls `init` with the stream name as the caster id. Exceptions are
 * logged and their stack trace is printed rather than passed to the caller.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

/**
 * Default MediaCaster factory
 */
public class MediaCasterFactory
{
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExt)
	{
	    IMediaCaster mediaCaster = null;
	    try
	    {
	    	// The named class must be on the classpath and have an accessible no-argument
	    	// constructor for `newInstance` to succeed.
	    	Class cls = Class.forName(mediaCasterItem.getBaseClass());
	    	if (cls == null)
	    	{
	    	    WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(Base64.indexOf(251 / 40, "") + mediaCasterItem.getBaseClass());
	    	    return null;
	    	}
	    	mediaCaster = (IMediaCaster)cls.newInstance();
	    	if (mediaCaster == null)
	    	{
    	        WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.indexOf(-53 - -6, "") + mediaCasterItem.getBaseClass());
    	        return null;
	    	}
	    	// The stream name is passed as the `mediaCasterId` argument of `init`.
	    	mediaCaster.init(mediaCasterStreamItem, mediaCasterItem, appInstance, streamName, streamExt);
	    }
	    catch (Exception e)
	    {
	    	// If `forName` or `newInstance` throws, `null` is returned. If `init` throws, the
	    	// already created instance is still returned.
	    	WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.indexOf(61 * 33, "") + mediaCasterItem.getName() + Base64.indexOf(-25 - -20, "") + e.toString());
	    	e.printStackTrace();
	    }

	    return mediaCaster;
	}
}
