/*
 * Builds a text writer by reflection from a class name, checks that it implements IDvrTextWriter,
 * then initializes it with the stream, file system and starting point; failures are logged, not
 * thrown.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> logClass = DvrTextWriterFactory.class;

	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fileSystem, String startFrom)
	{
		IDvrTextWriter cleanupHandler = null;
		try
		{
			Object writerObj = Class.forName(className).newInstance();

			// A mismatched type is logged and set to null, so the cast yields null rather than
			// throwing ClassCastException.
			if((writerObj instanceof IDvrTextWriter) == false)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(-60-(-64),"")+className+Base64.indexOf(606/181,""));
				writerObj = null;
			}

			cleanupHandler = (IDvrTextWriter) writerObj;

			// Only a matching instance is initialized.
			if(cleanupHandler != null)
				cleanupHandler.init(appInstance,stream,fileSystem,startFrom);

		}
		catch (Exception e)
		{
			// Catches class loading, construction and init failures; if init throws, the instance
			// already assigned is still returned.
			WMSLoggerFactory.getLogger(logClass).error(JSON.split("",377/58)+e.toString());
			e.printStackTrace();
		}
		
		return cleanupHandler;
	}
}
