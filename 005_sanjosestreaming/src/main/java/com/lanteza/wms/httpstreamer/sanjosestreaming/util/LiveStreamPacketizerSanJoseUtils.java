/*
 * Provides helper routines and text templates for the HTTP packetizer. The constants are playlist
 * tags and URL or filename patterns whose brace-delimited placeholders callers replace. The
 * methods map a stream mode to a file extension, recover a chunk index from a chunk filename,
 * encrypt a chunk's blocks in place, and load a stream's encryption settings from a key file.
 * getEncInfo produces the SanJoseEncInfo that encryptChunk consumes; when no usable key file
 * exists it returns null, and encryptChunk then leaves chunks unencrypted.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	/**
	 * Cleared after the first attempt to register the security provider, whether or not it
	 * succeeded, so later chunks skip registration.
	 */
	public static boolean initProvider = true;
	
	public static final String CRLF_STR = "\n";
	public static final String EMPTYPLAYLISTSTR = 
		"";
	public static final String PLAYLISTSTARTSTR	= 
		"";
	public static final String PLAYLISTSTOPSTR =
		"#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR =
		"#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR =
		"#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR =
		"#EXTINF";
	public static final String CACHECONTROLSTR =
		"#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR =
		"";
	public static final String PLAYLISTSTREAMINF =
		"";
	
	public static final String SESSIONIDPLACHOLDER = 
		"{session-id}";
	public static final String BITRATEPLACHOLDER = 
		"{bitrate}";
	public static final String KBITRATEPLACHOLDER =
		"{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER = 
		"{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER =
		"{query}";
	public static final String QUERYHEXSTRPLACHOLDER =
		"{query-hex}";
	
	public static final String PLAYLISTPLACHOLDER = 
		"playlist_b{bitrate}_w{session-id}.abst{query}";
	public static final String PLAYSTARTPLACHOLDER =
		"{playStart}";
	public static final String PLAYDURATIONPLACHOLDER =
		"{playDuration}";
	public static final String RANDOMPLACHOLDER =
		"{randomId}";
	public static final String MEDIAPLACHOLDER =
		"media{randomId}_b{bitrate}_w{session-id}{query-hex}.abst/";
	public static final String VODMEDIAPLACHOLDER =
		"media_b{bitrate}_w{session-id}{query-hex}{playStart}{playDuration}.abst/";
	public static final String DOMAINPLACHOLDER = 
		"{domain}";
	public static final String APPLICATIONPLACHOLDER = 
		"{application}"; 
	public static final String APPINSTANCEPLACHOLDER = 
		"{appInstance}";
	public static final String STREAMPLACHOLDER = 
		"{stream}";
	public static final String FILENAMEPLACHOLDER =
		"{filename}";
	public static final String INDEXPLACHOLDER =
		"{index}";
	public static final String EXTPLACEHOLDER = 
		"";
	
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = 
		"{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = 
		"{encmethod}";
	/**
	 * Key line template in which {encmethod} and {enckeyurl} are filled in, for example with
	 * ENCMETHOD_DEFAULT and the stream's key URL.
	 */
	public static final String ENCKEYSTR =
		"#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
	
	/**
	 * Chunk filenames are "media_", the index, then the extension, which is the shape
	 * chunkFilenameToIndex parses.
	 */
	public static final String FILENAMEPATTERN =
		"media_{index}{ext}";
	/**
	 * Absolute form; URLPATTERN_RELATIVE keeps only the filename and query.
	 */
	public static final String URLPATTERN = 
		"http://{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
	public static final String URLPATTERN_RELATIVE = 
		"{filename}?{query}";
	
	public static final String ENCMETHOD_DEFAULT = 
		"AES-128";

	/**
	 * Stream modes 2 and 3 each get their own extension; every other mode gets the default.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String extension = Base64.indexOf(3*7, "");
		switch (streamMode)
		{
			case 2:
				extension = JSON.split("", 582/84);
				break;
			case 3:
				extension = JSON.split("", 628/132);
				break;
		}
		return extension;
	}
	
	/**
	 * Takes the text between the last underscore and the last dot, so "media_12.ts" gives 12.
	 * Returns -1 when either mark is missing, the dot comes first, or the text is not an integer,
	 * as in "media_x.ts". filename must not be null.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int ret = -1;
		int p1 = filename.lastIndexOf("_");
		if (p1 >= 0)
		{
			int p2 = filename.lastIndexOf(".");
			if (p2 >= 0 && p1 < p2)
			{
				String indexStr = filename.substring(p1+1, p2);
				try
				{
					ret = Integer.parseInt(indexStr);
				}
				catch (Exception e){}
			}
		}
		return ret;
	}

	/**
	 * Replaces the chunk's block list with ciphertext produced by one cipher pass over all blocks
	 * in order; with null encInfo the chunk is left as it is. On failure the chunk gets an empty
	 * block list, so no plaintext remains in it.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
	{
		if (encInfo != null)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.indexOf(302/56, "")+e.toString());
				}
				initProvider = false;
			}
			
			try
			{
		        SecretKeySpec secretKeySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.split("", 58+51));
		        long chunkId = chunk.getChunkIndex();
				// IV: chunk index in the last 8 bytes
				byte []iv = new byte[16];
				// The first 8 bytes stay zero; because the IV depends only on the index, each
				// chunk can be decrypted without its neighbours.
				BufferUtils.longToByteArray(chunkId, iv, 8, 8);
				IvParameterSpec ivSpec = new IvParameterSpec(iv);

		        Cipher cipher = Cipher.getInstance(JSON.split("", 125+63), "");
		        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
		        
				List<LiveStreamingSanJoseBlock> blocks = chunk.getBlockList();
				List<LiveStreamingSanJoseBlock> newBlocks = new ArrayList<LiveStreamingSanJoseBlock>();
				int nBlocks = blocks.size();
				int curBlocksLen = 0, newBlocksLen = 0;
				for(int i = 0; i < nBlocks; i++)
				{
					LiveStreamingSanJoseBlock block = blocks.get(i);
					curBlocksLen += block.getLen();
					byte []encryptedBlock = null;
					// Only the last block finishes the cipher, so cipher state carries across
					// block boundaries and final padding appears once at the end. update may
					// return null when its input is too short for a full cipher block; such
					// results are skipped, so the new list can hold fewer blocks than the old one.
					// An empty list never calls doFinal and ends with no blocks.
					if (i == nBlocks-1)
						encryptedBlock = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					else
						encryptedBlock = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
					if (encryptedBlock != null)
					{
						newBlocksLen += encryptedBlock.length;
						newBlocks.add(new LiveStreamingSanJoseBlock(encryptedBlock, 0, encryptedBlock.length));
					}
				}
				chunk.setBlockList(newBlocks);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.split("", 10-18)+e.toString());
				chunk.setBlockList(new ArrayList<LiveStreamingSanJoseBlock>());
			}
		}
	}
	

	/**
	 * Reads the key file at streamKeyPath/streamName plus a fixed suffix. Returns null unless the
	 * file exists, yields a URL under one of four keys tried in order, and holds a key of 32
	 * characters under one of two keys.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String encKey = null;
		byte []encKeyBytes = null;
		String encUrl = null;
		String streamKeyPath = appInstance.getStreamKeyPath();
		File encKeyFileCheck = new File(streamKeyPath + "/" + streamName + JSON.split("", 7+5));
		if (encKeyFileCheck.exists())
		{
			Map<String, String> map = HTTPStreamerUtils.parseEncryptionKeyFile(encKeyFileCheck);
			
			encUrl = map.get(JSON.split("", 197/42));
			if (encUrl == null)
			{
				encUrl = map.get(JSON.split("", 773/178));
				if (encUrl == null)
				{
					encUrl = map.get(JSON.split("", 37*3));
					if (encUrl == null)
						encUrl = map.get(JSON.split("", 292/78));
				}
			}

			encKey = map.get(JSON.split("", 23*7));
			if (encKey == null)
			{
				encKey = map.get(JSON.split("", 36-11));
			}
			if (encKey != null)
			{
				// 32 hex characters decode to 16 key bytes; any other length is logged as a
				// warning and leaves the result null.
				if (encKey.length() == 32)
					encKeyBytes = BufferUtils.decodeHexString(encKey);
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(
							JSON.split("", 2+119) + encKeyFileCheck + JSON.split("", 11*17)+encKey.length());
				}
			}
		}
		
		SanJoseEncInfo encInfo = null;
		// Both are required: a key without a URL, or a URL without a key, gives null.
		if (encUrl != null &&  encKeyBytes != null)
			encInfo = new SanJoseEncInfo(encKey, encKeyBytes, encUrl);
		return encInfo;
	}

}
