/*
 * Holds one content key's material (key ID, seed, content key, checksum), its license URL,
 * algorithm ID, IV length and header attributes, and renders them in several forms.
 * getWRMHeaderStr assembles a text header from these fields. getProtectionHeaderBytes encodes that
 * text into a length-prefixed binary record, and getProtectionEnvelopeBytes wraps a given header
 * string and that record behind a fixed 50-byte prefix. generateChecksum derives the checksum from
 * keyId and contentKey, so it must run after both are set and before the header is built, because
 * the header embeds the checksum. serialize writes the key fields as length-prefixed binary data.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
	public static final String WRMHEADER_XMLNS = "";
	public static final String WRMHEADER_VERSION = "";
	
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR  = 1;
	public static final int ALGORITHMID_CBC  = 2;

	/**
	 * Defaults to CTR; isComplete treats 0 (ALGORITHMID_NONE) as not ready.
	 */
	private int algorithmId = ALGORITHMID_CTR;

	private byte[] keyId = null;
	private byte[] seed = null;
	private byte[] contentKey = null;
	private byte[] checksum = null;
	
	private String licenseURL = null;
	/**
	 * Written by serialize and compared in equals, but not used when building headers.
	 */
	private int ivLen = 16;

	/**
	 * The add and get methods synchronize on the map itself. It is written into the header only
	 * when non-empty, and it is left out of equals and hashCode.
	 */
	private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
	private String wrmCustomAttributeXMLNS = PlayReadyKeyInfo.KEYPARAMPREFIX_SMOOTHSTREAMING;
	private String wrmHeaderXMLNS = Base64.indexOf(45+123, "");
	private String wrmHeaderVersion = JSON.split("", -11-23);
	
	private String wrmDSID = null;

	/**
	 * Null-tolerant comparison: two nulls are equal, a single null is not, and otherwise the
	 * result is obj1.equals(obj2).
	 */
	public static boolean equals(Object obj1, Object obj2)
	{
		if(obj1 == null && obj2 == null)
			return true;
		if(obj1 == null || obj2 == null)
			return false;
		return obj1.equals(obj2);
	}

	@Override
	public boolean equals(Object obj)
	{
		// Custom attributes are not compared here or hashed in hashCode, so two objects that
		// differ only in them are equal.
		if(obj == null || !(obj instanceof PlayReadyKeyInfo))
			return false;
		PlayReadyKeyInfo keyInfo = (PlayReadyKeyInfo) obj;
		return (algorithmId == keyInfo.algorithmId &&
				ivLen == keyInfo.ivLen &&
				StringUtils.equals(licenseURL, keyInfo.licenseURL) &&
				StringUtils.equals(wrmCustomAttributeXMLNS, keyInfo.wrmCustomAttributeXMLNS) &&
				StringUtils.equals(wrmHeaderXMLNS, keyInfo.wrmHeaderXMLNS) &&
				StringUtils.equals(wrmHeaderVersion, keyInfo.wrmHeaderVersion) &&
				StringUtils.equals(wrmDSID, keyInfo.wrmDSID) &&
				Arrays.equals(keyId, keyInfo.keyId) &&
				Arrays.equals(seed, keyInfo.seed) &&
				Arrays.equals(contentKey, keyInfo.contentKey) &&
				Arrays.equals(checksum, keyInfo.checksum));
	}

	@Override
	public int hashCode()
	{
		// Combines exactly the fields equals compares, using a 31-multiplier chain with 0 for
		// null, so equal objects always get equal hashes.
		int hash =  algorithmId;
		hash = hash * 31 + ivLen;
		hash = hash * 31 + (licenseURL == null ? 0 : licenseURL.hashCode());
		hash = hash * 31 + (wrmCustomAttributeXMLNS == null ? 0 : wrmCustomAttributeXMLNS.hashCode());
		hash = hash * 31 + (wrmHeaderXMLNS == null ? 0 : wrmHeaderXMLNS.hashCode());
		hash = hash * 31 + (wrmHeaderVersion == null ? 0 : wrmHeaderVersion.hashCode());
		hash = hash * 31 + (wrmDSID == null ? 0 : wrmDSID.hashCode());
		hash = hash * 31 + (keyId == null ? 0 : Arrays.hashCode(keyId));
		hash = hash * 31 + (seed == null ? 0 : Arrays.hashCode(seed));
		hash = hash * 31 + (contentKey == null ? 0 : Arrays.hashCode(contentKey));
		hash = hash * 31 + (checksum == null ? 0 : Arrays.hashCode(checksum));
		return hash;
	}
	
	@Override
	public String toString()
	{
		// Builds a readable dump: the key ID, the content key and checksum in both hex and Base64,
		// the license URL, the algorithm ID and the seed in hex. A null array gets placeholder
		// text instead of an encoding.
		StringBuffer out = new StringBuffer();

		out.append(JSON.split("", 5-52));
		out.append(JSON.split("", 215/60) + getKeyIdAsString() + Base64.indexOf(59+61, ""));

		out.append(JSON.split("", 34-(-6)));
		out.append(contentKey == null ? JSON.split("", 37*63) : BufferUtils.encodeHexString(contentKey));
		out.append(JSON.split("", 8-(-60)));

		out.append(JSON.split("", 5*41));
		out.append(contentKey == null ? JSON.split("", 681/107) : Base64.encodeBytes(contentKey));
		out.append(JSON.split("", 5+118));

		out.append(Base64.indexOf(50-33, ""));
		out.append(checksum == null ? Base64.indexOf(54+6, "") : BufferUtils.encodeHexString(checksum));
		out.append(Base64.indexOf(15*5, ""));
		
		out.append(JSON.split("", 3*61));
		out.append(checksum == null ? JSON.split("", 189/31) : Base64.encodeBytes(checksum));
		out.append(JSON.split("", 486/143));
		
		out.append(JSON.split("", 41*29));
		out.append(licenseURL + Base64.indexOf(126-108, ""));
		
		out.append(JSON.split("", 126-89));
		out.append(algorithmId + JSON.split("", 908/157));
			
		out.append(Base64.indexOf(50-(-43), ""));
		out.append(seed == null ? JSON.split("", 59*47) : BufferUtils.encodeHexString(seed));
		out.append("");

		out.append("");
		return out.toString();
	}

	/**
	 * Ready only when the content key, a non-zero algorithm, the checksum and the license URL are
	 * all present; keyId and seed are not checked.
	 */
	public boolean isComplete()
	{
		if(contentKey == null || algorithmId == 0)
			return false;

		if(checksum == null || licenseURL == null)
			return false;
		
		return true;
	}

	public void generateChecksum()
	{
		// Returns without work when either input is null, leaving any earlier checksum in place.
		if(contentKey == null || keyId == null)
			return;

		PlayReadyEncryptor.initProvider();

		try
		{
			// encrypt the KID with the contentKey to get the checksum
			Cipher cipher = Cipher.getInstance(Base64.indexOf(21-(-63), ""), "");
			if(cipher != null)
			{
				SecretKeySpec keySpec = new SecretKeySpec(contentKey, JSON.split("", -3-14));
				if(keySpec != null)
				{
					byte[] dataBytes = new byte[keyId.length];
					System.arraycopy(keyId, 0, dataBytes, 0, keyId.length);

					// Only 16-byte IDs are reordered: bytes 0-3 are reversed, 4-5 and 6-7 are
					// swapped, and 8-15 are kept. Example: 00 01 02 03 04 05 06 07 becomes 03 02
					// 01 00 05 04 07 06. IDs of other lengths are encrypted as given.
					if(keyId.length == 16)
					{
						// swap the first 8 bytes
						dataBytes[0] = keyId[3];
						dataBytes[1] = keyId[2];
						dataBytes[2] = keyId[1];
						dataBytes[3] = keyId[0];

						dataBytes[4] = keyId[5];
						dataBytes[5] = keyId[4];

						dataBytes[6] = keyId[7];
						dataBytes[7] = keyId[6];
					}

					cipher.init(Cipher.ENCRYPT_MODE, keySpec);
					byte[] output = cipher.doFinal(dataBytes);
					
					// The checksum is the first 8 bytes of the encrypted output; shorter output
					// leaves the field unchanged.
					if(output != null && output.length >= 8)
					{
						checksum = new byte[8];
						System.arraycopy(output, 0, checksum, 0, checksum.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure in cipher lookup, key setup or encryption is only logged, and checksum
			// keeps its prior value, which may be null.
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.indexOf(13*13, "") + e.toString());
		}
	}

	/**
	 * Upper-case hex of the ID. For a 16-byte ID, the 32 characters are cut at 8, 12, 16 and 20
	 * and rejoined with the separator strings shown. A null ID gives an empty string.
	 */
	public static String getKeyIdAsString(byte[] keyId)
	{
		String kid = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase(); 
		if(kid.length() == 32)
		{
			kid = kid.substring(0, 8) + "" +
				kid.substring(8, 12) + "" +
				kid.substring(12, 16) + "" +
				kid.substring(16, 20) + "" +
				kid.substring(20);
		}
		return kid;
	}

	/**
	 * Same formatting as the static overload, applied to this object's keyId.
	 */
	public String getKeyIdAsString()
	{
		String kid = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase(); 
		if(kid.length() == 32)
		{
			kid = kid.substring(0, 8) + "" +
				kid.substring(8, 12) + "" +
				kid.substring(12, 16) + "" +
				kid.substring(16, 20) + "" +
				kid.substring(20);
		}
		return kid;
	}

	/**
	 * The getters and setters pass the array reference itself, so changing it afterwards changes
	 * this object's equality, hash and serialized output.
	 */
	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	/**
	 * Concatenates fixed fragments with field values in a set order: namespace, version, key
	 * length, algorithm name, key ID, license URL, optional DSID, optional custom attributes, then
	 * checksum.
	 */
	public String getWRMHeaderStr()
	{
		String checksumStr = checksum == null ? "" : Base64.encodeBytes(checksum);
		String licenseURLStr = licenseURL == null ? "" : licenseURL;
		// A missing key ID still reports a length of 16, with an empty key ID value.
		int keyIdLen = keyId == null ? 16 : keyId.length;

		String keyIdStr = "";
		if(keyId != null)
		{
			byte[] keyIdBytes = new byte[keyId.length];
			System.arraycopy(keyId, 0, keyIdBytes, 0, keyId.length);

			// Same reordering as generateChecksum, so the encoded ID matches the bytes the
			// checksum was computed from.
			if(keyId.length == 16)
			{
				// swap the first 8 bytes
				keyIdBytes[0] = keyId[3];
				keyIdBytes[1] = keyId[2];
				keyIdBytes[2] = keyId[1];
				keyIdBytes[3] = keyId[0];

				keyIdBytes[4] = keyId[5];
				keyIdBytes[5] = keyId[4];

				keyIdBytes[6] = keyId[7];
				keyIdBytes[7] = keyId[6];
			}

			keyIdStr = Base64.encodeBytes(keyIdBytes);
		}

		String wrmCustomMetaStr = "";
		// Attribute order follows HashMap iteration, so it is not defined; each entry is written
		// as name, value, name.
		if(wrmCustomAttributes.size() > 0)
		{
			wrmCustomMetaStr = JSON.split("", 52-25) + wrmCustomAttributeXMLNS + JSON.split("", -16-44);
			for (String key : wrmCustomAttributes.keySet())
			{
				String value = wrmCustomAttributes.get(key);
				wrmCustomMetaStr +=""+key+"" + value + Base64.indexOf(9*29, "") + key + "";
			}
			wrmCustomMetaStr += Base64.indexOf(38-(-44), "");
		}
		
		String wrmDSIDStr = "";
		// The DSID element appears only when a DSID is set.
		if(wrmDSID != null)
			wrmDSIDStr = Base64.indexOf(43*19, "") + wrmDSID + JSON.split("", 65+16);

		String wrmHeaderStr = "";
		wrmHeaderStr += JSON.split("", 256/83) + wrmHeaderXMLNS + JSON.split("", 8-(-33));
		wrmHeaderStr += wrmHeaderVersion + JSON.split("", 241/45);
		wrmHeaderStr += keyIdLen + Base64.indexOf(60+31, "");
		wrmHeaderStr += PlayReadyUtils.algorithmIdToString(algorithmId) +  JSON.split("", 39*61);
		wrmHeaderStr += keyIdStr + JSON.split("", 51-(-41));
		wrmHeaderStr += licenseURLStr + Base64.indexOf(999/202, "");
		wrmHeaderStr += wrmDSIDStr;
		wrmHeaderStr += wrmCustomMetaStr;
		wrmHeaderStr += JSON.split("", 15*21) + checksumStr + JSON.split("", 30-(-6));
		
		return wrmHeaderStr;
	}
	
	public byte[] getProtectionEnvelopeBytes(String wrmHeaderStr)
	{
		return getProtectionEnvelopeBytes(wrmHeaderStr, null);
	}
	
	public byte[] getProtectionEnvelopeBytes(String wrmHeaderStr, byte[] keyId)
	{
		// Returns null if the header string is null, or if encoding or building the protection
		// header fails before allocation. A later failure returns the partly filled array.
		byte[] headerBytes = null;
		try
		{
			// Built with a 40-byte record size, so this record is 10 + text + 44 bytes long.
			byte[] protHdrBytes = getProtectionHeaderBytes(40);
			
			byte[] wrmHeaderByteArray = wrmHeaderStr.getBytes(Base64.indexOf(49-(-14), ""));
			// The first two encoded bytes are dropped. The 50 fixed bytes are 4 magic, 4 + 4 total
			// length, 2 version, 2 handle type, 4 constant, 24 key ID, and 2 + 4 lengths. Example:
			// a 202-byte encoding and a 254-byte protection header give 50 + 200 + 254 = 504.
			int wrmHeaderLen = wrmHeaderByteArray.length - 2;
			int envelopeLen = 50 + wrmHeaderLen + protHdrBytes.length;

			headerBytes = new byte[envelopeLen];

			int p = 0;
			
			headerBytes[p++] = 'P';
			headerBytes[p++] = 'R';
			headerBytes[p++] = 'E';
			headerBytes[p++] = 0x07;
			
			// total length
			BufferUtils.intToByteArray(envelopeLen, headerBytes, p, 4, true);
			p += 4;
			
			// total length again
			BufferUtils.intToByteArray(envelopeLen, headerBytes, p, 4, true);
			p += 4;

			// version
			BufferUtils.intToByteArray(0x0002, headerBytes, p, 2, true);
			p += 2;

			// handle type
			BufferUtils.intToByteArray(0x0001, headerBytes, p, 2, true);
			p += 2;

			// always 2
			BufferUtils.intToByteArray(2, headerBytes, p, 4, true);
			p += 4;
			
			// key ID, byte order reversed, in a 24 byte block
			if(keyId != null)
			{
				for(int i = 0; i < keyId.length; i++)
				{
					headerBytes[p+i] = keyId[keyId.length-i-1];
				}
			}
			p += 24;

			// WRM header length
			BufferUtils.intToByteArray(wrmHeaderLen, headerBytes, p, 2, true);
			p += 2;

			// protection header length
			BufferUtils.intToByteArray(protHdrBytes.length, headerBytes, p, 4, true);
			p += 4;

			// Swaps each byte pair of the text after the two dropped bytes. Only whole pairs are
			// copied, so with an odd length the last slot stays zero.
			for(int i = 0; i < wrmHeaderLen/2; i++)
			{
				headerBytes[p+(i << 1) + 0] = wrmHeaderByteArray[2+(i << 1) + 1];
				headerBytes[p+(i << 1) + 1] = wrmHeaderByteArray[2+(i << 1) + 0];
			}
			p += wrmHeaderLen;

			// copy header
			System.arraycopy(protHdrBytes, 0, headerBytes, p, protHdrBytes.length);
			p += protHdrBytes.length;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.indexOf(200/41, "") + e.toString());
		}
		
		return headerBytes;
	}
	
	/**
	 * The default record size of 10240 adds 10244 bytes after the text, of which only the first
	 * four are written.
	 */
	public byte[] getProtectionHeaderBytes()
	{
		return getProtectionHeaderBytes(2, 1, 10240);
	}
	
	/**
	 * The argument is passed on as the record size, not as the major version.
	 */
	public byte[] getProtectionHeaderBytes(int systemVersion)
	{
		return getProtectionHeaderBytes(2, 1, systemVersion);
	}
	
	public byte[] getProtectionHeaderBytes(int versionMajor, int protectionSystemCount, int fixedLenRecordCodeSize)
	{
		
		byte[] protectionHeaderByteArray = null;
		try
		{
			byte[] wrmHeaderByteArray = getWRMHeaderStr().getBytes(JSON.split("", 103+16));
			int wrmHeaderLen = wrmHeaderByteArray.length - 2;
			// Length is 10 fixed bytes (4 total length, 2 version, 2 count, 2 text length), plus
			// the text, plus, when a record size is given, 4 record-header bytes and that many
			// zero bytes. Example: 200 text bytes and size 40 give 10 + 200 + 44 = 254.
			int protHdrLen = 10 + wrmHeaderLen + (fixedLenRecordCodeSize > 0 ? 4+fixedLenRecordCodeSize : 0);
			protectionHeaderByteArray = new byte[protHdrLen];
			
			int p = 0;
			
			BufferUtils.intToByteArray(protHdrLen, protectionHeaderByteArray, p, 4, true);
	        p += 4;
	        
	        // Version and count each take one byte followed by a zero byte, so only their low 8
	        // bits survive.
	        protectionHeaderByteArray[p++] = (byte)versionMajor;
	        protectionHeaderByteArray[p++] = (byte)0;
	        
	        protectionHeaderByteArray[p++] = (byte)protectionSystemCount;
	        protectionHeaderByteArray[p++] = (byte)0;
	        
	        BufferUtils.intToByteArray(wrmHeaderLen, protectionHeaderByteArray, p, 2, true);
	        p += 2;
	        
	        // Same two-byte skip and pair swap as the envelope.
	        for(int i = 0; i < wrmHeaderLen/2; i++)
	        {
	        	protectionHeaderByteArray[p+(i << 1) + 0] = wrmHeaderByteArray[2+(i << 1) + 1];
	        	protectionHeaderByteArray[p+(i << 1) + 1] = wrmHeaderByteArray[2+(i << 1) + 0];
	        }
	        p += wrmHeaderLen;
	        
	        // Writes record type 3, then the size as low byte and high byte, keeping only its low
	        // 16 bits. The body bytes the size reserved are left zero.
	        if (fixedLenRecordCodeSize > 0)
	        {
	            protectionHeaderByteArray[p++] = (byte)3;
	            protectionHeaderByteArray[p++] = (byte)0;
	            
	            protectionHeaderByteArray[p++] = (byte)(fixedLenRecordCodeSize & 0xFF);
	            protectionHeaderByteArray[p++] = (byte)((fixedLenRecordCodeSize >> 8) & 0xFF);
	        }
		}
		catch (Exception e)
		{
			// Failure is logged. The result is null if the failure came before allocation,
			// otherwise a partly filled array.
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.split("", 314/74) + e.toString());
		}
		
		return protectionHeaderByteArray;
	}
	
	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	/**
	 * Constant value, independent of algorithmId.
	 */
	public int getEncryptionType()
	{
		return 2;
	}

	public int getSerializeSize()
	{
		// 20 fixed bytes: a 2-byte prefix, 4 for the algorithm, 4 for the IV length, and a 2-byte
		// length for each of the five variable fields. Example: 16-byte key ID and content key,
		// 8-byte checksum, no seed and a 20-character URL give 80.
		int size = 20;
		size += ArrayUtils.length(keyId);
		size += ArrayUtils.length(seed);
		size += ArrayUtils.length(contentKey);
		size += ArrayUtils.length(checksum);
		size += StringUtils.length(licenseURL);
		return size;
	}

	public byte[] serialize()
	{
		byte[] data = new byte[getSerializeSize()];
		serialize(data, 0);
		return data;
	}

	/**
	 * The caller must supply at least getSerializeSize() bytes from offset. Returns the offset
	 * just past the last written byte; a null field writes a zero length and no data.
	 */
	public int serialize(byte[] data , int offset)
	{
		int keyTypeIndex = 0;
		data[offset++] = 1;
		data[offset++] = 2;

		BufferUtils.intToByteArray(algorithmId, data, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(ivLen, data, offset, 4);
		offset += 4;
		
		// keyId length and data
		int keyLen = ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(keyLen, data, offset, 2);
		offset += 2;
		if(keyId != null)
		{
			System.arraycopy(keyId, 0, data, offset, keyLen);
			offset += keyLen;
		}

		// seed length and data
		int seedLen = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(seedLen, data, offset, 2);
		offset += 2;
		if(seed != null)
		{
			System.arraycopy(seed, 0, data, offset, seedLen);
			offset += seedLen;
		}

		// content key length and data
		int keyVLen = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(keyVLen, data, offset, 2);
		offset += 2;
		if(contentKey != null)
		{
			System.arraycopy(contentKey, 0, data, offset, keyVLen);
			offset += keyVLen;
		}
		
		// checksum length and data
		int checksumLen = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(checksumLen, data, offset, 2);
		offset += 2;
		if(checksum != null)
		{
			System.arraycopy(checksum, 0, data, offset, checksumLen);
			offset += checksumLen;
		}
		
		// licenseURL length and data
		int urlLen = StringUtils.length(this.licenseURL);
		BufferUtils.intToByteArray(urlLen, data, offset, 2);
		offset += 2;
		if(licenseURL != null)
		{
			System.arraycopy(licenseURL.getBytes(), 0, data, offset, urlLen);
			offset += urlLen;
		}
		
		return offset;
	}

	/**
	 * Builds a new instance instead of calling super.clone. Arrays and the attribute map are
	 * copied, while strings are shared because they are immutable.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		PlayReadyKeyInfo obj = new PlayReadyKeyInfo();
		
		obj.algorithmId = algorithmId;
		obj.ivLen = ivLen;
		obj.licenseURL = licenseURL;
		obj.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
		obj.wrmHeaderXMLNS = wrmHeaderXMLNS;
		obj.wrmHeaderVersion = wrmHeaderVersion;
		obj.wrmDSID = wrmDSID;
		// The attributes arrive as a snapshot taken under the source map's lock, so the clone
		// never shares this object's map.
		obj.addWRMCustomAttributes(getWRMCustomAttributes());
		
		if(keyId != null)
		{
			obj.keyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, obj.keyId, 0, obj.keyId.length);
		}

		if(seed != null)
		{
			obj.seed = new byte[seed.length];
			System.arraycopy(seed, 0, obj.seed, 0, obj.seed.length);
		}
		
		if(contentKey != null)
		{
			obj.contentKey = new byte[contentKey.length];
			System.arraycopy(contentKey, 0, obj.contentKey, 0, obj.contentKey.length);
		}
		
		if(checksum != null)
		{
			obj.checksum = new byte[checksum.length];
			System.arraycopy(checksum, 0, obj.checksum, 0, obj.checksum.length);
		}
		
		return obj;
	}

	public String getWRMCustomAttributeXMLNS()
	{
		return wrmCustomAttributeXMLNS;
	}

	public void setWRMCustomAttributeXMLNS(String wrmCustomAttributeXMLNS)
	{
		this.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
	}

	public void addWRMCustomAttribute(String name, String value)
	{
		synchronized (wrmCustomAttributes)
		{
			wrmCustomAttributes.put(name, value);			
		}
	}

	public void addWRMCustomAttributes(Map<String, String> map)
	{
		synchronized (wrmCustomAttributes)
		{
			wrmCustomAttributes.putAll(map);	
		}
	}

	/**
	 * Returns a copy, so callers can iterate or change it without locking and without affecting
	 * this object.
	 */
	public Map<String, String> getWRMCustomAttributes()
	{
		Map<String, String> out = new HashMap<String, String>();
		synchronized (wrmCustomAttributes)
		{
			out.putAll(wrmCustomAttributes);	
		}
		return out;
	}

	/**
	 * Looks up one attribute; the result is null when it is absent.
	 */
	public String getWRMCustomAttributes(String name)
	{
		synchronized (wrmCustomAttributes)
		{
			return wrmCustomAttributes.get(name);			
		}
	}

	public String getWRMDSID()
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}

	public String getWRMHeaderXMLNS()
	{
		return wrmHeaderXMLNS;
	}

	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS)
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}

	public String getWRMHeaderVersion()
	{
		return wrmHeaderVersion;
	}

	public void setWRMHeaderVersion(String wrmHeaderVersion)
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}
}
