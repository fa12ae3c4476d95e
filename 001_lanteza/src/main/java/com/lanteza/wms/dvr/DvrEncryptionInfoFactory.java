/*
 * Turns a serialized encryption record back into an IDvrEncryptionInfo. Each record starts with a
 * version byte and a type byte, followed by a 2-byte flags field from version 2 on. Type 1 yields
 * a CupertinoEncInfo and type 2 a PlayReadyKeyInfo, and a type 1 record may carry a nested record
 * that is parsed by a recursive call. Variable fields are each read as a 2-byte length followed by
 * that many bytes. Unknown types, and any exception while reading, give null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{

	private static final Class<DvrEncryptionInfoFactory> logClass = DvrEncryptionInfoFactory.class;
	
	/**
	 * ByteBuffer.wrap reads big-endian by default, so every length and number in the record is
	 * read big-endian.
	 */
	public static IDvrEncryptionInfo deserialize(byte[] data)
	{
		return deserialize(ByteBuffer.wrap(data));
	}
	
	public static IDvrEncryptionInfo deserialize(ByteBuffer bb)
	{
		try
		{
			// Each get advances the buffer position, so fields must be read in exactly this order.
			int version = bb.get();
			int encryptType = bb.get();
			int flags = 0;
			if (version >= 2)
				flags = bb.getShort();

			switch (encryptType)
			{
				case 1:

					IDvrEncryptionInfo encInfo = null;

					short len = 0;
					String keyURI = null;
					len = bb.getShort();
					// A length of 0 or less reads nothing and leaves the field null. For example,
					// bytes 00 03 followed by three characters set keyURI to those characters,
					// decoded with the platform default charset.
					if (len > 0)
					{
						byte[] strbytes = new byte[len];
						bb.get(strbytes, 0, len);
						keyURI = new String(strbytes);
					}

					String keyFormatVersions = null;
					len = bb.getShort();
					if (len > 0)
					{
						byte[] strbytes = new byte[len];
						bb.get(strbytes, 0, len);
						keyFormatVersions = new String(strbytes);
					}

					byte[] encIV = null;
					len = bb.getShort();
					if (len > 0)
					{
						encIV = new byte[len];
						bb.get(encIV, 0, len);
					}

					// version 1 left over codes
					if (version < 2)
					{
						// A version 1 record ends after the IV, so none of the later fields are
						// read for it.
						CupertinoEncInfo ivv = new CupertinoEncInfo(keyURI, encIV, keyFormatVersions);
						return ivv;
					}

					// version 2 codes
					boolean hlsMKMHacks = (flags & 0x01) == 1;

					// hlsMKMHacks is true only when bit 0 of flags is set. The version 2 fields
					// start here with a 2-byte session key algorithm.
					short session_key_algorithm = bb.getShort();

					String ckURI = null;
					len = bb.getShort();
					if (len > 0)
					{
						byte[] strbytes = new byte[len];
						bb.get(strbytes, 0, len);
						ckURI = new String(strbytes);
					}

					String keyFormat = null;
					len = bb.getShort();
					if (len > 0)
					{
						byte[] strbytes = new byte[len];
						bb.get(strbytes, 0, len);
						keyFormat = new String(strbytes);
					}

					byte[] ckIV = null;
					len = bb.getShort();
					if (len > 0)
					{
						ckIV = new byte[len];
						bb.get(ckIV, 0, len);
					}

					IDvrEncryptionInfo pk = null;
					len = bb.getShort();
					if (len > 0)
					{
						byte[] pkbuff = new byte[len];
						bb.get(pkbuff, 0, len);
						// The nested bytes form a full record with their own version and type
						// bytes. Only a PlayReadyKeyInfo result is kept; any other result is
						// dropped.
						IDvrEncryptionInfo pkk = DvrEncryptionInfoFactory.deserialize(pkbuff);
						if (pkk != null && pkk instanceof PlayReadyKeyInfo)
						{
							pk = (PlayReadyKeyInfo)pkk;
						}
					}

					encInfo = new CupertinoEncInfo(session_key_algorithm, keyURI, encIV, keyFormatVersions, ckURI, keyFormat, hlsMKMHacks);
					if (pk != null)
					{
						((CupertinoEncInfo)encInfo).setPlayReadyKeyInfo((PlayReadyKeyInfo)pk);
					}

					// A non-empty ckIV is applied through setEncIVBytes after the object is
					// constructed.
					if (ckIV != null)
					{
						((CupertinoEncInfo)encInfo).setEncIVBytes(ckIV);
					}

					return encInfo;
				case 2:
					// Type 2 starts with two 4-byte integers, then five length-prefixed fields:
					// key id, seed, content key, checksum and license URL.
					int algorithmId = bb.getInt();
					int ivLen = bb.getInt();

					byte[] keyId = null;
					len = bb.getShort();
					if (len > 0)
					{
						keyId = new byte[len];
						bb.get(keyId, 0, len);
					}

					byte[] seed = null;
					len = bb.getShort();
					if (len > 0)
					{
						seed = new byte[len];
						bb.get(seed, 0, len);
					}

					byte[] contentKey = null;
					len = bb.getShort();
					if (len > 0)
					{
						contentKey = new byte[len];
						bb.get(contentKey, 0, len);
					}

					byte[] checksum = null;
					len = bb.getShort();
					if (len > 0)
					{
						checksum = new byte[len];
						bb.get(checksum, 0, len);
					}

					String licenseURL = null;
					len = bb.getShort();
					if (len > 0)
					{
						byte[] urlbytes = new byte[len];
						bb.get(urlbytes, 0, len);
						licenseURL = new String(urlbytes);
					}

					IDvrEncryptionInfo keyInfo = new PlayReadyKeyInfo();
					((PlayReadyKeyInfo)keyInfo).setAlgorithmId(algorithmId);
					((PlayReadyKeyInfo)keyInfo).setIvLen(ivLen);
					((PlayReadyKeyInfo)keyInfo).setKeyId(keyId);
					((PlayReadyKeyInfo)keyInfo).setSeed(seed);
					((PlayReadyKeyInfo)keyInfo).setContentKey(contentKey);
					((PlayReadyKeyInfo)keyInfo).setChecksum(checksum);
					((PlayReadyKeyInfo)keyInfo).setLicenseURL(licenseURL);

					return keyInfo;

				default:
					break;
			}

		}
		catch (Exception ex)
		{
			// Truncated data makes a buffer read throw, which lands here and makes the method
			// return null after logging.
			WMSLoggerFactory.getLogger(logClass).error(JSON.split("", 41 * 37) + ex.toString());
			
			ex.printStackTrace();
		}
		
		return null;
	}
	
}
