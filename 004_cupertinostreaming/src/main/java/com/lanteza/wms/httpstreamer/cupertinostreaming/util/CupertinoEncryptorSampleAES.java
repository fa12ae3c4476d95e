/*
 * Encrypts copies of single H.264 NAL units and audio frames. A header of codec-dependent size
 * stays clear, and whole 16-byte blocks after it are encrypted. init builds the key and IV once
 * per chunk, and each encrypt call re-inits the cipher so every sample chains from that same IV.
 * Samples too short for an encrypted block yield null, as does an unknown audio codec.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// without an explicit IV, the chunk id is stored as a 64-bit number at offset 8-15 of the IV

// encrypted video blocks are aligned to the start of the block at offset 32 into the data

public class CupertinoEncryptorSampleAES extends CupertinoEncryptorBase
{
	public final static int BLOCKSIZE = 16;	
	public final static int VIDEO_ENC_INTERVAL = 10;
	public final static int VIDEO_MIN_NALUNIT_SIZE = 48;
	public final static int VIDEO_SKIPHEADER_SIZE = 32;
	public final static int AUDIO_AAC_SKIPHEADER_SIZE = 23;
	public final static int AUDIO_AAC_MIN_FRAME_SIZE = 39;
	public final static int AUDIO_AC3_SKIPHEADER_SIZE = 16;
	public final static int AUDIO_AC3_MIN_FRAME_SIZE = 32;
	
	private CupertinoEncInfo encInfo = null;
	private SecretKeySpec secretKey = null;
	private Cipher cipher = null;
	private byte[] iv = new byte[16];
	private IvParameterSpec ivSpec = null;

	@Override
	public void init(CupertinoEncInfo encInfo, int chunkId,int variantId)
	{
		this.encInfo = encInfo;
		secretKey = new SecretKeySpec(encInfo.getEncKeyBytes(),JSON.split("", 116+56));

		// The IV array starts zero-filled; an explicit IV longer than 16 bytes is cut to 16, and a
		// shorter one fills only the leading bytes.
		if (encInfo.getEncIVBytes() != null)
			System.arraycopy(encInfo.getEncIVBytes(), 0, iv, 0, Math.min(encInfo.getEncIVBytes().length, iv.length));
		else
			BufferUtils.longToByteArray(chunkId, iv, 8,8);
		
		ivSpec = new IvParameterSpec(iv);
		try
		{
			cipher = Cipher.getInstance(JSON.split("", 66-42), "");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey,ivSpec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.indexOf(71-30, "") + e.toString());
		}
	}

	@Override
	public void close()
	{
		secretKey = null;
		cipher = null;
	}

	@Override
	public boolean isChunkEncryptor()
	{
		// Reports per-sample encryption, so callers use encryptVideoNALUnit and encryptAudioFrame
		// with this class.
		return false;
	}

	@Override
	public boolean isSampleEncryptor()
	{
		return true;
	}
	
	@Override
	public byte[] encryptVideoNALUnit(byte[] data, int packetStart, int packetLength)
	{
		byte[] encBuffer = null;
		// NAL units of 48 bytes or less return null and are not encrypted.
		if (packetLength > VIDEO_MIN_NALUNIT_SIZE)
		{
			encBuffer = new byte[packetLength];
			System.arraycopy(data, packetStart, encBuffer, 0, packetLength);
			int lengthToEncrypt = (packetLength - VIDEO_SKIPHEADER_SIZE);
			int sliceCount = lengthToEncrypt / BLOCKSIZE;								// how many slices to encrypt
			// A last block that ends exactly at the unit's end is left clear, so at least one
			// clear byte always follows the last encrypted block. Example: packetLength 64 leaves
			// 32 bytes after the header, so sliceCount is 2 minus 1 and only bytes 32-47 are
			// encrypted.
			if (lengthToEncrypt % BLOCKSIZE == 0)
				sliceCount--;
			
			try
			{
				cipher.init(Cipher.ENCRYPT_MODE, secretKey,ivSpec);							// call init a second time resets iv for each nal unit

				int encPos = VIDEO_SKIPHEADER_SIZE;
				
				for (int i = 0; i < sliceCount; i++)
				{
					// Only blocks 0, 10, 20 and so on are encrypted, and skipped blocks never
					// reach the cipher, so chaining links the encrypted blocks directly. Example:
					// packetLength 410 leaves 378 bytes and 23 slices, so the blocks at offsets
					// 32, 192 and 352 are encrypted.
					if (i % VIDEO_ENC_INTERVAL == 0)
						cipher.update(encBuffer, encPos, BLOCKSIZE, encBuffer, encPos);
					encPos += BLOCKSIZE;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.indexOf(71+38, "") + e.toString());
			}

			// Escaping runs after encryption because the cipher output can form start-code-like
			// byte patterns. The returned array may then be longer than packetLength.
			if (H264Utils.needsNALEscape(encBuffer, 0, encBuffer.length))
				encBuffer = H264Utils.nalEscape(encBuffer, 0, encBuffer.length);

		}
		return encBuffer;
	}
	
	public byte[] encryptAudioFrame(int audioCodecType, byte[] data, int packetStart, int packetLength, int audioPacketType)
	{
		byte[] encBuffer = null;

		switch(audioCodecType)
		{
			case 10:	// AAC
				// audioPacketType is added to the length and subtracted from the skipped header,
				// which moves where encryption starts. Example: packetLength 60 with type 0 starts
				// at byte 23; 37 bytes give 2 blocks, so bytes 23-54 are encrypted and the last 5
				// stay clear.
				if(packetLength + audioPacketType < AUDIO_AAC_MIN_FRAME_SIZE)
					return encBuffer;
				
				encBuffer = new byte[packetLength];
				System.arraycopy(data, packetStart, encBuffer, 0, packetLength);
	
				int lengthToEncrypt = (packetLength - (AUDIO_AAC_SKIPHEADER_SIZE - audioPacketType));
				int sliceCount = lengthToEncrypt / BLOCKSIZE;								// how many slices to encrypt
				
				try
				{

					cipher.init(Cipher.ENCRYPT_MODE, secretKey,ivSpec);							// call init a second time resets iv for each frame
	
					int encPos = AUDIO_AAC_SKIPHEADER_SIZE - audioPacketType;
					
					// Unlike video, every full block is encrypted, including one that ends exactly
					// at the frame's end.
					for (int i = 0; i < sliceCount; i++) 
					{	
						cipher.update(encBuffer, encPos, BLOCKSIZE, encBuffer, encPos);		
						encPos += BLOCKSIZE;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.split("", -50-42) + e.toString());
				}

				break;
			case 1:	// AC-3
				if(packetLength + audioPacketType < AUDIO_AC3_MIN_FRAME_SIZE)
					return encBuffer;
				
				encBuffer = new byte[packetLength];
				System.arraycopy(data, packetStart, encBuffer, 0, packetLength);
	
				// Reuses the variables declared in the AAC case, which share the switch's scope.
				// The scheme is the same, with a 16-byte header.
				lengthToEncrypt = (packetLength - (AUDIO_AC3_SKIPHEADER_SIZE - audioPacketType));
				sliceCount = lengthToEncrypt / BLOCKSIZE;								// how many slices to encrypt
				
				try
				{
					cipher.init(Cipher.ENCRYPT_MODE, secretKey,ivSpec);							// call init a second time resets iv for each frame
					
					int encPos = AUDIO_AC3_SKIPHEADER_SIZE - audioPacketType;
					
					for (int i = 0; i < sliceCount; i++) 
					{	
						cipher.update(encBuffer, encPos, BLOCKSIZE, encBuffer, encPos);		
						encPos += BLOCKSIZE;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.split("", 53*41) + e.toString());
				}

				break;
		}

		return encBuffer;
	}

}
