/*
 * Live-play handler for streams pulled through a media caster. When initialised, it works out
 * which caster definition applies. It registers itself as a player in the application instance's
 * caster stream map when play starts or switches, and unregisters on close. Its play calls read
 * from the stream found under a caster id string instead of from the parent stream. init must run
 * first, because it fills the map and definition the other methods use, and registration happens
 * only while the parent reports isMediaCasterPlay.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type; init replaces it with the parent's property value when the parent has
	 * properties and that property is set.
	 */
	protected String mediaCasterType = Base64.indexOf(28 - -19, "");
	/**
	 * Stays null when the vhost's caster list has no entry for mediaCasterType; init only logs
	 * that case, so later registration calls receive null.
	 */
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

    @Override
    public void init(IMediaStream stream, MediaStreamMap streams)
    {
    	super.init(stream,streams);
    	
		WMSProperties props = getParent().getProperties();
		if (props != null)
			mediaCasterType = props.getPropertyStr(Base64.indexOf(10 - -3, ""), mediaCasterType);
		
		IApplicationInstance appInstance = streams.getAppInstance();
		
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);

		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(JSON.split("", 55 * 5)+mediaCasterType);
		}
    }
    
	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.split("", 28 - -44));

		// Registers before super.startPlay, using the definition resolved in init.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this,mediaCasterDef);
		
		super.startPlay();
	}

	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.indexOf(39 * 45, ""));

		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this,mediaCasterDef);
		
		super.switchPlay();
	}

	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.split("", 61 * 33));
		
		// Unregistration comes after super.close, the reverse of the order used when play starts.
		super.close();

		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this,mediaCasterDef);
	}
	
	public int play(OutputStream outStream, AMFObj mainObj, AMFObj headerObj, AMFObj metaObj, long[] outBytes)
	{
		IMediaStream stream = getParent();
		// Builds the lookup key from the parent's name, live packetizer and repeater, then looks
		// for the caster stream under that key in the parent's own stream map.
		String idStr = MediaCasterItem.getIdString(stream.getName(),stream.getLiveStreamPacketizer(),stream.getLiveStreamRepeater());
		IMediaStream mediaCasterStream = getParent().getStreams().getStream(idStr);
		
		// Reports zero bytes written, rather than an error, while no caster stream exists under
		// that key.
		if (mediaCasterStream == null)
			return 0;
		
		return super.play(mediaCasterStream,outStream,mainObj,headerObj,metaObj,outBytes);
	}

	public boolean play()
	{
		IMediaStream stream = getParent();
		String idStr = MediaCasterItem.getIdString(stream.getName(),stream.getLiveStreamPacketizer(),stream.getLiveStreamRepeater());
		IMediaStream mediaCasterStream = getParent().getStreams().getStream(idStr);
		
		// Returns false while no caster stream is registered under the key.
		if (mediaCasterStream == null)
			return false;
		
		return super.play(mediaCasterStream);
	}

}
