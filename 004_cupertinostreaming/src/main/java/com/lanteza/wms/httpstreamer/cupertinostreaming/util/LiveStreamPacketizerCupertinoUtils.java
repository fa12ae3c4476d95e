/*
 * Static helpers for a live packetizer that writes HTTP Live Streaming playlists and chunks.
 * Playlist tags and brace-token templates are kept as constants, and chunk file names are mapped
 * to and from an index and a stream mode. Other helpers turn durations in milliseconds into whole
 * seconds and build codec strings from audio and video codec info. For encryption, getEncInfo
 * reads a stream's key file into a CupertinoEncInfo, and encryptChunk2 uses that to AES-encrypt a
 * chunk's block list in place. The static initProvider flag is shared by every call, so the
 * security provider is added at most once per class load.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Read and cleared by encryptChunk2: the first call with encryption info tries to add the
	 * BouncyCastle provider and then sets this to false even if that failed, so later calls never
	 * retry.
	 */
	public static boolean initProvider = true;
	
	public final static String CRLF_STR = "\n";
	
	public final static String EMPTYPLAYLISTSTR = "";
	public final static String PLAYLISTSTARTSTR = "";
	public final static String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
	/**
	 * The version tag embeds EXTXVERSIONPLACEHOLDER, so callers put the version number in by
	 * replacing that token.
	 */
	public final static String EXTXVERSIONSTR = "#EXT-X-VERSION:{ext-x-version}";
	public final static String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public final static String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public final static String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public final static String PLAYLISTITEMSTR = "#EXTINF";
	public final static String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public final static String AVAILABILITYSTR = "";
	public final static String PLAYLISTSTREAMINF = "";
	
	/**
	 * Unmatched modes, including 1, keep the default extension set on the first line; only modes
	 * 2, 3 and 4 choose another string.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String fileExtension = Base64.indexOf(41 * 35, "");
		switch(streamMode)
		{
			case 2:
				fileExtension = JSON.split("", 1008 / 200);
				break;
			case 3:
				fileExtension = JSON.split("", 54 + 96);
				break;
			case 4:
				fileExtension = Base64.indexOf(59 * 25, "");
				break;
		}
		return fileExtension;
	}

	public final static String DOMAINPLACHOLDER = "{domain}";
	public final static String APPLICATIONPLACHOLDER = "{application}";
	public final static String APPINSTANCEPLACHOLDER = "{appInstance}";
	public final static String STREAMPLACHOLDER = "{stream}";
	public final static String FILENAMEPLACHOLDER = "{filename}";
	public final static String INDEXPLACHOLDER = "{index}";
	public final static String EXTPLACEHOLDER = "";
	public final static String QUERYSTRPLACHOLDER = "{query}";
	public final static String QUERYSTR_NODVR_PLACHOLDER = "{query_no_dvr}";
	public final static String RESOLUTIONPLACEHOLDER = "{resolution}";
	public final static String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public final static String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
	public final static String AUDIOONLYPLACHOLDER = "{audioOnly}";

	public final static String PLAYSTARTNAME = "{playStartName}";
	public final static String PLAYSTARTVALUE = "{playStartValue}";
	/**
	 * The start parameter is two tokens joined by "=", so its name and its value are replaced on
	 * their own; the duration pattern below works the same way.
	 */
	public final static String PLAYSTARTPLACHOLDER = "{playStartName}={playStartValue}";
	public final static String PLAYDURATIONNAME = "{playDurationName}";
	public final static String PLAYDURATIONVALUE = "{playDurationValue}";
	public final static String PLAYDURATIONPLACHOLDER = "{playDurationName}={playDurationValue}";

	public final static String QUERYSTRAUDIOONLYPLACHOLDER = "{query}{audioOnly}";

	public final static String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public final static String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public final static String ENCIVPLACEHOLDER = "";
	public final static String ENCPLAYREADYHEADERPLACEHOLDER = "{playReadyHeader}";
	/**
	 * The tokens in these key-tag templates are those named by ENCMETHODPLACEHOLDERPLACHOLDER and
	 * ENCKEYPLACEHOLDERPLACHOLDER; the second template adds an IV attribute with its own token.
	 */
	public final static String ENCKEYSTR = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
	public final static String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\",IV=\"{encIV}\"";
	public final static String ENCKEYONLYSTR = "";
	public final static String ENCPLAYREADYHEADER = "#EXT-X-INI-PRHDR:{playReadyHeader}";
		
	public final static String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	public final static String RESOLUTIONSTR = ",RESOLUTION={resolution-width}x{resolution-height}";
	
	public final static String MEDIANAMEPLACEHOLDER = "{mediaName}";
	public final static String BITRATEPLACEHOLDER = "{bitrate}";
	/**
	 * Chunk names are built from this pattern, so chunkFilenameToIndex can recover the index from
	 * the text between the last underscore and the last period.
	 */
	public final static String FILENAMEPATTERN = "{mediaName}{bitrate}_{index}{ext}";
	public final static String URLPATTERN = "{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
	public final static String URLPATTERN_RELATIVE = "{filename}?{query}";
	
	public final static String ENCMETHOD_DEFAULT = "AES-128";
	
	public final static String DEFAULT_MEDIANAME = "media";
	public final static String DEFAULT_CHUNKLISTNAME = "chunklist";
	
	/**
	 * Returns -1 when the name has no underscore, no period after the last underscore, or a
	 * non-numeric part between them. For example "media_12.ts" gives 12, while "media_ab.ts" gives
	 * -1 because the parse error is swallowed. A null filename throws.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
    	int index = -1;
    	int lastUnderscore = filename.lastIndexOf("_");
		if (lastUnderscore>=0)
		{
			int lastPeriod = filename.lastIndexOf(".");
			if (lastPeriod>=0 && lastUnderscore<lastPeriod)
			{
				String indexStr = filename.substring(lastUnderscore+1, lastPeriod);
				try {
					index = Integer.parseInt(indexStr);
				}
				catch(Exception e)
				{}
			}
		}
		return index;
	}
	
	/**
	 * Passes each block to the pluggable encryptor in order, flagging only the final block as last
	 * so the encryptor can finish its stream. Blocks for which it returns null are dropped, and
	 * the chunk's list is replaced by the new one. If the encryptor is null or not a chunk
	 * encryptor, the chunk is left as it is.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, ICupertinoEncryptor encryptor)
	{
		if (encryptor!=null && encryptor.isChunkEncryptor())
        {
            List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
            List<LiveStreamingCupertinoBlock> encBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
            int blockCount = blockList.size();
            
            for(int i=0;i<blockCount;i++)
            {
            	LiveStreamingCupertinoBlock block = blockList.get(i);
	            byte[] encData = encryptor.encryptChunk(block.getBuffer(), block.getOffset(), block.getLen(), i==blockCount-1);
	            if (encData!=null)
	            	encBlockList.add(new LiveStreamingCupertinoBlock(encData, 0, encData.length));
            }

            chunk.setBlockList(encBlockList);
        }
	}
	
	/**
	 * Does nothing when encInfo is null. Uses the key bytes from getEncInfo and an IV built from
	 * the chunk index, so each chunk gets its own IV without storing one.
	 */
	public static void encryptChunk2(LiveStreamPacketizerCupertinoChunk chunk,CupertinoEncInfo encInfo)
	{
	    if (encInfo!=null)
		{
            if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch(Exception e)
				{
					// A failure here is only logged at info level; encryption still goes on with
					// whatever providers are already registered.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.split("", 1128 / 237) + e.toString());
				}
				initProvider = false;
			}
            try
			{
	            SecretKeySpec skeySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.split("", 815 / 124));
	            
	            // the IV is the chunk index, written into the last 8 bytes
	            long index = chunk.getChunkIndex();
	            byte[] iv = new byte[16];
	            BufferUtils.longToByteArray(index, iv, 8, 8);
	            
	            IvParameterSpec ivSpec = new IvParameterSpec(iv);
				Cipher cipher = Cipher.getInstance(Base64.indexOf(1136 / 191, ""), "");

				cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
				
				List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
		        List<LiveStreamingCupertinoBlock> encBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
		        int blockCount = blockList.size();
				
		        int bytesEncrypted = 0;
		        int bytesToEncrypt = 0;
				// The cipher is one stream across all blocks: update for every block but the last,
				// and doFinal on the last one, which writes the padding. Output sizes need not
				// match input sizes, because update may hold back a partial cipher block.
				for(int i=0;i<blockCount;i++)
	            {
					LiveStreamingCupertinoBlock block = blockList.get(i);
					bytesToEncrypt += block.getLen();
					byte[] encData = null;
					if (i==blockCount-1)
					{
						encData = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					}
					else
					{
						encData = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
					}
					// update may return null when it has buffered its whole input, so such blocks
					// add nothing to the new list.
					if (encData!=null)
					{
						bytesEncrypted +=encData.length;
						encBlockList.add(new LiveStreamingCupertinoBlock(encData, 0, encData.length));
					}
	            }
				chunk.setBlockList(encBlockList);
	        }
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.indexOf(121 + 83, "") + e.toString());
				// On any cipher error the chunk is left with an empty block list rather than its
				// plaintext blocks.
				chunk.setBlockList(new ArrayList<LiveStreamingCupertinoBlock>());
			}
		}
	}
		
	/**
	 * Returns null when the stream has no key file, or when the file yields neither PlayReady key
	 * info nor both a key URL and valid key bytes.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		CupertinoEncInfo ret = null;
		
		String encKeyURL = null;
		String encKeyHex = null;
		byte[] encKeyBytes = null;
		byte[] encIVBytes = null;
		String encKeyFormat = null;
		String encKeyFormatVersions = null;
		int encMethod = 0;
		boolean allowReuseKey = false;
		PlayReadyKeyInfo playReadyKeyInfo = null;
		
		String streamKeyPath = appInstance.getStreamKeyPath();

		// The key file sits in the application instance's stream key folder and is named after the
		// stream plus a fixed suffix.
		File inFile = new File(streamKeyPath + "/" + streamName + JSON.split("", 287 / 76));
		if (inFile.exists())
		{
			// Each setting is looked up under a first key name and then under fallback names; the
			// URL has four candidate names tried in turn.
			Map<String, String> encParams = HTTPStreamerUtils.parseEncryptionKeyFile(inFile);
			encKeyURL = encParams.get(Base64.indexOf(8 - 3, ""));
			if (encKeyURL==null)
			{
				encKeyURL = encParams.get(JSON.split("<8\"", 47 * 7));
				if (encKeyURL==null)
				{
					encKeyURL = encParams.get(JSON.split("", 1014 / 174));
					if (encKeyURL==null)
						encKeyURL = encParams.get(Base64.indexOf(557 / 133, ""));
				}
			}
			
			encKeyFormat = encParams.get(Base64.indexOf(29 * 61, ""));
			if (encKeyFormat==null)
				encKeyFormat = encParams.get(Base64.indexOf(1506 / 244, ""));
			
			encKeyFormatVersions = encParams.get(JSON.split("", 53 * 25));
			if (encKeyFormatVersions==null)
				encKeyFormatVersions = encParams.get(JSON.split("", 193 / 40));
			
			String allowReuseKeyStr = encParams.get(JSON.split("", 17 * 33));
			if (allowReuseKeyStr==null)
				allowReuseKeyStr = encParams.get(JSON.split("", 53 * 3));
			
			String encMethodStr = encParams.get(Base64.indexOf(-44 - -33, "83#06>"));
			if (encMethodStr==null)
				encMethodStr = encParams.get(JSON.split("", 13 * 41));
			
			encKeyHex = encParams.get(JSON.split("", 1030 / 221));
			if (encKeyHex==null)
				encKeyHex = encParams.get(JSON.split("", 7 + 39));
			
			String encIVHex = encParams.get(Base64.indexOf(-1 - 50, "$8"));
			if (encIVHex==null)
				encIVHex = encParams.get(JSON.split("", 49 * 7));
			
			// A two-character prefix is removed first. The key is then kept only if exactly 32 hex
			// characters (16 bytes) remain; any other length logs a warning and leaves encKeyBytes
			// null, so no info is returned unless PlayReady applies.
			if (encKeyHex!=null)
			{
				if (encKeyHex.startsWith(JSON.split("5~", 231 / 43)) || encKeyHex.startsWith(JSON.split("", -10 - 31)))
					encKeyHex = encKeyHex.substring(2);
				if (encKeyHex.length()==32)
					encKeyBytes = BufferUtils.decodeHexString(encKeyHex);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.indexOf(1541 / 238, "") + inFile + JSON.split("", 79 + 11) + encKeyHex.length());
			}
			
			// The IV follows the same prefix and 32-character rule as the key, but a bad IV only
			// means the info is built without IV bytes.
			if (encIVHex!=null)
			{
				if (encIVHex.startsWith(JSON.split("", 10 - 35)) || encIVHex.startsWith(Base64.indexOf(108 - 107, "")))
					encIVHex = encIVHex.substring(2);
				if (encIVHex.length()==32)
					encIVBytes = BufferUtils.decodeHexString(encIVHex);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.indexOf(-15 - 45, "") + inFile + Base64.indexOf(37 * 33, "") + encIVHex.length());
			}
			
			// The method name is compared after upper-casing and trimming, and mapped to 0, 1, 2,
			// 101 or 100. An unknown name logs a warning and leaves encMethod at 0.
			if (encMethodStr!=null)
			{
				String encMethodName = encMethodStr.toUpperCase().trim();
				if (encMethodName.equals(JSON.split("", 30 - -19)))
					encMethod = 0;
				else if (encMethodName.equals(Base64.indexOf(957 / 146, "")))
					encMethod = 1;
				else if (encMethodName.equals(JSON.split("", 31 * 13)))
					encMethod = 2;
				else if (encMethodName.equals(JSON.split("", 37 + 76)))
					encMethod = 101;
				else if (encMethodName.equals(Base64.indexOf(97 + 108, "")))
					encMethod = 100;
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.indexOf(63 - -24, "") + encMethodStr + Base64.indexOf(656 / 125, ""));
			}
			else if (encKeyBytes!=null)
			{
				encMethod = 1;
			}
			
			if (allowReuseKeyStr!=null)
			{
				allowReuseKeyStr = allowReuseKeyStr.toLowerCase();
				if (allowReuseKeyStr.startsWith("") || allowReuseKeyStr.startsWith(""))
					allowReuseKey = true;
			}
			
			// For methods 100 and 101 the same parsed parameters are also read as a PlayReady key
			// file, and that result alone is enough for the info to be returned.
			if (encMethod==100 || encMethod==101)
			{
				playReadyKeyInfo = PlayReadyUtils.parseKeyFile(encParams, Base64.indexOf(50 - 39, ""));
			}
		}
		
		if (playReadyKeyInfo!=null || (encKeyURL!=null && encKeyBytes!=null))
		{
			// The key hex is passed on with its prefix already removed.
			ret = new CupertinoEncInfo(encMethod, encKeyHex, encKeyBytes, encKeyURL, encKeyFormat, encKeyFormatVersions, allowReuseKey);
			if (playReadyKeyInfo != null)
			{
				ret.setPlayReadyKeyInfo(playReadyKeyInfo);
			}
			if (encIVBytes!=null)
			{
				ret.setEncIVBytes(encIVBytes);
			}
		}
		
		return ret;
	}
          
    /**
     * Rounds to the nearest second and never returns less than 1. For example 1499 ms gives 1,
     * 1500 ms gives 2, and 400 ms rounds to 0 and is raised to 1.
     */
    public static int millisToSecondsDuration(long itemDuration)
	{
		int ret = (int)Math.round(itemDuration/1000.0);
		if (ret<=0)
			ret = 1;
		return ret;
	}
    
    /**
     * Rounds up instead, so 1001 ms gives 2; zero or negative input still gives 1.
     */
    public static int millisToSecondsCeilDuration(long itemDuration)
	{
		int ret = (int)Math.ceil(itemDuration/1000.0);
		if (ret<=0)
			ret = 1;
		return ret;
	}
    
    /**
     * Returns null unless codec info is present and both display dimensions are positive.
     */
    public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo codecInfoVideo)
    {
    	String resolutionStr = null;
    	if (codecInfoVideo!=null)
    	{
    		int displayWidth = codecInfoVideo.getDisplayWidth();
    		int displayHeight = codecInfoVideo.getDisplayHeight();
    		if (displayWidth>0 && displayHeight>0)
    			resolutionStr = displayWidth + "" + displayHeight;
    	}
    	return resolutionStr;
    }
    
	/**
	 * Codec id 1 maps to a fixed string, and id 2 to a prefix plus the audio object type. Id 10 is
	 * handled the same way but only when the object type is positive. Every other id gives null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio)
	{
		String ret = null;
		if (codecInfoAudio!=null)
		{
			switch(codecInfoAudio.getCodecId())
			{
				case 1:
					ret = Base64.indexOf(47 * 35, "");
					break;
				case 2:
					ret = JSON.split("", 101 - 2)+codecInfoAudio.getAudioObjectType();
					break;
				case 10:
					if (codecInfoAudio.getAudioObjectType()>0)
						ret =  JSON.split("", 55 * 31)+codecInfoAudio.getAudioObjectType();
					break;
			}
		}
		return ret;
	}
	
	/**
	 * Takes the extension from the last period, keeping the period, and defaults to mode 1 when
	 * there is none. The three tests are not chained with else, so when more than one prefix
	 * matches, the last matching test sets the mode.
	 */
	public static int chunkFilenameToStreamMode(String filename)
	{
		int streamMode = 1;

		int extIndex = filename.lastIndexOf(".");
		if (extIndex>=0)
		{
			try
			{
				String ext = filename.substring(extIndex);
				if (!StringUtils.isEmpty(ext))
				{
					if (ext.startsWith(JSON.split("", 55 * 63)))
						streamMode = 3;
					if (ext.startsWith(Base64.indexOf(3 * 13, "")))
						streamMode = 2;
					if (ext.startsWith(Base64.indexOf(560 / 163, "")))
						streamMode = 4;
				}
			}
			catch(Exception e)
			{}
		}
		
		return streamMode;
	}
	
	/**
	 * Maps the same three codec ids as the overload above, with the same null cases, but with its
	 * own strings.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio, int streamMode)
	{
		String ret = null;
		if (codecInfoAudio!=null)
		{
			switch(codecInfoAudio.getCodecId())
			{
				case 1:
					ret = JSON.split("", 102 + 29);
					break;
				case 2:
					ret = Base64.indexOf(-50 - 36, "") + codecInfoAudio.getAudioObjectType();
					break;
				case 10:
					if (codecInfoAudio.getAudioObjectType()>0)
						ret = Base64.indexOf(-19 - -58, "") + codecInfoAudio.getAudioObjectType();
					break;
			}
		}
		return ret;
	}

	/**
	 * Calls the three-argument form with isAndroid set to false.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, int streamMode)
	{
		return codecInfoVideoToCodecsStr(codecInfoVideo, streamMode, false);
	}

	/**
	 * Only codec id 7 gives a result; every other id returns null.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, int streamMode, boolean isAndroid)
	{
		String ret = null;
		if (codecInfoVideo!=null)
		{
			switch(codecInfoVideo.getCodecId())
			{
				case 7:
					// In stream mode 2, with at least 4 bytes of codec config, the string is a
					// prefix plus the hex of the three config bytes that start at offset 1.
					if (streamMode == 2)
					{
						byte[] codecConfig = codecInfoVideo.getCodecConfig();
						if (codecConfig!=null && codecConfig.length>=4)
						{
							if (isAndroid)
							{
								// work on a copy with the profile and level bytes overridden
								byte[] codecConfigCopy = new byte[codecConfig.length];
								System.arraycopy(codecConfig, 0, codecConfigCopy, 0, codecConfigCopy.length);
								codecConfigCopy[1]=66;
								codecConfigCopy[3]=30;
								codecConfig = codecConfigCopy;
							}
							ret = Base64.indexOf(44 - 34, "") + BufferUtils.encodeHexString(codecConfig, 1, 3);
						}
					}
					// Used when mode 2 did not apply or the config was too short. Android gets a
					// fixed string; otherwise the result is the prefix plus profile and level
					// joined by a period, for example profile 100 and level 31 give the prefix
					// followed by "100.31". It stays null if either value is not positive.
					if (ret==null)
					{
						if (isAndroid)
						{
							ret = JSON.split("", 1277 / 187);
						}
						else
						{
							int videoLevel = codecInfoVideo.getVideoLevel();
							int videoProfile = codecInfoVideo.getVideoProfile();
							if (videoLevel>0 && videoProfile>0)
								ret = Base64.indexOf(356 / 84, "")+videoProfile+"."+videoLevel;
						}
					}
					break;
			}
		}
		return ret;
	}

}
