/*
 * Creates a PlaylistParser from a class name by loading the class reflectively and calling its
 * no-argument constructor. A missing class, a failed construction or a class that is not a
 * PlaylistParser is logged with the class name and its stack trace is printed. In those cases null
 * is returned, so callers must check the result.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory
{
	public static PlaylistParser getInstance(String className)
	{
		PlaylistParser parser = null;
		
		try
		{
			Class c  = Class.forName(className);
			if(c==null)
			{
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(JSON.split("",6 + 53) + className);
			}
			else
			{
				// newInstance needs an accessible no-argument constructor; the cast throws
				// ClassCastException for other types, which the catch below handles.
				parser = (PlaylistParser)c.newInstance();
				if(parser==null)
				{
					WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.indexOf(8+73,"") + className);
				}
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.indexOf(8*2-1,"") + className + Base64.indexOf(27 * 23,"") + e.toString());
			e.printStackTrace();
		}
		
		return parser;
	}

}
