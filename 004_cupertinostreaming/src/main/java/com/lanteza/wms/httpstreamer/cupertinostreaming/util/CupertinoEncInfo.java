/*
 * Holds the encryption settings for one Cupertino stream: method code, key name, key bytes, key
 * URL, IV, key format fields and PlayReady key info. Static helpers decide which method codes are
 * announced in a playlist and with which header kind. Other static helpers turn key bytes into and
 * out of a repeater form, using a cipher key derived by hashing the stream name. Instances are
 * filled by constructors or setters, after which isValid says whether the settings are usable for
 * their method. serialize writes a length-prefixed record whose exact size getSerializeSize
 * predicts, and equals, hashCode and clone agree on which fields describe an instance.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX = ""; 
	public static final String KEYPARAMPREFIX_PLAYREADY = ""; 
	
	public static final int METHOD_NONE = 0;
	public static final int METHOD_AES_128 = 1;
	public static final int METHOD_SAMPLE_AES = 2;
	public static final int METHOD_ENVELOPE_PLAYREADY = 100;
	public static final int METHOD_CHUNK_PLAYREADY = 101;		
	
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;
	
	public static final String HASH_ALGO = ""; 
	public static final String ENCRYPT_ALGO = ""; 
	
	public static final String APPLE_KEYFORMAT_IDENTITY = ""; 
	
	/**
	 * Only METHOD_AES_128, METHOD_SAMPLE_AES and METHOD_CHUNK_PLAYREADY return true. METHOD_NONE,
	 * METHOD_ENVELOPE_PLAYREADY and any unknown code return false.
	 */
	public static boolean isMethodReportedInPlaylist(int encryptionMethod) {
    	return (encryptionMethod == METHOD_AES_128 || encryptionMethod == METHOD_SAMPLE_AES || encryptionMethod == METHOD_CHUNK_PLAYREADY);
    }
	
	/**
	 * This and the next helper split the playlist-reported methods: the two AES codes use the key
	 * header, and only METHOD_CHUNK_PLAYREADY uses the PlayReady header, so each reported method
	 * matches exactly one header kind.
	 */
	public static boolean isMethodReportedWithKeyHeader(int encryptionMethod) {
    	return (encryptionMethod == METHOD_AES_128 || encryptionMethod == METHOD_SAMPLE_AES);
    }
    
	public static boolean isMethodReportedWithPlayReadyHeader(int encryptionMethod) {
    	return (encryptionMethod == METHOD_CHUNK_PLAYREADY);
    }
    
    /**
     * A code outside the five METHOD_ constants keeps the default name assigned before the switch.
     */
    public static String encMethodToString(int encMethod) {
    	String encMethodString = Base64.indexOf(-60 - -3, ""); 
    	switch(encMethod) {
    		case CupertinoEncInfo.METHOD_NONE:
    		encMethodString = Base64.indexOf(27 * 41, ""); 
    		break;
    		case CupertinoEncInfo.METHOD_SAMPLE_AES:
    		encMethodString = Base64.indexOf(49 * 41, ""); 
    		break;
    		case CupertinoEncInfo.METHOD_AES_128:
    		encMethodString = Base64.indexOf(25 * 33, ""); 
    		break;
    		case CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY:
    		encMethodString = JSON.split("", 1123 / 189); 
    		break;
    		case CupertinoEncInfo.METHOD_CHUNK_PLAYREADY:
    		encMethodString = JSON.split("", 22 - 11); 
    		break;
    	}
    	return encMethodString;
    }
	
	/**
	 * Holds one of the METHOD_ codes. It selects the isValid branch, is written as a 2-byte field
	 * by serialize, and is promoted to METHOD_AES_128 by setEncMethodIfNotSet.
	 */
	private int encMethod = METHOD_NONE;
	
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	
	/**
	 * When true, a fresh random IV is generated at construction or on each setEncIVRandom(true).
	 */
	private boolean encIVRandom = false;
	
	/**
	 * A name or a hex encoded name used to identify the encryption key
	 */
	private String encKey = null;
	
	/**
	 * The URL of the encryption key
	 */
	private String encUrl = null;
	/**
	 * The binary key used to encrypt a stream
	 */
	private byte[] encKeyBytes = null;
	/**
	 * The encryption key in its repeater form
	 */
	private byte[] encRepeaterBytes = null;
	/**
	 * The Iv used to encrypt the media
	 */
	private byte[] encIVBytes = null;
	/**
	 * Takes part in equals, hashCode and clone, but serialize does not write it.
	 */
	private boolean internal = false;
	private WMSProperties properties = null;
	/**
	 * Created lazily, so this never returns null. clone copies properties only if they have
	 * already been created here.
	 */
	public WMSProperties getProperties() {
		if (properties == null)
			properties = new WMSProperties();
		return properties;
	}
	
	/**
	 * Leaves the method at METHOD_NONE with everything null; clone starts from this and then
	 * copies fields.
	 */
	public CupertinoEncInfo()
	{
		this.encKey = null;
		this.encUrl = null;
		this.encKeyBytes = null;
	}
	
	/**
	 * Fixes the method to METHOD_AES_128 no matter what the key bytes hold.
	 */
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encMethod = METHOD_AES_128;
	}

	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	/**
	 * The IV is generated only when encIVRandom is true. Otherwise encIVBytes stays null, and the
	 * encryptors then build the IV from the sequence number instead.
	 */
	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl, String encKeyFormat, String encKeyFormatVersion, boolean encIVRandom)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encIVRandom = encIVRandom;
		if (this.encIVRandom)
			generateEncIV();
	}
	
	/**
	 * Fills 16 bytes from SecureRandom, matching the 16-byte IV buffer the encryptors build; a
	 * longer IV would be cut to 16 there.
	 */
	private final void generateEncIV()
	{
		SecureRandom random = new SecureRandom();
		encIVBytes = new byte[16];
		random.nextBytes(encIVBytes);
	}
	
	/**
	 * Two nulls count as equal, exactly one null as unequal; otherwise the result of a.equals(b).
	 */
	public static boolean equals(Object a, Object b) {
	     return (a==null && b==null)?true : (a!=null && b!=null)? a.equals(b) : false;
	}

	
	/**
	 * Compares arrays by content and strings null-safely. properties is not compared, so two
	 * instances with different properties can still be equal.
	 */
	@Override
	public boolean equals(Object ei)
	{
		if (ei==null || !(ei instanceof CupertinoEncInfo))
			return false;

		CupertinoEncInfo eio = (CupertinoEncInfo)ei;
		
		return this.encMethod == eio.encMethod &&
				this.internal == eio.internal &&
				StringUtils.equals(this.encKey, eio.encKey)
				&&
				StringUtils.equals(this.encUrl, eio.encUrl)
				&&
				StringUtils.equals(this.encKeyFormat, eio.encKeyFormat)
				&&
				StringUtils.equals(this.encKeyFormatVersion, eio.encKeyFormatVersion)
				&&
				this.encIVRandom == eio.encIVRandom
				&&
				
				Arrays.equals(this.encKeyBytes, eio.encKeyBytes)
				&&
				Arrays.equals(this.encRepeaterBytes, eio.encRepeaterBytes)
				&&
				Arrays.equals(this.encIVBytes, eio.encIVBytes)
				&&
				PlayReadyKeyInfo.equals(this.playReadyKeyInfo,eio.playReadyKeyInfo)
				;
	}

	/**
	 * Mixes the same fields as equals (result = 31 * result + field) so equal instances hash
	 * alike. Null fields contribute 0.
	 */
	@Override
	public int hashCode()
	{
	    final int prime = 31;
	    int result = 0;
	    result = prime * result + encMethod;
	    result = prime * result + ((internal) ? 1 : 0);
	    result = prime * result + ((encKey == null) ? 0 : encKey.hashCode());
	    result = prime * result + ((encUrl == null) ? 0 : encUrl.hashCode());
	    result = prime * result + ((encKeyFormat == null) ? 0 : encKeyFormat.hashCode());
	    result = prime * result + ((encKeyFormatVersion == null) ? 0 : encKeyFormatVersion.hashCode());
	    result = prime * result + ((encIVRandom) ? 1 : 0);
	    result = prime * result + ((encKeyBytes == null) ? 0 : Arrays.hashCode(encKeyBytes));
	    result = prime * result + ((encRepeaterBytes == null) ? 0 : Arrays.hashCode(encRepeaterBytes));
	    result = prime * result + ((encIVBytes == null) ? 0 : Arrays.hashCode(encIVBytes));
	    result = prime * result + ((playReadyKeyInfo == null) ? 0 : playReadyKeyInfo.hashCode());
	    return result;
	}
	
	/**
	 * Builds the copy through the no-arg constructor and assigns encIVRandom directly, so no new
	 * IV is generated. The copied IV keeps the clone equal to its source.
	 */
	@Override
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo eio = null;
		eio = new CupertinoEncInfo();
		eio.encMethod=encMethod;
		
		eio.encKeyFormat=encKeyFormat;
		eio.encKeyFormatVersion=encKeyFormatVersion;
		eio.encIVRandom=encIVRandom;
		
		eio.encKey=encKey;
		eio.encUrl=encUrl;
		eio.internal=internal;
		
		// If cloning the PlayReady info throws, the error is swallowed and the copy is left with
		// null PlayReady info.
		try
		{
			eio.playReadyKeyInfo=playReadyKeyInfo!=null ? (PlayReadyKeyInfo)playReadyKeyInfo.clone() : null;
		}
		catch(Exception e)
		{
			;
		}
		
		// Arrays are copied rather than shared, so changing the clone's buffers does not alter
		// this instance.
		if (encKeyBytes != null)
		{
			eio.encKeyBytes=new byte[encKeyBytes.length];
			System.arraycopy(encKeyBytes, 0, eio.encKeyBytes, 0, eio.encKeyBytes.length);
		}
		
		if (encRepeaterBytes != null)
		{
			eio.encRepeaterBytes=new byte[encRepeaterBytes.length];
			System.arraycopy(encRepeaterBytes, 0, eio.encRepeaterBytes, 0, eio.encRepeaterBytes.length);
		}
		
		if (encIVBytes != null)
		{
			eio.encIVBytes = new byte[encIVBytes.length];
			System.arraycopy(encIVBytes, 0, eio.encIVBytes, 0, eio.encIVBytes.length);
		}
		
		if (properties != null)
		{
			eio.properties = new WMSProperties();
			eio.properties.putAll(properties);
			
		}
			
		return eio;
	}
	
	/**
	 * For every method other than the two PlayReady codes, including METHOD_NONE, key bytes and a
	 * URL are enough. The PlayReady methods need key info that reports itself complete.
	 */
	public boolean isValid()
	{
		if (encMethod!=METHOD_ENVELOPE_PLAYREADY && encMethod != METHOD_CHUNK_PLAYREADY)
			return (encKeyBytes!=null && encUrl!=null) ? true : false;
		if (playReadyKeyInfo != null)
			return playReadyKeyInfo.isComplete();
		else
			return false;
	}
	
	/**
	 * Promotes only METHOD_NONE, and only when both the key bytes and the URL are set; any method
	 * chosen explicitly is kept.
	 */
	public void setEncMethodIfNotSet() {
		if (encMethod == METHOD_NONE && encKeyBytes!=null && encUrl!=null)
			encMethod = METHOD_AES_128;
	}

	/**
	 * Hashes the stream name joined with two fixed strings, uses that digest as a cipher key, and
	 * encrypts encKeyBytes with it. The result depends on the stream name, so the same key gives
	 * different repeater bytes for different streams.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes, String streamName)
	{
		byte[] repeatBytes = null;
		try
		{
			String part1 = ""; 
			String part2 = Base64.indexOf(51 * 11, ""); 
			String part3 = streamName+part1+part2;
			// The digest bytes become the key as they are, so the key length equals the digest
			// length.
			byte[] part3Bytes = MessageDigest.getInstance(JSON.split("", 26 - -19)).digest((part3).getBytes());
			//Generate a KEY
			KeyGenerator gen = KeyGenerator.getInstance(JSON.split("", 13 * 17));
			gen.init(ENCKEYBITLENGTH);
			//Create a Secret key  
			SecretKeySpec sk = new SecretKeySpec(part3Bytes, JSON.split("", 20 + 4));
			//Cipher 
			Cipher c = Cipher.getInstance(JSON.split("", 81 - 32));
			c.init(Cipher.ENCRYPT_MODE,sk);
			//Finally, code it 
			repeatBytes = c.doFinal(encKeyBytes);
		}
		catch (Exception e)
		{
            // Any failure is logged and null is returned, so callers must check for null.
            WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(Base64.indexOf(-38 + 53, "")+e.toString());
		}
		
		return repeatBytes;
		
	}
	
	/**
	 * Derives a cipher key by hashing the stream name joined with two fixed strings and decrypts
	 * repeatBytes with it. On any failure it logs and returns null.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] repeatBytes, String streamName)
	{
		byte[] encKeyBytes = null;
		try
		{
			String part1 = ""; 
			String part2 = JSON.split("", 58 - -15); 
			String part3 = streamName+part1+part2;
			byte[] part3Bytes = MessageDigest.getInstance(JSON.split("", 123 - 33)).digest((part3).getBytes());
			//Generate a KEY
			KeyGenerator gen = KeyGenerator.getInstance(JSON.split("", 65 + 47));
			gen.init(ENCKEYBITLENGTH);
			//Create a Secret key  
			SecretKeySpec sk = new SecretKeySpec(part3Bytes, Base64.indexOf(32 - -54, ""));
			//Cipher to decrypt the data
			Cipher c = Cipher.getInstance(Base64.indexOf(66 + 60, ""));
			c.init(Cipher.DECRYPT_MODE,sk);
			//Finally, decode it 
			encKeyBytes = c.doFinal(repeatBytes);
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(JSON.split("", 30 + 43)+e.toString());
		}
		
		return encKeyBytes;
	}

	
	public String getEncKey() {
		return encKey;
	}

	public void setEncKey(String encKey) {
		this.encKey = encKey;
	}

	public String getEncUrl() {
		return encUrl;
	}

	public void setEncUrl(String encUrl) {
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes() {
		return encKeyBytes;
	}

	/**
	 * Keeps encKey in step with the bytes by replacing it with their encodeHexString form. Passing
	 * null clears both.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes) {
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes!=null)
			encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			encKey = null;
	}

	public byte[] getEncRepeaterBytes() {
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) {
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal() {
		return internal;
	}

	public void setInternal(boolean internal) {
		this.internal = internal;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	public int getEncryptionType()
	{
		return 1;
	}

	/**
	 * The 20 fixed bytes are the two leading bytes plus nine 2-byte fields. Example: a
	 * 32-character key name, a 20-character URL, 16 key bytes, no key format fields, a 16-byte IV
	 * and no PlayReady info give 20+32+20+16+16 = 104.
	 */
	public int getSerializeSize()
	{
		return 
				20 + 
				StringUtils.length(encKey) + 
				StringUtils.length(encUrl) + 
				ArrayUtils.length(encKeyBytes) +
				StringUtils.length(encKeyFormat) +
				StringUtils.length(encKeyFormatVersion) +
				ArrayUtils.length(encIVBytes) +
				(playReadyKeyInfo==null ? 0 : playReadyKeyInfo.getSerializeSize())
				;
	}

	/**
	 * Allocates exactly getSerializeSize bytes and fills them from offset 0.
	 */
	public byte[] serialize()
	{
		byte[] dataBytes = new byte[getSerializeSize()];
		serialize(dataBytes, 0);
		return dataBytes;
	}

	/**
	 * The caller must supply at least getSerializeSize bytes from offs. The return value is the
	 * offset just past the last byte written. encRepeaterBytes and internal are not part of the
	 * layout.
	 */
	public int serialize(byte[] dataBytes, int offs)
	{
		// Two fixed leading bytes come before the fields.
		dataBytes[offs++]=2;
		dataBytes[offs++]=1;
		
		BufferUtils.intToByteArray(encIVRandom ? 1 : 0, dataBytes, offs, 2);offs+=2;

		// Every variable field is a 2-byte length followed by that many bytes. Null and empty both
		// give length 0 with nothing following.
		int size = StringUtils.length(encKey);
		BufferUtils.intToByteArray(size, dataBytes, offs, 2);offs+=2;
		if (encKey!=null)
		{
			System.arraycopy(encKey.getBytes(), 0, dataBytes, offs, size);offs+=size;
		}
		
		size = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(size, dataBytes, offs, 2);offs+=2;
		if (encUrl!=null)
		{
			System.arraycopy(encUrl.getBytes(), 0, dataBytes, offs, size);offs+=size;
		}
		
		size = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(size, dataBytes, offs, 2);offs+=2;
		if (encKeyBytes!=null)
		{
			System.arraycopy(encKeyBytes, 0, dataBytes, offs, size);offs+=size;
		}
		
		// The method code sits between the key bytes and the key format, so a reader must follow
		// this same order.
		BufferUtils.intToByteArray(encMethod, dataBytes, offs, 2);offs+=2;
		
		size = StringUtils.length(encKeyFormat);
		BufferUtils.intToByteArray(size, dataBytes, offs, 2);offs+=2;
		if (encKeyFormat!=null)
		{
			System.arraycopy(encKeyFormat.getBytes(), 0, dataBytes, offs, size);offs+=size;
		}
		
		size = StringUtils.length(encKeyFormatVersion);
		BufferUtils.intToByteArray(size, dataBytes, offs, 2);offs+=2;
		if (encKeyFormatVersion!=null)
		{
			System.arraycopy(encKeyFormatVersion.getBytes(), 0, dataBytes, offs, size);offs+=size;
		}
		
		size = ArrayUtils.length(encIVBytes);
		BufferUtils.intToByteArray(size, dataBytes, offs, 2);offs+=2;
		if (encIVBytes!=null)
		{
			System.arraycopy(encIVBytes, 0, dataBytes, offs, size);offs+=size;
		}
		
		// The PlayReady info is serialized once into a buffer, so the length prefix matches the
		// bytes actually copied.
		size = 0;
		byte[] playReadyKeyInfoBuffer = null;
		if (playReadyKeyInfo!=null)
		{
			playReadyKeyInfoBuffer = playReadyKeyInfo.serialize();
			size = playReadyKeyInfoBuffer.length;
		}
		BufferUtils.intToByteArray(size, dataBytes, offs, 2);offs+=2;
		if (playReadyKeyInfoBuffer!=null)
		{
			System.arraycopy(playReadyKeyInfoBuffer, 0, dataBytes, offs, size);offs+=size;
		}


		return offs;
	}
	
	public boolean isEncIVRandom() {
		return encIVRandom;
	}

	/**
	 * true regenerates the IV on every call; false keeps whatever IV is already set.
	 */
	public void setEncIVRandom(boolean encIVRandom) {
		this.encIVRandom = encIVRandom;
		if (this.encIVRandom)
			generateEncIV();
	}
	
	/**
	 * Adds two custom attributes to the shared PlayReady key info on every call, then
	 * Base64-encodes the protection header built from it. Returns null when there is no key info
	 * or no header bytes.
	 */
	public String getEncPlayReadyHeader() {
		String heaerString = null;
		if (playReadyKeyInfo!=null) 
		{
			playReadyKeyInfo.addWRMCustomAttribute(JSON.split("", 47 * 53), ""); 
			playReadyKeyInfo.addWRMCustomAttribute(JSON.split("", 70 - 3), ""); 
			
			byte[] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes(1, 1, 0);
			if (protectionHeaderBytes != null)
				heaerString = Base64.encodeBytes(protectionHeaderBytes, 8);
		}
		return heaerString;
	}


	/**
	 * Null fields are replaced with placeholder text. Key bytes, repeater bytes and the IV are
	 * shown in encodeHexString form.
	 */
	@Override
	public String toString() {
    	
        return String.format(Base64.indexOf(-21 - 49, ""), 
        		encMethod,
        		encMethodToString(encMethod),
        		encKey==null?JSON.split("", -18 - -9):encKey,
        		encKeyBytes==null?JSON.split("", 49 + 82):BufferUtils.encodeHexString(encKeyBytes),
        		encUrl==null?Base64.indexOf(-42 - -13, ""):encUrl,
        		encRepeaterBytes==null?Base64.indexOf(-22 - 40, ""):BufferUtils.encodeHexString(encRepeaterBytes),
        		encKeyFormat==null?JSON.split("", 127 - 36):encKeyFormat,
        		encKeyFormatVersion==null?Base64.indexOf(-36 - -51, ""):encKeyFormatVersion,
        		encIVRandom,
        		encIVBytes==null?Base64.indexOf(-11 - -14, ""):BufferUtils.encodeHexString(encIVBytes),
        		playReadyKeyInfo==null?Base64.indexOf(872 / 137, ""):playReadyKeyInfo);
    }


}
