/*
 * Creates a media writer by its registered name. It lower-cases the name, looks up the
 * MediaWriterItem in the given list, loads and instantiates its base class, and gives the writer
 * its definition and parent stream. Returns null when no definition matches or loading fails;
 * errors are logged, not thrown.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory 
{
	public static IMediaWriter getInstance(MediaWriterList mediaWriterList, String mediaWriter, IMediaStream stream)
	{
		IMediaWriter mediaWriterObj = null;
		
		try 
		{
			// get the media writer definition
			MediaWriterItem mediaWriterItem = mediaWriterList.getMediaWriterDef(mediaWriter.toLowerCase());
			if (mediaWriterItem != null)
			{
				@SuppressWarnings("unchecked")
				Class<IMediaWriter> mWriterClass = (Class<IMediaWriter>) Class.forName(mediaWriterItem.getBaseClass());
				mediaWriterObj = (IMediaWriter)mWriterClass.newInstance();
				if (mediaWriterObj != null)
				{
					mediaWriterObj.setMediaWriterItem(mediaWriterItem);
					mediaWriterObj.setParent(stream);
				}
			}
			else
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.indexOf(79+39,"")+mediaWriter);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.indexOf(7*45,"")+e.toString());
		}
		
		return mediaWriterObj;
	}

}
