/*
 * Builds a bitrate index for one on-demand stream and renders it as playlist text. `init` captures
 * the session, application, format version and any PlayReady key data. Subclasses then register
 * audio and video entries per bitrate through `addAudioEntry` and `addVideoEntry`. `indexFile`
 * opens them, drops unusable ones and re-keys the survivors. After that, `getPlaylistStr` writes
 * the header, stream, fragment-duration and protection sections, and `getFragment` serves
 * fragments by type and key under `fragLock`. `close` closes every entry that is still mapped.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Abstract base for index implementations; the expected call order is `init`, then entry
 * registration, then `indexFile`, then `getPlaylistStr`/`getFragment`, and finally `close`.
 */
public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex {

	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";

	/**
	 * Only read and written through `getTitleStr`/`setTitleStr`; nothing else in this class uses
	 * it.
	 */
	protected String titleStr = "";

	protected IHTTPStreamerApplicationContext appContext = null; 
	protected IApplicationInstance appInstance = null;
	
	/**
	 * Returns a new one-element list holding `streamName`, which is null until `init` runs.
	 */
	public List<String> getStreamNames(){
		List<String> sl = new ArrayList<String>();
		sl.add(streamName);
		return sl;
	} 

	/**
	 * Stores the session and request parameters, then resolves the format version and the
	 * PlayReady key data. It must run before `indexFile`, because entries are opened with the
	 * session, application instance and versions set here.
	 */
	@SuppressWarnings("unchecked")
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContextSS, String inStreamExt, String inStreamName, long inPlayStart, long inPlayDuration) {
		this.appContext = appContextSS;
		appInstance = appContextSS.getAppInstance();
		streamExt = inStreamExt;
		streamName = inStreamName;
		httpStreamerSession = httpSession;
		playStart = inPlayStart;
		playDuration = inPlayDuration;
		
		WMSProperties appContextProps = appContextSS.getProperties();
		WMSProperties props = appInstance.getProperties();
		
		// Application-context properties are read first with the field defaults (2 and 1) as
		// fallbacks, so the application-instance properties on the next lines override them.
		smoothStreamingMediaMajorVersion = appContextProps.getPropertyInt(JSON.split("", -45 - 3), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appContextProps.getPropertyInt(JSON.split("", 47 * 61), smoothStreamingMediaMinorVersion);
		
		smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.indexOf(-26 - -17, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(JSON.split("", 31 - 30), smoothStreamingMediaMinorVersion);
		
		// `contextStr` must be set before `setPlayReadyKeyInfo`, because that method writes it
		// into the log line.
		contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+inStreamName;
		
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, inStreamName);
		// A blank key info is created so the module hook below always receives an object it can
		// fill in, even when no encryption data was found.
		if (keyInfo==null)
			keyInfo = new PlayReadyKeyInfo();
		
		// The cast means `httpSession` must be a `HTTPStreamerSessionSmoothStreamer`; any other
		// session type throws `ClassCastException` here.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpSession,keyInfo);
		
		// Incomplete key data is discarded, so no encryptors are created and `getPlayReadyKeyInfo`
		// returns null.
		if (!keyInfo.isComplete())
			keyInfo = null;
		
		this.setPlayReadyKeyInfo(keyInfo);
	}
	
	/**
	 * Stores the key info and, when it is non-null, builds separate audio and video encryptors
	 * from the same key so each track keeps its own encryptor state. A null argument creates no
	 * encryptors.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo keyInfo) {
		
		this.playReadyKeyInfo = keyInfo;
		if (keyInfo!=null) {
			this.playReadyEncryptorAudio = new PlayReadyEncryptor();
			this.playReadyEncryptorAudio.init(keyInfo);
			
			this.playReadyEncryptorVideo = new PlayReadyEncryptor();
			this.playReadyEncryptorVideo.init(keyInfo);
			
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).info(Base64.indexOf(9 * 11, "")+contextStr+Base64.indexOf(434 / 85, "")+PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId())+JSON.split("", 104 - 75)+keyInfo.getKeyIdAsString());
		}
	}
	
	/**
	 * Links the entry to this index and marks it as video. `videoOrder` records registration
	 * order, which later fixes the output order of video lines, and the first bitrate added
	 * becomes the primary video.
	 */
	protected void addVideoEntry(String bitrate, HTTPStreamerSmoothStreamerIndexEntry entry) {
		videoEntries.put(bitrate, entry);
		entry.setStreamerIndex(this);
		entry.setVideo(true);
		videoOrder.add(bitrate);
		
		if (primaryVideo==null)
			primaryVideo = bitrate;
	}
	
	/**
	 * Audio keeps no order list; the first bitrate added becomes the primary audio, and it is the
	 * only audio entry that `indexFile` keeps.
	 */
	protected void addAudioEntry(String bitrate, HTTPStreamerSmoothStreamerIndexEntry entry) {
		audioEntries.put(bitrate, entry);
		entry.setStreamerIndex(this);
		entry.setAudio(true);
		
		if (primaryAudio==null)
			primaryAudio = bitrate;
	}
		
	/**
	 * Opens the registered entries and rebuilds both maps, keyed by the id chosen from the media
	 * bitrate or the SMIL/playlist bitrate. It then numbers the entries; it must run before
	 * `getPlaylistStr` or `getFragment`.
	 */
	@SuppressWarnings("unchecked")
	public void indexFile()
	{
		int audioEntryCount = audioEntries.size();
		int videoEntryCount = videoEntries.size();
		// With no entries at all, both maps and the primary keys stay as registered.
		if (audioEntryCount==0 && videoEntryCount==0)
			return;
		
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
		// Captures the primary audio entry before the audio map is replaced below.
		if (primaryAudio != null) {
			indexEntry = audioEntries.get(primaryAudio);
		}
		
		List<String> removeVideos = new ArrayList<String>();
		for(String bitrate : videoEntries.keySet()) {
			HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(bitrate);
			// Every video entry is opened here; any entry that no longer reports itself as video
			// after opening is queued for removal.
			indexEntry(videoEntry);
			if (!videoEntry.isVideo())
				removeVideos.add(bitrate);
		}
		if (removeVideos.size() > 0) {
			for(String bitrate : removeVideos)
				videoEntries.remove(bitrate);

			// The primary video is reset to the first surviving bitrate in registration order, or
			// stays null if every entry was removed.
			primaryVideo = null;
			Iterator<String> iter = videoOrder.iterator();
			String bitrate;
			while (iter.hasNext()) {
				bitrate = iter.next();
				if (videoEntries.containsKey(bitrate)) {
					primaryVideo = bitrate;
					break;
				}
			}
		}
						
		HTTPStreamerApplicationContextSmoothStreamer appContextSS = (HTTPStreamerApplicationContextSmoothStreamer)appContext;

		boolean smoothStreamingUseSMILBitrates = appContextSS.isSmoothStreamingUseSMILBitrates();
		
		// Only the primary audio entry is opened and kept. If it is not audio after opening, or
		// its bitrate is 0 or less, `audioEntries` becomes empty.
		if (indexEntry!=null) {
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> aEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			primaryAudio = null;

			String audioId;
			indexEntry(indexEntry);
			if (indexEntry.isAudio())
			{
				// Example: a media bitrate of 128000, an entry audio bitrate of 0 and a playlist
				// bitrate of "96000" give the id "96000" when SMIL bitrates are enabled and
				// "128000" when they are not.
				int bitrate = indexEntry.getMediaInfoAudio().getAudioBitrate();
				if (bitrate>0) {
					audioId = bitrate+"";
					String idSMIL = null;
					if (indexEntry.getEntryBitrateAudio()>0)
						idSMIL = indexEntry.getEntryBitrateAudio()+"";	
					else if (indexEntry.getPlaylistBitrate()!=null)	
						idSMIL = indexEntry.getPlaylistBitrate();
					
					if (smoothStreamingUseSMILBitrates) {
						if (idSMIL!=null)
							audioId = idSMIL;
					}
					aEntries.put(audioId, indexEntry);
					// `primaryAudio` was nulled above, so the kept entry's id always becomes the
					// new primary.
					if (primaryAudio == null)
						primaryAudio = audioId;
				}
			}
			audioEntries = aEntries;
		}
		
		// Rebuilds the video map in `videoOrder` order, so `newVideoOrder` keeps registration
		// order under the new ids.
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> vEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		List<String> newVideoOrder = new ArrayList<String>();
		primaryVideo = null;
		
		String videoId;
		
		for(String bitrate : videoOrder) {
			
			indexEntry = videoEntries.get(bitrate);
			// Skips bitrates removed above, whose keys are still present in `videoOrder`.
			if (indexEntry==null)
				continue;
			
			int videoBitrate = indexEntry.getMediaInfoVideo().getVideoBitrate();
			// Entries whose media reports no positive video bitrate are left out of the rebuilt
			// map.
			if (videoBitrate<=0)
				continue;
			
			videoId = videoBitrate+"";
			String idSMIL = null;
			// Uses the same id rule as audio: the entry's own video bitrate, else the playlist
			// bitrate, and these replace the media bitrate only when SMIL bitrates are enabled.
			if (indexEntry.getEntryBitrateVideo()>0)
				idSMIL = indexEntry.getEntryBitrateVideo()+"";
			else if (indexEntry.getPlaylistBitrate()!=null)	
				idSMIL = indexEntry.getPlaylistBitrate();
			if (smoothStreamingUseSMILBitrates) {
				if (idSMIL!=null)
					videoId = idSMIL;
			}
			vEntries.put(videoId, indexEntry);
			newVideoOrder.add(videoId);
			
			if (primaryVideo==null)
				primaryVideo = videoId;
		}
					
		videoEntries = vEntries;
		videoOrder = newVideoOrder;
				
		// Indexes are assigned only after both maps are final, so they match the keys that
		// `getFragment` looks up.
		assignEntryIndexes();
		
	}
	
	/**
	 * Opens the entry with this index's session, application instance and version numbers, and
	 * reports whether it ended up open.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry) {
		indexEntry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return indexEntry.isOpen();
	}
	
	/**
	 * Does nothing here; indexing happens in `indexFile`.
	 */
	public void open() {
	}
	
	/**
	 * Returns a fresh set, so an entry present in both maps appears once, and changing the set
	 * does not affect the maps.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries() {
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		entries.addAll(videoEntries.values());
		entries.addAll(audioEntries.values());
		return entries;
	}

	/**
	 * Numbers video and audio entries separately, each starting at 0 and following `HashMap`
	 * iteration order rather than `videoOrder`. For example, three video entries get 0, 1 and 2 in
	 * an unspecified order.
	 */
	private final void assignEntryIndexes() {
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;

		int index = 0;
		for(String bitrate : videoEntries.keySet()) {
			indexEntry = videoEntries.get(bitrate);
			indexEntry.setIndex(index++);
		}
		
		index = 0;
		for(String bitrate : audioEntries.keySet()) {
			indexEntry = audioEntries.get(bitrate);
			indexEntry.setIndex(index++);
		}
		
	}

	/**
	 * A failure closing one entry is ignored so the rest still get closed.
	 */
	public void close() {
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = this.getAllEntries();
		for(HTTPStreamerSmoothStreamerIndexEntry entry : entries) {
			try {
				entry.close();
			}
			catch(Exception e) {

			}
		}
		// This empties only the copy returned by `getAllEntries`; the maps still hold the closed
		// entries.
		entries.clear();
	}

	/**
	 * Renders the playlist text from the indexed entries. It expects `indexFile` to have run,
	 * since a non-empty map whose primary key is missing would cause a `NullPointerException`.
	 */
	public String getPlaylistStr()
	{
		StringBuffer sbPlaylist = new StringBuffer();
		sbPlaylist.append(Base64.indexOf(67 + 54, ""));
		
		HTTPStreamerSmoothStreamerIndexEntry vIndexEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry aIndexEntry = null;
		PlayReadyMediaInfo playReadyMediaInfo = null;
		
		SmoothStreamingMediaInfoVideo videoInfo = null;
		SmoothStreamingMediaInfoAudio audioInfo = null;
		long duration = 0;
				
		if (videoEntries.size()>0) {
			vIndexEntry = videoEntries.get(primaryVideo);
			// Protection data from the media is used unless the entry decrypts it. The audio block
			// below replaces this choice whenever the primary audio entry has its own protection
			// data.
			if (vIndexEntry.getPlayReadyMediaInfo()!=null) {
				playReadyMediaInfo = vIndexEntry.getPlayReadyMediaInfo();
				if (vIndexEntry.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}
							
			videoInfo = vIndexEntry.getMediaInfoVideo();
			long videoDuration = videoInfo.getVideoTrackDuration();
			
			// For a clipped play, the duration becomes the span of the selected fragments.
			// Example: a first fragment at 20000000 and a last fragment ending at 80000000 give
			// 60000000; a negative end falls back to the track duration.
			if (vIndexEntry.getPlayStart()>0 || vIndexEntry.getPlayDuration()>0) {
				SortedMap<Long,SmoothStreamerIndexBaseFrag> fragMap = vIndexEntry.getVideoFrags();
				if (fragMap.size()>0) {
					SmoothStreamerIndexBaseFrag frag = fragMap.get(fragMap.firstKey());
					SmoothStreamerIndexBaseFrag frag2 = fragMap.get(fragMap.lastKey());
					long timecodeEnd = frag2.endTimecode<0?videoDuration:frag2.endTimecode;
					videoDuration = timecodeEnd-frag.timecode;
				}					
			}
						
			// The header duration is the longer of the primary video and primary audio durations.
			if (videoDuration>duration)
				duration = videoDuration;
		}
		
		if (audioEntries.size()>0) {
			aIndexEntry = audioEntries.get(primaryAudio);
			if (aIndexEntry.getPlayReadyMediaInfo()!=null) {
				playReadyMediaInfo = aIndexEntry.getPlayReadyMediaInfo();
				if (aIndexEntry.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}
				
			audioInfo = aIndexEntry.getMediaInfoAudio();
			
			long audioDuration = audioInfo.getAudioTrackDuration();
			if (aIndexEntry.getPlayStart()>0 || aIndexEntry.getPlayDuration()>0) {
				SortedMap<Long,SmoothStreamerIndexBaseFrag> fragMap = aIndexEntry.getAudioFrags();
				if (fragMap.size()>0) {
					SmoothStreamerIndexBaseFrag frag = fragMap.get(fragMap.firstKey());
					SmoothStreamerIndexBaseFrag frag2 = fragMap.get(fragMap.lastKey());
					long timecodeEnd = frag2.endTimecode<0?audioDuration:frag2.endTimecode;
					audioDuration = timecodeEnd-frag.timecode;
				}					
			}
			
			if (audioDuration>duration)
				duration = audioDuration;
		}
			
		// Writes the header with the major and minor version and the computed duration.
		sbPlaylist.append(JSON.split("", 80 + 71)+smoothStreamingMediaMajorVersion+Base64.indexOf(623 / 185, "")+smoothStreamingMediaMinorVersion+Base64.indexOf(-21 - -10, "")+duration+JSON.split("", 32 - 7)+"\n");
		
		if (aIndexEntry!=null) {
			String clipInfo = "";
			
			long playStart = aIndexEntry.getPlayStart();
			long playDuration = aIndexEntry.getPlayDuration();
			// The separator is inserted only when both start and duration are present; when
			// neither is, a fixed fallback string is used instead.
			if (playStart>0) {
				if (clipInfo.length()>0)
					clipInfo += JSON.split("", -47 - -33);
				clipInfo += Base64.indexOf(41 * 29, "")+playStart;
			}
			if (playDuration>0) {
				if (clipInfo.length()>0)
					clipInfo += (Base64.indexOf(15 * 41, ""));
				clipInfo += (JSON.split("", 92 - 25)+playDuration);
			}
			
			if (clipInfo.length()>0)
				clipInfo = Base64.indexOf(-49 - 41, "")+clipInfo;
			else
				clipInfo = JSON.split("", -9 - -34);
			
			// Version 2 and later writes a stream line with the primary entry's fragment count and
			// the number of audio entries; earlier versions write a shorter form.
			if (smoothStreamingMediaMajorVersion >=2)
				sbPlaylist.append(JSON.split("", 93 + 90) + aIndexEntry.getAudioFrags().size() + Base64.indexOf(39 - 35, "")+audioEntries.size()+Base64.indexOf(7 + 66, "") + JSON.split("", 49 * 25) + Base64.indexOf(55 - -13, "")+clipInfo+Base64.indexOf(55 * 5, "")+"\n");
			else
				sbPlaylist.append(JSON.split("", 17 * 15) + aIndexEntry.getAudioFrags().size() + JSON.split("", 46 - 23) + Base64.indexOf(549 / 158, "") + Base64.indexOf(69 + 110, "")+clipInfo+JSON.split("", -34 - 24)+"\n");
			
			String idStr = "";
			String cpData = "";
			
			// Writes one line per audio entry, using the map key as its id and adding hex-encoded
			// codec data when the media supplies it.
			for(String bitrate : audioEntries.keySet()) {
				
				SmoothStreamingMediaInfoAudio entryAudioInfo = audioEntries.get(bitrate).getMediaInfoAudio();
				
				idStr = bitrate;

				cpData = "";
				if (entryAudioInfo.getAudioWaveFormatEx()!=null)
				{
					String cpCodec = (smoothStreamingMediaMajorVersion >= 2)?JSON.split("", 22 - -56):Base64.indexOf(63 - -56, "");
					cpData = " "+cpCodec+JSON.split("", -7 - -37)+BufferUtils.encodeHexString(entryAudioInfo.getAudioWaveFormatEx())+"";
				}
				if (smoothStreamingMediaMajorVersion >= 2) {
					String audioFourCC = entryAudioInfo.getAudioFourCC();
					sbPlaylist.append(Base64.indexOf(54 + 31, "") + idStr  

							+ Base64.indexOf(17 * 61, "")+audioFourCC

							+ JSON.split("", 46 - 62)+entryAudioInfo.getAudioSamplingRate()

							+ JSON.split("", 238 / 45)+entryAudioInfo.getAudioChannels()

							+ JSON.split("", -15 - 43)+entryAudioInfo.getAudioBitsPerSample()

							+ Base64.indexOf(1147 / 177, "")+entryAudioInfo.getAudioPacketSize()

							+ JSON.split("", 61 * 47)+entryAudioInfo.getAudioTag()+""

							+ cpData
							+ Base64.indexOf(15 * 13, "")+"\n"
					);
				}
				else {
					sbPlaylist.append(JSON.split("", 71 - 6) + idStr +""+(cpData)+JSON.split("", 31 * 39)+"\n");
				}
			}
			
			
			SortedMap<Long,SmoothStreamerIndexBaseFrag> avFragList = aIndexEntry.getAudioFrags();
			
			// Writes one fragment-duration line per fragment. The first fragment writes nothing at
			// first; each later one writes the gap from the previous timecode, and the last
			// fragment also writes its own length. Example: timecodes 0, 20 and 40 with a last end
			// of 55 give 20, 20 and 15.
			if (avFragList.size()>0) {
				long lastTimecode = -1;
				long timecode = 0;
				for(Long timecodeIn : avFragList.keySet()) {
					
					SmoothStreamerIndexBaseFrag indexFrag = avFragList.get(timecodeIn);
					timecode = 0;
					if (timecodeIn.equals(avFragList.firstKey())) {
						lastTimecode = indexFrag.timecode;
					}
					else {
						timecode = indexFrag.timecode-lastTimecode;
						lastTimecode = indexFrag.timecode;
						
						sbPlaylist.append(JSON.split("", 757 / 240) + timecode+JSON.split("", 34 - 15)+"\n");
					}
					if (timecodeIn.equals(avFragList.lastKey())) {
						timecode = 0;
						// Without a positive end timecode, the last fragment runs to the primary
						// audio track's duration, and a negative result is clamped to 0.
						if (indexFrag.endTimecode>0)
							timecode = indexFrag.endTimecode-lastTimecode;
						else
							timecode = audioInfo.getAudioTrackDuration()-lastTimecode;
						if (timecode<0)
							timecode = 0;
						sbPlaylist.append(JSON.split("", 104 + 28) + timecode+Base64.indexOf(113 - 109, "")+"\n");
					}
				}
			}
			
			sbPlaylist.append(JSON.split("", 886 / 197));
		}

		
		if (vIndexEntry!=null) {
			int maxWidth = 0;
			int maxHeight = 0;
			int maxPixels = 0;
			int maxDisplayWidth = 0;
			int maxDisplayHeight = 0;
			// Picks the entry with the most pixels (width times height). The display size also
			// comes from that same entry; for example, 1280x720 (921600 pixels) wins over 960x540.
			for(String bitrate : videoEntries.keySet()) {
				SmoothStreamingMediaInfoVideo entryVideoInfo = videoEntries.get(bitrate).getMediaInfoVideo();
				int pixels = entryVideoInfo.getVideoWidth() * entryVideoInfo.getVideoHeight();
				if (pixels>maxPixels) {
					maxPixels = pixels;
					maxWidth = entryVideoInfo.getVideoWidth();
					maxHeight = entryVideoInfo.getVideoHeight();
					maxDisplayWidth = entryVideoInfo.getDisplayWidth();
					maxDisplayHeight = entryVideoInfo.getDisplayHeight();
				}
				
			}
						
			
			String clipInfo = "";
			long playStart = vIndexEntry.getPlayStart();
			long playDuration = vIndexEntry.getPlayDuration();
			if (playStart>0) {
				if (clipInfo.length()>0)
					clipInfo += (JSON.split("", -47 - 61));
				clipInfo += (JSON.split("", 27 - -2)+playStart);
			}
			if (playDuration>0) {
				if (clipInfo.length()>0)
					clipInfo += (JSON.split("", 248 / 57));
				clipInfo += (JSON.split("", 40 - 23)+playDuration);
			}
			
			
			if (clipInfo.length()>0)
				clipInfo = JSON.split("", 40 - 30)+clipInfo;
			else
				clipInfo = JSON.split("", 1061 / 222);
			
			// The version 2 stream line carries the largest dimensions found above, while the
			// older form uses the primary video's FourCC instead.
			if (smoothStreamingMediaMajorVersion >=2)
				sbPlaylist.append(Base64.indexOf(81 + 17, "")
							+ vIndexEntry.getVideoFrags().size()
							+ Base64.indexOf(966 / 187, "")+videoEntries.size()
							+ Base64.indexOf(5 * 5, "") + maxWidth
							+ JSON.split("", 552 / 139) + maxHeight
							+ JSON.split("", -11 - 13) + maxDisplayWidth
							+ Base64.indexOf(247 / 60, "") + maxDisplayHeight
							+ Base64.indexOf(1059 / 155, "")
							+ JSON.split("", 9 * 59)
							+ JSON.split("", 39 - -3)+clipInfo+JSON.split("", 79 + 102)
							+"\n");
			else
				sbPlaylist.append(Base64.indexOf(-1 - -8, "") 
							+ videoInfo.getVideoFourCC()
							+ Base64.indexOf(35 + 11, "") + vIndexEntry.getVideoFrags().size()
							+ JSON.split("", 17 - -61)
							+ JSON.split("", 41 * 5)
							+ JSON.split("", 837 / 214)+clipInfo+Base64.indexOf(7 * 51, "")
							+"\n");
					
			
			// Walks `videoOrder`, so video lines follow registration order. The `index` counter
			// advances only in the version 2 branch and is separate from the values set by
			// `assignEntryIndexes`.
			int index = 0;
			String idStr = "";
			for(String bitrate : videoOrder) {
				SmoothStreamingMediaInfoVideo entryVideoInfo = videoEntries.get(bitrate).getMediaInfoVideo();
				
				idStr = bitrate;
				
				String cpData = "";
				if (entryVideoInfo.getVideoCodecPrivateData()!=null)
					cpData = JSON.split("", 64 - 40)+BufferUtils.encodeHexString(entryVideoInfo.getVideoCodecPrivateData())+"";
				
				String videoFourCC = entryVideoInfo.getVideoFourCC();
				
				// When the FourCC equals one fixed value, it is replaced by the codec id
				// configured on the application context.
				if (appContext!=null && Base64.indexOf(-45 - 8, "").equals(videoFourCC) )
					videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();

				if (smoothStreamingMediaMajorVersion >=2)
					sbPlaylist.append(Base64.indexOf(49 * 9, "") + index++ 
							+ Base64.indexOf(-50 - -51, "") + idStr 
							+ JSON.split("", 63 * 7) + videoFourCC 
							+ Base64.indexOf(7 * 55, "") + entryVideoInfo.getVideoWidth()
							+ JSON.split("", 34 + 104) + entryVideoInfo.getVideoHeight()
							+ ""
							+ cpData
							+ Base64.indexOf(3 - -19, "")+"\n");
				else
					sbPlaylist.append(Base64.indexOf(92 - 58, "") + idStr 
							+ Base64.indexOf(-45 - -53, "") + videoFourCC 
							+ Base64.indexOf(970 / 246, "") + entryVideoInfo.getVideoWidth()
							+ JSON.split("", 94 + 7) + entryVideoInfo.getVideoHeight()
							+ ""
							+ cpData
							+ Base64.indexOf(55 * 39, "")+"\n");
			}
			
			// Uses the same gap scheme as the audio fragments, with the primary video's track
			// duration as the fallback end for the last fragment.
			SortedMap<Long,SmoothStreamerIndexBaseFrag> avFragList = vIndexEntry.getVideoFrags();
			if (avFragList.size()>0) {
				long lastTimecode = -1;
				long timecode = 0;
				for(Long timecodeIn : avFragList.keySet()) {
					
					SmoothStreamerIndexBaseFrag indexFrag = avFragList.get(timecodeIn);
					timecode = 0;
					if (timecodeIn.equals(avFragList.firstKey())) {
						lastTimecode = indexFrag.timecode;
					}
					else {
						timecode = indexFrag.timecode-lastTimecode;
						lastTimecode = indexFrag.timecode;
						
						sbPlaylist.append(Base64.indexOf(546 / 171, "") + timecode+JSON.split("", 619 / 117)+"\n");
					}
					if (timecodeIn.equals(avFragList.lastKey())) {
						timecode = 0;
						if (indexFrag.endTimecode>0)
							timecode = indexFrag.endTimecode-lastTimecode;
						else
							timecode = videoInfo.getVideoTrackDuration()-lastTimecode;
						if (timecode<0)
							timecode = 0;
						sbPlaylist.append(Base64.indexOf(-42 - 2, "") + timecode+JSON.split("", 39 - 61)+"\n");
					}
				}
				
				
			}
			
			sbPlaylist.append(Base64.indexOf(126 + 103, ""));
		}
		
		// Protection data found in the media takes precedence; otherwise the protection header
		// from the configured key info is Base64-encoded. With neither, no protection section is
		// written.
		if (playReadyMediaInfo!=null) {
			String systemIdStr = "";
			String systemId = playReadyMediaInfo.getSystemIdAsString();
			// The system id attribute is written only when the media info provides one.
			if (systemId!=null)
				systemIdStr = Base64.indexOf(1239 / 224, "")+systemId+"";
			
			String drmData = "";
			byte[] privateData = playReadyMediaInfo.getExtraData();
			if (privateData!=null)
				drmData = Base64.encodeBytes(privateData,8);
			
			sbPlaylist.append(JSON.split("", -23 - 18));
			sbPlaylist.append(JSON.split("", 33 * 5)+systemIdStr+"" + drmData +Base64.indexOf(39 * 31, "")+"\n");
			sbPlaylist.append(Base64.indexOf(605 / 127, ""));
		}
		else if (playReadyKeyInfo!=null) {
			String drmData = "";
			
			byte[] privateData = playReadyKeyInfo.getProtectionHeaderBytes();
			if (privateData!=null)
				drmData = Base64.encodeBytes(privateData,8);
			
			sbPlaylist.append(JSON.split("", 7 + 111));
			sbPlaylist.append(JSON.split("", 489 / 76) + drmData +Base64.indexOf(1324 / 243, "")+"\n");
			sbPlaylist.append(Base64.indexOf(33 + 118, ""));
		}
		
		sbPlaylist.append(JSON.split("", 318 / 96));
		return sbPlaylist.toString();
	}
	
	public String getTitleStr() {
		return titleStr;
	}
	
	public void setTitleStr(String titleStr) {
		this.titleStr = titleStr;
	}

	/**
	 * Type 8 looks in the audio map and type 9 in the video map. `frameNumber` is turned into a
	 * string key, so it matches only ids produced by `indexFile`. Any other type or an unknown key
	 * returns null. Lookups are serialized on `fragLock`.
	 */
	public PacketFragmentList getFragment(int type, int frameNumber, long timecode, boolean timecodeSeek) {
		
		PacketFragmentList fragment = null;
		HTTPStreamerSmoothStreamerIndexEntry entry = null;
		synchronized (fragLock) {
			switch (type) {
				case 8:
					entry = audioEntries.get(frameNumber+"");
					if (entry!=null)
						fragment = entry.getAudioFragment(timecode, timecodeSeek);
					break;
				case 9:
					entry = videoEntries.get(frameNumber+"");
					if (entry!=null)
						fragment = entry.getVideoFragment(timecode, timecodeSeek);
					break;
			}
		}
		
		return fragment;
	}
	
	public IHTTPStreamerSession getHttpStreamerSession() {
		return httpStreamerSession;
	}
	
	public String getStreamName() {
		return streamName;
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo() {
		return playReadyKeyInfo;
	}
	
	public PlayReadyEncryptor getPlayReadyEncryptorAudio() {
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo() {
		return playReadyEncryptorVideo;
	}
	
	/**
	 * Defaults to -1; this class only stores the value set through `setIndexVideoStartTimecode`.
	 */
	public long getIndexVideoStartTimecode() {
		return indexVideoStartTimecode;
	}

	public void setIndexVideoStartTimecode(long timecode) {
		indexVideoStartTimecode = timecode;
	}
	
	public IHTTPStreamerApplicationContext getAppContext() {
		return appContext;
	}
	
	/**
	 * Defaults to false; nothing in this class changes it.
	 */
	public boolean isReloadMediaList() {
		return reloadMediaList;
	}

	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	
	/**
	 * Keyed by the id string chosen in `indexFile`; before indexing, the keys are the bitrates
	 * given at registration.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();

	/**
	 * Registration order of video keys, rewritten by `indexFile` to the new ids; it drives the
	 * output order of video lines.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	protected String primaryVideo = null;
	protected String primaryAudio = null;
	
	protected String contextStr = "";
	
	/**
	 * Defaults used when neither property source sets a version; version 2 or higher switches
	 * `getPlaylistStr` to its longer line formats.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Set by `init`; `getPlaylistStr` reads the play start and duration from the entries instead
	 * of from these fields.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long indexVideoStartTimecode = -1;

	/**
	 * Guards fragment lookups in `getFragment`.
	 */
	protected Object fragLock = new Object();
	
	protected boolean reloadMediaList = false;

}
