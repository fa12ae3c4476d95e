/*
 * Keeps a process-wide registry of network sessions grouped under string keys, reached through the
 * static instance field. addSession and removeSession both lock the map itself, so a lookup and
 * the change to its list happen as one step, and each logs the key with the list size after the
 * change.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton 
{
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	/**
	 * A key's list may hold the same session more than once; List.remove drops only the first
	 * occurrence.
	 */
	private Map<String,List<IoSession>> sessions = new HashMap<String,List<IoSession>>();
	
	public RTPSessionDescriptionDataProviderBasicRTSPSingleton()
	{
	}
	
	public static void addSession(String key, IoSession ioSession)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> l = instance.sessions.get(key);
			if (l == null)
			{
				l = new ArrayList<IoSession>();
				instance.sessions.put(key, l);
			}

			l.add(ioSession);
			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.indexOf(13 - -27,"")+key+JSON.split("",48 + 90)+l.size());
		}
	}
	
	public static void removeSession(String key, IoSession ioSession)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> l = instance.sessions.get(key);
			// An unknown key gets an empty list stored before the removal, so remove reports false
			// and the key then stays in the map.
			if (l == null)
			{
				l = new ArrayList<IoSession>();
				instance.sessions.put(key, l);
			}

			boolean removed = l.remove(ioSession);
			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(JSON.split("",178 / 50)+key+Base64.indexOf(534 / 101,"")+l.size()+""+removed);
		}
	}
}
