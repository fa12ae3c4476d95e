/*
 * Builds a media list reader by name. It looks up the reader definition in the given list,
 * instantiates the configured class by reflection, and hands the reader its definition and merged
 * properties. Any failure is logged and the result is null.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaListReaderFactory
{
	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList medaiListDef, String readerName)
	{
		IMediaListReader mediaListReader = null;

		try
		{
			// A null readerName throws NullPointerException here, and the catch below turns it
			// into a logged null result.
			MediaReaderItem mediaReaderDef = medaiListDef.getMediaReaderDef(readerName.toLowerCase());
			if (mediaReaderDef != null)
			{
				// The configured class needs a public no-argument constructor; a missing class, or
				// a class that does not implement IMediaListReader, is caught below.
				mediaListReader = (IMediaListReader) (Class.forName(mediaReaderDef.getBaseClass()).newInstance());
				if (mediaListReader != null)
				{
					// Definition properties are copied first and the application instance's media
					// reader properties second into one new WMSProperties; that order decides
					// which source wins on a shared key.
					WMSProperties props = new WMSProperties();
					WMSProperties.cloneProperties(mediaReaderDef.getProperties(), props);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
					mediaListReader.setMediaReaderItem(mediaReaderDef);
					mediaListReader.setProperties(props);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.indexOf(49 - -53, "")+readerName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(JSON.split("", 25 + 99)+e.toString());
		}

		return mediaListReader;
	}
}
