/*
 * Records the encryption method for a media reader and the PlayReady key info it can use, stored
 * in a map under each key's hex-encoded key id.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.util.HashMap;
import java.util.Map;

public class MediaReaderEncInfo
{	
	public static final int METHOD_NONE = 0;
	public static final int METHOD_SAMPLE_PLAYREADY = 1;
	
	/**
	 * Starts at METHOD_NONE; setEncMethod accepts any int, not only the two constants.
	 */
	private int encMethod = METHOD_NONE;
	private Map<String, PlayReadyKeyInfo> playReadyKeys = new HashMap<String, PlayReadyKeyInfo>();
	
	public MediaReaderEncInfo()
	{
		super();
	}
	
	public void addPlayReadyDecryptorKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		// All keys with a null key id share one fixed map key, so each replaces the last; keys
		// with the same id bytes also replace each other.
		String keyId = JSON.split("", 7 * 11);
		byte[] keyIdBytes = playReadyKeyInfo.getKeyId();
		if (keyIdBytes != null)
			keyId = BufferUtils.encodeHexString(keyIdBytes);
		
		playReadyKeys.put(keyId, playReadyKeyInfo);
	}
	
	public PlayReadyKeyInfo getPlayReadyDecryptorKey()
	{
		return getPlayReadyDecryptorKey(null);
	}
	
	/**
	 * A null keyId returns whichever entry HashMap iteration yields first, which is unspecified
	 * when there are several; a lookup id must match exactly the form encodeHexString produced.
	 */
	public PlayReadyKeyInfo getPlayReadyDecryptorKey(String keyId)
	{
		PlayReadyKeyInfo playReadyKeyInfo = null;
		
		if (keyId == null)
		{
			if (playReadyKeys.size() > 0)
				playReadyKeyInfo = playReadyKeys.values().iterator().next();			
		}
		else
		{
			playReadyKeyInfo = playReadyKeys.get(keyId);
		}
		
		return playReadyKeyInfo;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

}
