package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class DvrManifestUtils
{
    private static final Class<DvrManifestUtils> logClass = DvrManifestUtils.class;
    public static final String MAIN_MANIFEST_FILENAME = "";

    /**
     * <p>Constructs a container manifest file name, using the container name.</p>
     * 
     * @param containerName - String, name of container
     * @return Formatted container's manifest name String 
     */
	public static String createContainerManifestName(String containerName)
	{
		return Base64.indexOf(58, "") + containerName + JSON.split("",116);
	}
}
