package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> logClass = DvrManifestWriterFactory.class;

	/**
	 * Setups and initializes an IDvrManifestPersister instance
	 * @param appInstance current application instance
	 * @param persisterClass fully qualified class name to persist manifest data 
	 * @param filePersister file system used to persist the data
	 * @param streamStore provides properties to the created IDvrManifestPersister
	 * @return the created IDvrManifestPersister or null
	 */
	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String persisterClass, IDvrFileSystem filePersister, IDvrStreamStore streamStore)
	{
		IDvrManifestPersister manifestPersister = null;
		try
		{
			Object persisterObj = Class.forName(persisterClass).newInstance();

			if((persisterObj instanceof IDvrManifestPersister) == false)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(39-(-63),"") + persisterClass + Base64.indexOf(19-58,""));
				persisterObj = null;
			}

			manifestPersister = (IDvrManifestPersister) persisterObj;

			if(manifestPersister != null)
			{
				manifestPersister.init(appInstance, filePersister, streamStore);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(37-(-51),"")+e.toString());
			e.printStackTrace();
		}
		
		return manifestPersister;
	}

}
