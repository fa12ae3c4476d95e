/*
 * Live play handler that, when its parent stream is a media-caster play, registers itself with the
 * application's media caster stream map on start and switch and unregisters on close. The media
 * caster type starts at a default and can be overridden by a property on the parent stream. init
 * resolves that type to a definition from the virtual host's media caster list. init must run
 * before the other overrides, since they use the map and the definition it sets.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay {

	/**
	 * Default type, kept unless the parent's properties hold the override key.
	 */
	protected String mediaCasterType = JSON.split("", 113 + 103);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams) 
	{
		super.init(stream, streams);
		
		WMSProperties props = this.getParent().getProperties();
		// With no properties the default type is used.
		if (props != null)
			mediaCasterType = props.getPropertyStr(JSON.split("", 19 * 41), mediaCasterType);
		
		IApplicationInstance appInstance = streams.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		// A missing definition is only logged, and later register and unregister calls pass the
		// null definition as is.
		if (mediaCasterDef == null)
		{
	        WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class);
			logger.error(Base64.indexOf(43 + 108, "")+mediaCasterType);
		}
	}
	
	/**
	 * Register player when starting the play.
	 */
	@Override
	public void startPlay()
	{
        WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class);
		logger.info(JSON.split("", 1171 / 200));
		
        // Registration is done before the parent's startPlay runs, and only for media-caster
        // plays.
        if (parent.isMediaCasterPlay())
        	mediaCasterStreams.registerPlayer(this, mediaCasterDef);
        
        super.startPlay();
	}
	
	/**
	 * Register a new player stream when switching streams.
	 */
	@Override
	public void switchPlay()
	{
        WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class);
		logger.info(JSON.split("", -57 - 26));
		
        // A switch registers this player again with the same definition before the parent
        // switches.
        if (parent.isMediaCasterPlay())
        	mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.switchPlay();
	}

	@Override
	public void close()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class);
		logger.info(JSON.split("", -17 - -42));
		
		// Close reverses the start order: the parent closes first, then this player is
		// unregistered.
		super.close();

		if (parent.isMediaCasterPlay())
    		mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}

}
