/*
 * Encrypts a stream chunk by chunk with a cipher keyed from a CupertinoEncInfo's key bytes. init
 * must run first to build the key and a 16-byte IV. encryptChunk is then called for each piece,
 * with isFinal set on the last piece, and close drops the cipher.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorAES128 extends CupertinoEncryptorBase
{
	private SecretKeySpec keySpec = null;
	private Cipher cipher= null;
	
	public CupertinoEncryptorAES128()
	{
		;
	}
	
	/**
	 * The IV is the configured IV bytes (at most 16 copied, zero-padded if shorter), or, when none
	 * are set, the sequence number placed in the last 8 bytes. currentTimecode is not used.
	 */
	public void init(CupertinoEncInfo encInfo, int sequenceNumber, int currentTimecode)
	{
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.indexOf(59 * 31, "")); 
		byte[] fullIVBytes = new byte[16];
		if (encInfo.getEncIVBytes()!=null)
		{
			System.arraycopy(encInfo.getEncIVBytes(), 0, fullIVBytes, 0, Math.min(encInfo.getEncIVBytes().length,fullIVBytes.length));
		}
		else
		{
			// Example: with sequence number 7, bytes 0–7 stay zero and bytes 8–15 hold 7, so each
			// chunk number gets its own IV.
			BufferUtils.longToByteArray(sequenceNumber, fullIVBytes, 8, 8);
		}
		IvParameterSpec iv = new IvParameterSpec(fullIVBytes);
		try
		{
			cipher = Cipher.getInstance(JSON.split("", 61 * 37), ""); 
			cipher.init(Cipher.ENCRYPT_MODE,keySpec,iv);
		} 
		catch (Exception e)
		{
            // If setup fails the cipher stays null on a fresh instance; a later encryptChunk then
            // throws inside its try, logs, and returns null.
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.split("", 59 * 25)+e.toString());
		}
	}

	public void close()
	{
		keySpec = null;
		cipher = null;
	}

	/**
	 * update returns output only for whole blocks processed so far and may return null for short
	 * input. doFinal emits the rest and resets the cipher to its init state.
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
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.split("", 31 - 37)+e.toString());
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
