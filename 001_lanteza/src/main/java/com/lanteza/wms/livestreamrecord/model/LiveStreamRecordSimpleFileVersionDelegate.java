/*
 * Produces a recording file name by passing the recorder's base file path to FileUtils.versionFile
 * and then returning that path in absolute form; any exception is logged and null is returned.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

public class LiveStreamRecordSimpleFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	private static final Class<LiveStreamRecordSimpleFileVersionDelegate> logClass = LiveStreamRecordSimpleFileVersionDelegate.class;
	
	public String getFilename(ILiveStreamRecord liveStreamRecord)
	{
		String out = null;

		try
		{
			File file = new File(liveStreamRecord.getBaseFilePath());
			FileUtils.versionFile(file);
			// The returned name is the base path itself made absolute, no matter what versionFile
			// did to the file on disk.
			out = file.getAbsolutePath();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(41 * 63, "") + e.toString());
		}
		
		return out;
	}
}
