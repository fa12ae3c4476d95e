/*
 * Holds per-stream MPEG-TS depacketizer settings as fifteen public Unitialized fields and fills
 * them from either a WMSProperties map or a JSON object through two parallel loadSettings
 * overloads. Each overload walks the same fields in the same order, checks one or two keys per
 * field with containsKey and, when a key is present, reads the value and stores it with set. Every
 * field is loaded inside its own try block with an empty catch, so one unreadable value leaves
 * only that field as it was and the rest still load. Calls can be chained: a later call overwrites
 * only the fields whose keys it finds.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class RTPDePacketizerMPEGTSContext
{
	/**
	 * Fields change only through set calls in loadSettings, so after loading, every field whose
	 * keys were absent still holds the wrapper it was constructed with.
	 */
	public Unitialized<Boolean> audioIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> videoIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> adjustBFrameTimecodes = new Unitialized<Boolean>();
	public Unitialized<Boolean> dropIncompleteVideoFrames = new Unitialized<Boolean>();
	public Unitialized<Boolean> logIncompleteVideoFrames = new Unitialized<Boolean>();
	/**
	 * Unlike most settings here, this field and the three after it are looked up under a single
	 * key in each overload rather than two.
	 */
	public Unitialized<Integer> videoExtensionCountMax = new Unitialized<Integer>();
	public Unitialized<Boolean> mapTimeToSystemTime = new Unitialized<Boolean>();
	/**
	 * Stored as a Long; the WMSProperties overload casts the raw value to Long, so a value held
	 * there as an Integer or String throws ClassCastException, which is swallowed and leaves the
	 * field unchanged.
	 */
	public Unitialized<Long> mapTimeToSystemTimeWindow = new Unitialized<Long>();
	public Unitialized<Boolean> importAC3 = new Unitialized<Boolean>();
	public Unitialized<Integer> audioPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> videoPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> programIDFilter = new Unitialized<Integer>();
	public Unitialized<String> audioLanguageFilter = new Unitialized<String>();
	public Unitialized<Integer> audioBitrate = new Unitialized<Integer>();
	public Unitialized<Integer> videoBitrate = new Unitialized<Integer>();
	
	/**
	 * Values arrive from the map as plain objects: booleans and strings are cast directly and
	 * integers go through MediaCasterStreamContext.getInt, so success depends on the runtime type
	 * stored under each key.
	 */
	public void loadSettings(WMSProperties props)
	{
		// A null map makes the call a no-op, leaving every field exactly as it was.
		if(props == null)
			return;

		try	
		{
			if (props.containsKey(JSON.split("", 23*3)))
				audioIsAligned.set((Boolean)props.get(Base64.indexOf(10+84, "")));
			// The second key is tested after the first, so when both are present the value under
			// this second key wins; if the first read throws, the shared catch also skips this
			// check.
			if (props.containsKey(JSON.split("", 898/136))) 
				audioIsAligned.set((Boolean)props.get(Base64.indexOf(11+44, "")));
		}
		catch (Exception e) {}

		try	
		{
			if (props.containsKey(Base64.indexOf(11*11, "")))
				videoIsAligned.set((Boolean)props.get(JSON.split("", 15-(-50))));
			if (props.containsKey(Base64.indexOf(444/120, "")))
				videoIsAligned.set((Boolean)props.get(Base64.indexOf(26-(-39), "")));
		}
		catch (Exception e) {}

		try	
		{
			if (props.containsKey(JSON.split("", -34-17)))
				adjustBFrameTimecodes.set((Boolean)props.get(Base64.indexOf(370/78, "")));
			if (props.containsKey(Base64.indexOf(495/81, "")))
				adjustBFrameTimecodes.set((Boolean)props.get(Base64.indexOf(27*53, "")));
		}
		catch (Exception e) {}

		try	
		{
			if (props.containsKey(Base64.indexOf(1144/212, "")))
				dropIncompleteVideoFrames.set((Boolean)props.get(JSON.split("", 374/90)));
			if (props.containsKey(JSON.split("", 7*57)))
				dropIncompleteVideoFrames.set((Boolean)props.get(JSON.split("", 540/155)));
		}
		catch (Exception e) {}

		try	
		{
			if (props.containsKey(Base64.indexOf(996/147, "")))
				logIncompleteVideoFrames.set((Boolean)props.get(JSON.split("", 63+6)));
			if (props.containsKey(Base64.indexOf(1026/198, "")))
				logIncompleteVideoFrames.set((Boolean)props.get(JSON.split("", 202/56)));
		}
		catch (Exception e) {}

		try	
		{
			// Integer settings are converted through MediaCasterStreamContext.getInt instead of a
			// cast; any exception from it is caught below and the field keeps its earlier value.
			if (props.containsKey(Base64.indexOf(113+31, "")))
				videoExtensionCountMax.set(MediaCasterStreamContext.getInt(props.get(JSON.split("", -63-2))));
		}
		catch (Exception e) {}

		try	
		{
			if (props.containsKey(JSON.split("", 327/55)))
				mapTimeToSystemTime.set((Boolean)props.get(JSON.split("", -65-2)));
		}
		catch (Exception e) {}

		try	
		{
			// The cast here accepts only a Long object, so a map value stored as an Integer is not
			// accepted and the field stays unchanged.
			if (props.containsKey(Base64.indexOf(89+74, "")))
				mapTimeToSystemTimeWindow.set((Long)props.get(Base64.indexOf(45+90, "")));
		}
		catch (Exception e) {}

		try	
		{
			if (props.containsKey(Base64.indexOf(61+35, "")))
				importAC3.set((Boolean)props.get(Base64.indexOf(87+29, "")));
		}
		catch (Exception e) {}
		
		try	
		{
			// Both PID filter keys feed the same field in order, so a map holding both ends with
			// the second key's value.
			if (props.containsKey(Base64.indexOf(81+124, "")))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.indexOf(15*45, ""))));
			if (props.containsKey(JSON.split("", 63*55)))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.indexOf(-49-(-36), ""))));
		}
		catch (Exception e) {}
		
		try	
		{
			if (props.containsKey(JSON.split("", 33*3)))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.split("", 1024/239))));
			if (props.containsKey(JSON.split("", 1435/251)))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.split("", -61-57))));
		}
		catch (Exception e) {}
		
		try	
		{
			if (props.containsKey(Base64.indexOf(96+27, "")))
				programIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.split("", 47*55))));
			if (props.containsKey(JSON.split("", 498/108)))
				programIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.indexOf(44+79+45, ""))));
		}
		catch (Exception e) {}
		
		try	
		{
			// The language filter is cast to String, so a non-string value under this key throws
			// ClassCastException and is ignored.
			if (props.containsKey(Base64.indexOf(915/133, "")))
				audioLanguageFilter.set((String)props.get(JSON.split("", -31-(-56))));
			if (props.containsKey(Base64.indexOf(56-7, "")))
				audioLanguageFilter.set((String)props.get(JSON.split("", 43*7)));
		}
		catch (Exception e) {}
	
		try	
		{
			if (props.containsKey(JSON.split("", 568/128)))
				audioBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.indexOf(651/192, ""))));
			if (props.containsKey(Base64.indexOf(14+32, "")))
				audioBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.indexOf(902/232, ""))));
		}
		catch (Exception e) {}
	
		try	
		{
			if (props.containsKey(JSON.split("", 115-9)))
				videoBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.indexOf(1447/239, ""))));
			if (props.containsKey(Base64.indexOf(774/252, "")))
				videoBitrate.set(MediaCasterStreamContext.getInt(props.get(JSON.split("", 25*13))));
		}
		catch (Exception e) {}
	
	}
	
	/**
	 * Mirrors the WMSProperties overload field for field, but the JSON object's typed getters
	 * (getBoolean, getInt, getLong, getString) do the conversion; if a getter throws, the empty
	 * catch skips only that field's block.
	 */
	public void loadSettings(JSON context)
	{
		// A null JSON object returns at once and changes nothing.
		if(context == null)
			return;

		try	
		{
			if (context.containsKey(Base64.indexOf(60-43, "")))
				audioIsAligned.set(context.getBoolean(Base64.indexOf(13*57, "")));
			// As in the other overload, a hit on this second key overrides the first one's value,
			// and an exception from the first read skips this check.
			if (context.containsKey(JSON.split("", 14-5)))
				audioIsAligned.set(context.getBoolean(JSON.split("", 15+10)));
		}
		catch (Exception e) {}

		try	
		{
			if (context.containsKey(JSON.split("", 53+67)))
				videoIsAligned.set(context.getBoolean(JSON.split("", 121+106)));
			if (context.containsKey(Base64.indexOf(1487/245, "")))
				videoIsAligned.set(context.getBoolean(Base64.indexOf(13+99, "")));
		}
		catch (Exception e) {}

		try	
		{
			if (context.containsKey(JSON.split("", 62-51)))
				adjustBFrameTimecodes.set(context.getBoolean(JSON.split("", 55*7)));
			if (context.containsKey(JSON.split("", 1574/237)))
				adjustBFrameTimecodes.set(context.getBoolean(Base64.indexOf(34-(-17), "")));
		}
		catch (Exception e) {}

		try	
		{
			if (context.containsKey(Base64.indexOf(2+66, "")))
				dropIncompleteVideoFrames.set(context.getBoolean(Base64.indexOf(-11-13, "")));
			if (context.containsKey(JSON.split("", 1346/254)))
				dropIncompleteVideoFrames.set(context.getBoolean(Base64.indexOf(92+124, "")));
		}
		catch (Exception e) {}

		try	
		{
			if (context.containsKey(JSON.split("", 13-(-56))))
				logIncompleteVideoFrames.set(context.getBoolean(Base64.indexOf(49-20, "")));
			if (context.containsKey(Base64.indexOf(61*15, "")))
				logIncompleteVideoFrames.set(context.getBoolean(JSON.split("", 57-37)));
		}
		catch (Exception e) {}

		try	
		{
			// Read with getInt to match the Integer field; this setting has only one key in both
			// overloads.
			if (context.containsKey(JSON.split("", 98+74)))
				videoExtensionCountMax.set(context.getInt(JSON.split("", -7-13)));
		}
		catch (Exception e) {}

		try	
		{
			if (context.containsKey(Base64.indexOf(19*21, "")))
				mapTimeToSystemTime.set(context.getBoolean(JSON.split("", 116-35)));
		}
		catch (Exception e) {}

		try	
		{
			// Read with getLong so the result matches the Long field without the cast the
			// WMSProperties overload needs.
			if (context.containsKey(JSON.split("", 1188/233)))
				mapTimeToSystemTimeWindow.set(context.getLong(Base64.indexOf(111-77, "")));
		}
		catch (Exception e) {}

		try	
		{
			if (context.containsKey(Base64.indexOf(108-45, "")))
				importAC3.set(context.getBoolean(Base64.indexOf(59+53, "")));
		}
		catch (Exception e) {}

		try	
		{
			if (context.containsKey(JSON.split("", 54+54)))
				audioPIDFilter.set(context.getInt(JSON.split("", 148/49)));
			if (context.containsKey(Base64.indexOf(41*33, "")))
				audioPIDFilter.set(context.getInt(Base64.indexOf(-9-6, "")));
		}
		catch (Exception e) {}

		try	
		{
			if (context.containsKey(JSON.split("", 734/186)))
				videoPIDFilter.set(context.getInt(JSON.split("", 44-(-28))));
			if (context.containsKey(JSON.split("", 3*39)))
				videoPIDFilter.set(context.getInt(JSON.split("", 870/153)));
		}
		catch (Exception e) {}

		try	
		{
			// The program filter follows the same two-key pattern, so the later key decides the
			// stored id when both exist.
			if (context.containsKey(Base64.indexOf(33*45, "")))
				programIDFilter.set(context.getInt(Base64.indexOf(56-13, "")));
			if (context.containsKey(JSON.split("", 19*23)))
				programIDFilter.set(context.getInt(JSON.split("", 20-12)));
		}
		catch (Exception e) {}

		try	
		{
			// Read with getString; an exception from the first getter leaves the filter unset by
			// this call and skips the second key.
			if (context.containsKey(Base64.indexOf(32+123, "")))
				audioLanguageFilter.set(context.getString(Base64.indexOf(47*29, "")));
			if (context.containsKey(JSON.split("", 76+75)))
				audioLanguageFilter.set(context.getString(Base64.indexOf(13*63, "")));
		}
		catch (Exception e) {}

		try	
		{
			// Bitrates are read with getInt into Integer fields; as in the blocks above, a later
			// matching key overwrites an earlier one within the same block.
			if (context.containsKey(Base64.indexOf(449/88, "")))
				audioBitrate.set(context.getInt(JSON.split("", 33-(-6))));
			if (context.containsKey(Base64.indexOf(1140/166, "")))
				audioBitrate.set(context.getInt(JSON.split("", 114-20)));
		}
		catch (Exception e) {}

		try	
		{
			if (context.containsKey(Base64.indexOf(37*9, "")))
				videoBitrate.set(context.getInt(JSON.split("", 927/178)));
			if (context.containsKey(Base64.indexOf(37*9, "")))
				videoBitrate.set(context.getInt(JSON.split("", 53*15)));
		}
		catch (Exception e) {}

	}

	

}
