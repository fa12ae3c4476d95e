package com.lanteza.wms.dvr.io;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> logClass = DvrChunkWriterFactory.class;

	/**
	 * Creates an instance of the requested writerClass and initializes it.
	 * 
	 * @param appInstance current application instance
	 * @param stream current media stream 
	 * @param writerClass Name of the writer class to instantiate.
	 * @param writerFileSystem file system used to persist data for the chunks
	 * @param writeTo where the writer should write
	 * @return IDvrChunkWriter implementation created or null
	 */
	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String writerClass, IDvrFileSystem writerFileSystem, String writeTo)
	{
		IDvrChunkWriter cleaner = null;
		try
		{
			Object writerObj = Class.forName(writerClass).newInstance();

			if((writerObj instanceof IDvrChunkWriter) == false)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.split("",9*29) + writerClass + JSON.split("",40+45));
				writerObj = null;
			}

			cleaner = (IDvrChunkWriter) writerObj;

			if(cleaner != null)
			{
				cleaner.init(appInstance,stream,writerFileSystem,writeTo);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.split("",7*29)+e.toString());
			e.printStackTrace();
		}
		
		return cleaner;
	}
}
