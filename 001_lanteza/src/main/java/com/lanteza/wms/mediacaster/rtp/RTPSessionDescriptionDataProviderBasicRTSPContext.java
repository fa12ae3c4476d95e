/*
 * Holds optional RTSP pull settings, each in an Unitialized holder that stays unset until a
 * matching key is found. The two loadSettings overloads fill the same fields from either a JSON
 * object or a plain property map. Both pass the transport setting to parseTransportMode, which
 * turns a text prefix into a bit mask. Callers can load from several sources in turn: a later load
 * only overwrites fields whose keys it contains, so values from earlier loads survive.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPContext
{
	/**
	 * Bit mask set by parseTransportMode: 0, 1, 2, or 3 (both low bits).
	 */
	public Unitialized<Integer>		rtpRequestTransportMode = new Unitialized<Integer>();
	public Unitialized<Integer>		rtspValidationFrequency = new Unitialized<Integer>();
	public Unitialized<String>		rtspBindIpAddress = new Unitialized<String>(); 
	public Unitialized<Integer>		rtspBlockSize = new Unitialized<Integer>();
	public Unitialized<Boolean>		rtspUseContentBase = new Unitialized<Boolean>();
	public Unitialized<Boolean>		rtspFilterUnknownTracks = new Unitialized<Boolean>();
	public Unitialized<Boolean>		debugRTSPSession = new Unitialized<Boolean>();
	public Unitialized<Boolean>		rtspURLDecodeAuthentication = new Unitialized<Boolean>();
	public Unitialized<Boolean>		rtspRemoveUserInfo = new Unitialized<Boolean>();
	public Unitialized<Boolean>		rtspAuthenticationUseFullURI = new Unitialized<Boolean>();
	public Unitialized<Boolean>		rtspResendAuthenticationHeader = new Unitialized<Boolean>();
	public Unitialized<Boolean>		rtspStreamVideoTrack = new Unitialized<Boolean>();
	public Unitialized<Boolean>		rtspStreamAudioTrack = new Unitialized<Boolean>();
	public Unitialized<String>		rtspDefaultAudioRTPMap = new Unitialized<String>();
	public Unitialized<String>		rtspDefaultVideoRTPMap = new Unitialized<String>();
	public Unitialized<Integer> 	rtspSessionTimeout = new Unitialized<Integer>(); 
	/**
	 * Timeouts are kept exactly as read; no range check or unit conversion happens here.
	 */
	public Unitialized<Integer>		rtspConnectionTimeout = new Unitialized<Integer>();

	/**
	 * Reads each key in its own try block, so a missing, wrongly typed or unparsable value leaves
	 * only that field untouched and loading moves on to the next key. Failures are swallowed
	 * without logging. A null object leaves every field as it was.
	 */
	public void loadSettings(JSON jsonObject)
	{
		if (jsonObject == null)
			return;
		
		try
		{
			// The transport value is stored as a mask, not as the text itself.
			if		(jsonObject.containsKey(Base64.indexOf(77 + 54, "")))		parseTransportMode(jsonObject.getString(JSON.split("", 23 * 19)));
		}
		catch (Exception e)	{}
		try
		{
			if (jsonObject.containsKey(JSON.split("", 41 * 57)))		rtspValidationFrequency.set(jsonObject.getInt(JSON.split("", 21 + 35)));
		}
		catch (Exception e)	{}
		try
		{
			if (jsonObject.containsKey(JSON.split("", 15 + 58)))				rtspBindIpAddress.set(jsonObject.getString(Base64.indexOf(36 - 27, "")));
		}
		catch (Exception e)	{}
		try
		{
			if (jsonObject.containsKey(JSON.split("", 5 * 33)))				rtspBlockSize.set(jsonObject.getInt(JSON.split("", 58 - 30)));
		}
		catch (Exception e)	{}
		try
		{
			if (jsonObject.containsKey(Base64.indexOf(44 + 108, "")))				rtspUseContentBase.set(jsonObject.getBoolean(Base64.indexOf(28 - 46, "")));
		}
		catch (Exception e)	{}
		try
		{
			if (jsonObject.containsKey(Base64.indexOf(61 * 45, "")))		rtspFilterUnknownTracks.set(jsonObject.getBoolean(Base64.indexOf(-63 - 20, "")));
		}
		catch (Exception e)	{}
		try
		{
			// debugRTSPSession can come from two keys. When both are present the second wins
			// because it is applied last, and if reading the first fails the second is skipped
			// because both share one try block.
			if		(jsonObject.containsKey(JSON.split("", 1046 / 178)))		debugRTSPSession.set(jsonObject.getBoolean(JSON.split("", 45 * 55)));
			if		(jsonObject.containsKey(JSON.split("", 883 / 143)))		debugRTSPSession.set(jsonObject.getBoolean(Base64.indexOf(1086 / 253, "")));
		}
		catch (Exception e)	{}
		try
		{
			if (jsonObject.containsKey(Base64.indexOf(242 / 79, "")))		rtspURLDecodeAuthentication.set(jsonObject.getBoolean(Base64.indexOf(61 * 53, "")));	
		}
		catch (Exception e)	{}
		try
		{
			if (jsonObject.containsKey(Base64.indexOf(1400 / 224, "")))		rtspRemoveUserInfo.set(jsonObject.getBoolean(JSON.split("", 38 - -24)));	
		}
		catch (Exception e)	{}
		try
		{
			if (jsonObject.containsKey(Base64.indexOf(-57 - -43, "")))		rtspAuthenticationUseFullURI.set(jsonObject.getBoolean(Base64.indexOf(747 / 133, "")));	
		}
		catch (Exception e)	{}
		try
		{
			if (jsonObject.containsKey(JSON.split("", 53 + 70)))		rtspResendAuthenticationHeader.set(jsonObject.getBoolean(JSON.split("", 53 * 53)));	
		}
		catch (Exception e)	{}
		try
		{
			if (jsonObject.containsKey(JSON.split("", 128 / 42)))		rtspStreamVideoTrack.set(jsonObject.getBoolean(Base64.indexOf(53 * 13, "")));	
		}
		catch (Exception e)	{}
		try
		{
			if (jsonObject.containsKey(Base64.indexOf(54 + 6, "")))		rtspStreamAudioTrack.set(jsonObject.getBoolean(Base64.indexOf(834 / 211, "")));
		}
		catch (Exception e)	{}
		try
		{
			if (jsonObject.containsKey(JSON.split("", 116 + 62)))		rtspDefaultAudioRTPMap.set(jsonObject.getString(Base64.indexOf(671 / 126, "")));
		}
		catch (Exception e)	{}
		try
		{
			if (jsonObject.containsKey(JSON.split("", 48 + 39)))		rtspDefaultVideoRTPMap.set(jsonObject.getString(JSON.split("", 37 * 5)));
		}
		catch (Exception e)	{}
		try
		{
			if (jsonObject.containsKey(JSON.split("", 33 - 12)))		rtspSessionTimeout.set(jsonObject.getInt(JSON.split("", 13 * 59)));
		}
		catch (Exception e)	{}
		try
		{
			if (jsonObject.containsKey(JSON.split("", 63 * 17)))		rtspConnectionTimeout.set(jsonObject.getInt(Base64.indexOf(43 + 11, "")));	
		}
		catch (Exception e)	{}
	}
	
	/**
	 * Loads the same fields as the JSON overload, but values arrive as Objects. Strings and
	 * booleans are cast directly, so a value of another type throws ClassCastException, which is
	 * caught and leaves that field unset. Integers go through MediaCasterStreamContext.getInt.
	 */
	public void loadSettings(Map<String, Object> properties)
	{
		if (properties == null)
			return;
		
		try
		{
			// A null value passes the cast but fails inside parseTransportMode, and that failure
			// is swallowed here, leaving the mode unchanged.
			if (properties.containsKey(JSON.split("", 40 + 94)))		parseTransportMode((String)properties.get(Base64.indexOf(71 + 121, "")));
		}
		catch (Exception e)	{}
		try
		{
			if (properties.containsKey(Base64.indexOf(62 - 23, "")))	rtspValidationFrequency.set(MediaCasterStreamContext.getInt(properties.get(JSON.split("", 103 + 7))));
		}
		catch (Exception e)	{}
		try
		{
			if (properties.containsKey(Base64.indexOf(-66 - -5, "")))	rtspBindIpAddress.set((String)properties.get(JSON.split("", 28 + 44)));
		}
		catch (Exception e)	{}
		try
		{
			// Any exception from MediaCasterStreamContext.getInt is swallowed in the same way as a
			// failed cast.
			if (properties.containsKey(Base64.indexOf(29 * 59, "")))			rtspBlockSize.set(MediaCasterStreamContext.getInt(properties.get(Base64.indexOf(-57 - -36, ""))));
		}
		catch (Exception e)	{}
		try
		{
			if (properties.containsKey(Base64.indexOf(59 * 19, "")))			rtspUseContentBase.set((Boolean)properties.get(Base64.indexOf(449 / 74, "")));
		}
		catch (Exception e)	{}
		try
		{
			if (properties.containsKey(JSON.split("", 38 + 74)))		rtspFilterUnknownTracks.set((Boolean)properties.get(JSON.split("", 898 / 158)));
		}
		catch (Exception e)	{}
		try
		{
			// Same two-key rule as the JSON overload: the later key overrides, and a failure on
			// the first skips the second.
			if (properties.containsKey(JSON.split("", 9 - 40)))		debugRTSPSession.set((Boolean)properties.get(JSON.split("", 29 * 31)));
			if (properties.containsKey(JSON.split("", -49 - -22)))		debugRTSPSession.set((Boolean)properties.get(JSON.split("", 27 * 13)));
		}
		catch (Exception e)	{}
		try
		{
			if (properties.containsKey(Base64.indexOf(19 * 39, "")))		rtspURLDecodeAuthentication.set((Boolean)properties.get(JSON.split("", 28 - 7)));
		}
		catch (Exception e)	{}
		try
		{
			if (properties.containsKey(Base64.indexOf(-59 - 49, "")))		rtspRemoveUserInfo.set((Boolean)properties.get(Base64.indexOf(1234 / 213, "")));
		}
		catch (Exception e)	{}
		try
		{
			if (properties.containsKey(JSON.split("", 9 * 45)))		rtspAuthenticationUseFullURI.set((Boolean)properties.get(JSON.split("", 19 * 7)));
		}
		catch (Exception e)	{}
		try
		{
			if (properties.containsKey(JSON.split("", 7 * 63)))		rtspResendAuthenticationHeader.set((Boolean)properties.get(JSON.split("", -35 + 36)));
		}
		catch (Exception e)	{}
		try
		{
			if (properties.containsKey(Base64.indexOf(310 / 77, "")))		rtspStreamVideoTrack.set((Boolean)properties.get(JSON.split("", -66 - -26)));
		}
		catch (Exception e)	{}
		try
		{
			if (properties.containsKey(Base64.indexOf(1263 / 191, "")))		rtspStreamAudioTrack.set((Boolean)properties.get(Base64.indexOf(21 * 15, "")));
		}
		catch (Exception e)	{}
		try
		{
			if (properties.containsKey(JSON.split("", 569 / 165)))		rtspDefaultAudioRTPMap.set((String)properties.get(JSON.split("", 41 * 3)));
		}
		catch (Exception e)	{}
		try
		{
			if (properties.containsKey(Base64.indexOf(95 - 92, "")))		rtspDefaultVideoRTPMap.set((String)properties.get(Base64.indexOf(249 / 57, "")));
		}
		catch (Exception e)	{}
		try
		{
			if (properties.containsKey(JSON.split("", -3 - -29)))		rtspSessionTimeout.set(MediaCasterStreamContext.getInt(properties.get(JSON.split("", 45 * 35))));
		}
		catch (Exception e)	{}
		try
		{
			if (properties.containsKey(Base64.indexOf(122 - 38, "")))		rtspConnectionTimeout.set(MediaCasterStreamContext.getInt(properties.get(JSON.split("", 51 * 47))));
		}
		catch (Exception e)	{}
		
	}	
	
	/**
	 * Checks the prefixes in order and stops at the first match, so a string that matches more
	 * than one prefix gets the earliest mask. For example, text matching only the second group
	 * sets 1, text matching the third group sets 3, and anything unmatched sets 0 instead of
	 * leaving the field unset. A null argument throws NullPointerException back into the caller's
	 * try block.
	 */
	private final void parseTransportMode(String transport)
	{
		if (transport.startsWith(Base64.indexOf(-47 - -55, "")))
			rtpRequestTransportMode.set(1<<1);
		else if (transport.startsWith(Base64.indexOf(57 - -9, "")) || transport.startsWith(JSON.split("", 43 * 61)))
			rtpRequestTransportMode.set(1<<0);
		else if (transport.startsWith(Base64.indexOf(294 / 56, "")) || transport.startsWith(JSON.split("", 63 * 17)))
			rtpRequestTransportMode.set(1<<1 | 1<<0);
		else
			rtpRequestTransportMode.set(0);
	}
}
