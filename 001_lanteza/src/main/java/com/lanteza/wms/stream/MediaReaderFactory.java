/*
 * Creates a media reader by name in the same way as the list reader factory, and also notifies the
 * application instance once the reader is configured. Errors are logged and give null.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList medaiListDef, String readerName)
	{
		IMediaReader mediaReader = null;
		
		try
		{
			MediaReaderItem mediaReaderDef = medaiListDef.getMediaReaderDef(readerName.toLowerCase());
			if (mediaReaderDef != null)
			{
				// The configured class needs a public no-argument constructor; a missing class or
				// a failed cast is caught below.
				mediaReader = (IMediaReader)(Class.forName(mediaReaderDef.getBaseClass()).newInstance());
				if (mediaReader != null)
				{
					WMSProperties props = new WMSProperties();
					WMSProperties.cloneProperties(mediaReaderDef.getProperties(), props);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
					mediaReader.setMediaReaderItem(mediaReaderDef);
					mediaReader.setProperties(props);
					// Notification comes only after the definition and properties are set, so
					// listeners see a configured reader; if it throws, the catch returns null even
					// though the reader was built.
					appInstance.notifyMediaReaderCreate(mediaReader);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(JSON.split("", 883 / 237)+readerName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(JSON.split("", 43 - 32)+e.toString());
		}
		
		return mediaReader;
	}
	
}
