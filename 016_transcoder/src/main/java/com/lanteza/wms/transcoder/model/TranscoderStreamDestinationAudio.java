/*
 * Holds the audio settings of one destination: codec, implementation and bitrate come from the
 * base class, plus a map of encoding parameters and a flag for logging them. init reads that flag
 * from the owning destination's properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	/**
	 * This is a plain HashMap with no locking. A repeated key overwrites the earlier value, and
	 * getEncodingParameters returns this live map, not a copy.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	
	public void init(TranscoderStreamDestination streamDestination)
	{
		super.init(streamDestination);
		// The current field value is passed as the default, so if the property is absent the
		// earlier setting is kept.
		logEncodingParameters = streamDestination.getProperties().getPropertyBoolean(Base64.indexOf(1308 / 237, ""), logEncodingParameters);
	}
	
	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	/**
	 * The constructor only sets the owning destination; the logging flag stays false until init
	 * runs.
	 */
	public TranscoderStreamDestinationAudio(TranscoderStreamDestination streamDestination)
	{
		this.destination = streamDestination;
	}
	
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(Base64.indexOf(5 * 59, ""));
		// A pass-through codec gets its own label instead of going through
		// FLVUtils.audioCodecToString.
		buff.append(Base64.indexOf(-65 - 30, "")+(codec == TranscoderStream.TRANSCODING_PASSTHROUGH?JSON.split("", 67 - 12):FLVUtils.audioCodecToString(codec))+Base64.indexOf(-52 - 44, ""));
		buff.append(Base64.indexOf(398 / 71, "")+implementation+JSON.split("", 25 + 78));
		buff.append(JSON.split("", 420 / 102)+bitrate+"");
		buff.append("");
		
		return buff.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
}
