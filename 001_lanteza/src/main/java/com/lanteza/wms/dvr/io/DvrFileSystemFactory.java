package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> logClass = DvrFileSystemFactory.class;

	/**
	 * Creates an instance of the requested fileClassName
	 * @param appInstance current application instance
	 * @param fileClassName Name of the dvr file system class to instantiate.
	 * @param filePropertyName passed to the created file system's init
	 * @param filePrefix base file path all files will be prefixed with
	 * @return IDvrFileSystem instance or null
	 */
	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String fileClassName, String filePropertyName, String filePrefix)
	{
		IDvrFileSystem fileSystem = null;
		try
		{
			Object fileSystemObj = Class.forName(fileClassName).newInstance();

			if((fileSystemObj instanceof IDvrFileSystem) == false)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.split("",-39-55) + fileClassName + Base64.indexOf(892/152,""));
				fileSystemObj = null;
			}

			fileSystem = (IDvrFileSystem) fileSystemObj;

			if(fileSystem != null)
			{
				fileSystem.init(appInstance,filePropertyName,filePrefix);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.split("",689/118)+e.toString());
			e.printStackTrace();
		}
		
		return fileSystem;
	}

}
