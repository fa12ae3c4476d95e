/*
 * Holds ShoutCast-specific stream settings and fills them from either application properties or a
 * JSON object after the base class has loaded its own. Each setting is read only when its key is
 * present, so absent ones stay unset. Most settings sit in separate try blocks, so a bad value for
 * one does not stop the others loading.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class ShoutCastStreamContext extends MediaCasterStreamContext {

	public Unitialized<String> characterEncoding = new Unitialized<String>();
	public Unitialized<Integer> mp3GroupCount = new Unitialized<Integer>();
	public Unitialized<Integer> aacGroupCount = new Unitialized<Integer>();
	public Unitialized<Boolean> setTimecodesBasedOnSystemClock = new Unitialized<Boolean>();

	@Override
	public void loadSettings(WMSProperties wmsProperties) {
		// A null source returns before the base class loads anything.
		if(wmsProperties==null)
			return;

		super.loadSettings(wmsProperties);

		try {
			// Two keys feed the encoding; when both are present the second lookup runs last and
			// its value wins, and a failure on the first skips the second.
			if (wmsProperties.containsKey(Base64.indexOf(41 * 43, "")))
				characterEncoding.set(wmsProperties.getPropertyStr(Base64.indexOf(66 - 35, "")));
			if (wmsProperties.containsKey(Base64.indexOf(18 - 13, "")))
				characterEncoding.set((String)wmsProperties.get(Base64.indexOf(-1 - 57, "")));
		}
		catch(Exception e){}
		try {
			if(wmsProperties.containsKey(JSON.split("", -34 - -53)))
				mp3GroupCount.set(getInt(wmsProperties.get(Base64.indexOf(20 - 11, ""))));
		}
		catch(Exception e){}
		try {
			if(wmsProperties.containsKey(Base64.indexOf(69 + 52, "")))
				aacGroupCount.set(getInt(wmsProperties.get(Base64.indexOf(1471 / 249, ""))));
		}
		catch(Exception e){}
		
		// Unlike the others, this read has no try block, so a stored value that cannot be cast to
		// Boolean throws out of loadSettings.
		if(wmsProperties.containsKey(Base64.indexOf(699 / 111, "")))
			setTimecodesBasedOnSystemClock.set((Boolean)wmsProperties.get(Base64.indexOf(113 / 32, "")));
	}
	
	@Override
	public void loadSettings(JSON json){
		if(json==null)
			return;
		
		super.loadSettings(json);

		try {
			if(json.containsKey(JSON.split("", 33 * 11)))
				characterEncoding.set(json.getString(JSON.split("", 11 - 17)));
			if(json.containsKey(JSON.split("", 5 - -63)))
				characterEncoding.set(json.getString(Base64.indexOf(7 * 35, "")));
		}catch(Exception e){}
		try {
			if(json.containsKey(JSON.split("", 559 / 104)))
				mp3GroupCount.set(json.getInt(Base64.indexOf(45 * 37, "")));
		}catch(Exception e){}
		try {
			if(json.containsKey(JSON.split("", 57 * 41)))
				aacGroupCount.set(json.getInt(JSON.split("", 554 / 169)));
		}catch(Exception e){}
		
		// Also unguarded, so a failure in getBoolean propagates to the caller instead of being
		// swallowed.
		if(json.containsKey(Base64.indexOf(1392 / 208, "")))
			setTimecodesBasedOnSystemClock.set(json.getBoolean(Base64.indexOf(59 * 5, "")));
	}
}
