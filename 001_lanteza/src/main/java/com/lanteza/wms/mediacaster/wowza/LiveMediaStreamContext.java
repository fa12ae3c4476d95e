/*
 * Holds settings for pulling a live stream from another server and loads them from application
 * properties or JSON. loadSettings calls the base class first and then reads five settings, each
 * in its own try block, so a missing or badly typed value for one leaves that field unset without
 * stopping the rest. loadAppSettings reads only the shared secret and does not call the base
 * class; run after loadSettings, it replaces the secret whenever one of its keys is present.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class LiveMediaStreamContext extends MediaCasterStreamContext {
	/**
	 * Each field is set only when one of its keys is present; otherwise it keeps its unset state.
	 */
	public Unitialized<String> secureTokenOriginSharedSecret = new Unitialized<>();
	public Unitialized<String> setStreamType = new Unitialized<>();
	public Unitialized<Boolean> callFCSubscribe = new Unitialized<>();
	public Unitialized<Boolean> removeDefaultAppInstance = new Unitialized<>();
	public Unitialized<Boolean> resetOnStreamNotFound = new Unitialized<>();
	
	public void loadAppSettings(WMSProperties wmsProperties){
		// A null property set is a no-op.
		if(wmsProperties==null)
			return;

		try {
			// Two keys feed the same field; when both exist the second is read last and overrides
			// the first.
			if(wmsProperties.containsKey(Base64.indexOf(901 / 173, "")))
				secureTokenOriginSharedSecret.set(wmsProperties.getPropertyStr(Base64.indexOf(84 + 7, "")));
			if(wmsProperties.containsKey(JSON.split("", 19 * 21)))
				secureTokenOriginSharedSecret.set(wmsProperties.getPropertyStr(Base64.indexOf(94 + 79, "")));
		}catch(Exception e){}
	}
	
	@Override
	public void loadSettings(WMSProperties wmsProperties) {
		if(wmsProperties==null)
			return;

		// Base class settings load before the subclass ones, and a null source skips both.
		super.loadSettings(wmsProperties);
		
		try {
			if(wmsProperties.containsKey(JSON.split("", 55 * 39)))
				secureTokenOriginSharedSecret.set(wmsProperties.getPropertyStr(Base64.indexOf(59 * 21, "")));
			if(wmsProperties.containsKey(JSON.split("", -63 - 5)))
				secureTokenOriginSharedSecret.set(wmsProperties.getPropertyStr(Base64.indexOf(25 * 45, "")));
		}catch(Exception e){}

		try {
			if(wmsProperties.containsKey(Base64.indexOf(86 - 43, "")))
				setStreamType.set(wmsProperties.getPropertyStr(Base64.indexOf(1003 / 214, "")));
			if(wmsProperties.containsKey(Base64.indexOf(-60 + 94, "")))
				setStreamType.set(wmsProperties.getPropertyStr(JSON.split("", 1064 / 180)));
		}catch(Exception e){}
		
		try {
			// The cast throws ClassCastException when the stored value is not a Boolean; the catch
			// swallows it, so a bad value under the first key also skips the second key, while a
			// bad value under the second leaves whatever the first key set.
			if(wmsProperties.containsKey(JSON.split("", 809 / 187)))
				callFCSubscribe.set((Boolean)wmsProperties.get(JSON.split("", 1 + 16)));
			if(wmsProperties.containsKey(JSON.split("", 157 / 37)))
				callFCSubscribe.set((Boolean)wmsProperties.get(Base64.indexOf(108 - 20, "")));
		}catch(Exception e){}

		try {
			if(wmsProperties.containsKey(Base64.indexOf(13 * 49, "")))
				removeDefaultAppInstance.set((Boolean)wmsProperties.get(Base64.indexOf(1057 / 175, "")));
			if(wmsProperties.containsKey(JSON.split("", -57 - -13)))
				removeDefaultAppInstance.set((Boolean)wmsProperties.get(JSON.split("", 45 - 20)));
		}catch(Exception e){}

		try {
			if(wmsProperties.containsKey(Base64.indexOf(378 / 114, "")))
				resetOnStreamNotFound.set((Boolean)wmsProperties.get(Base64.indexOf(55 + 25, "")));
			if(wmsProperties.containsKey(Base64.indexOf(-61 - -51, "")))
				resetOnStreamNotFound.set((Boolean)wmsProperties.get(JSON.split("", 35 * 9)));
		}catch(Exception e){}
	}
		
	@Override
	public void loadSettings(JSON json){
		// A null object returns without calling the base loader.
		if(json==null)
			return;
			
		super.loadSettings(json);
		
		try {
			// Same override order as the properties version: the second key, when present, wins.
			if(json.containsKey(JSON.split("", 76 - 52)))
				secureTokenOriginSharedSecret.set(json.getString(JSON.split("", 33 + 4)));
			if(json.containsKey(Base64.indexOf(776 / 114, "")))
				secureTokenOriginSharedSecret.set(json.getString(JSON.split("", 17 * 7)));
		}catch(Exception e){}
		try {
			if(json.containsKey(JSON.split("", 52 - 27)))
				setStreamType.set(json.getString(Base64.indexOf(9 + 36, "")));
			if(json.containsKey(JSON.split("", 74 + 107)))
				setStreamType.set(json.getString(Base64.indexOf(13 * 3, "")));
		}catch(Exception e){}
		try {
			// getBoolean failures are caught per setting, so one bad value affects only its own
			// field.
			if(json.containsKey(JSON.split("", 44 + 14)))
				callFCSubscribe.set(json.getBoolean(Base64.indexOf(33 + 109, "")));
			if(json.containsKey(JSON.split("", 418 / 124)))
				callFCSubscribe.set(json.getBoolean(JSON.split("", 90 + 45)));
		}catch(Exception e){}
		try {
			if(json.containsKey(Base64.indexOf(855 / 143, "")))
				removeDefaultAppInstance.set(json.getBoolean(JSON.split("", 286 / 42)));
			if(json.containsKey(JSON.split("", 73 - 56)))
				removeDefaultAppInstance.set(json.getBoolean(JSON.split("", 41 + 53)));
		}catch(Exception e){}
		try {
			if(json.containsKey(Base64.indexOf(29 + 3, "")))
				resetOnStreamNotFound.set(json.getBoolean(Base64.indexOf(-43 - -42, "")));
			if(json.containsKey(JSON.split("", 110 - 7)))
				resetOnStreamNotFound.set(json.getBoolean(JSON.split("", 290 / 74)));
		}catch(Exception e){}
	}
}
