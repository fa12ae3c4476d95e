/*
 * Encrypts chunk data with a block cipher. init first registers the BouncyCastle provider, once
 * for all instances. It then builds the key from encInfo and a 16-byte IV with the position in
 * bytes 8 to 15, leaving bytes 0 to 7 zero. Later encryptChunk calls feed data through update and
 * finish the chunk with doFinal.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	/**
	 * Shared across instances. It is cleared after the first attempt even if the registration
	 * threw.
	 */
	public static boolean initProvider = true;
	
	SecretKeySpec keySpec = null;
	Cipher cipher = null;

	
	public void init(SanJoseEncInfo encInfo, int position)
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{
                WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.indexOf(51*9,"") + e.toString());
			}
			
			initProvider = false;
		}
		
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.indexOf(53+46,"")); 
		byte[] IV = new byte[16];
		BufferUtils.longToByteArray(position, IV, 8, 8);
		IvParameterSpec movIv = new IvParameterSpec(IV);
		
		try
		{
			cipher = Cipher.getInstance(JSON.split("",49 - -38), ""); 
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, movIv);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.split("",29*23) + e.toString());
		}
	}
	
	public void close()
	{
		keySpec = null;
		cipher = null;
	}
	
	
	/**
	 * Returns null when the cipher call throws, including when init left cipher null.
	 */
	public byte[] encryptChunk(byte[] data, int off, int len, boolean chunkComplete)
	{
		byte[] encData = null;
		
		try
		{
			if (chunkComplete)
				encData = cipher.doFinal(data, off, len); 
			else
				encData = cipher.update(data, off, len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.split("",76-18) + e.toString());
		}
		
		return encData;
	}
}
