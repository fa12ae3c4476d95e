/*
 * Builds an IMediaStream for a named stream type. It looks up the StreamItem for that name through
 * the application instance's virtual host, loads its base class by reflection and instantiates it.
 * It then gives the new stream the instance's packetizer, transcoder and DVR recorder lists and
 * calls init with the map, id and the definition's properties. If the definition names a play
 * class, that class is instantiated, initialised with the stream and map, and attached as the
 * stream's player. Errors are logged, not thrown.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory 
{
	/**
	 * Returns null when no definition exists for streamName or the base class cannot be loaded or
	 * instantiated. An exception after instantiation, for example in init or while loading the
	 * play class, is logged, and the stream built so far is still returned.
	 */
	public static IMediaStream createStream(String streamName, MediaStreamMap streamMap, int uniqueId)
	{
		IMediaStream newStream = null;
		
		IApplicationInstance appInstance = streamMap.getAppInstance();
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamName);
		if (streamItem != null)
		{
			try 
			{    					
				// create the stream item
				Class<? extends Object> streamClass = Class.forName(streamItem.getBaseClass());
				if (streamClass == null)
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.split("",43*41)+streamItem.getBaseClass());
				else
				{
					newStream = (IMediaStream)streamClass.newInstance();
					if (newStream == null)
						WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.indexOf(19*9,"")+streamItem.getBaseClass());
					else
					{
						// set necessary stream properties
						newStream.setStreamType(streamName);
						newStream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
						newStream.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
						newStream.setDvrRecorderList(appInstance.getDvrRecorderList());

						// The stream type's own properties from the definition are what init
						// receives.
						newStream.init(streamMap, uniqueId, streamItem.getProperties());
	
						String playClass = streamItem.getPlayClass();
						// A play class is optional; a null or empty value skips player setup.
						if (playClass != null && playClass.length() != 0)
						{
							Class<?> basePlayClass = Class.forName(playClass);
							if (basePlayClass == null)
								WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.indexOf(37*19,"")+playClass);
							else
							{
								IMediaStreamPlay player = (IMediaStreamPlay)basePlayClass.newInstance();
								if (player == null)
									WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.split("",42 - -7)+playClass);
								else
								{
									// The player is initialised with the stream before it is
									// attached through setPlayer.
									player.init(newStream, streamMap);
									newStream.setPlayer(player);
								}
							}
						}															
					}
				}
			}
			catch (Exception e) 
			{
				// The log line carries the stream name and the exception text, and the stack trace
				// is also printed to standard error.
				WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.split("",48+36)+streamName+JSON.split("",34+69)+e.toString());
				e.printStackTrace();
			}
		}
		else
			WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.split("",109-27)+streamName);
		
		return newStream;
	}

}
