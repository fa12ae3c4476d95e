/*
 * Keeps one track's codec setup: the raw H.264 and AAC config bytes, their decoded forms, and the
 * video size and audio rate and channel count taken from them or from a first MP3 or Speex frame.
 * The codec setters decode the bytes, and only a successful decode overwrites the size or audio
 * fields, so the plain setters can still set or override those values afterwards. Setting non-null
 * pre-formatted bytes marks the config as ready-made and sets itemCount to the number of
 * length-prefixed items in them. addDataType instead sets itemCount to the number of data types,
 * so whichever of these runs last decides itemCount.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.speex.SpeexUtils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig
{
	private byte[] h264Config = null;
	private byte[] aacConfig = null;
	private H264CodecConfigInfo h264Info = null;
	private AACFrame aacFrame = null;
	private byte[] bytes = null;
	private List<String> dataTypes = new ArrayList<String>();
	
	/**
	 * Width and height stay -1 (unknown) until an AVCC decode succeeds or a setter assigns them.
	 */
	private int videoHeight = -1;
	private int videoWidth = -1;
	/**
	 * Audio defaults are 0 Hz and 2 channels until AAC, MP3 or Speex parsing or a setter replaces
	 * them.
	 */
	private int audioSampleRate = 0;
	private int audioChannelCount = 2;
	/**
	 * Starts at 1 before any data type or pre-formatted bytes are supplied.
	 */
	private int itemCount = 1;
	
	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
		itemCount = dataTypes.size();
	}
	
	public List<String> getDataTypes()
	{
		// Returns a copy, so callers can add to or clear the result without changing this object's
		// list.
		List<String> result = new ArrayList<String>();
		result.addAll(dataTypes);
		return result;
	}
	
	public boolean isPreFormatted()
	{
		return bytes != null;
	}
	
	public byte[] getBytes()
	{
		return bytes;
	}
	
	// counts the items in a buffer of 4-byte length-prefixed items
	private final int countItems(byte[] byteArray)
	{
		int result = 0;
		int offset = 0;
		
		// Each 4-byte length is added to the offset on its own, so it must cover its own prefix.
		// For example, 20 bytes holding items of length 12 and 8 move the offset 0 to 12 to 20 and
		// give a count of 2.
		while(offset + 4 <= byteArray.length)
		{
			int itemLength = (int)BufferUtils.byteArrayToLong(byteArray, offset, 4);
			offset+=itemLength;
			result++;
			// Stops once the offset reaches or passes the end, so a last length that overshoots
			// the buffer is still counted as one item.
			if (offset >= byteArray.length)
				break;
		}
		
		return result;
	}
	
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
		// A null argument leaves itemCount as it was, but isPreFormatted then returns false.
		if (this.bytes != null)
			itemCount = countItems(bytes);
	}
	
	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return h264Info;
	}
	
	public void setH264CodecConfig(byte[] h264Config)
	{
		this.h264Config = h264Config;
		if (h264Config != null)
			this.h264Info = H264Utils.decodeAVCC(h264Config);
		else
			this.h264Info = null;
		// If decodeAVCC returns null, the earlier width and height are kept, while h264Info
		// becomes null.
		if (this.h264Info != null)
		{			
			this.videoWidth = this.h264Info.width;
			this.videoHeight = this.h264Info.height;
			
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.indexOf(59*7, "") + this.h264Info.toString());				
		}
	}
	
	public void setAACCodecConfig(byte[] aacConfig)
	{
		this.aacConfig = aacConfig;
		if (aacConfig != null)
			this.aacFrame = AACUtils.decodeAACCodecConfig(aacConfig, 0);
		else
			this.aacFrame = null;
		// If the AAC config fails to decode, the earlier channel count and sample rate stay in
		// place.
		if (this.aacFrame != null)
		{
			this.audioChannelCount = this.aacFrame.getChannels();
			this.audioSampleRate = this.aacFrame.getSampleRate();
			
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(JSON.split("", 51*19)+this.aacFrame.toString());				
		}
	}
	
	public void extractAudioDataFromMP3Frame(byte[] frameData)
	{
		try
		{
			MP3HeaderData mp3Header = new MP3HeaderData();
			// A return of 0 means no frame header was found, and the audio fields are then left
			// untouched.
			int header = MP3BufferedDecoder.syncHeader((byte)0, frameData, mp3Header);
			
			if (header != 0)
			{
				MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
				
				// In an MPEG audio header, mode 3 means single channel (mono); every other mode is
				// treated as two channels.
				this.audioChannelCount = (mp3Header.h_mode == 3 ? 1 : 2);
				this.audioSampleRate = MP3BufferedDecoder.frequency(mp3Header);

				WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.indexOf(5*59, "") + this.audioChannelCount + Base64.indexOf(61*51, "") + this.audioSampleRate);
			}
		}
		catch (Exception e)
		{
			// Any failure, including a null frame, is logged and swallowed, and the audio fields
			// keep their previous values.
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(JSON.split("", 9+76)+e.toString());				
			e.printStackTrace();
		}		
	}
	
	
	public void extractAudioDataFromSpeexFrame(byte[] frameData)
	{
		try
		{
			// A valid packet always yields fixed values of 1 channel and 16000 Hz; the packet's
			// contents are not read for either value.
			boolean valid = SpeexUtils.validatePacket(frameData, 0, frameData.length);
			
			if (valid)
			{
				this.audioChannelCount = 1;
				this.audioSampleRate = 16000;

				WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.indexOf(27*43, "") + this.audioChannelCount + Base64.indexOf(28+40, "") + this.audioSampleRate);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(JSON.split("", 26 - -2)+e.toString());				
			e.printStackTrace();
		}		
	}

	
	
	public byte[] getH264CodecConfig()
	{
		return h264Config;
	}
	
	public byte[] getAACCodecConfig()
	{
		return aacConfig;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth()
	{
		return this.videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getItemCount()
	{
		return itemCount;
	}

	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}
}
