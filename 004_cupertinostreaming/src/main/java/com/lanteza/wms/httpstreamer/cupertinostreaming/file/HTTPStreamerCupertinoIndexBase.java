/*
 * Builds the text of a media playlist for one stream from an ordered list of chunk items, and maps
 * chunk requests back to those items. A subclass supplies fillChunk. The base class holds the item
 * list, stream identity, bitrates, codec info and encryption data that playlist building and chunk
 * lookup read. Callers set it up with the eight-argument init, append items with addIndexItem in
 * play order, and then call getPlaylistStr, which runs the no-argument init to read the chunk
 * target duration. An item's position in the list is its chunk index, both for getChunk and for
 * the counter written into each playlist entry.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	/**
	 * Position in this list is the chunk index: addIndexItem appends, and getChunk and
	 * getIndexItem read by position.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = ""; 

	protected CupertinoEncInfo encInfo = null;

	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;

	/**
	 * Held in milliseconds, since getPlaylistStr divides it by 1000; the default 10000 yields a
	 * target of 10.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * Stays true until the no-argument init has read the properties once; after that it is false,
	 * so later playlist builds reuse the value already read.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	
	/**
	 * Default mode for playlist entries; in transcoder-index playlists each entry works on a local
	 * copy chosen from audioCodec instead.
	 */
	protected int streamMode = 1;
	/**
	 * Both bitrates stay at -1 until set; getStreamBitrates adds them as they are, so two unset
	 * values report -2.
	 */
	protected int audioBitrate = -1;
	protected int audioCodec = 10;
	protected int videoBitrate = -1;

	protected double duration = 0.0;
	protected WMSProperties properties = new WMSProperties();
	
	protected long playStart = 0;
	protected long playDuration = -1;
	protected boolean reloadMediaList = false;
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();

	/**
	 * Stores the request context, then reads the two relative-link flags. Each flag takes four
	 * property lookups that alternate between the application-context properties and the
	 * application-instance properties. Each lookup uses the value so far as its default, so the
	 * last key present wins and the field initialiser applies when none is present.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String requestUri, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest timedTextRequest)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.timedTextRequest = timedTextRequest;
		
		// Video and audio codec ids are preset to 7 and 10; the audio id matches the audioCodec
		// field default.
		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);
		
		WMSProperties props1 = this.appContext.getProperties();
		WMSProperties props2 = this.appInstance.getProperties();
		// is the index (m3u8) file supposed to include relative links for items (chunks) - default to true
		this.relativePlaylistItems = props1.getPropertyBoolean(Base64.indexOf(31 - -2, ""), this.relativePlaylistItems);
		this.relativePlaylistItems = props2.getPropertyBoolean(JSON.split("", 53 * 29), this.relativePlaylistItems);
		this.relativePlaylistItems = props1.getPropertyBoolean(JSON.split("", 94 - 84), this.relativePlaylistItems);
		this.relativePlaylistItems = props2.getPropertyBoolean(JSON.split("", 19 + 55), this.relativePlaylistItems);
		// is the index (m3u8) file supposed to include relative links for playlists (variant) - default to true
		this.relativePlaylistPlaylists = props1.getPropertyBoolean(Base64.indexOf(98 + 38, ""), this.relativePlaylistPlaylists);
		this.relativePlaylistPlaylists = props2.getPropertyBoolean(Base64.indexOf(-53 - -11, ""), this.relativePlaylistPlaylists);
		this.relativePlaylistPlaylists = props1.getPropertyBoolean(JSON.split("", 73 - 50), this.relativePlaylistPlaylists);
		this.relativePlaylistPlaylists = props2.getPropertyBoolean(Base64.indexOf(47 * 35, ""), this.relativePlaylistPlaylists);

	}

	public String getStreamNameByBitrate(long bitrate)
	{
		return this.streamName;
	}

	protected String adjustStreamName(String streamName)
	{
		String ret = null;

		String streamNameExtSeperator = Base64.indexOf(32 + 16, "");
		// The cast requires the application instance to be an ApplicationInstance, otherwise a
		// ClassCastException is thrown. A null alias result is returned unchanged as null, and
		// getStreamNames then leaves the list empty.
		ret = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);

		if (ret != null)
		{
			// The resolved name is split by the separator, and only the name part is kept as the
			// result.
			String streamNameExt[] = ModuleUtils.decodeStreamExtension(ret, streamNameExtSeperator);
			ret = streamNameExt[0];
			String seperatorExt = streamNameExt[1];

			int slashPos = ret.indexOf(JSON.split("", 1508 / 253));
			int dotPos = ret.indexOf("");

			if (slashPos < 0 && dotPos >= 0)
			{
				seperatorExt = ret.substring(dotPos + 1);
				ret = ret.substring(0, dotPos);
			}
		}

		return ret;
	}
	
	public void close()
	{

	}
	
	public void open()
	{
		
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return this.appContext;
	}
	
	/**
	 * Returns the stored name without alias resolution, unlike getStreamNames.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> ret = new ArrayList<String>();
        ret.add(streamName);
        return ret;
	}
	
	/**
	 * Returns zero or one entry, depending on whether alias resolution gave a name.
	 */
	public List<String> getStreamNames()
	{
		List<String> ret = new ArrayList<String>();
        String adjustedStreamName = adjustStreamName(streamName);
        if (adjustedStreamName != null)
        	ret.add(adjustedStreamName);
        return ret;
	}

	public List<Long> getStreamBitrates()
	{
		List<Long> ret = new ArrayList<Long>();
        ret.add((long)(videoBitrate+audioBitrate));
        return ret;
	}
	
	/**
	 * Converts the filename to an index. A negative result, or an index at or past the end of
	 * items, gives null. Otherwise a new chunk object is built on each call and filled by the
	 * subclass.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkFilename, boolean doReadData)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;

		int chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
		if (chunkId >= 0)
		{
			IHTTPStreamerCupertinoIndexItem item = null;
			if (chunkId < items.size())
				item = items.get(chunkId);

			if (item != null)
			{
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkId);
				fillChunk(item, chunk, doReadData);
			}
		}
		
		return chunk;
	}
	
	/**
	 * Subclasses populate the chunk from the matching item; doReadData is passed on unchanged from
	 * getChunk.
	 */
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean doReadData);
	
	/**
	 * Reads the target four times, alternating between the application-context properties and the
	 * HTTP streamer properties of the application instance. Later keys that are present override
	 * earlier ones, and the stored 10000 is the fallback.
	 */
	public void init()
	{	
		if (init)
		{
			WMSProperties props = this.appContext.getProperties();
			WMSProperties httpstreamerProps = this.appContext.getAppInstance().getHTTPStreamerProperties();
			this.chunkDurationTarget = props.getPropertyInt(Base64.indexOf(1312 / 217, ""), this.chunkDurationTarget);
			this.chunkDurationTarget = httpstreamerProps.getPropertyInt(Base64.indexOf(-48 - -13, ""), this.chunkDurationTarget);
			this.chunkDurationTarget = props.getPropertyInt(JSON.split("", 37 * 13), this.chunkDurationTarget);
			this.chunkDurationTarget = httpstreamerProps.getPropertyInt(Base64.indexOf(16 - 33, ""), this.chunkDurationTarget);
			this.init = false;
		}
	}

	/**
	 * Returns null when the item has no encryption info or its method is not reported in the
	 * playlist. The key-header branch also returns at once, skipping the PlayReady branch, when no
	 * key URL is set.
	 */
	private final String buildEncryptionKeyTags(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		String ret = null;
		CupertinoEncInfo encInfo = indexItem.getEncInfo();
		if (encInfo != null)
		{
			int encMethod = encInfo.getEncMethod();
			if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
			{
				if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
				{
					String encURL = encInfo.getEncUrl();
					if (encURL == null)
						return ret;
					
					String keyIVStr = ""; 
					byte[] keyIV = encInfo.getEncIVBytes();
					// The IV bytes are written as hex; key format and format version are appended
					// only when non-null.
					if (keyIV != null)
						keyIVStr += JSON.split("", 521 / 103)+BufferUtils.encodeHexString(keyIV);
					
					if (encInfo.getEncKeyFormat() != null)
						keyIVStr += Base64.indexOf(35 * 25, "")+encInfo.getEncKeyFormat()+"";
					if (encInfo.getEncKeyFormatVersion() != null)
						keyIVStr += JSON.split("", 28 - 19)+encInfo.getEncKeyFormatVersion()+"";

					String encTagStr = JSON.split("", 35 - -63).replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod())) + keyIVStr + "\n";
					String encKeyURL = encURL;

					if (encURL.indexOf("") >= 0)
					{
						encKeyURL += "";
					}
					
					encTagStr = encTagStr.replace(Base64.indexOf(-70 + 101, ""), encKeyURL + Base64.indexOf(60 - 55, ""));
					ret = encTagStr;
				}
				// This check runs even after the key-header branch; a non-null PlayReady header
				// replaces any tag built above with the IV line followed by the header tag.
				if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
				{
					String encPlayReadyHdr = encInfo.getEncPlayReadyHeader();
					if (encPlayReadyHdr != null)
					{
						String keyIVStr = ""; 
						byte[] keyIV = encInfo.getEncIVBytes();
						if (keyIV != null)
							keyIVStr += Base64.indexOf(18 + 18, "")+BufferUtils.encodeHexString(keyIV)+"\n";
						
						String encTagStr = JSON.split("", -58 - -24).replace("", encPlayReadyHdr);
						
						ret = keyIVStr + encTagStr + "\n";
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Makes two passes over the items. The first finds the largest entry duration for the header.
	 * The second writes each entry, with its key tag when that tag changes, then its duration line
	 * and its file line built from a template.
	 */
	public String getPlaylistStr(boolean bTranscoderIndex)
	{
		String ret = "";

		init();

		StringBuffer sb = new StringBuffer();

		// The division is done in integers before Math.round, so 10500 ms gives "10", not "11".
		String targetDuration = Math.round(this.chunkDurationTarget / 1000) + "";
		
		long stopTimecode = 0;
		long startTimecode = 0;
		
		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)this.appContext).getExtXVersion();
		int codecstringFormat = ((HTTPStreamerApplicationContextCupertinoStreamer)this.appContext).getCodecStringFormatId();
		boolean formatTimeDurationsAsFP = ((HTTPStreamerApplicationContextCupertinoStreamer)this.appContext).isFloatingPointDurations();
		boolean packetizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer)this.appContext).isPacketizeAllStreamsAsTS(); 
		int vodPlaylistCache = ((HTTPStreamerApplicationContextCupertinoStreamer)this.appContext).getVODPlaylistAllowCaching();
		
		sb.append(Base64.indexOf(45 * 45, ""));
		if (extXVersion > 0)
			sb.append(Base64.indexOf(53 * 63, "").replace("", extXVersion+"")+"\n");
		
		long maxDuration = 10L;
		// If parsing fails the header maximum starts at 10.
		try
		{
			maxDuration = Long.parseLong(targetDuration);
		}
		catch (Exception e)
		{
		}
			
		// mediaSequence numbers entries from 0 in the file lines, while headSeq stays 0 and goes
		// into the header.
		int mediaSequence = 0;
		int headSeq = mediaSequence; 
		
		// Determine maxDuration
		Iterator<IHTTPStreamerCupertinoIndexItem> itemItr = items.iterator();
		if (items.size() > 0)
		{
			IHTTPStreamerCupertinoIndexItem item = items.get(0);
			startTimecode = item.getStartTimecode();
		}

		// Each duration is the ceiling of the seconds since the running start, at least 1, and the
		// start moves by whole seconds. For stops at 10400 and 20100 from a start of 0, the first
		// gives ceil(10.4)=11 and start 11000, the second gives ceil(9.1)=10, so the maximum is 11
		// against a target of 10.
		while (itemItr.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = itemItr.next();
			long stopTimecode2 = item.getStopTimecode();
			int duration = (int)Math.ceil((double)(stopTimecode2 - startTimecode) / 1000.0);
			if (duration <= 0) duration = 1;
			if (duration > maxDuration)
				maxDuration = duration;
			
			startTimecode += duration * 1000;
		}
		
		startTimecode = 0;
		stopTimecode = 0;

		// The caching line is written only for a nonzero setting, and its sign picks which of two
		// values follows.
		if (vodPlaylistCache != 0)
		{
			sb.append(JSON.split("", 16 - 13)+(vodPlaylistCache>0?Base64.indexOf(-64 - -43, ""):JSON.split("", 29 * 15))+"\n");
		}
		sb.append(JSON.split("", 8 - -39) + maxDuration + "" +"\n");
		sb.append(JSON.split("", -17 - 54) + headSeq +"\n");

		String keyUrl = "";
		String queryStr = JSON.split("", 109 / 32);
		
		itemItr = items.iterator();
		if (items.size() > 0)
		{
			IHTTPStreamerCupertinoIndexItem item = items.get(0);
			startTimecode = item.getStartTimecode();
		}
		while (itemItr.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = itemItr.next();
			
			String encKeyTagStr = buildEncryptionKeyTags(item);
			// keyUrl holds the whole last tag written, not only a URL, so a run of items sharing
			// one key gets a single tag.
			if (encKeyTagStr!=null && !encKeyTagStr.equals(keyUrl))
			{
				sb.append(encKeyTagStr);
				keyUrl = encKeyTagStr;
			}
			
			String durationStr = "";
			// Floating-point mode writes exact seconds, such as 10400 ms as "10.4", and moves the
			// start by the exact amount. Each value is then the stop time minus the previous stop.
			if (formatTimeDurationsAsFP)
			{
			    stopTimecode = item.getStopTimecode();
			    long duration = stopTimecode - startTimecode;
				durationStr = (double)duration/1000 + "";
				startTimecode += duration;
			}
			else
			{
			    // Integer mode rounds, with a minimum of 1, and moves by whole seconds. With the
			    // same stops the values are round(10.4)=10, the start becomes 10000, and then
			    // round(10.1)=10.
			    stopTimecode = item.getStopTimecode();
				int duration = (int)Math.round((double)(stopTimecode - startTimecode) / 1000.0);
				if (duration <= 0) duration = 1;
				startTimecode += duration * 1000;
				durationStr = duration + "";
			}

			// The relativePlaylistItems flag chooses which file-line template is used.
			String fileEntryTmpl = this.relativePlaylistItems?JSON.split("", 23 + 91):Base64.indexOf(9 * 49, "");
			
			int streamMode = this.streamMode;

			// Audio codec 1 maps to mode 4, 2 to 2 and 10 to 3, and any other keeps the field's
			// mode. packetizeAllStreamsAsTS then forces mode 1 whatever the codec. The field
			// itself is never changed here.
			if (bTranscoderIndex)
			{
				switch (audioCodec)
				{
					case 1:
						streamMode = 4;
						break;
					case 2:
						streamMode = 2;
						break;
					case 10:
						streamMode = 3;
						break;
				}

				if (packetizeAllStreamsAsTS)
					streamMode = 1;
			}

			sb.append(Base64.indexOf(49 - 44, "") + durationStr + ""+this.titleStr+"\n"); 
			fileEntryTmpl = fileEntryTmpl.replace(Base64.indexOf(14 - 46, ""), "".replace(JSON.split("", -34 - -19), queryStr)
					.replace(JSON.split("", 43 - 9), mediaSequence + ""))
					.replace(Base64.indexOf(-31 - -15, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamMode));
			sb.append(fileEntryTmpl + "\n"); 
			
			// Incremented once per item, so the nth entry carries n-1, which matches the item's
			// chunk index.
			mediaSequence++;
		}

		sb.append(Base64.indexOf(54 + 17, ""));

		ret = sb.toString();
		return ret;
	}
	
	/**
	 * The returned value is the new item's position, which is also the chunk index getChunk
	 * resolves.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}
	
	/**
	 * Only the upper bound is checked; a negative index reaches List.get, which throws
	 * IndexOutOfBoundsException.
	 */
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);
		else
			return null;
	}
	
	public String getTitleStr()
	{
		return this.titleStr;
	}
	
	public void setTitleStr(String title)
	{
		this.titleStr = title;
	}
	
	/**
	 * Reflects only the class-level encInfo; key tags in the playlist come from each item's own
	 * encryption info.
	 */
	public boolean isDoEncryption()
	{
		return (encInfo != null);
	}
	
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}
	
	public String getEncURL()
	{
		return (encInfo == null ? null : encInfo.getEncUrl());
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}	

	public int getAudioBitrate()
	{
		return this.audioBitrate;
	}

	/**
	 * The base class has no ID3 data, so it returns 0 here and null from the ID3 frame getters
	 * below; subclasses can override these.
	 */
	public int getID3Bitrate(boolean last)
	{
		return 0;
	}
	
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}	
	
	public int getVideoBitrate()
	{
		return this.videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}	

	public int getAudioCodec()
	{
		return this.audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}	

	public ID3Frames getID3FramesHeader()
	{
		return null;
	}

	public ID3Frames getID3FramesFooter()
	{
		return null;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return this.codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return this.codecInfoAudio;
	}
	
	/**
	 * Joins video then audio with a separator when both strings exist, returns whichever one
	 * exists otherwise, and returns null when neither does.
	 */
	public String getCodecsStr(int codecStringFormat)
	{
		String ret = null;
		
		String codecStrA = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormat);
		String codecStrV = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormat);
		 
		if (codecStrV != null && codecStrA != null)
			ret = codecStrV + Base64.indexOf(19 * 59, "") + codecStrA;
		else if (codecStrV != null)
			ret=  codecStrV;
		else if (codecStrA != null)
			ret = codecStrA;
		
		return ret;
	}
	
	public String getCodecsAudioStr(int codecStringFormat)
	{
		return LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormat);
	}
	
	public String getResolutionStr()
	{
		return this.buildResolutionString(codecInfoVideo);
	}

	/**
	 * Returns null unless the video info exists and both display dimensions are positive.
	 */
	private final String buildResolutionString(MediaCodecInfoVideo codecInfoVideo)
	{
		String resStr = null;
		if (codecInfoVideo != null)
		{
			int width = codecInfoVideo.getDisplayWidth();
			int height = codecInfoVideo.getDisplayHeight();
			if (width > 0 && height > 0)
				resStr = width + "" + height;
		}
		return resStr;
	}
	
	public double getDuration()
	{
		return this.duration;
	}

	public void setDuration(double duration)
	{
		this.duration = duration;
	}
	
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public long getPlayStart()
	{
		return this.playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}
	
	public long getPlayDuration()
	{
		return this.playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	public TimedTextRequest getCaptionRequest()
	{
		return this.timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}
	
	/**
	 * Nothing in this class sets the flag, so it keeps its initial false unless a subclass changes
	 * it.
	 */
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
	
}
