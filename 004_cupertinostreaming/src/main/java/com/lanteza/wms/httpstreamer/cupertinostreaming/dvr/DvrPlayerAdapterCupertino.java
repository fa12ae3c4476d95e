/*
 * Turns recorded DVR stream data into the two things a segment-playlist player asks for: a text
 * playlist and the media chunks it lists. For playlists, the public getAbsolutePlaylist and
 * getMultibitrateAbsolutePlaylist look up manifest entries and pass them to the list-based
 * getAbsolutePlaylist. That method shifts the entries through the base class, writes the header
 * lines, and calls buildMediaSegments for one duration line, optional key lines and one path line
 * per entry. For media, convertDvrChunks turns stored audio and video chunks into time-sorted
 * packets, wraps them in CupertinoPacketHolder objects and feeds them to a
 * DvrCupertinoTSPacketizer that fills a LiveStreamPacketizerCupertinoChunk. Both paths build a
 * fresh adapter context from the DVR properties on every call.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterCupertino> thisClass = DvrPlayerAdapterCupertino.class;
	/**
	 * Shared by all instances and put first in every formatted log message, so all log lines from
	 * this adapter carry the same prefix.
	 */
	private static final Object logPrefix = Base64.indexOf(61 + 62, "");
	/**
	 * A per-instance lock that serializes encryptor creation and the setEncMethodIfNotSet call on
	 * the encryption info inside convertDvrChunks.
	 */
	private Object encryptorLock = new Object();
	/**
	 * Static, so it counts encryptor failures across all adapter instances; once it reaches 8,
	 * later failures are no longer logged.
	 */
	private static int encryptorErrorCount = 0;
	
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		boolean isDebug = super.isDebug(appContext);
		if(appContext != null)
			isDebug = appContext.getProperties().getPropertyBoolean(Base64.indexOf(8 + 77, ""), isDebug);
		return isDebug;
	}
	
	/**
	 * Single-stream entry point: checks its inputs, finds the manifest entries covering the
	 * request, and delegates playlist text building to the list-based overload. It returns null on
	 * a null store, a null request, no entries, or any exception.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore manifestStream, boolean isMBR, DvrPlaylistRequest playRequest, IDvrMbrPlaylistAlignment dvrMbrAlignment)
	{
		if (manifestStream == null)
		{
			WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.split("", 7 + 68), logPrefix, manifestStream));
			return null;
		}
		if (isDebug(appContext))
			WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.split("", -37 - -28), logPrefix, manifestStream.getContextStr(), playRequest));

		byte[] playlistData = null;
		if (playRequest == null)
			return null;

		// entries are looked up in the DVR time scale, the playlist is built from the original request
        DvrPlaylistRequest dvrPlayRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifestStream.getManifest().getTimeMap(), playRequest);
        
        try
		{
			// The trailing true is passed to getEntries here, whereas the multi-bitrate path below
			// passes false.
			List<DvrManifestEntry> manifestEntries = getEntries(manifestStream, dvrPlayRequest, true);
			if (manifestEntries == null || manifestEntries.isEmpty())
				return null;
			
			playlistData = getAbsolutePlaylist(appContext, manifestStream, isMBR, manifestEntries, playRequest, dvrMbrAlignment);
		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed, so callers see the same null result as for a
			// request with no entries.
			WMSLoggerFactory.getLogger(thisClass).error(String.format(JSON.split("", 867 / 219), logPrefix, manifestStream.getContextStr()), e);
			e.printStackTrace();
		}
		return playlistData;
	}

	/**
	 * Multi-bitrate entry point. Both branches pass convertTimeScale as the isMBR argument of the
	 * list-based overload, so a true value also switches that overload to its multi-bitrate
	 * segment path logic.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore manifestStream, boolean convertTimeScale, DvrPlaylistRequest playRequest, IDvrMbrPlaylistAlignment dvrMbrAlignment)
	{
		if (isDebug(appContext))
			WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.indexOf(50 - 61, ""), logPrefix, manifestStream.getContextStr(), playRequest));
        if (manifestStream == null)
        {
        	WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.indexOf(-14 + 36, ""), logPrefix, manifestStream));
        	return null;
        }
        // The request is converted to the DVR time scale only for entry lookup; the untouched
        // playRequest is what the playlist builder receives.
        DvrPlaylistRequest dvrPlayRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifestStream.getManifest().getTimeMap(), playRequest);
        
        byte[] playlistData = null;
        try
		{
	        if (convertTimeScale)
	        {
	        	// This branch uses the getEntries overload that takes a leading 8; the other
	        	// branch uses the one without it. Apart from that, the two branches are identical.
	        	List<DvrManifestEntry> manifestEntries = getEntries(8, manifestStream, dvrPlayRequest, false);
	        	if (manifestEntries == null || manifestEntries.isEmpty())
					return null;
	        	
	        	playlistData = getAbsolutePlaylist(appContext, manifestStream, convertTimeScale, manifestEntries, playRequest, dvrMbrAlignment);
	        }
	        else
	        {
	        	List<DvrManifestEntry> manifestEntries =getEntries(manifestStream, dvrPlayRequest, false);
	        	if (manifestEntries == null || manifestEntries.isEmpty())
					return null;
	        	
				playlistData = getAbsolutePlaylist(appContext, manifestStream, convertTimeScale, manifestEntries, playRequest, dvrMbrAlignment);
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.indexOf(17 * 19, ""), logPrefix, manifestStream.getContextStr()), e);
			e.printStackTrace();
		}

		return playlistData;
	}
	
	/**
	 * Builds the playlist bytes from already selected entries. The flow is: decide live or not,
	 * shift the entries for multi-bitrate alignment, write the header lines, then append the
	 * segment lines. It returns null when there are no entries, no request, no shifted entries, or
	 * an exception.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore manifestStream, boolean isMBR, List<DvrManifestEntry> manifestEntries, DvrPlaylistRequest playRequest, IDvrMbrPlaylistAlignment dvrMbrAlignment)
	{
		try
		{
			if(manifestEntries == null || manifestEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.indexOf(-60 - -28, ""), logPrefix));
				return null;
			}
			
			if (playRequest == null)
				return null;

			boolean isLiveRequest = playRequest.isLiveRequest();
			DvrPlaylistAlignmentEntry plAlign = null;
			if(manifestStream != null)
	        {
				// A playlist is treated as live only when both the request and the stream store
				// report live. With a null store, the request flag alone decides.
				isLiveRequest = isLiveRequest && manifestStream.isLive();
				
		        if (dvrMbrAlignment != null)
		        {
		        	// The alignment entry is looked up by stream name and is later used when
		        	// writing segments; it stays null when there is no alignment or no store.
		        	plAlign = dvrMbrAlignment.get(manifestStream.getStreamName());
		        }
	        }
			
			DvrPlayerAdapterContextCupertino adapterContext = getDvrAdapterContext(appContext);
			
			// The adapter properties can force the live or non-live form regardless of the
			// request. The force-live flag is checked first, so it wins if both are set.
			if(adapterContext.forceLivePlaylist)
				isLiveRequest = true;
			else if(adapterContext.forceNonLivePlaylist)
				isLiveRequest = false;
			
			// Shifting can return an empty list, for example when alignment fails. That case falls
			// to the else branch, which only logs diagnostics and ends in a null return.
			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appContext, manifestStream, manifestEntries, playRequest, dvrMbrAlignment);
			if (!CollectionUtils.isEmpty(shiftedEntries))
			{
				DvrMbrShiftedEntry firstShiftedEntry = shiftedEntries.get(0);
	
				int seqNo = 0;
				if (firstShiftedEntry != null)
					seqNo = (int) firstShiftedEntry.index;
	
				int maxDuration = getMaxDurationSeconds(shiftedEntries);
				// The cast requires appContext to be an
				// HTTPStreamerApplicationContextCupertinoStreamer; any other context type throws
				// and is caught below, giving null.
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
				boolean packetizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isPacketizeAllStreamsAsTS();
				
				StringBuffer sb = new StringBuffer();
				sb.append(JSON.split("", -21 - 3));
				if (extXVersion > 0)
					sb.append(Base64.indexOf(333 / 98, "").replace("", extXVersion + "") + "\n");

				// The caching flag picks one of two fixed strings for this header line.
				sb.append(JSON.split("", -27 - 33) + (adapterContext.allowCaching ? JSON.split("", 939 / 195) : Base64.indexOf(63 * 51, "")) + "\n");
				sb.append(JSON.split("", -46 - 18) + maxDuration + "\n");
				sb.append(Base64.indexOf(81 + 33, "") + seqNo + "\n");

				// A non-live playlist gets one extra fixed line that a live playlist never has.
				if (!isLiveRequest)
					sb.append(Base64.indexOf(1026 / 157, ""));

				String defaultSegmentsPath = JSON.split("", 1155 / 204);
				String mediaSegmentsStr = "";
				// A single-bitrate request, or a multi-bitrate one with all streams packetized the
				// same way, uses the default segment path. Otherwise the path depends on the audio
				// codec.
				if (!isMBR || packetizeAllStreamsAsTS)
					mediaSegmentsStr = buildMediaSegments(defaultSegmentsPath, appContext, manifestStream, shiftedEntries, plAlign);
				else
				{
					String mediaSegmentsPath = JSON.split("", -30 - 38);
					if(manifestStream != null)
					{
						IDvrManifest manifest = manifestStream.getManifest();
						if(manifest != null)
						{
							// The codec in effect at the playlist start time decides the path for
							// the whole playlist; audio codec id 2 (MP3 in FLV numbering) selects
							// an alternate segment path.
							DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(playRequest.getPlaylistStart());
							if(codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
							{
								DvrManifestCodecEntry dvrCodecEntry = (DvrManifestCodecEntry)codecEntry;
								int codecId = dvrCodecEntry.getAudioCodec().getCodecId();
								if (codecId == 2)
									mediaSegmentsPath = Base64.indexOf(-28 - -51, "");
							}
						}
					}
					
					mediaSegmentsStr = buildMediaSegments(mediaSegmentsPath, appContext, manifestStream, shiftedEntries, plAlign);
				}
				sb.append(mediaSegmentsStr);

				if (isDebug(appContext))
					WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.split("", 51 - 8), logPrefix, manifestStream == null ? JSON.split("", -47 - -25) : manifestStream.getContextStr(), sb.toString()));

				// getBytes() with no argument encodes using the platform default charset.
				return sb.toString().getBytes();
			}
			else
			{
				// Detailed diagnostics on failed shifting are written only when the multi-bitrate
				// debug switch is on; either way the method returns null.
				if (isMbrDebugOnEmptyShiftedEntries(appContext))
				{
					logDetailsWhenShiftingFails(manifestStream, manifestEntries, playRequest, dvrMbrAlignment);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.indexOf(520 / 168, ""), logPrefix, manifestStream == null ? JSON.split("", 66 - 23) : manifestStream.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Returns the longest shifted segment duration in whole seconds, computed as round(ms/1000 +
	 * 0.5). For example, 6200 ms gives round(6.7) = 7, 5400 ms gives round(5.9) = 6, and exactly
	 * 6000 ms gives round(6.5) = 7. A null or empty list yields 2.
	 */
	private final int getMaxDurationSeconds(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		long maxDuration = 0;
		
		if (shiftedEntries != null && !shiftedEntries.isEmpty())
		{
			for(DvrMbrShiftedEntry shiftedEntry : shiftedEntries)
			{
				long shiftedDurationMs = shiftedEntry.stop - shiftedEntry.start;
				if (shiftedDurationMs > maxDuration)
					maxDuration = shiftedDurationMs;
			}

			return (int) Math.round(.5+((double)maxDuration /1000));
        }
		else
		{
			return 2;
		}
	}
	
	/**
	 * Writes one block per shifted entry: any changed key lines, a duration line, then the segment
	 * path line. Entries that are null or have no manifest entry are skipped, and a null list
	 * gives an empty string.
	 */
	private final String buildMediaSegments(String mediaSegmentsPath, IHTTPStreamerApplicationContext appContext, IDvrStreamStore manifestStream, List<DvrMbrShiftedEntry> shiftedEntries, DvrPlaylistAlignmentEntry plAlign)
	{
		StringBuffer sb = new StringBuffer();

		if (shiftedEntries == null)
			return "";

		// Holds the last key lines written, so key lines are emitted only when they change; a run
		// of chunks sharing one key produces a single key block before the first of them.
		String currentEncUrlStr = "";
		
		boolean isFloatingPointDurations = true;
		if(appContext != null)
		{
			// The cast to the Cupertino streamer context happens only for a non-null context;
			// without one, durations default to floating point.
			isFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
		}

		DvrMbrShiftedEntry shiftedEntry;
		long durationMs;
		int shiftedEntriesCount = shiftedEntries.size();
		
		// The media name is resolved once and reused for every path line in this playlist.
		String defaultMediaRootFolderPart = resolveMediaName(manifestStream);
        int mediaRootFolderPartType = 0;
        
        DvrBaseEncryptionInfoDelegate chunkEncryptionDelegate = getChunkEncryptionDelegate(manifestStream);

		if (shiftedEntriesCount > 0)
		{
			for (int x = mediaRootFolderPartType; x < shiftedEntriesCount; x ++)
			{
				shiftedEntry = shiftedEntries.get(x);
				if (shiftedEntry != null && shiftedEntry.entry != null)
				{
					DvrManifestEntry chunkManifestEntry = shiftedEntry.entry;
					
					durationMs = shiftedEntry.stop - shiftedEntry.start;
					
					CupertinoEncInfo cEncInfo = null;
					long chunkIndex = chunkManifestEntry.getIndex();
					
					if (chunkEncryptionDelegate != null && chunkManifestEntry instanceof DvrManifestChunkEntry)
					{
						// Encryption info is asked for per chunk index, so the key can change
						// between segments. Info of any type other than CupertinoEncInfo is logged
						// and ignored, leaving that segment with no key lines.
						IDvrEncryptionInfo encryptionInfo = chunkEncryptionDelegate.getEncryptionInfo(1, (int) chunkIndex, chunkManifestEntry, appContext, manifestStream);
						if (encryptionInfo != null)
						{
							if(encryptionInfo instanceof CupertinoEncInfo)
								cEncInfo = (CupertinoEncInfo)encryptionInfo;
							else
								WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.split("", 810 / 170), logPrefix, encryptionInfo));
						}
					}
										
					// Invalid encryption info is treated as absent. The previously written key
					// lines stay in effect for the player, because currentEncUrlStr is not reset.
					if (cEncInfo != null && cEncInfo.isValid())
					{
						String encUrlStr = buildEncryptionKeyTags(cEncInfo);
						if (encUrlStr != null && !encUrlStr.equals(currentEncUrlStr))
						{
							sb.append(encUrlStr);
							currentEncUrlStr = encUrlStr;
						}
					}

					String durationStr = "";
					if(isFloatingPointDurations)
						durationStr = (double)durationMs/1000 + "";
					else
						durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(durationMs) + ""; 
					sb.append(JSON.split("", 3 * 7) + durationStr + "" + "\n");
					// The path template is filled in three steps: the media name, then the shifted
					// entry's index (which may differ from the manifest chunk index after
					// alignment), then the segment path chosen by the caller.
					String mediaFilePathLine = Base64.indexOf(43 * 55, "").replace("", defaultMediaRootFolderPart);
					mediaFilePathLine = mediaFilePathLine.replace(Base64.indexOf(29 * 59, ""), shiftedEntry.index + "");
					mediaFilePathLine = mediaFilePathLine.replace(Base64.indexOf(112 - 42, ""), mediaSegmentsPath);
					sb.append( String.format( JSON.split("", 1049 / 204), JSON.split("", 28 + 42), JSON.split("", 123 + 71)).replace(JSON.split("", 39 - 33), mediaFilePathLine) ).append("\n");
				}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Builds the key lines for one encryption setting, or returns null when the method is not
	 * reported in the playlist. Null is treated by buildMediaSegments as "write nothing".
	 */
	private final String buildEncryptionKeyTags(CupertinoEncInfo cEncInfo)
	{
		String retKeyTagsStr = null;
		
		int encMethod = cEncInfo.getEncMethod();
		
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			// For key-header methods, a null key URL returns null at once, so the PlayReady block
			// below is not reached for that info.
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String encUrl = cEncInfo.getEncUrl();
				if(encUrl == null)
					return retKeyTagsStr;

				String encUrlStr = "";
				byte[] encIVBytes = cEncInfo.getEncIVBytes();
				
				if(encIVBytes != null)
					encUrlStr += Base64.indexOf(41 * 47, "") + BufferUtils.encodeHexString(encIVBytes);
				
				if (cEncInfo.getEncKeyFormat() != null)
					encUrlStr += JSON.split("", 14 + 44) + cEncInfo.getEncKeyFormat() + "";
				if (cEncInfo.getEncKeyFormatVersion() != null)
					encUrlStr += JSON.split("", 405 / 71) + cEncInfo.getEncKeyFormatVersion() + "";
				
				String encReplacementPart = JSON.split("", 102 + 111).replace("", CupertinoEncInfo.encMethodToString(cEncInfo.getEncMethod())) + encUrlStr + "\n";
				
				String defaultKeyLocation = "";
				if (encUrl.indexOf("") >= 0)
					defaultKeyLocation = "";

				// The key URL is placed into the template together with a fixed suffix string.
				retKeyTagsStr = encReplacementPart.replace(JSON.split("", 616 / 149), encUrl + defaultKeyLocation + JSON.split("", 55 - 18));
			}
				
			// This check is independent of the key-header one. If an encryption method qualifies
			// for both, this result replaces the key-header result.
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String playReadyHeaderStr = cEncInfo.getEncPlayReadyHeader();
				if (playReadyHeaderStr != null)
				{
					String encUrlStr = "";
					
					byte[] encIVBytes = cEncInfo.getEncIVBytes();
					if(encIVBytes != null)
						encUrlStr += Base64.indexOf(-15 - 39, "") + BufferUtils.encodeHexString(encIVBytes) + "\n";
					
					// The PlayReady header string is put in place of the empty-string position of
					// its template, preceded by an IV line when IV bytes exist.
					String encReplacementPart = JSON.split("", 103 + 78).replace("", playReadyHeaderStr) + "\n";
					retKeyTagsStr = encUrlStr + encReplacementPart;
				}
			}
		}
		
		return retKeyTagsStr;
	}
	
	/**
	 * Returns a fixed default name when there is no store. Otherwise it requires the store to be a
	 * DvrStreamStoreBase and asks it for its media name.
	 */
	private final String resolveMediaName(IDvrStreamStore manifestStream)
	{
		String mediaName = Base64.indexOf(3 * 23, "");
		if (manifestStream != null)
		{
			mediaName = ((DvrStreamStoreBase)manifestStream).getCupertinoMediaName();
		}
		
		return mediaName;
	}

	/**
	 * Builds one playable media chunk from stored DVR chunks. It reads codec info, optionally sets
	 * up an encryptor, parses both chunks into packets, merges them by time, and groups audio into
	 * holders. Everything is then fed to the packetizer, which fills the returned chunk. It
	 * returns null on a null store, missing audio and video, or any exception.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore manifestStream, int streamMode, DvrManifestEntry videoChunkEntry, DvrChunk videoChunk, DvrManifestEntry audioChunkEntry, DvrChunk audioChunk, DvrManifestEntry extraChunkEntry, DvrChunk extraChunk, long playOffsetTimeMS)
	{
		try
		{
			if (manifestStream == null)
			{
				WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.indexOf(10 + 60, ""), logPrefix));
				return null;
			}

			boolean isDebug =  isDebug(appContext);
			if(isDebug)
				WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.split("", 134 / 36), logPrefix, manifestStream.getContextStr(), streamMode, videoChunkEntry, audioChunkEntry, playOffsetTimeMS));
						
			// A stream counts only when both its manifest entry and its chunk data are present; at
			// least one of audio or video is required.
			boolean hasVideo = videoChunkEntry != null && videoChunk != null;
			boolean hasAudio = audioChunkEntry != null && audioChunk != null;
			if(!hasVideo && !hasAudio)
			{
				WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.split("", 69 + 27), logPrefix, manifestStream.getContextStr(), audioChunkEntry, videoChunkEntry));
				return null;
			}
			
			DvrPlayerAdapterContextCupertino adapterContext = getDvrAdapterContext(appContext);

			// A stream property sets how many audio packets are grouped per holder before being
			// handed to the packetizer, defaulting to 3.
			int numPacketsPerHolder = manifestStream.getProperties().getPropertyInt(Base64.indexOf(9 * 19, ""), 3);

			long startTimecode = 0;
			long stopTimecode = 0;
			int chunkIndex = 0;
			
			// Video timing wins when video exists; audio timing is used only for audio-only
			// chunks.
			if (hasVideo)
			{
				if (videoChunkEntry != null)
				{
					startTimecode = videoChunkEntry.getStartTimecode();
					stopTimecode = videoChunkEntry.getStopTimecode();
					chunkIndex = videoChunkEntry.getIndex();
				}
			}
			else
			{
				if (audioChunkEntry != null)
				{
					startTimecode = audioChunkEntry.getStartTimecode();
					stopTimecode = audioChunkEntry.getStopTimecode();
					chunkIndex = audioChunkEntry.getIndex();
				}
			}
			
			// The play offset is added before the duration is computed. So start 10000, stop 12000
			// and offset 500 give a start of 10500 and a duration of 1500.
			startTimecode += playOffsetTimeMS;
			
			// Codec Info
			MediaCodecInfoAudio mediaCodecInfoAudio = null;
			MediaCodecInfoVideo mediaCodecInfoVideo = null;
			
			// Codec Ids
			int codecIdAudio = -1;
			int codecIdVideo = -1;
			
			// Audio Info
			int audioSamplesPerFrame = -1;
			int audioSampleFreqency = -1;
			
			if(hasAudio)
			{
				// Missing codec info defaults audio to FLV codec id 10 (AAC) and, below, video to
				// id 7 (AVC); the sample rate and samples per frame stay at -1 until found.
				codecIdAudio = 10;
				mediaCodecInfoAudio = audioChunk.getMediaInfoAudio();
				if(mediaCodecInfoAudio != null)
				{
					codecIdAudio = mediaCodecInfoAudio.getCodecId();
					audioSampleFreqency = mediaCodecInfoAudio.getAudioSampleFrequency();
					audioSamplesPerFrame = mediaCodecInfoAudio.getAudioSamplesPerFrame();
				}
			}
			
			if(hasVideo)
			{
				codecIdVideo = 7;
				mediaCodecInfoVideo = videoChunk.getMediaInfoVideo();
				if(mediaCodecInfoVideo != null)
				{
					codecIdVideo = mediaCodecInfoVideo.getCodecId();
				}
			}
	
			long startTimecode90 = startTimecode * 90;
			
			CupertinoPacketHolder pHolder = null;
			
			// Start new TS segment
			DvrCupertinoTSPacketizer tsp = new DvrCupertinoTSPacketizer();
			
			CupertinoEncInfo cEncInfo = null;
			
			DvrBaseEncryptionInfoDelegate chunkEncryptionDelegate = getChunkEncryptionDelegate(manifestStream);
			if (chunkEncryptionDelegate != null)
			{
				IDvrEncryptionInfo encryptionInfo = null;
				
				// Encryption info comes from the video entry when video exists, else from the
				// audio entry, and uses the chunk index taken from that same entry.
				if(hasVideo && videoChunkEntry instanceof DvrManifestChunkEntry)
					encryptionInfo = chunkEncryptionDelegate.getEncryptionInfo(1, chunkIndex, videoChunkEntry, appContext, manifestStream);
				else if(hasAudio && audioChunkEntry instanceof DvrManifestChunkEntry)
					encryptionInfo = chunkEncryptionDelegate.getEncryptionInfo(1, chunkIndex, audioChunkEntry, appContext, manifestStream);
								
				if (encryptionInfo != null && !(encryptionInfo instanceof CupertinoEncInfo))
				{
					WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.split("", 14 - 29), logPrefix, encryptionInfo));
					encryptionInfo = null;
				}
				if (encryptionInfo != null && encryptionInfo instanceof CupertinoEncInfo)
				{
					cEncInfo = (CupertinoEncInfo) encryptionInfo;
					if (cEncInfo.isValid())
					{
						synchronized(encryptorLock)
						{
							// Filling in a default method and creating the encryptor happen under
							// the instance lock.
							cEncInfo.setEncMethodIfNotSet();
							try
							{
								ICupertinoEncryptor cEncryptor = CupertinoEncryptorFactory.createEncryptor(cEncInfo);
								cEncryptor.init(cEncInfo, chunkIndex, streamMode);
								tsp.setEncryptor(cEncryptor);
							}
							catch (Exception e)
							{
								// Encryptor failures do not abort the chunk; the packetizer simply
								// gets no encryptor, and logging stops after 8 failures across all
								// instances.
								if (encryptorErrorCount < 8)
								{
									WMSLoggerFactory.getLogger(thisClass).error(String.format(JSON.split("", 106 + 126), logPrefix, manifestStream.getContextStr(), chunkIndex, cEncInfo, e.getMessage(), videoChunkEntry, audioChunkEntry),e);
									encryptorErrorCount++;
									e.printStackTrace();
								}
							}
						}
					}
					else
					{
						cEncInfo = null;
					}
				}
			}
	
			LiveStreamPacketizerCupertinoChunk liveChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
			liveChunk.setStartTimecode(startTimecode);
			liveChunk.setCacheable(false);
			liveChunk.setStreamMode(streamMode);
			// Uses the offset-adjusted start, so the chunk duration shrinks by playOffsetTimeMS.
			liveChunk.setDuration(stopTimecode - startTimecode);
			
			// The chunk records the encryption settings so later stages can see how it was
			// protected.
			if(cEncInfo != null)
			{
				liveChunk.setEncUrl(cEncInfo.getEncUrl());
				liveChunk.setEncRepeaterBytes(cEncInfo.getEncRepeaterBytes());
				liveChunk.setEncMethod(cEncInfo.getEncMethod());
				liveChunk.setEncIVBytes(cEncInfo.getEncIVBytes());
				liveChunk.setEncKeyFormat(cEncInfo.getEncKeyFormat());
				liveChunk.setEncKeyFormatVersion(cEncInfo.getEncKeyFormatVersion());
				liveChunk.setEncPlayReadyHeader(cEncInfo.getEncPlayReadyHeader());
			}
			
			if(hasAudio)
			{
				liveChunk.setCodecInfoAudio(mediaCodecInfoAudio);
			}

			if(hasVideo)
			{
				liveChunk.setCodecInfoVideo(mediaCodecInfoVideo);
			}

			// The packetizer must be initialized with the chunk and codec data before any holder
			// is added with addToChunk.
			tsp.init(liveChunk, adapterContext, streamMode, codecIdVideo, mediaCodecInfoVideo, codecIdAudio, mediaCodecInfoAudio, startTimecode);
			
			DvrChunkToAMFPacketParser dvrChunkToAMFPacketParser = new DvrChunkToAMFPacketParser();
			
			List<AMFPacket> muxedVideoPackets = null;
			if(hasVideo)
			{
				muxedVideoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, playOffsetTimeMS);
			}
			
			long dataOffset = 0;
			List<AMFPacket> muxedAudioPackets = null;
			if(hasAudio)
			{
				muxedAudioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, playOffsetTimeMS);
				UUIDDvrHeaderData dvrHeaderData = dvrChunkToAMFPacketParser.extractHeaderInfo(audioChunk);
				if(dvrHeaderData != null)
				{
					// The audio header gives a start time both in milliseconds and on the 90 kHz
					// clock. The difference is a sub-millisecond correction: a 1000 ms start with
					// packetStart90 of 90045 gives an offset of 45. Offsets beyond ±180 ticks (2
					// ms) are discarded as 0.
					dataOffset = dvrHeaderData.packetStart90 - (dvrHeaderData.packetStart * 90);
					if(Math.abs(dataOffset) > 180)
						dataOffset = 0;
				}
			}
			
			 // extract the additional audio parameters
			if(hasAudio && muxedAudioPackets != null && (audioSampleFreqency == -1 || audioSamplesPerFrame == -1))
			{
				// When codec info lacked the sample rate or frame size, they are read from the
				// first audio packet. If that fails, they stay at -1 and audio packets are left
				// out of the chunk in the loop below.
				MediaCodecInfoAudio mediaCodecInfo = extractAudioInfoFromPacket(codecIdAudio, muxedAudioPackets.get(0));
				if(mediaCodecInfo != null)
				{
					audioSampleFreqency = mediaCodecInfo.getAudioSampleFrequency();
					audioSamplesPerFrame = mediaCodecInfo.getAudioSamplesPerFrame();
				}
			}

			// sort the audio and video packets
			List<AMFPacket> allPackets = new ArrayList<AMFPacket>();
			if(muxedAudioPackets != null && !muxedAudioPackets.isEmpty())
			{
				// For audio codec id 2, the first audio packet is removed before merging, so it
				// never reaches the packetizer.
				if(codecIdAudio == 2)
				{
					AMFPacket firstPacket = muxedAudioPackets.remove(0);
				}
				allPackets.addAll(muxedAudioPackets);
			}
			if(muxedVideoPackets != null && !muxedVideoPackets.isEmpty())
				allPackets.addAll(muxedVideoPackets);
			
			// Audio and video are merged into one list and ordered by time with the base class
			// comparator before packetizing.
			Collections.sort(allPackets, new DvrPlayerAdapterBase.PacketTimeComparator());
			
			long lastAACTimecode90 = 0;
			int lastAACSampleFreq = -1;
			
			int numAudioHolders = 0;
			CupertinoPacketHolder audioPacketsHolder = null;
			for (AMFPacket packet : allPackets)
			{
				int packetType = packet.getType();
				
				pHolder = packetToHolder(packet);
				// The absolute timecode is rewritten from the holder, which copies it from the
				// packet, so the value is unchanged.
				packet.setAbsTimecode(pHolder.getTimecode());
				
				// Audio is handled only once the sample rate and frame size are known. Audio
				// packets failing that check are dropped, because only type 9 is handled
				// otherwise.
				if(packetType == 8 && audioSampleFreqency > 0 && audioSamplesPerFrame > 0)
				{
					long pTimecode = pHolder.getTimecode();
					long pTimecode90 = pTimecode * 90;
					pTimecode90 += dataOffset;
					
					if(codecIdAudio == 2 || codecIdAudio == 10)
					{
						// For AAC or MP3, lastAACTimecode90 is kept as a count of audio samples.
						// The first packet, or a change in sample rate, seeds it from the packet's
						// 90 kHz time: at 44100 Hz, a 1000 ms packet seeds 44100.
						if(lastAACSampleFreq == -1 || lastAACSampleFreq != audioSampleFreqency)
						{
							lastAACSampleFreq = audioSampleFreqency;
							lastAACTimecode90 = Math.round(((double)(pTimecode * 90) + dataOffset) * lastAACSampleFreq / 90000);
						}
						else
						{
							// Each later packet predicts its time as the previous count plus one
							// frame. With 1024 samples and a packet at 1023 ms, the prediction
							// 45124 samples is 1023 ms, within 1 ms. The sample-exact time
							// round(45124*90000/44100) = 92090 is then used instead of 1023*90 =
							// 92070.
							long newAACTimecode90 = lastAACTimecode90 + audioSamplesPerFrame;
							long newAACTimecode = Math.round(1000*(double)newAACTimecode90 / lastAACSampleFreq);
	
							// use the new timecode if it's within 1 millisecond of the aac code timecode 
							int timeDiff = (int)Math.abs(newAACTimecode - pTimecode);
							if(timeDiff <= 1)
							{
								pTimecode90 =  Math.round(((double)(newAACTimecode90 * 90000) / lastAACSampleFreq));
								lastAACTimecode90 = newAACTimecode90;
							}
							else
							{
								// A prediction more than 1 ms away resynchronizes the counter from
								// the packet's own timestamp and uses that timestamp unchanged.
								lastAACTimecode90 = Math.round( ((double)( (pTimecode * 90) + dataOffset) * lastAACSampleFreq / 90000));
								pTimecode90 = (pTimecode * 90) + dataOffset;
							}
						}						
					}
					
					pHolder.setTimecode90(pTimecode90);
					
					if(audioPacketsHolder == null)
					{
						audioPacketsHolder = new CupertinoPacketHolder();
						audioPacketsHolder.setType(8);
						audioPacketsHolder.setCodecInfo(mediaCodecInfoAudio);
						audioPacketsHolder.setTimecode(pTimecode);
						audioPacketsHolder.setTimecode90(pTimecode90);
					}
					audioPacketsHolder.addHolder(pHolder);
					// A group is flushed once it holds exactly numPacketsPerHolder packets, and a
					// new group starts with the next audio packet. With the default of 3, seven
					// audio packets become groups of 3, 3 and 1.
					if(audioPacketsHolder.getHolders().size() == numPacketsPerHolder)
					{
						tsp.addToChunk(audioPacketsHolder, streamMode);
						numAudioHolders++;
						audioPacketsHolder = null;
					}
				}
				else if(packetType == 9)
				{
					pHolder.setCodecInfo(mediaCodecInfoVideo); // set the codec info on the video packets
					tsp.addToChunk(pHolder, streamMode);
				}
			}
			
			// The last partial group is flushed after the loop, so no audio is left behind; the
			// count of groups is stored on the chunk.
			if(audioPacketsHolder != null)
			{
				tsp.addToChunk(audioPacketsHolder, streamMode);
				numAudioHolders++;
			}
			liveChunk.setAudioCount(numAudioHolders);
			// Called after all holders are added, with a null holder and true.
			tsp.swapHolder(null, true);
			
			if(isDebug)
				WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.indexOf(-12 - -42, ""), logPrefix, manifestStream == null ? Base64.indexOf(25 * 13, "") : manifestStream.getContextStr(), liveChunk.getAudioCount(), liveChunk.getVideoCount(), liveChunk.getBlockCount(), liveChunk.getDataSize()));
			
			return liveChunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(String.format(JSON.split("", 752 / 241), logPrefix, manifestStream == null ? JSON.split("", 38 - -64) : manifestStream.getContextStr()), e);
			e.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * Reads codec parameters from one FLV audio packet: an AAC packet must be at least 4 bytes and
	 * an MP3 packet at least 5. It returns null for other codecs, short packets or headers that
	 * fail to parse.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodecId, AMFPacket audioPacket)
	{
		MediaCodecInfoAudio mediaCodecInfo = null;
		if(audioCodecId == 10)
		{
			AACFrame aacFrame = null;
			if(audioPacket.getSize() >= 4)
				aacFrame = AACUtils.decodeAACCodecConfig(audioPacket.getData(), 2);
			if(aacFrame != null)
			{
				int headerLen = 2;
				byte[] headerData = new byte[audioPacket.getSize()-headerLen];
				System.arraycopy(audioPacket.getData(), headerLen, headerData, 0, headerData.length);
				
				mediaCodecInfo = new MediaCodecInfoAudio();
				mediaCodecInfo.setCodecId(10);
				mediaCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
				mediaCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				mediaCodecInfo.setAudioChannels(aacFrame.getChannels());
				mediaCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
				mediaCodecInfo.setCodecConfig(headerData);
			}
		}
		else if(audioCodecId == 2)
		{
			if(audioPacket.getSize() >= 5)
			{
				byte[] mp3HeaderData = new byte[4];
				MP3HeaderData headerData = new MP3HeaderData();
				// The 4 MP3 frame-header bytes are copied from just after the 1-byte FLV audio tag
				// header; a sync result of 0 means no valid header, and null is returned.
				System.arraycopy(audioPacket.getData(), 1, mp3HeaderData, 0, 4);
				int headerVal = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderData, headerData);
				if(headerVal != 0)
				{
					int nChannels = 2;
					MP3BufferedDecoder.decodeHeader(headerVal, 0, headerData);
					// Only header mode 3 gives one channel; modes 0 to 2, and any other value,
					// keep the default of 2.
					switch (headerData.h_mode)
					{
						case 0:
							nChannels = 2;
							break;
	
						case 1:
							nChannels = 2;
							break;
	
						case 2:
							nChannels = 2;
							break;
	
						case 3:
							nChannels = 1;
							break;
					}
					
					mediaCodecInfo = new MediaCodecInfoAudio();
					mediaCodecInfo.setCodecId(2);
					mediaCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
					mediaCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
					mediaCodecInfo.setAudioChannels(nChannels);
					mediaCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
				}
			}
		}
		return mediaCodecInfo;
	}

	/**
	 * Wraps one packet in a holder, reading the codec id from the FLV tag for type 8 (audio) or 9
	 * (video). The 90 kHz time is set to milliseconds times 90, so 1000 ms becomes 90000. Only
	 * video holders get a key-frame flag.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket p)
	{
		long timecode = p.getAbsTimecode();
		
		boolean codecConfig = FLVUtils.isAudioCodecConfig(p) || FLVUtils.isVideoCodecConfig(p);
		
		int packetType = p.getType();
		int codecId = 0;
		
		if(packetType == 8)
			codecId = FLVUtils.getAudioCodec(p);
		else if(packetType == 9)
			codecId = FLVUtils.getVideoCodec(p);

		CupertinoPacketHolder holder = new CupertinoPacketHolder(p, packetType, codecId, codecConfig, timecode, timecode * 90);
		
		if(packetType == 9)
			holder.setKey(FLVUtils.isVideoKeyFrame(p));
		
		return holder;
	}
	
	/**
	 * A new context is built from the DVR properties on every call, so property changes apply to
	 * the next playlist or chunk request.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties dvrAdapterProps = getDvrProperties(appContext);
		DvrPlayerAdapterContextCupertino adapterContext = new DvrPlayerAdapterContextCupertino(dvrAdapterProps, appContext);
		return adapterContext;
	}
}
