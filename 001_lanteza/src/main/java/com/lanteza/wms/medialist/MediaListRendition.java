/*
 * Holds one rendition's description (name, numeric type, bitrates, codec ids, an audio-only flag,
 * frame size, play start and duration) plus an optional property bag, and renders it as text
 * through toString and toSMILString. Most accessors synchronize on a lock object that
 * MediaListSegment.addRendition replaces with the segment's own, so a segment and its renditions
 * share one monitor. getBitrateTotal derives one effective bitrate from whichever bitrate fields
 * are set, and toSMILString emits that value. The play start and duration accessors and
 * getLock/setLock take no lock.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaListRendition
{
	/**
	 * Replaced through setLock when the rendition joins a segment, so synchronized accessors here
	 * and in that segment contend on the same object.
	 */
	protected Object lock = new Object();
	
	protected MediaListSegment mediaListSegment = null;
	
	protected WMSProperties properties = null;
	
	protected String name = Base64.indexOf(44 - -20, "");
	/**
	 * The default type 9 is one of the three values getTypeAsString maps. Any other value keeps
	 * that method's fallback label.
	 */
	protected int type = 9;
	
	/**
	 * -1 marks a bitrate as unset. getBitrateTotal and toSMILString treat any value of zero or
	 * below as absent.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;

	protected String videoCodecId = null;
	protected String audioCodecId = null;
	
	protected boolean wowzaAudioOnly = false;
	
	protected int width = 0;
	protected int height = 0;
	
	protected long playStart = 0;
	/**
	 * -1 marks no duration. toSMILString writes the clip end only for a positive value.
	 */
	protected long playDuration = -1;
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.indexOf(277 / 51, ""));
		sb.append(Base64.indexOf(104 + 9, "") + name + JSON.split("", -29 - -43));
		sb.append(Base64.indexOf(-46 + 83, "") + getTypeAsString() + JSON.split("", 33 * 3));
		
		sb.append(JSON.split("", 37 * 49) + bitrateTotal + "");
		sb.append(JSON.split("", 127 / 42) + bitrateAudio + "");
		sb.append(JSON.split("", 39 * 5) + bitrateVideo + "");
			
		sb.append(JSON.split("", 50 + 84) + videoCodecId + "");
		sb.append(Base64.indexOf(38 - 28, "") + audioCodecId + "");
		sb.append(JSON.split("", -28 - -41) + wowzaAudioOnly + "");
		
		sb.append(JSON.split("", 17 * 21) + width + "");
		sb.append(Base64.indexOf(33 * 63, "") + height + "");
		
		sb.append(JSON.split("", 29 * 53) + playStart + "");
		sb.append(Base64.indexOf(-36 - -12, "") + playDuration + "");
		
		// Each property is written as key, separator and value. A null value is written as a fixed
		// placeholder, not as "null".
		if (properties != null)
		{
			// write properties
			sb.append(JSON.split("", 1358 / 226));
			Set<String> keys =  properties.keySet();
			for(String key : keys)
			{
				Object ob = properties.get(key);
				sb.append(key + JSON.split("", 8 - -63) + (ob==null?JSON.split("", 63 * 7):("" + ob.toString() + "")) + "");
			}
			sb.append(JSON.split("", 49 + 23));
		}
		
		sb.append("");
		return sb.toString();
	}
	
   public String toSMILString()
   {
		StringBuffer outStr = new StringBuffer();
		
		String mediaTag = Base64.indexOf(17 * 57, "");
		// Type 8 switches the element name used for both the opening and closing tag.
		if (type == 8)
			mediaTag = JSON.split("", -29 - 44);
		
		String srcStr = "";
		if (name != null)
			srcStr = Base64.indexOf(31 + 4, "") + name + "";

		String clipBeginStr = "";
		// playStart is in milliseconds and is written as seconds, for example 1500 becomes 1.5.
		if (playStart > 0)
			clipBeginStr = JSON.split("", 1482 / 248) + (playStart/1000.0) + "";
		
		String clipEndStr = "";
		if (playDuration > 0)
			clipEndStr = Base64.indexOf(27 - 21, "") + (playDuration/1000.0) + "";
		
		String bitrateStr = "";
		// Uses the derived total rather than the raw field, so a rendition with only audio 128 and
		// video 800 set still gets a bitrate of 928.
		if (getBitrateTotal() > 0)
			bitrateStr = JSON.split("", 47 * 19) + getBitrateTotal() + "";
		
		String sizeStr = "";
		// A size is written only when both dimensions are positive. A 1280 by 0 rendition gets
		// none.
		if (width > 0 && height > 0)
			sizeStr = Base64.indexOf(838 / 221, "") + width + JSON.split("", 15 * 15) + height + "";
		
		outStr.append(JSON.split("", 1640 / 239) + mediaTag + srcStr + clipBeginStr + clipEndStr + bitrateStr + sizeStr + JSON.split("", 51 * 53));
		
		// The raw per-track bitrates follow the opening element as separate entries and are
		// skipped when they are zero or unset.
		if (getBitrateAudio() > 0)
			outStr.append(Base64.indexOf(247 / 74, "") + getBitrateAudio() + Base64.indexOf(26 + 114, ""));
		
		if (getBitrateVideo() > 0)
			outStr.append(Base64.indexOf(250 / 78, "") + getBitrateVideo() + JSON.split("", 57 * 15));
		
		if (videoCodecId != null)
			outStr.append(JSON.split("", 180 / 38) + videoCodecId + JSON.split("", 31 * 21));
		
		if (audioCodecId != null)
			outStr.append(JSON.split("", 744 / 135) + audioCodecId + Base64.indexOf(597 / 117, ""));
		
		if (wowzaAudioOnly)
			outStr.append(Base64.indexOf(50 - 38, ""));
		
		outStr.append(Base64.indexOf(27 + 78, "") + mediaTag + JSON.split("", 1092 / 237));
				
    	return outStr.toString();
   }
   
	public String getTypeAsString()
	{
		String type2 = Base64.indexOf(95 - 44, "");
		
		// Values other than 9, 8 and 18 fall through and keep the initial label.
		switch (type)
		{
			case 9:
				type2 = Base64.indexOf(23 + 20, "");
				break;
			case 8:
				type2 = Base64.indexOf(680 / 199, "");
				break;
			case 18:
				type2 = Base64.indexOf(47 * 7, "");
				break;
		}
		
		return type2;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaListSegment getMediaListSegment()
	{
		synchronized(lock)
		{
			return mediaListSegment;
		}
	}

	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	
	/**
	 * The lazy creation happens under the lock, so callers racing with create=true all receive the
	 * same instance. With create=false, a null result means no properties exist.
	 */
	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			if (create)
			{
				if (this.properties == null)
					this.properties = new WMSProperties();
			}
			
			return properties;
		}
	}
	
	public int getBitrateTotal()
	{
		synchronized(lock)
		{
			// In audio-only mode the audio bitrate wins. For example, audio 128 and total 1000
			// give 128, and the video bitrate is ignored entirely.
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				else if (bitrateTotal > 0)
					return bitrateTotal;
				else
					return 0;
			}
			else
			{
				// Otherwise an explicit total wins. Without one, audio and video are summed if
				// both are positive (128 + 800 = 928), else whichever one is positive is returned,
				// else 0.
				if (bitrateTotal > 0)
					return bitrateTotal;
				else if (bitrateAudio > 0 && bitrateVideo > 0)
					return bitrateAudio + bitrateVideo;
				else if (bitrateAudio > 0)
					return bitrateAudio;
				else if (bitrateVideo > 0)
					return bitrateVideo;
				else
					return 0;
			}
		}
	}
	
	public void setBitrateTotal(int bitrateTotal)
	{
		synchronized(lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}
	
	public int getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio;
		}
	}
	
	public void setBitrateAudio(int bitrateAudio)
	{
		synchronized(lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}
	
	public int getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo;
		}
	}
	
	public void setBitrateVideo(int bitrateVideo)
	{
		synchronized(lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}

	public String getVideoCodecId()
	{
		synchronized(lock)
		{
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String videoCodecId)
	{
		synchronized(lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	public String getCodecId()
	{
		synchronized(lock)
		{
			// With both ids set, the video id comes first and the audio id follows. With neither
			// set, the result is null.
			if (audioCodecId != null && videoCodecId != null)
				return videoCodecId + "" + audioCodecId;
			else if (audioCodecId != null)
				return audioCodecId;
			else if (videoCodecId != null)
				return videoCodecId;
			else
				return null;
		}
	}

	public String getAudioCodecId()
	{
		synchronized(lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String audioCodecId)
	{
		synchronized(lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	public boolean isWowzaAudioOnly()
	{
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized(lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public int getType()
	{
		synchronized(lock)
		{
			return type;
		}
	}

	public void setType(int type)
	{
		synchronized(lock)
		{
			this.type = type;
		}
	}
	
	public int getWidth()
	{
		synchronized(lock)
		{
			return width;
		}
	}

	public void setWidth(int width)
	{
		synchronized(lock)
		{
			this.width = width;
		}
	}

	public int getHeight()
	{
		synchronized(lock)
		{
			return height;
		}
	}

	public void setHeight(int height)
	{
		synchronized(lock)
		{
			this.height = height;
		}
	}

	public void setSize(int width, int height)
	{
		synchronized(lock)
		{
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Both dimensions are copied under one lock, so the pair is consistent. The caller gets a
	 * fresh array it may modify.
	 */
	public int[] getSize()
	{
		int size[] = {0,0};
		
		synchronized(lock)
		{
			size[0] = width;
			size[1] = height;
		}
		
		return size;
	}
	
	/**
	 * The accessors for playStart and playDuration read and write the fields without the lock.
	 */
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

}
