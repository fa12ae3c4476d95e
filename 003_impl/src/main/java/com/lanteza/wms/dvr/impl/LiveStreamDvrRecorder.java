/*
 * Records a live stream into DVR chunks. Incoming packets are touched for idle tracking and passed
 * to a DvrPacketHandler, which is configured from application properties and registered with this
 * recorder as its chunk writer. Each chunk runs in a fixed order: startChunk creates three pending
 * holders for audio, video and data, addToChunk fills them, and endChunk works out each track's
 * duration and hands the holders to the DVR manager when recording. The pending holders are shared
 * state, cleared under the lock by endChunk and resetStream. Packets and metadata are dropped
 * while the license holder is not valid.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
private static final Class<LiveStreamDvrRecorder> logClass = LiveStreamDvrRecorder.class;

/**
 * Static switch for the verbose per-metadata and per-chunk-start logging; it starts false.
 */
static private boolean debugEnabled = false;

/**
 * Upper bound on chunk-stored info lines; 0 means every stored chunk is logged.
 */
private int maxLoggedChunks = 10;
/**
 * The defaults in these fields are overridden by properties in init and forwarded to the packet
 * handler by applyConfig.
 */
private int chunkMinDuration = 1500;
private int packetDurationMax = 5000;
private int chunkTargetDuration = 2000;
private int audioGroupCount = 3;
private int waitForCodecTime = 8000;

private int maxSaveHolderSize = 500;
/**
 * Largest track duration that endChunk accepts before snapping it to the holder's summed packet
 * durations.
 */
private int maxTimecodeDrift = 60000;
/**
 * Largest gap allowed between the audio end time and the video end timecode before endChunk snaps
 * durations.
 */
private int maxTimecodeSkew = 500;
/**
 * A negative value means duration-adjustment warnings are never capped.
 */
private int maxAdjustWarnings = 30;

/**
 * Counts only the adjustments that were logged, so it stops growing once maxAdjustWarnings is
 * reached.
 */
private int adjustedChunkCount = 0;

private boolean debugRawPackets = false;
private boolean debugTossedHolders = false;
private int debugRawPacketLimit = 200;

/**
 * The sort-time info line in init is logged only when this is above 0.
 */
private int packetSortTime = 0;

/**
 * Replaced with a fresh instance in internalResetStream, which drops any state the old handler
 * held.
 */
private DvrPacketHandler packetHandler = new DvrPacketHandler();

private int loggedChunkCount = 0;

/**
 * Passed to the handler so its chunk callbacks land on this recorder's startChunk, addToChunk and
 * endChunk.
 */
private IDvrPacketWriter chunkWriter = this;

/**
 * The three holders are null between chunks; startChunk creates them and endChunk or resetStream
 * clears them.
 */
protected DvrPacketHolder pendingVideoPackets = null;
protected DvrPacketHolder pendingAudioPackets = null;
protected DvrPacketHolder pendingDataPackets = null;

/**
 * Makes the codec summary log only once, at the end of the first chunk.
 */
private boolean firstChunk = true;

private LicenseHolder licenseHolder = new LicenseHolder();

private boolean chunkBreakOnPts = true;


public LiveStreamDvrRecorder() throws LicensingException
{
}

@Override
public void init(String streamName, String strRest, IApplicationInstance appInstance, DvrRecorderItem recorder)
{
	// The base init runs first, and the properties read below come from getProperties afterwards.
	super.init(streamName, strRest, appInstance, recorder);
	
	WMSProperties props = getProperties();

	// Each read keeps the field's current value as the default, so an absent property leaves the
	// default unchanged.
	this.maxLoggedChunks = props.getPropertyInt(JSON.split("", 572 / 135), this.maxLoggedChunks);
	this.packetSortTime = props.getPropertyInt(Base64.indexOf(1210 / 213, ""), this.packetSortTime);
	this.chunkMinDuration = props.getPropertyInt(JSON.split("", -64 - 3), this.chunkMinDuration);
	this.packetDurationMax = props.getPropertyInt(JSON.split("", 951 / 199), this.packetDurationMax);
	this.chunkTargetDuration = props.getPropertyInt(Base64.indexOf(43 * 25, ""), this.chunkTargetDuration);
	this.waitForCodecTime = props.getPropertyInt(JSON.split("", -24 - -29), this.waitForCodecTime);
	
	this.maxSaveHolderSize = props.getPropertyInt(JSON.split("", 36 - -24), this.maxSaveHolderSize);
	this.maxTimecodeDrift = props.getPropertyInt(JSON.split("", 53 * 51), this.maxTimecodeDrift);
	this.maxTimecodeSkew = props.getPropertyInt(JSON.split("", 534 / 125), this.maxTimecodeSkew);
	this.maxAdjustWarnings = props.getPropertyInt(JSON.split("", 43 * 9), this.maxAdjustWarnings);
	
	this.canRecordAudio = props.getPropertyBoolean(JSON.split("", 15 * 43), this.canRecordAudio);
	this.canRecordVideo = props.getPropertyBoolean(JSON.split("", 57 * 55), this.canRecordVideo);
	this.canRecordData = props.getPropertyBoolean(Base64.indexOf(15 + 25, ""), this.canRecordData);
	// Recording with neither audio nor video enabled is only logged as an error; init carries on.
	if (!this.canRecordAudio && !this.canRecordVideo)
		WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 179 / 31), getContextStr()));
	
	String sNameFilter = props.getPropertyStr(JSON.split("", 15 * 7), null);
	this.debugRawPackets = props.getPropertyBoolean(JSON.split("", -41 - 47), this.debugRawPackets);
	// When a name filter is set, raw packet debugging stays on only for streams the filter
	// matches.
	if (this.debugRawPackets && !StringUtils.isEmpty(sNameFilter))
		this.debugRawPackets = streamNameMatches(streamName, sNameFilter);
	this.debugRawPacketLimit = props.getPropertyInt(JSON.split("", 51 * 55), this.debugRawPacketLimit);
	this.debugTossedHolders = props.getPropertyBoolean(JSON.split("", -6 - 58), this.debugTossedHolders);
	
	this.chunkBreakOnPts = props.getPropertyBoolean(JSON.split("", 15 - 12), this.chunkBreakOnPts);
	this.chunkBreakOnPts = props.getPropertyBoolean(JSON.split("", 31 * 23), this.chunkBreakOnPts);
	this.audioGroupCount = props.getPropertyInt(JSON.split("", 13 * 13), this.audioGroupCount);
	
	// Runs after every property read so that the handler receives the final values, including the
	// capability flags.
	applyConfig();

	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
	if (this.packetSortTime > 0)
		logger.info(Base64.indexOf(50 + 8, "") + getContextStr() + Base64.indexOf(-46 - 52, "") + this.packetSortTime + JSON.split("", 596 / 119));
	logger.info(Base64.indexOf(19 * 21, "") + getContextStr() + JSON.split("", -2 - -9) + this.chunkTargetDuration + Base64.indexOf(55 * 57, ""));
	logger.info(Base64.indexOf(836 / 241, "") + getContextStr() + JSON.split("", -26 - -62) + this.waitForCodecTime + Base64.indexOf(49 - -3, ""));
	logger.info(JSON.split("", 609 / 153) + getContextStr() + JSON.split("", 11 * 5) + canRecordAudio());
	logger.info(JSON.split("", 10 - 6) + getContextStr() + Base64.indexOf(17 - -34, "") + canRecordVideo());
	logger.info(JSON.split("", -28 + 85) + getContextStr() + JSON.split("", 5 * 19) + canRecordData());
}

/**
 * An empty filter matches every stream. Otherwise the filter matches on exact equality or as a
 * regular expression. A filter that is not a valid pattern throws inside matches, and the
 * exception is swallowed, so the result is false.
 */
private final boolean streamNameMatches(String streamName, String filter)
{
	if (StringUtils.isEmpty(filter))
		return true;
	
	if (filter.equals(streamName))
		return true;
	
	try
	{
		if (streamName.matches(filter))
			return true;
	}
	catch (Exception ex)
	{
	}
	
	return false;
}

/**
 * Configure the packet handler with recorder config settings
 */
private final void applyConfig()
{
	// The writer is set before the other settings, so the handler always has somewhere to deliver
	// chunks.
	this.packetHandler.setChunkWriter(this.chunkWriter);
	
	this.packetHandler.setAudioGroupCount(this.audioGroupCount);
	this.packetHandler.setWaitForCodecTime(this.waitForCodecTime);
	this.packetHandler.setChunkDurationMinimum(this.chunkMinDuration);
	this.packetHandler.setChunkTargetDuration(this.chunkTargetDuration);
	this.packetHandler.setPacketDurationMaximum(this.packetDurationMax);
	this.packetHandler.setMaxSaveHolderSize(this.maxSaveHolderSize);
	this.packetHandler.setPacketSortTime(this.packetSortTime);
	this.packetHandler.setChunkBreakOnPTS(this.chunkBreakOnPts);
	
	// Uses the capability flags as they stand after init, so a later change to them needs
	// applyConfig to run again.
	this.packetHandler.initCapabilities(this.canRecordAudio(), this.canRecordVideo(), this.canRecordData());
	
	this.packetHandler.setDebugRawPackets(this.debugRawPackets, this.debugRawPacketLimit);
	this.packetHandler.setDebugTossedHolders(this.debugTossedHolders);
}

/**
 * A new stream has started for recording. Pass it to the packetHandler to start the stream,
 * and then start the recorder's own stream.
 * 
 * @param stream
 */
public void internalStartStream(IMediaStream stream)
{
	WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(17 * 5, "") + stream.getContextStr() + "");
	
	// The handler is started before the recorder's own stream start.
	this.packetHandler.startStream(stream);
	this.startStream(this.stream);
}

/**
 * Creates a new packetHandler so the next stream starts fresh, then resets the pending holders.
 * 
 * @param stream
 */
public void internalResetStream(IMediaStream stream)
{	
	WMSLoggerFactory.getLogger(logClass).info(JSON.split("", 717 / 108) + stream.getContextStr() + "");
	
	// A new handler would otherwise run with its own defaults, so applyConfig must follow before
	// any packet arrives.
	this.packetHandler = new DvrPacketHandler();
	
	applyConfig();
	
	resetStream();
}

/**
 * Clears the pending holders under the lock so that a chunk in progress is discarded and not
 * stored.
 */
public void resetStream()
{	
	// reset the streaming source.
	synchronized(this.lock)
	{
		this.pendingAudioPackets = null;
		this.pendingVideoPackets = null;
		this.pendingDataPackets = null;
		
		if (this.dvrManager != null)
			this.dvrManager.resetStream();
	}
}

public void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet)
{
	// Packets are ignored entirely when there is no license holder or it is not valid; no touch or
	// handling happens.
	if (this.licenseHolder == null || !this.licenseHolder.isValid())
		return;
	
	// Records activity time before handing off, so even packets the handler drops keep the
	// recorder marked active.
	touch(System.currentTimeMillis());
	
	this.packetHandler.handlePacket(stream, packet);
}

public void sendOnMetadata(long tcOnMetadata, AMFPacket metadataPacket)
{	
	if (this.licenseHolder == null || !this.licenseHolder.isValid())
		return;
	
	long tcUTC = System.currentTimeMillis();
	
	touch(tcUTC);
	
	if (debugEnabled)
		WMSLoggerFactory.getLogger(logClass).info(JSON.split("", -58 - -36) + tcOnMetadata + Base64.indexOf(-19 - -12, "") + metadataPacket);
	
	// A null packet still counts as activity, because touch ran above, but stores nothing.
	if (metadataPacket == null)
		return;
	
	synchronized(this.lock)
	{
		if (this.dvrManager != null)
		{
			// Metadata can start recording lazily when startup recording is configured and
			// recording has not begun.
			if (!isRecording() && shouldStartRecordingOnStartup())
				startRecording();
				
			if (isRecording())
				this.dvrManager.storeOnMetadata(tcOnMetadata, tcUTC, metadataPacket);
		}
	}
}

/**
 * Initialize everything for a new chunk
 * 
 * @param chunkIndex
 * @param videoCodec
 * @param audioCodec
 * @param tcAbsolute
 * @param tcUTC
 */
public void startChunk(int chunkIndex, int videoCodec, int audioCodec, long tcAbsolute, long tcUTC)
{
	// The caller's UTC argument is replaced by the current wall-clock time, so all three holders
	// are stamped with the time the chunk opens.
	tcUTC = System.currentTimeMillis();

	if (debugEnabled)
		WMSLoggerFactory.getLogger(logClass).info(JSON.split("", 35 * 25) + tcAbsolute + JSON.split("", 575 / 137) + this.recordingStreamName + JSON.split("", 127 / 39) + videoCodec + JSON.split("", 64 + 100) + audioCodec);

	// these holders are handed to the manager when the chunk ends
	if (this.pendingAudioPackets == null)
	{
		// Holders are created only when null, so a repeated startChunk before endChunk keeps the
		// existing holders and their packets.
		this.pendingAudioPackets = new DvrPacketHolder();
		this.pendingAudioPackets.setUtcTimecode(tcUTC);
		// Type 8 marks the audio holder, 9 the video holder and 18 the data holder; addToChunk
		// routes by the same numbers.
		this.pendingAudioPackets.setType(8);
		this.pendingAudioPackets.setCodec(audioCodec);
	}

	if (this.pendingVideoPackets == null)
	{
		this.pendingVideoPackets = new DvrPacketHolder();
		this.pendingVideoPackets.setUtcTimecode(tcUTC);
		this.pendingVideoPackets.setType(9);
		this.pendingVideoPackets.setCodec(videoCodec);
	}

	if (this.pendingDataPackets == null)
	{
		this.pendingDataPackets = new DvrPacketHolder();
		this.pendingDataPackets.setUtcTimecode(tcUTC);
		// No codec is set on the data holder.
		this.pendingDataPackets.setType(18);
	}
}

/**
 * Logs the codecs of the pending holders and warns about unexpected ones.
 * 
 * @param aHolder The audio holder
 * @param vHolder The video holder
 */
private final void logCodecInfo(DvrPacketHolder aHolder, DvrPacketHolder vHolder)
{
	// A codec of -1 stands for no codec seen, and it selects the missing-codec lines below.
	int aCodec = -1;
	MediaCodecInfoAudio aInfo = null;
	int vCodec = -1;
	MediaCodecInfoVideo vInfo = null;
	
	if (aHolder != null)
	{
		aCodec = aHolder.getCodec();
		aInfo = (MediaCodecInfoAudio)aHolder.getCodecInfo();
	}
	
	if (this.pendingVideoPackets != null)
	{
		vCodec = this.pendingVideoPackets.getCodec();
		vInfo = (MediaCodecInfoVideo)this.pendingVideoPackets.getCodecInfo();
	}
	
	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
	String sLine = Base64.indexOf(824 / 191, "") + getContextStr() + "";
	String videoLine = sLine;
	String audioLine = sLine;
	
	String videoInfo = (vInfo == null ? "" : JSON.split("", 119 + 106) + vInfo.toString());
	String audioInfo = (aInfo == null ? "" : Base64.indexOf(4 + 40, "") + aInfo.toString());
	
	String videoCodecSt = null;
	String audioCodecSt = null;

	if (vCodec == -1)
	{
		videoLine += Base64.indexOf(87 + 42, "");
		videoInfo = "";
	}
	else
	{
		// A codecs string is built only for video codec 7 when codec info exists; other codecs are
		// logged by number.
		if (vCodec == 7 && vInfo != null)
			videoCodecSt = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(vInfo, 1);
		videoLine += "" + (videoCodecSt == null ? Base64.indexOf(45 * 57, "") + vCodec: videoCodecSt) + "";
	}
	
	if (aCodec == -1)
	{
		audioLine += Base64.indexOf(15 * 61, "");
		audioInfo = "";
	}
	else
	{
		if (aInfo != null)
			audioCodecSt = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(aInfo, 1);
		audioLine += "" + (audioCodecSt == null ? JSON.split("", 699 / 230) + aCodec: audioCodecSt) + "";
	}
	
	// info
	if (vCodec == 7)
		logger.info(videoLine + Base64.indexOf(1423 / 213, "") + videoInfo);
	else
		logger.info(videoLine);
	
	// The extra codec info is appended only for audio codecs 10 and 2.
	if (aCodec == 10)
		logger.info(audioLine + Base64.indexOf(14 - -7, "") + audioInfo);
	else if (aCodec == 2)
		logger.info(audioLine + Base64.indexOf(-3 - -9, "") + audioInfo);
	else
		logger.info(audioLine);
		
	// warnings
	if ((aCodec == 2) && (aInfo != null && aInfo.getAudioObjectType() != 34))
		logger.warn(audioLine + Base64.indexOf(62 - 2, ""));
		
	// For codec 10, a warning fires when there are more than two channels or the sample rate is
	// above 48000.
	if ((aCodec == 10) && aInfo != null && (aInfo.getAudioChannels() > 2 || aInfo.getAudioSampleFrequency() > 48000))
		logger.warn(audioLine + JSON.split("", -73 + 98) + audioInfo);
		
	// For video codec 7, a warning fires when the profile is above 77 or the level above 31.
	if ((vCodec == 7) && vInfo != null && (vInfo.getVideoProfile() > 77 || vInfo.getVideoLevel() > 31))
		logger.warn(videoLine + Base64.indexOf(541 / 158, "") + videoInfo);
			
	// Any video codec other than 7, and any audio codec other than 10 or 2, gets a warning.
	if (vCodec != -1 && (vCodec != 7))
		logger.warn(videoLine + JSON.split("", 670 / 174) + videoInfo);
		
	if (aCodec != -1 && (aCodec != 10 && aCodec != 2))
		logger.warn(audioLine + JSON.split("", 1438 / 225) + audioInfo);
		
	// missing codecs
	if (aCodec == -1)
		logger.warn(audioLine + Base64.indexOf(-62 - -53, ""));
	else if (vCodec == -1)
		logger.warn(videoLine + JSON.split("", 68 - 1));
}

/**
 * Ends the current chunk by handing the pending holders to the storage manager.
 * 
 * @param tcAbsolute
 * @param tcUTC 
 */
public void endChunk(long tcAbsolute, long tcUTC)
{
	// log codec info
	if (this.firstChunk)
	{
		// The flag is cleared right after logging, so only the first chunk produces the codec
		// summary.
		logCodecInfo(this.pendingAudioPackets, this.pendingVideoPackets);
		this.firstChunk = false;
	}
	
	// end time of the pending audio
	long endAudioTimecode = getHolderEndTime(tcUTC, this.pendingAudioPackets);

	// Durations are computed and holders are stored and cleared under the same lock that
	// resetStream uses.
	synchronized(this.lock)
	{
		DvrPacketHolder aHolder = null;
		int aDuration = -1;
		DvrPacketHolder vHolder = null;
		int vDuration = -1;
		DvrPacketHolder dHolder = null;
		int dDuration = -1;
		
		// A holder counts only if it exists and has at least one packet; empty tracks keep a null
		// holder and a duration of -1.
		boolean hasVideo = (this.pendingVideoPackets != null && this.pendingVideoPackets.getPacketCount() > 0);
		boolean hasAudio = (this.pendingAudioPackets != null && this.pendingAudioPackets.getPacketCount() > 0);
		boolean hasData = (this.pendingDataPackets != null && this.pendingDataPackets.getPacketCount() > 0);
		int vdvrOffset = 0;
		
		// determine the durations to use for the chunks
		if (this.dvrManager != null)
		{
			if (hasVideo)
			{
				vHolder = this.pendingVideoPackets;
				// Video duration is the chunk end timecode minus the holder's first packet
				// timecode. For example, 12000 - 10000 gives 2000.
				vDuration = (int)(tcAbsolute - this.pendingVideoPackets.getPacketTimecode());
				
				boolean vAdjust = false;
				
				// Adjustment is triggered by a negative end, a non-positive duration, a duration
				// above maxTimecodeDrift, or a negative audio end. It is also triggered when the
				// audio end differs from tcAbsolute by more than maxTimecodeSkew; for example, an
				// audio end of 12600 against 12000 with a skew of 500 adjusts.
				if (tcAbsolute < 0 || vDuration <= 0)
				{
					vAdjust = true;
				}
				else if (vDuration > this.maxTimecodeDrift)
					vAdjust = true;
				else if (hasAudio && endAudioTimecode < 0)
					vAdjust =true;
				else if (hasAudio && Math.abs(endAudioTimecode - tcAbsolute) > this.maxTimecodeSkew)
					vAdjust = true;
				
				if (vAdjust)
				{
					int orig = vDuration;
					// Snapping may leave the value unchanged if the summed packet durations are
					// more than 50 away.
					vDuration = snapDuration(this.pendingVideoPackets, vDuration);
					// A warning is logged only when snapping actually changed the duration and the
					// warning cap allows it.
					if (vDuration != orig && underAdjustLimit())
					{
						++this.adjustedChunkCount;
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(970 / 150, ""), Base64.indexOf(501 / 151, ""), getContextStr(), orig, vDuration));
					}
				}
			}
			
			if (hasAudio)
			{
				aHolder = this.pendingAudioPackets;
				// Audio duration is measured from the holder's first timecode to the holder's end
				// time (first timecode plus holder duration).
				aDuration = (int)(endAudioTimecode - this.pendingAudioPackets.getPacketTimecode());
				
				boolean aAdjust = false;
				
				// These are the same checks as for video, but from the audio side: a negative
				// video end only matters when video is present.
				if (endAudioTimecode < 0 || aDuration <= 0)
				{
					aAdjust = true;
				}
				else if (aDuration > this.maxTimecodeDrift)
					aAdjust = true;
				else if (hasVideo && tcAbsolute < 0)
					aAdjust =true;
				else if (hasVideo && Math.abs(endAudioTimecode - tcAbsolute) > this.maxTimecodeSkew)
					aAdjust = true;
				
				if (aAdjust)
				{
					int orig = aDuration;
					aDuration = snapDuration(this.pendingAudioPackets, aDuration);
					if (aDuration != orig && underAdjustLimit())
					{
						++this.adjustedChunkCount;
						WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.logClass).warn(String.format(JSON.split("", 43 - -1), Base64.indexOf(826 / 175, ""), getContextStr(), orig, aDuration));
					}
				}
			}
			
			if (hasData)
			{
				dHolder = this.pendingDataPackets;
				
				// Data has no end time of its own, so it borrows the video duration, else the
				// audio duration, else it stays -1.
				if (hasVideo)
					dDuration = vDuration;
				else if (hasAudio)
					dDuration = aDuration;
			}
			
			// Holders are stored only while recording; otherwise they are discarded below along
			// with the chunk.
			if (isRecording())
			{
				DvrChunkStorageInfo info = this.dvrManager.storeChunks(vDuration, vHolder, aDuration, aHolder, dDuration, dHolder);
				
				// A negative chunk index from the manager is logged with packet counts and
				// durations.
				if (info.index < 0)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(9 * 57, ""), Base64.indexOf(96 - 63, ""), getContextStr(),
							aHolder == null ? 0 : aHolder.getPacketCount(), vHolder == null ? 0 : vHolder.getPacketCount(),  dHolder == null ? 0 : dHolder.getPacketCount(),aDuration, vDuration, dDuration));
				}
				else if (this.maxLoggedChunks == 0 || this.loggedChunkCount <= this.maxLoggedChunks)
				{
					// The counter is checked with <=, so logging stops once it exceeds
					// maxLoggedChunks.
					++this.loggedChunkCount;
					
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(1096 / 172, ""), Base64.indexOf(-38 - 7, ""), getContextStr(),
							info.index, aHolder == null ? 0 : aHolder.getPacketCount(), vHolder == null ? 0 : vHolder.getPacketCount(), dHolder == null ? 0 : dHolder.getPacketCount(),
							aDuration, vDuration, dDuration,
							info.aDvrStartTime, info.vDvrStartTime, info.dDvrStartTime,
							info.aPacketTime, info.vPacketTime, info.dPacketTime));
				}
			}
		}
		
		// reset the holder arrays
		this.pendingAudioPackets = null;
		// The holders are cleared even when nothing was stored, so the next startChunk always
		// creates fresh ones.
		this.pendingVideoPackets = null;
		this.pendingDataPackets = null;
	}
}

private final boolean underAdjustLimit()
{
	// This is true while the cap is negative, or while fewer adjustments than the cap have been
	// logged.
	if (this.maxAdjustWarnings < 0 || this.adjustedChunkCount < this.maxAdjustWarnings)
		return true;
	
	return false;
}

/**
 * Determine the best fitting value for this chunk duration. If the summed duration of the holder's items
 * is within 50ms of the supplied duration, the summed duration is used instead.
 * 
 * @param holder
 * @param duration
 * @return the duration to use
 */
private final int snapDuration(DvrPacketHolder holder, int duration)
{
	// For example, a duration of 2030 against a total of 2000 differs by 30, which is within 50,
	// so 2000 is returned; 2100 would be returned unchanged.
	int total = totalDuration(holder);
	
	if (Math.abs(duration - total) <= 50)
		duration = total;
	
	return duration;
}

/**
 * 
 * @param holder
 * @return The sum of all holder's durations
 */
private final int totalDuration(DvrPacketHolder holder)
{
	int duration = 0;
	
	// Group holders are summed recursively through their children; a leaf contributes its own
	// duration.
	if (holder.isGroup())
	{
		for (DvrPacketHolder ph : (List<DvrPacketHolder>) (List) holder.getHolders())
			duration += totalDuration(ph);
	}
	else 
		duration += holder.getDuration();
	
	return duration;
}

/**
 * Chunk write callback. Take the aggregated holder and add it to the chunk holders
 * for writing when the chunk ends
 */
public void addToChunk(DvrPacketHolder holder)
{
	// determine where to send it
	long ts = holder.getPacketTimecode();
	// These are the same timecode scaled by 90; the audio branch uses them to cross-check the
	// millisecond timecode.
	long ts90 = holder.getPacketTimecode90();
	long vTS = -1;
	
	// The audio and video branches dereference their pending holders without a null check, so
	// startChunk must have run first.
	if (holder.getType() == 8)
	{
		if (this.pendingAudioPackets.getCodecInfo() == null)
			this.pendingAudioPackets.setCodecInfo(holder.getCodecInfo());
		if (this.pendingAudioPackets.getCodec() == -1)
			this.pendingAudioPackets.setCodec(holder.getCodec());
		
		// The first non-zero timecode seen becomes the holder's start; -1 marks it as not yet set.
		if (this.pendingAudioPackets.getPacketTimecode() == -1 && ts != 0)
			this.pendingAudioPackets.setPacketTimecode(ts);
		
		if (this.pendingAudioPackets.getPacketTimecode90() == -1 && ts90 != 0)
		{
			this.pendingAudioPackets.setPacketTimecode90(ts90);
			
			// When the two timecodes disagree by more than one 90-scale unit, the value from the
			// scaled timecode is used if within 3 of the original. For example, ts 1000 with ts90
			// 90180 rounds to 1002, so 1002 is used; ts90 90450 rounds to 1005, which is rejected.
			if (Math.abs((ts * 90) - ts90) > 90)
			{
				vTS = Math.round(((double)ts90) / 90.0);
				if (Math.abs(ts - vTS) <= 3)
				{
					this.pendingAudioPackets.setPacketTimecode(vTS);
					holder.setPacketTimecode(vTS);
				}
				else
				{
					vTS = -1;
				}
			}
		}
		
		// Appending may move the holder's timecode, so the corrected start is set again
		// afterwards.
		appendHolder(holder, this.pendingAudioPackets);
		
		// set to the origin ts
		if (vTS != -1)
			this.pendingAudioPackets.setPacketTimecode(vTS);
	}
	else if (holder.getType() == 9)
	{		
		if (this.pendingVideoPackets.getPacketTimecode() == -1 && ts != 0)
			this.pendingVideoPackets.setPacketTimecode(ts);
		
		if (this.pendingVideoPackets.getPacketTimecode90() == -1 && ts90 != 0)
			this.pendingVideoPackets.setPacketTimecode90(ts90);
		
		// Video config holders only update the pending codec info and codec; they are never
		// appended as packets.
		if (holder.isCodecConfig())
		{
			IMediaCodecInfo info = holder.getCodecInfo();
			
			this.pendingVideoPackets.setCodecInfo(info);
			if (this.pendingVideoPackets.getCodec() == -1)
				this.pendingVideoPackets.setCodec(holder.getCodec());
		}
		else
			appendHolder(holder, this.pendingVideoPackets);
	}
	else if (holder.getType() == 18)
	{
		// Data is kept only if its timecode is at or after the start of audio or video that has
		// already begun, so data arriving before any media is dropped.
		boolean ok = false;
		
		// start storing data after the audio/video has started
		if (this.pendingAudioPackets != null && this.pendingAudioPackets.getPacketTimecode() >= 0 && ts >= this.pendingAudioPackets.getPacketTimecode())
			ok = true;
		if (this.pendingVideoPackets != null && this.pendingVideoPackets.getPacketTimecode() >= 0 && ts >= this.pendingVideoPackets.getPacketTimecode())
			ok = true;
		
		if (ok)
		{
			// The data holder's start timecodes are set from the first accepted data packet only.
			if (this.pendingDataPackets.getPacketTimecode() == -1 && ts != 0)
				this.pendingDataPackets.setPacketTimecode(ts);
			
			if (this.pendingDataPackets.getPacketTimecode90() == -1 && ts90 != 0)
				this.pendingDataPackets.setPacketTimecode90(ts90);
			
			appendHolder(holder, this.pendingDataPackets);
		}
	}
}

/**
 * Add each of the holder's children to the target, or just add the holder if it's not a group
 * 
 * @param holder
 * @param target
 */
private final void appendHolder(DvrPacketHolder holder, DvrPacketHolder target)
{
	// A group is flattened into its children; a group with a null child list adds nothing.
	if (holder.isGroup())
	{
		List<DvrPacketHolder> ch = holder.getHolders();
		if (ch == null)
			return;
		
		for (DvrPacketHolder ph : ch)
			target.addHolder(ph);
	}
	else
		target.addHolder(holder);
}

public void setCodecInfoAudio(MediaCodecInfoAudio audioInfo)
{
	touch(System.currentTimeMillis());
	
	// Codec info is applied only to a chunk in progress; between chunks the call just records
	// activity.
	if (this.pendingAudioPackets != null)
		this.pendingAudioPackets.setCodecInfo(audioInfo);
}

public void setCodecInfoVideo(MediaCodecInfoVideo videoInfo)
{
	touch(System.currentTimeMillis());
	
	if (this.pendingVideoPackets != null)
		this.pendingVideoPackets.setCodecInfo(videoInfo);
}

private final long getHolderEndTime(long tc, DvrPacketHolder holder)
{
	// The end time is the holder's first packet timecode plus its duration; the tc argument does
	// not affect the result.
	return holder.getPacketTimecode() + holder.getDuration();
}

public LicenseHolder getLicenseHolder()
{
	return licenseHolder;
}

}
