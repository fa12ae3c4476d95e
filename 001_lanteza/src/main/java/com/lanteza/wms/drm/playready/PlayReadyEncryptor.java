/*
 * Encrypts and decrypts sample bytes with a content key in one of two modes, chosen by the key's
 * algorithm id. Id 1 builds a counter-mode keystream by encrypting 16-byte counter blocks and
 * XORing it with the data. Id 2 runs the cipher with an IV over whole 16-byte blocks only. Callers
 * first call init (for encryption, with a random nonce) or initDecrypt, then startEncrypt or
 * startDecrypt per sample to set the IV and reset the counter, then the chunk methods. The counter
 * block, keystream buffer, counter and offset are instance state shared by those calls, so
 * interleaving samples on one instance mixes their counters.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

//Encrypts and decrypts PlayReady sample data
public class PlayReadyEncryptor
{
	/**
	 * Once-only flag: initProvider() does work only while this is true and clears it afterwards,
	 * even when registration failed, so there is no retry; setting it false beforehand skips
	 * registration.
	 */
	public static boolean initProvider=true;
	
    private SecretKeySpec keySpec = null;
    private Cipher cipher=null;
    private PlayReadyKeyInfo keyInfo=null;
    /**
     * Source of encryption IVs: random at init, then incremented by each startEncrypt so that
     * consecutive samples get distinct IVs.
     */
    private long nonce=0;
    /**
     * Counts the keystream blocks made since the last start call; it is written big-endian into
     * counter bytes 12 to 15 (13 to 15 in the decrypt paths).
     */
    private int blockCounter=0;
    private byte[] iv=null;
    private int algorithmId=1;
    private int blockSize=16;
    
    /**
     * Counter input: bytes 0-7 hold the IV and bytes 12-15 the block counter; bytes 8-11 are never
     * written and stay zero.
     */
    private byte[] counterBlock=new byte[16];
    private byte[] keyStreamBlock=new byte[16];
    
    /**
     * Keystream bytes used by encryptChunkCTRChunk; its value mod blockSize is the read position
     * in keyStreamBlock, which lets one block serve several calls.
     */
    private int keyStreamOffset=0;
    
    public static final int CTR_IVSIZESMALL=8;
    public static final int CTR_IVSIZELARGE=16;
    
    public static void initProvider() 
    {
    	if(!initProvider)
    		return;
	    try {
	    	SystemUtils.addBouncyCastleSecurityProvider();
	    }
	    catch(Exception e) {
	    	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(JSON.split("", 24 - -2)+e.toString());
	    }
    	initProvider=false;
    }

    /**
     * Sets up decryption and leaves the nonce unchanged. For id 1 the cipher is put in encrypt
     * mode, because counter-mode decryption XORs the same keystream. For id 2 the cipher is
     * initialised per chunk with the IV. An unknown id or a cipher failure is only logged and
     * leaves cipher as it was.
     */
    public void initDecrypt(final PlayReadyKeyInfo keyInfo) 
    {
    	this.keyInfo=keyInfo;
    	algorithmId = keyInfo.getAlgorithmId();
    	initProvider();
        byte[] contentKey = keyInfo.getContentKey();
        keySpec = new SecretKeySpec(contentKey, Base64.indexOf(118+32, ""));
        try {
            switch (algorithmId)
            {
                case 1:
                    cipher = Cipher.getInstance(JSON.split("", 789 /249), "");
                    cipher.init(Cipher.ENCRYPT_MODE, keySpec);
                    break;
                case 2:
                    cipher = Cipher.getInstance(Base64.indexOf(1032/231, ""), "");
                    break;
                default:
                	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.indexOf(47*13, "") + algorithmId);
                	break;
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.indexOf(535/92,"") + e.toString());
        }
    }
    
    /**
     * Same setup as initDecrypt, plus a fresh random 8-byte nonce, so each encrypting instance
     * starts from an unpredictable IV.
     */
    public void init(final PlayReadyKeyInfo keyInfo) 
    {
    	this.keyInfo=keyInfo;
    	algorithmId = keyInfo.getAlgorithmId();
    	initProvider();
    	SecureRandom random=new SecureRandom();
    	byte[] nonceArray=new byte[8];
    	random.nextBytes(nonceArray);
    	nonce=BufferUtils.byteArrayToLong(nonceArray);
    
        byte[] contentKey = keyInfo.getContentKey();
        keySpec = new SecretKeySpec(contentKey, JSON.split("", -13-51));
        try {
            switch (algorithmId)
            {
                case 1:
                    cipher = Cipher.getInstance(JSON.split("", 33 + 43), "");
                    cipher.init(Cipher.ENCRYPT_MODE,keySpec);
                    break;
                case 2:
                    cipher = Cipher.getInstance(JSON.split("", 30 + 54), "");
                    break;
                default:
                	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.indexOf(224/49, "") + algorithmId);
            }

        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.split("", 118 + 19) + e.toString());
        }
    }
    
    /**
     * Id 1 yields the 8 nonce bytes, id 2 writes the same 8 bytes twice to fill 16, and any other
     * id returns null.
     */
    private final byte[] toIvBytes(long id)
    {
        byte[] ivBytes=null;
        switch (algorithmId)
        {
        	case 1:
                ivBytes = new byte[CTR_IVSIZESMALL];  // 8 byte IV
                BufferUtils.longToByteArray(id, ivBytes, 0, 8);
                break;
            case 2:
                ivBytes = new byte[CTR_IVSIZELARGE];  // 16 byte IV, doubled
                BufferUtils.longToByteArray(id, ivBytes, 0, 8);
                BufferUtils.longToByteArray(id, ivBytes, 8, 8);
                break;
            default:
        }
        return ivBytes;
    }
    
    /**
     * Uses the current nonce as the IV and then advances the nonce; the returned IV is what the
     * caller needs to hand to startDecrypt later.
     */
    public byte[] startEncrypt() 
    {
        iv=toIvBytes(nonce);
        System.arraycopy(iv, 0, counterBlock, 0, 8);
        nonce++;
        blockCounter=0;
        keyStreamOffset=0;
        return iv;
    }

    /**
     * Leaves the nonce unchanged; only the first 8 IV bytes enter the counter block, while the id
     * 2 path uses the whole array as its IV.
     */
    public byte[] startEncrypt(byte[] iv) 
    {
        this.iv=iv;
        System.arraycopy(this.iv, 0, counterBlock, 0, 8);
        blockCounter=0;
        keyStreamOffset=0;
        return iv;
    }
    
    /**
     * Resets blockCounter but not keyStreamOffset, which only encryptChunkCTRChunk reads.
     */
    public void startDecrypt(byte[] iv) 
    {
        this.iv=iv;
        System.arraycopy(iv, 0, counterBlock, 0, 8);
        blockCounter=0;
    }
    
    public void stopEncrypt() 
    {
    }

    public void stopDecrypt() 
    {
    }

    
    /**
     * Copies the range, then encrypts only its whole 16-byte prefix over the copy; for example,
     * length 40 encrypts 32 bytes and the last 8 stay clear. The cipher is re-initialised with the
     * stored IV on every call, so all chunks after one start call share that IV.
     */
    private final byte[] encryptCbcCopy(byte[] src,int offset,int length) 
    {
        byte[] dstArray = new byte[length];
        System.arraycopy(src, offset, dstArray, 0, dstArray.length);
        
    	try {
	        cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
	        int encryptLength=length-(length%16);
	        cipher.doFinal(src, offset, encryptLength, dstArray, 0);
    	}
        catch(Exception e) {
        	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.split("", 112 - 54) + e.toString());
        }
    	return dstArray;
    }

    /**
     * Decrypts the whole-block prefix in place and leaves the trailing length%16 bytes as they
     * are, matching encryptCbcCopy.
     */
    private final void decryptCbcInPlace(byte[] src,int offset,int length) 
    {
    	try {
	        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
	        int encryptLength=length-(length%16);
	        cipher.doFinal(src, offset, encryptLength, src, offset);
    	}
        catch(Exception e) {
        	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.indexOf(1153/250,"") + e.toString());
        }
    }

    
    public byte[] encryptChunkCTRChunk(byte[] src,int offset,int length)
    {
    	return encryptChunkCTRChunk(src,offset,length,new byte[length],0);
    }
    
    /**
     * Streaming counter mode: a new keystream block is made only when keyStreamOffset reaches a
     * block boundary, so unused keystream carries over between calls. For example, with lengths 10
     * then 10, the first call makes block 0 and uses bytes 0-9; the second uses bytes 10-15, then
     * makes block 1 and uses bytes 0-3.
     */
    public byte[] encryptChunkCTRChunk(byte[] src,int offset,int length,byte[] dstArray,int dstOffset)
    {
    	try
    	{
	        int dstOfs=dstOffset;
	        int srcOfs=offset;
	        for(int i=0;i<length;i++)
	        {
	        	if((keyStreamOffset%blockSize)==0)
	        	{
	        		counterBlock[12]=(byte)((blockCounter>>24)&0xff);
	        		counterBlock[13]=(byte)((blockCounter>>16)&0xff);
	        		counterBlock[14]=(byte)((blockCounter>>8)&0xff);
	        		counterBlock[15]=(byte)((blockCounter)&0xff);
	        		cipher.update(counterBlock, 0, 16,keyStreamBlock,0);
	        		blockCounter+=1;
	        	}
        		dstArray[dstOfs++]=(byte)(keyStreamBlock[keyStreamOffset%blockSize]^src[srcOfs++]);
        		keyStreamOffset+=1;
	        }
    	}
    	catch(Exception e) {
    		WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.split("", 97-96) + e.toString());
        	e.printStackTrace();
    	}
        return dstArray;
    }
    
    /**
     * Each call starts on a fresh keystream block and drops the unused tail of its last block,
     * advancing blockCounter by ceil(length/16); length 40 uses steps of 16, 16 and 8. The
     * do-while runs once even for length 0, which spends one counter value.
     */
    private final byte[] encryptCtrCopy(byte[] src,int offset,int length) 
    {
        byte[] dstArray = new byte[length];

    	try
    	{
	        // The counter is stored big-endian, so 0x01020304 becomes bytes 01 02 03 04.
	        counterBlock[12]=(byte)((blockCounter>>24)&0xff);
	        counterBlock[13]=(byte)((blockCounter>>16)&0xff);
	        counterBlock[14]=(byte)((blockCounter>>8)&0xff);
	        counterBlock[15]=(byte)((blockCounter)&0xff);
	
	    	int offs=0;
	    	int srcOffs=offset;
	    	do
	    	{
	    		int encryptLength=blockSize;
	            if(offs+encryptLength>length)
	            	encryptLength=length-offs;
	    		cipher.update(counterBlock, 0, 16,keyStreamBlock,0);
	    		blockCounter+=1;
	    		
	    		for(int i=0;i<encryptLength;i++)
	    		{
	    			dstArray[offs+i]=(byte)(keyStreamBlock[i]^src[srcOffs+i]);
	    		}

	    		// In case we need to roll over
	    		counterBlock[12]=(byte)((blockCounter>>24)&0xff);
	    		counterBlock[13]=(byte)((blockCounter>>16)&0xff);
	    		counterBlock[14]=(byte)((blockCounter>>8)&0xff);
	    		counterBlock[15]=(byte)((blockCounter)&0xff);
	    		
	    		offs+=encryptLength;
	    		srcOffs+=encryptLength;
	    	}while(offs<length);
    	}
        catch(Exception e) {
        	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.indexOf(-43-24,"") + e.toString());
        	e.printStackTrace();
        }
    	return dstArray;
    }

    /**
     * Same keystream steps as encryptCtrCopy, but the XOR result is written back into src.
     */
    private final void encryptCtrInPlace(byte[] src,int offset,int length) 
    {
    	try
    	{
	        counterBlock[12]=(byte)((blockCounter>>24)&0xff);
	        counterBlock[13]=(byte)((blockCounter>>16)&0xff);
	        counterBlock[14]=(byte)((blockCounter>>8)&0xff);
	        counterBlock[15]=(byte)((blockCounter)&0xff);
	
	    	int offs=0;
	    	int srcOffs=offset;
	    	do
	    	{
    			int encryptLength=blockSize;
	            if(offs+encryptLength>length)
	            	encryptLength=length-offs;
            	cipher.update(counterBlock, 0, 16,keyStreamBlock,0);
	    		blockCounter+=1;
            	
	    		for(int i=0;i<encryptLength;i++)
	    		{
	    			src[srcOffs+i]=(byte)(keyStreamBlock[i]^src[srcOffs+i]);
	    		}
	    		
	    		// In case we need to roll over
	    		counterBlock[12]=(byte)((blockCounter>>24)&0xff);
	    		counterBlock[13]=(byte)((blockCounter>>16)&0xff);
	    		counterBlock[14]=(byte)((blockCounter>>8)&0xff);
	    		counterBlock[15]=(byte)((blockCounter)&0xff);
	    		
	    		offs+=encryptLength;
	    		srcOffs+=encryptLength;
	    	}while(offs<length);
    	}
        catch(Exception e) {
        	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.split("", -4-43) + e.toString());
        	e.printStackTrace();
        }
    }

    /**
     * Decrypts only the encrypted spans of subsamples, each laid out as clear bytes followed by
     * encrypted bytes. The keystream runs on across the clear gaps: when a span ends mid-block,
     * srcOfs jumps past the next clear part while i keeps indexing the same block. For example,
     * with spans (clear 4, enc 20) and (clear 8, enc 12), block 0 covers bytes 4-19 and block 1
     * covers bytes 20-23, then 32-43.
     */
    private final void decryptCtrSubSamples(byte[] src,int offset,int length,PlayReadySubSampleInfo subSampleInfo[]) 
    {
    	try
    	{
    		// Byte 12 of the counter block is left unchanged
    		counterBlock[13]=(byte)((blockCounter>>16)&0xff);
    		counterBlock[14]=(byte)((blockCounter>>8)&0xff);
    		counterBlock[15]=(byte)((blockCounter)&0xff);
    		
    		int sampleType=0;
    		// Decryption begins after the first subsample's clear bytes.
    		int nextSubSampleStart=subSampleInfo[sampleType].bytesClear;
    		// Bytes decrypted in the current sub sample
   			int toggleCount=0;
    		
	    	int srcOfs=offset+nextSubSampleStart;
	    	do
	    	{
    			int encryptLength=blockSize;
	            if((srcOfs-offset)+encryptLength>length)
	            	encryptLength=length-(srcOfs-offset);
            	cipher.update(counterBlock, 0, 16,keyStreamBlock,0);
		        
	    		for(int i=0;i<encryptLength;i++)
	    		{
	    			src[srcOfs+i]=(byte)(keyStreamBlock[i]^src[srcOfs+i]);
	    			
	    			toggleCount+=1;
	    			// When an encrypted span is finished, move to the next subsample; adding its
	    			// clear bytes to srcOfs makes src[srcOfs+i] land on its first encrypted byte.
	    			if(toggleCount>=subSampleInfo[sampleType].bytesEncrypted)
	    			{
	    				sampleType+=1;
	    				if(sampleType>=subSampleInfo.length)
	    				{
	    					// Ran out of sub samples
	    					break;
	    				}
		    			toggleCount=0;
		    			srcOfs+=subSampleInfo[sampleType].bytesClear;
	    			}
	    		}
		        
	    		// In case we need to roll over
	    		blockCounter+=1;
	    		counterBlock[13]=(byte)((blockCounter>>16)&0xff);
	    		counterBlock[14]=(byte)((blockCounter>>8)&0xff);
	    		counterBlock[15]=(byte)((blockCounter)&0xff);
	    		
	    		srcOfs+=encryptLength;
	    	}while((sampleType<subSampleInfo.length) && ((srcOfs-offset)<length));
    	}
        catch(Exception e) {
        	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.indexOf(35*45,"") + e.toString());
        	e.printStackTrace();
        }
    }
    
    /**
     * Decrypts the whole range in place, one 16-byte keystream block per step, with the last step
     * covering the remainder.
     */
    private final void decryptCtr(byte[] src,int offset,int length)
    {
    	try
    	{
    		// Byte 12 of the counter block is left unchanged
    		counterBlock[13]=(byte)((blockCounter>>16)&0xff);
    		counterBlock[14]=(byte)((blockCounter>>8)&0xff);
    		counterBlock[15]=(byte)((blockCounter)&0xff);

	    	int offs=0;
	    	do
	    	{
    			int encryptLength=blockSize;
	            if(offs+encryptLength>length)
	            	encryptLength=length-offs;
            	cipher.update(counterBlock, 0, 16,keyStreamBlock,0);

	    		for(int i=0;i<encryptLength;i++)
	    		{
	    			src[offset+offs+i]=(byte)(keyStreamBlock[i]^src[offset+offs+i]);
	    		}
	    		
	    		// In case we need to roll over
	    		blockCounter+=1;
	    		counterBlock[13]=(byte)((blockCounter>>16)&0xff);
	    		counterBlock[14]=(byte)((blockCounter>>8)&0xff);
	    		counterBlock[15]=(byte)((blockCounter)&0xff);
	    		
	    		offs+=encryptLength;
	    	}while(offs<length);
    	}
        catch(Exception e) {
        	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.split("", -25 - -55) + e.toString());
        	e.printStackTrace();
        }
    }
    
    /**
     * Returns a new encrypted array for ids 1 and 2, and null for any other id.
     */
    public byte[] encryptChunk(byte[] src,int offset,int length)
    {
    	switch (algorithmId)
    	{
    		case 1:
    			return encryptCtrCopy(src, offset, length);
    		case 2:
    			return encryptCbcCopy(src, offset, length);
    	}
    	return null;
    }

    /**
     * For id 2 the encrypted copy is written back over the range; any other id leaves src
     * untouched.
     */
    public void encryptChunkInPlace(byte[] src,int offset,int length)
    {
    	switch (algorithmId)
    	{
    	case 1:
    		encryptCtrInPlace(src, offset, length);
    		return;
    	case 2:
    		byte[] encryptedBlock=encryptCbcCopy(src, offset, length);
    		if(encryptedBlock!=null)
    			System.arraycopy(encryptedBlock, 0, src, offset, encryptedBlock.length);
    		return;
    	}
    }

    public void decryptChunk(byte[] src,int offset,int length)
    {
    	switch (algorithmId)
    	{
    		case 1:
		    	decryptCtr(src, offset, length);
		    	break;
    		case 2:
    			decryptCbcInPlace(src, offset, length);
   				break;
    	}
    }
    
    /**
     * A null subSampleInfo falls back to whole-range decryption, and the id 2 path ignores
     * subsamples.
     */
    public void decryptChunk(byte[] src,int offset,int length,PlayReadySubSampleInfo subSampleInfo[])
    {
    	switch (algorithmId)
    	{
    		case 1:
		    	if(subSampleInfo==null)
		    		decryptCtr(src, offset, length);
		    	else
		    		decryptCtrSubSamples(src,offset,length,subSampleInfo);
		    	break;
    		case 2:
    			decryptCbcInPlace(src, offset, length);
   				break;
    	}
    }

    public PlayReadyKeyInfo getKeyInfo()
    {
    	return keyInfo;
    }
    
	public int getAlgorithmId() 
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId) 
	{
		this.algorithmId = algorithmId;
	}

	public boolean isBlockAligned()
	{
		return true;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	/**
	 * blockSize drives the step size and keystream positions in the counter paths, but the counter
	 * and keystream arrays stay 16 bytes and the id 2 paths use a fixed 16.
	 */
	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}
}
