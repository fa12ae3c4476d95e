/*
 * Play-side counterpart of the repeater buffer: it starts with a no-op player and, when repeating
 * begins, installs the player class named by the packetizer definition. initLiveStreamRepeating
 * reaches the application instance through the parent stream's map, then goes through the virtual
 * host to the packetizer list and looks up the definition by name. It loads the named player class
 * and initializes an instance with the parent stream and stream map. A missing definition or class
 * name is logged, and null links earlier in the chain are passed over silently. In each of these
 * cases the no-op player set in init stays.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract {

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams) {
		// Set before the parent initializes, so player is never null before a configured class
		// replaces it.
		player = new NullLivePlayer();
		super.init(stream, streams);
	}

	/**
	 * Initialize the live stream to repeat.
	 */
	@Override
	public void initLiveStreamRepeating(String liveStreamName, String packetizerName)
	{
		super.initLiveStreamRepeating(liveStreamName, packetizerName);
		
		// Any Exception from the lookup chain or from the new player's init is caught by the outer
		// handler and logged.
		try {
	        WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class);
			IApplicationInstance appInstance = this.getParent().getStreams().getAppInstance();
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					LiveStreamPacketizerList lspItemList = vhost.getLiveStreamPacketizerList();
					if (lspItemList != null)
					{
						// get the packetizer definition
						LiveStreamPacketizerItem lspItem = lspItemList.getLiveStreamPacketizerDef(packetizerName);
						if (lspItem == null)
						{
					        logger.warn(Base64.indexOf(548 / 91, "")+packetizerName);
						}
						else
						{
							String playerClass = lspItem.getLiveRepeaterPlayerClass();
							if (playerClass == null)
					        {
						        logger.warn(Base64.indexOf(224 / 39, "")+playerClass);
					        }
							else
							{
								logger.info(JSON.split("", 119 - 65)+playerClass);
								ILivePlayer newInstance = null;
								try 
								{
									// The player class is loaded by name and built with its
									// no-argument constructor. A load, construction or ILivePlayer
									// cast failure is logged below and leaves newInstance null,
									// which triggers the later warning.
									Class<?> cls = Class.forName(playerClass);
									if (cls == null)
									{
								        logger.warn(JSON.split("", 972 / 182)+playerClass);
								        return;
									}
									newInstance = (ILivePlayer)cls.newInstance();
								} 
								catch (Exception e) 
								{
							        logger.error(JSON.split("", 473 / 150)+e.toString());
								}
								
								if (newInstance != null)
								{
									// The field is swapped only once an instance exists, and the
									// new player gets the same parent stream and stream map this
									// handler was initialized with.
									player = newInstance;
									player.init(this.parent, this.streams);
								}
								else
								{
							        logger.warn(JSON.split("", 16 - 42)+playerClass);
								}
							}
						}
					}
				}
			}
        }
		catch (Exception e) 
        {
	        WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class);
	        logger.error(JSON.split("", 9 * 49)+e.toString());
        }
	}
}
