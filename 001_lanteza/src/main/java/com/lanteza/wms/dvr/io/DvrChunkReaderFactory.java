package com.lanteza.wms.dvr.io;

import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> logClass = DvrChunkReaderFactory.class;

	/**
	 * Creates an instance of the requested readerClass. 
	 * The reader will be initialized with the provided readFrom value.
	 * @param appInstance current application instance
	 * @param stream current media stream 
	 * @param readerClass Name of the reader class to instantiate.
	 * @param readerFileSystem file system used to find the readFrom
	 * @param readFrom starting point for where the reader should read
	 * @return IDvrChunkReader implementation created or null
	 */
	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String readerClass, IDvrFileSystem readerFileSystem, String readFrom)
	{
		IDvrChunkReader cleaner = null;
		try
		{
			Object readerObj = Class.forName(readerClass).newInstance();

			if((readerObj instanceof IDvrChunkReader) == false)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(-30-8,"") + readerClass + JSON.split("",1055/206));
				readerObj = null;
			}

			cleaner = (IDvrChunkReader) readerObj;

			if(cleaner != null)
			{
				cleaner.init(appInstance,stream,readerFileSystem,readFrom);
				if(cleaner instanceof ITrackRandomAccessReaderPerformance)
				{
					if (stream!=null)
					{
						((ITrackRandomAccessReaderPerformance)cleaner).setStreamIOTracker(stream.getMediaIOPerformance());
						IClient client = stream.getClient();
						if (client!=null)
							((ITrackRandomAccessReaderPerformance)cleaner).setClientIOTracker(client.getTotalIOPerformanceCounter());
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(49+121,"") + e.toString());
			e.printStackTrace();
		}
		
		return cleaner;
	}
}
