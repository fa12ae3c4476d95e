/*
 * Describes one output of a transcoder stream: its name, an optional explicit stream name,
 * optional audio and video tracks, a data track, properties and a lock object. Audio and video
 * stay null until addAudio/addVideo or a setter supplies them. The pass-through and disable checks
 * compare each track's codec with the sentinels in TranscoderStream. getStreamName builds a name
 * from the destination name when none is set, and the one-argument form also replaces a marker
 * with the source name.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enabled = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();
	/**
	 * The lock is handed out through getLock; no method in this class synchronizes on it, so
	 * callers must coordinate among themselves.
	 */
	private Object lock = new Object();
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * A missing track is reported as neither pass-through nor disabled; the same holds for the
	 * three checks below.
	 */
	public boolean isVideoPassThru()
	{
		return video==null?false:video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}
	
	public boolean isVideoDisable()
	{
		return video==null?false:video.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}
	
	public boolean isAudioPassThru()
	{
		return audio==null?false:audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}
	
	public boolean isAudioDisable()
	{
		return audio==null?false:audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}
	
	/**
	 * Data is always reported as pass-through, regardless of the data field.
	 */
	public boolean isDataPassThru()
	{
		return true;
	}
	
	/**
	 * Creates the track lazily, so repeated calls return the same instance. setAudio, by contrast,
	 * replaces the track and may set it to null.
	 */
	public TranscoderStreamDestinationAudio addAudio()
	{
		if (this.audio == null)
		{
			this.audio = new TranscoderStreamDestinationAudio(this);
		}
		
		return this.audio;
	}

	public TranscoderStreamDestinationVideo addVideo()
	{
		if (this.video == null)
		{
			this.video = new TranscoderStreamDestinationVideo(this);
		}
		
		return this.video;
	}

	/**
	 * The data track starts non-null, so this creates a new one only after setData(null).
	 */
	public TranscoderStreamDestinationData addData()
	{
		if (this.data == null)
		{
			this.data = new TranscoderStreamDestinationData(this);
		}
		
		return this.data;
	}

	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio streamAudio)
	{
		this.audio = streamAudio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo streamVideo)
	{
		this.video = streamVideo;
	}

	public TranscoderStreamDestinationData getData()
	{
		return data;
	}

	public void setData(TranscoderStreamDestinationData streamData)
	{
		this.data = streamData;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Starts from the explicit or derived name, then String.replace substitutes sourceName for
	 * every literal occurrence of the marker.
	 */
	public String getStreamName(String sourceName)
	{
		String streamName = getStreamName();
		if (streamName == null)
			streamName = Base64.indexOf(23 * 59, "") + (name);
		return streamName.replace(Base64.indexOf(573 / 176, ""), sourceName);
	}

	/**
	 * When no stream name was set, this returns a prefix plus name. It never returns null, because
	 * a null name is concatenated as text.
	 */
	public String getStreamName()
	{
		if (streamName == null)
			return Base64.indexOf(127 + 84, "") + (name);
		else
			return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(Base64.indexOf(112 + 117, ""));
		buff.append(JSON.split("", 64 + 116)+name+Base64.indexOf(-36 - 1, ""));
		// This prints the raw streamName field, so an unset name appears as "null" rather than as
		// the derived name from getStreamName.
		buff.append(Base64.indexOf(-14 - -5, "")+streamName+JSON.split("", 24 + 106));
		buff.append(Base64.indexOf(1105 / 171, "")+(audio==null?Base64.indexOf(-49 - 58, ""):audio.toString())+JSON.split("", 96 - 51));
		buff.append(Base64.indexOf(8 + 6, "")+(video==null?Base64.indexOf(45 * 39, ""):video.toString())+JSON.split("", 45 * 37));
		buff.append(JSON.split("", 1496 / 230)+(data==null?Base64.indexOf(1 - 57, ""):data.toString()));
		buff.append("");
		
		return buff.toString();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isEnable()
	{
		return enabled;
	}

	public void setEnable(boolean enabled)
	{
		this.enabled = enabled;
	}
}
