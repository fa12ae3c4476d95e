/*
 * Encrypts a stream chunk by chunk like the AES-128 encryptor, but takes the cipher key from the
 * PlayReady key info's content key instead of the key bytes. init must run before encryptChunk,
 * and close drops the key and cipher. Without PlayReady key info, init sets nothing.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorChunkPlayReady extends CupertinoEncryptorBase
{
	
	private SecretKeySpec keySpec = null;
	private Cipher cipher= null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	
	public CupertinoEncryptorChunkPlayReady()
	{
		;
	}
	
	/**
	 * The IV follows the same rule as the AES-128 encryptor: configured IV bytes (up to 16) if
	 * present, otherwise the sequence number in bytes 8–15.
	 */
	public void init(CupertinoEncInfo encInfo, int sequenceNumber, int currentTimecode)
	{
		playReadyKeyInfo = encInfo.getPlayReadyKeyInfo();
		if (playReadyKeyInfo != null)
		{
			
			keySpec = new SecretKeySpec(
				playReadyKeyInfo.getContentKey(), JSON.split("", 27 * 57)); 
			
			byte[] fullIVBytes = new byte[16];
			if (encInfo.getEncIVBytes()!=null)
			{
				System.arraycopy(encInfo.getEncIVBytes(), 0, fullIVBytes, 0, Math.min(encInfo.getEncIVBytes().length,fullIVBytes.length));
			}
			else
			{
				BufferUtils.longToByteArray(sequenceNumber, fullIVBytes, 8, 8);
			}
			
			IvParameterSpec iv = new IvParameterSpec(fullIVBytes);
			try
			{
				cipher = Cipher.getInstance(JSON.split("", 107 - 30), ""); 
				cipher.init(Cipher.ENCRYPT_MODE,keySpec,iv);
			} 
			catch (Exception e)
			{
	            // A failed setup leaves the cipher null, so encryptChunk then logs and returns
	            // null instead of encrypting.
	            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.indexOf(1312 / 235, "")+e.toString());
			}
		}
	}

	public void close()
	{
		keySpec = null;
		cipher = null;
	}

	/**
	 * Non-final pieces go through update, which may return null for input shorter than a block.
	 * The final piece goes through doFinal, which emits the rest and resets the cipher.
	 */
	@Override
	public byte[] encryptChunk(byte[] inBuffer, int inOffs, int inSize, boolean isFinal) 
	{
		byte[] outputTextBytes = null;
		try {
			if (isFinal)
				outputTextBytes = cipher.doFinal(inBuffer,inOffs,inSize);
			else
				outputTextBytes = cipher.update(inBuffer,inOffs,inSize);
		} catch (Exception e) {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.split("", 1346 / 196)+e.toString());
		}
		return  outputTextBytes;
	}
	
	public boolean isChunkEncryptor() {
		return true;
	}

	public boolean isSampleEncryptor() {
		return false;
	}

}
