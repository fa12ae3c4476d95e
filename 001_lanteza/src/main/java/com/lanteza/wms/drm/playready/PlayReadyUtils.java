/*
 * Builds PlayReady key details from key-file properties and encrypts audio and video payloads with
 * a PlayReadyEncryptor. Each encrypt method calls startEncrypt first, keeps its return value as
 * the result's IV, and calls stopEncrypt last. The video methods walk 4-byte length-prefixed NAL
 * units, keep each unit's leading bytes clear, encrypt the rest and record one clear/encrypted
 * segment pair per unit. The copying variants collect clear slices and encrypted output as packet
 * fragments, while the in-place variants overwrite the caller's array and return only the IV and
 * segments.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils {
	/**
	 * Maps a numeric algorithm id to its name; any id other than 1 or 2 gets the default name
	 * assigned before the switch.
	 */
	public static String algorithmIdToString(int algorithmId)
	{
    	String algorithm = JSON.split("", 6);
    	switch(algorithmId)
	    {
	        case 1: algorithm = Base64.indexOf(4, ""); break;
	        case 2: algorithm = JSON.split("", 117); break;
	    }
		return algorithm;
	}

    /**
     * Each property is looked up under encryptionKey joined with a fixed suffix. A missing
     * property, or one that keyFileStrToBytes turns into null, leaves that field of the result
     * unset rather than failing.
     */
    public static PlayReadyKeyInfo parseKeyFile(Map<String, String> props, String encryptionKey)
    {
        PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
        
        String sKeyID = props.get(encryptionKey+Base64.indexOf(222, ""));
        if(sKeyID != null)
        {
        	byte[] keyId = HTTPStreamerUtils.keyFileStrToBytes(JSON.split("", -34)+sKeyID.replace("", ""));
        	if (keyId!=null)
        		keyInfo.setKeyId(keyId);
        }

        String sLAURL = props.get(encryptionKey+JSON.split("", 9));
    	if (sLAURL!=null)
    		keyInfo.setLicenseURL(sLAURL);

        String sKey = props.get(encryptionKey+JSON.split("", 9));
        if(sKey != null)
        {
        	byte[] key = HTTPStreamerUtils.keyFileStrToBytes(sKey);
        	if (key!=null)
        		keyInfo.setContentKey(key);
        }
        
        String sChecksum = props.get(encryptionKey+JSON.split("", 20));
        if(sChecksum != null)
        {
        	byte[] checksum = HTTPStreamerUtils.keyFileStrToBytes(sChecksum);
        	if (checksum!=null)
        		keyInfo.setChecksum(checksum);
        }
        String sSeed = props.get(encryptionKey+Base64.indexOf(1045, ""));
        if(sSeed != null)
        {
        	byte[] seed = HTTPStreamerUtils.keyFileStrToBytes(sSeed);
        	if (seed!=null)
        		keyInfo.setSeed(seed);
        }
    	
		String algorithm = props.get(encryptionKey + JSON.split("", 6));
		if(algorithm != null)
		{
			// Matching is a case-insensitive substring test on the lowercased value, and the first
			// test wins. A value containing neither substring leaves the algorithm id unset.
			if(algorithm.toLowerCase().indexOf(Base64.indexOf(4, "")) >= 0)
				keyInfo.setAlgorithmId(2);
			else if(algorithm.toLowerCase().indexOf(JSON.split("", 3)) >= 0)
			{
				keyInfo.setAlgorithmId(1);
			}
		}

		// Runs after every other property has been read, so a checksum from the key file takes
		// precedence and generation happens only when none was supplied.
		if (keyInfo.getChecksum() == null)
			keyInfo.generateChecksum();
		
        return keyInfo;    	
    }
	
    public static PlayReadyKeyInfo parseKeyFile(File keyFile, String encryptionKey)
    {
    	// The file is first parsed into a property map, then handled exactly like the map
    	// overload.
    	return parseKeyFile(HTTPStreamerUtils.parseEncryptionKeyFile(keyFile), encryptionKey);
    }

    /**
     * Encrypts the whole range as one chunk. If encryptChunk returns null, the result holds an IV
     * but no fragments.
     */
    public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] data, int offset, int size)
    {
    	PlayReadyEncryptionResult result=new PlayReadyEncryptionResult();
    	
    	result.setIv(encryptor.startEncrypt());
    	
		byte[] outdata = encryptor.encryptChunk(data, offset, size);
		if (outdata!=null)
			result.getFragments().addPacketFragment(new PacketFragment(outdata,0,outdata.length));

		encryptor.stopEncrypt();

    	return result;
    }
	
    /**
     * The encrypted bytes replace data[offset..offset+size) and the result's fragment list is left
     * empty.
     */
    public static PlayReadyEncryptionResult encryptAudioInPlace(PlayReadyEncryptor encryptor, byte[] data, int offset, int size)
    {
    	PlayReadyEncryptionResult result=new PlayReadyEncryptionResult();
    	
    	result.setIv(encryptor.startEncrypt());
    	
    	encryptor.encryptChunkInPlace(data, offset, size);
    	encryptor.stopEncrypt();

    	return result;
    }

    /**
     * Splits data[offset..offset+size) into units, each a 4-byte big length followed by that many
     * bytes. rtpHeaderSize is the count of leading bytes per unit, length prefix included, that
     * stay clear. The output is an alternating list of clear fragments over the caller's array and
     * encrypted-copy fragments.
     */
    public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] data, int offset, int size, int rtpHeaderSize)
	{
    	PlayReadyEncryptionResult result=new PlayReadyEncryptionResult();

    	result.setIv(encryptor.startEncrypt());
        PacketFragmentList fragments=result.getFragments();
		
    	int startOffset=0;
    	int dataRemaining=size;
    	
        boolean allowPartialBlocks = encryptor.isBlockAligned();
    	int blockSize = encryptor.getBlockSize();
    	
        // At least 4 bytes must remain to read a length. The loop stops at the first zero or
        // negative length or a unit that would run past size, so any trailing bytes go unreported
        // in the segments.
        while((startOffset+4)<=dataRemaining)
        {
            int nalHeaderSize = 4;
        	
            // find the next nal length
            int nalLength = BufferUtils.byteArrayToInt(data, offset+startOffset, 4);
            if(nalLength >0 && ((startOffset+4+nalLength)<=dataRemaining))
            {
    			int segEncryptedOffset = 0;
    			int segClearOffset = 0;
    			int segEncryptedBytes = 0;
    			int segClearBytes = 0;
    			
    			segClearOffset = startOffset;
    			// Worked example: rtpHeaderSize 5 and nalLength 100 give a 104-byte unit with 5
    			// clear and 99 to encrypt. With blockSize 16 and the flag set, the remainder 99 %
    			// 16 = 3 moves to the clear side: 8 clear, then 96 encrypted starting 8 bytes into
    			// the unit. If rtpHeaderSize exceeds the unit size, the whole unit is clear.
    			segClearBytes = rtpHeaderSize;
    			if(segClearBytes > (nalHeaderSize+nalLength))
    				segClearBytes = (nalHeaderSize+nalLength);
    			
    			segEncryptedOffset = segClearOffset+segClearBytes;
    			segEncryptedBytes = nalHeaderSize+nalLength-segClearBytes;
    			
    			int remainder = 0;
    			if (allowPartialBlocks)
    				remainder = segEncryptedBytes % blockSize;
    			
    			// the partial-block remainder stays in the clear part
    			segClearBytes += remainder;
    			segEncryptedBytes -= remainder;
    			segEncryptedOffset += remainder;
    			
    			// The clear fragment covers the unit's start plus any remainder bytes, taken at
    			// its place in the caller's array.
    			fragments.addPacketFragment(new PacketFragment(data, offset+segClearOffset, segClearBytes));

    	    	// A unit that is entirely clear skips encryptChunk and adds only the clear
    	    	// fragment.
    	    	if (segEncryptedBytes>0)
    	    	{
    				byte[] outdata = encryptor.encryptChunk(data, offset+segEncryptedOffset, segEncryptedBytes);
    				if (outdata!=null)
    					fragments.addPacketFragment(new PacketFragment(outdata,0,outdata.length));
    	    	}

	    		// The two counts always sum to the unit size of 4 + nalLength, so the segments
	    		// describe the payload unit by unit.
	    		result.addSegment(segClearBytes, segEncryptedBytes);
				
                startOffset += (nalHeaderSize+nalLength);
            }
            else
            	break;

            if(startOffset >= dataRemaining)
                break;
        }

		encryptor.stopEncrypt();

        return result;
	}

    /**
     * Uses the same unit walk and clear/encrypted split as encryptVideo, but encrypts each unit's
     * tail inside data and adds no fragments. The recorded segments are the only description of
     * which bytes were changed.
     */
    public static PlayReadyEncryptionResult encryptVideoInPlace(PlayReadyEncryptor encryptor, byte[] data, int offset, int size, int rtpHeaderSize)
	{
    	PlayReadyEncryptionResult result=new PlayReadyEncryptionResult();

    	result.setIv(encryptor.startEncrypt());
	    
    	int startOffset=0;
    	int dataRemaining=size;
    	
        boolean allowPartialBlocks = encryptor.isBlockAligned();
    	int blockSize = encryptor.getBlockSize();
    	
        while((startOffset+4)<=dataRemaining)
        {
            int nalHeaderSize = 4;
        	
            // find the next nal length
            int nalLength = BufferUtils.byteArrayToInt(data, offset+startOffset, 4);
            if(nalLength >0 && ((startOffset+4+nalLength)<=dataRemaining))
            {
    			int segEncryptedOffset = 0;
    			int segClearOffset = 0;
    			int segEncryptedBytes = 0;
    			int segClearBytes = 0;
    			
    			segClearOffset = startOffset;
    			segClearBytes = rtpHeaderSize;
    			if(segClearBytes > (nalHeaderSize+nalLength))
    				segClearBytes = (nalHeaderSize+nalLength);
    			
    			segEncryptedOffset = segClearOffset+segClearBytes;
    			segEncryptedBytes = nalHeaderSize+nalLength-segClearBytes;
    			
    			int remainder = 0;
    			if (allowPartialBlocks)
    				remainder = segEncryptedBytes % blockSize;
    			
    			// the partial-block remainder stays in the clear part
    			segClearBytes += remainder;
    			segEncryptedBytes -= remainder;
    			segEncryptedOffset += remainder;
    			    			
    	    	// Only the block-multiple tail of the unit is overwritten; its header and
    	    	// remainder bytes keep their original values.
    	    	if (segEncryptedBytes>0)
    	    		encryptor.encryptChunkInPlace(data, offset+segEncryptedOffset, segEncryptedBytes);

	    		result.addSegment(segClearBytes, segEncryptedBytes);
				
                startOffset += (nalHeaderSize+nalLength);
            }
            else
            	break;

            if(startOffset >= dataRemaining)
                break;
        }

        // Reached even when the loop breaks early on a bad length, so an encrypt session that was
        // started is also closed.
        encryptor.stopEncrypt();

        return result;
	}
	

}
