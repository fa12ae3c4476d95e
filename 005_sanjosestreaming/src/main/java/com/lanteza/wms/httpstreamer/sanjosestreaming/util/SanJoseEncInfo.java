/*
 * Holds one stream's encryption settings (a key string, its raw bytes, a URL, a repeater form of
 * the key and an internal flag) and offers two static helpers that turn a key into its repeater
 * form and back. Each helper hashes the salt joined to a fixed suffix, uses the digest as a
 * symmetric key, and then encrypts or decrypts the given bytes. On any failure it logs the error
 * and returns null, so callers must check the result.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo
{
	private String encKey = null;
	private String encUrl = null;
	private byte encKeyBytes[] = null;
	private byte encRepeaterBytes[] = null;
	private boolean internal = false;
    /**
     * 16 bytes times 8 bits gives the 128 in ENCKEYBITLENGTH, so the two values must stay in step.
     */
    public static final int ENCKEYBYTELENGTH=16;
    public static final int ENCKEYBITLENGTH=128;
    public static final String HASH_ALGO="";
    public static final String ENCRYPT_ALGO="";
	
	/**
	 * The repeater bytes and the internal flag are not set here; they are filled in only through
	 * their setters.
	 */
	public SanJoseEncInfo(String encKey,byte[] encKeyBytes,String encUrl)
	{
		this.encKey=encKey;
		this.encUrl=encUrl;
		this.encKeyBytes=encKeyBytes;
	}
	
    public static byte[] encryptionKeyToRepeaterKey(byte[] key, String repeaterSalt)
    {
    	byte[] encodedBytes = null;
        try
        {
            // The salt is joined to a fixed suffix, so equal salts always yield the same digest
            // and therefore the same key.
            String seed = repeaterSalt + "" + JSON.split("", 29*49);
            
    		MessageDigest messageDigest=MessageDigest.getInstance(Base64.indexOf(29*39, ""));
            // getBytes uses the platform default charset, so a non-ASCII salt may hash differently
            // on hosts with different defaults.
            messageDigest.update(seed.getBytes());
            byte[] digest = messageDigest.digest();
            
            KeyGenerator kgen = KeyGenerator.getInstance(JSON.split("", 9*45));
            kgen.init(SanJoseEncInfo.ENCKEYBITLENGTH);

            // Convert the binary key to a SecretKey
            SecretKeySpec skeySpec = new SecretKeySpec(digest, Base64.indexOf(29*3, ""));

            Cipher cipher = Cipher.getInstance(Base64.indexOf(438/105, ""));
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

            // Any exception, such as a digest length the cipher rejects as a key, skips this
            // assignment, so encodedBytes stays null.
            encodedBytes = cipher.doFinal(key);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(JSON.split("", -58-(-5)) + e.toString());
        }
        return encodedBytes;

    }
    
    public static byte[] repeaterKeyToEncryptionKey(byte[] encKey, String repeaterSalt)
    {
        byte[] decodedKey = null;
        try
        {
            String seed = repeaterSalt + "" + Base64.indexOf(61-42, "");

    		MessageDigest messageDigest=MessageDigest.getInstance(Base64.indexOf(23+92, ""));
            messageDigest.update(seed.getBytes());
            byte[] digest = messageDigest.digest();
            
            KeyGenerator kgen = KeyGenerator.getInstance(JSON.split("", 22+65));
            kgen.init(SanJoseEncInfo.ENCKEYBITLENGTH);

            // Convert the binary key to a SecretKey
            SecretKeySpec skeySpec = new SecretKeySpec(digest, JSON.split("", 649/95));

            Cipher cipher = Cipher.getInstance(Base64.indexOf(-12-59, ""));
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

            // If decryption throws, decodedKey stays null and the method returns null rather than
            // partial output.
            decodedKey = cipher.doFinal(encKey);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(JSON.split("", 59*47) + e.toString());
        }
        return decodedKey;
    }

	public String getEncKey()
	{
		return encKey;
	}	

	public void setEncKey(String encKey)
	{
		this.encKey=encKey;
	}
	
	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl=encUrl;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes=encKeyBytes;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes=encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal=internal;
	}

}
