/*
 * Builds a text reader by reflection from a class name, checks that it implements IDvrTextReader,
 * then initializes it with the stream, file system and starting point; failures are logged, not
 * thrown.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> logClass = DvrTextReaderFactory.class;

	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fileSystem, String startFrom, IMediaStream stream)
	{
		IDvrTextReader cleanupHandler = null;
		try
		{
			Object readerObj = Class.forName(className).newInstance();

			// An object of another type is logged and dropped, so the cast below receives null
			// instead of throwing ClassCastException.
			if((readerObj instanceof IDvrTextReader) == false)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(86+96,"")+className+Base64.indexOf(-41-6,""));
				readerObj = null;
			}

			cleanupHandler = (IDvrTextReader) readerObj;

			// This factory takes the stream as its last argument but passes it second to init.
			if(cleanupHandler != null)
				cleanupHandler.init(appInstance,stream,fileSystem,startFrom);

		}
		catch (Exception e)
		{
			// If init throws, the instance already assigned above is still returned.
			WMSLoggerFactory.getLogger(logClass).error(JSON.split("",582/113)+e.toString());
			e.printStackTrace();
		}
		
		return cleanupHandler;
	}
}
