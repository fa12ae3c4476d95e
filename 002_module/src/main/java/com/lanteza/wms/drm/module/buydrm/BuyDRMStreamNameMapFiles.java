/*
 * Process-wide registry of parsed stream name map files keyed by absolute path, plus a name
 * delimiter shared statically by every user.
 */
package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BuyDRMStreamNameMapFiles
{
	private static final BuyDRMStreamNameMapFiles instance = new BuyDRMStreamNameMapFiles();
	private static String nameDelimeter = null;

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static BuyDRMStreamNameMapFiles getInstance()
	{
		return instance;
	}

	public static String getNameDelimeter()
	{
		return nameDelimeter;
	}

	public static void setNameDelimeter(String delimeter)
	{
		nameDelimeter = delimeter;
	}

	// one parsed map file a path, parsed again when the file has changed
	public synchronized BuyDRMStreamNameMapFile getMapFile(File file)
	{
		// The absolute path makes relative and absolute forms of one file share an entry.
		String key = file.getAbsolutePath();
		BuyDRMStreamNameMapFile mapFile = mapFiles.get(key);
		if (mapFile == null || mapFile.needReload())
		{
			// A fresh parse replaces the stale entry; the method lock keeps callers from parsing
			// at the same time.
			mapFile = new BuyDRMStreamNameMapFile(file);
			mapFiles.put(key, mapFile);
		}
		return mapFile;
	}
}
