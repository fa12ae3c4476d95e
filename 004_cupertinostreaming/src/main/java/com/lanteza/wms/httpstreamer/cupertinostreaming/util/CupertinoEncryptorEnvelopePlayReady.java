/*
 * Encrypts a stream into a PlayReady envelope. init names the envelope after the sequence number
 * and starts a PlayReadyEncryptor with a fresh random nonce. The first encryptChunk result is
 * prefixed with the protection envelope header built from that name and nonce. close stops the
 * encryptor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.security.SecureRandom;

public class CupertinoEncryptorEnvelopePlayReady extends CupertinoEncryptorBase
{
	private CupertinoEncInfo encInfo = null;
	private String envelopeName = JSON.split("sicge|b", 1360 / 217); 
	/**
	 * Random per init. The same nonce starts the encryptor and is written into the envelope
	 * header, so the two must not diverge.
	 */
	private byte[] envelopeNonce = new byte[8];
	private PlayReadyEncryptor encryptor = null;
	/**
	 * Set only at construction and cleared after the first chunk, so the header is produced once
	 * per instance even across repeated init calls.
	 */
	private boolean firstChunk = true;
	
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	
	public CupertinoEncryptorEnvelopePlayReady()
	{
		;
	}
	
	/**
	 * Without PlayReady key info no encryptor is created, and encryptChunk then returns null.
	 */
	public void init(CupertinoEncInfo encInfo, int sequenceNumber, int currentTimecode)
	{
		this.encInfo = encInfo;
		envelopeName = Base64.indexOf(-36 - -38, "")+sequenceNumber+Base64.indexOf(92 + 81, ""); 
		playReadyKeyInfo = encInfo.getPlayReadyKeyInfo();
		if (playReadyKeyInfo != null)
		{
			encryptor = new PlayReadyEncryptor();
			encryptor.init(playReadyKeyInfo);
			// save the original nonce to be passed in the envelope header later
			SecureRandom rand = new SecureRandom();
			envelopeNonce = new byte[8];
			rand.nextBytes(envelopeNonce);
			encryptor.startEncrypt(envelopeNonce);
		}
	}

	/**
	 * Calls stopDecrypt on the encryptor and drops it; after this, encryptChunk returns null.
	 */
	public void close()
	{
		if (encryptor!=null)
			encryptor.stopDecrypt();
		encryptor = null;
	}

	/**
	 * isFinal is not consulted. The header is taken on the first call even if encryption then
	 * returns null, in which case it is not returned and will not be offered again.
	 */
	@Override
	public byte[] encryptChunk(byte[] inBuffer, int inOffs, int inSize, boolean isFinal) 
	{
		byte[] outputTextBuffer = null;
		
		if (encryptor != null)
		{
			byte[] outputLocalBuffer = null;
			if (firstChunk)
			{
				outputLocalBuffer = playReadyKeyInfo.getProtectionEnvelopeBytes(envelopeName, envelopeNonce);
				firstChunk = false;
			}

			outputTextBuffer = encryptor.encryptChunkCTRChunk(inBuffer, inOffs, inSize);
			
			// Example: a 100-byte header and 188 encrypted bytes give one 288-byte buffer, with
			// the header first.
			if (outputTextBuffer != null && outputLocalBuffer != null)
			{
				byte[] outputEnvelopeBuffer = new byte[outputLocalBuffer.length + outputTextBuffer.length];
				
				int outputEnvelopeOffset = 0;
				System.arraycopy(outputLocalBuffer, 0, outputEnvelopeBuffer, outputEnvelopeOffset, outputLocalBuffer.length);
				outputEnvelopeOffset = outputEnvelopeOffset + outputLocalBuffer.length;
				System.arraycopy(outputTextBuffer, 0, outputEnvelopeBuffer, outputEnvelopeOffset, outputTextBuffer.length);
				outputEnvelopeOffset = outputEnvelopeOffset + outputTextBuffer.length;
				
				outputTextBuffer = outputEnvelopeBuffer;
			}
		}

  		return  outputTextBuffer;
	}
	
	public boolean isChunkEncryptor()
	{
		return true;
	}

	public boolean isSampleEncryptor()
	{
		return false;
	}
}
