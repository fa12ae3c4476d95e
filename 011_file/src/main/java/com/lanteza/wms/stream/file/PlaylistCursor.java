/*
 * Keeps its state in plain fields behind getters, setters and counters, and none of its methods
 * are synchronized. reset returns the seek state, timecodes, sent configs, counts and most flags
 * to their starting values. It leaves alone the node, write control, fast play settings, start
 * timecode offset, firstStream, playlistReset and the reader-loop flags, so these carry over from
 * node to node. calcTCAdj maps file timecodes to output timecodes for fast play, and the
 * compare-and-set pair tracks which codec configs were last sent.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Play state of the node being played: where it is in time, what was last sent, the seek in progress,
 * and the write control and results the media reader works with.
 */
public class PlaylistCursor
{
	private PlaylistNode node = null;
	/**
	 * One write control serves the cursor's whole life; neither reset nor any setter replaces it.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	/**
	 * While this is null, calcTCAdj passes timecodes through unchanged.
	 */
	private FastPlaySettings fastPlaySettings = null;

	// reader loop and interruption
	private boolean inReader = false;
	/**
	 * Set only by setInterruptPlay while inReader is true, and cleared both on entering and on
	 * leaving the reader.
	 */
	private boolean breakLoop = false;
	/**
	 * Unlike breakLoop, this is not cleared by enterReader, leaveReader or reset. isBreakLoop
	 * therefore stays true until setSeeking(false) is called.
	 */
	private boolean seeking = false;

	// seek state
	private int seekType = 0;
	/**
	 * Filled by addSeekType and emptied by clearSeekTypes or reset. getSeekTypes hands out this
	 * list itself, so a caller's changes affect it.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private int seekTarget = 0;
	private int seekVideoTarget = 0;
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	/**
	 * Holds any IMediaReaderStreamPosition, such as an H264StreamPosition or MP3StreamPosition,
	 * whose isValid rules differ; reset drops both positions.
	 */
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;

	// timecodes
	private long startTC = -1;
	private long endTC = -1;
	private long startTCOffset = 0;
	private long realStartTC = -1;
	private long realStartTime = -1;
	private long forceVideoTC = -1;
	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	private boolean lastAudioWasZero = false;

	// what has been sent
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;
	private int audioPacketCount = 0;
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;
	private long sendSeqCount = 0;
	private int lastSendBufferTime = 0;
	private boolean videoCanDFrame = true;
	private boolean videoCanPFrame = true;

	// flags
	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean firstStream = true;
	private boolean playlistReset = false;
	/**
	 * Starts true, and reset turns it on again, so each node begins with this flag on until
	 * setWaitForKeyFrame(false) is called.
	 */
	private boolean waitForKeyFrame = true;

	/**
	 * Clears the state of the node played so far, before another node (file) is opened.
	 */
	public void reset()
	{
		seekType = 0;
		seekTypes.clear();
		seekTarget = 0;
		seekVideoTarget = 0;
		seekReqLocation = 0;
		seekResLocation = 0;
		seekStartStreamPos = null;
		seekVideoStreamPos = null;

		startTC = -1;
		endTC = -1;
		realStartTC = -1;
		realStartTime = -1;
		forceVideoTC = -1;
		lastTC = 0;
		lastAudioTC = 0;
		lastVideoTC = 0;
		lastBroadcastTC = 0;
		lastVideoFastTC = 0;
		lastAudioWasZero = false;

		// The helpers restore the declared starting values: both sample descriptions go to -1 and
		// the three packet counts go to 0.
		resetSampleDesc();
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
		resetPacketCounts();
		sendSeqCount = 0;
		lastSendBufferTime = 0;
		videoCanDFrame = true;
		videoCanPFrame = true;

		sendAbsAudioTC = true;
		sendAbsVideoTC = true;
		sendAbsBroadcastTC = true;
		startPlaying = false;
		fillBuffer = false;
		delayedFillBuffer = false;
		waitForKeyFrame = true;
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	/**
	 * Results of a new write pass: each call starts them over.
	 */
	public PlaylistReaderWriteResults getWriteResults()
	{
		// The earlier results object is dropped from the cursor, so a caller must keep the
		// returned one for the whole pass.
		writeResults = new PlaylistReaderWriteResults();
		return writeResults;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	/**
	 * Output timecode of a file timecode: in fast play the distance from the fast play start is divided by the multiplier.
	 */
	public long calcTCAdj(long tc)
	{
		if (fastPlaySettings == null)
			return tc;
		double multiplier = fastPlaySettings.getMultiplier();
		// Forward play at multiplier 1, or a non-positive multiplier, leaves tc unchanged.
		// Multiplier 1 played backwards still goes through the mapping below.
		if (multiplier <= 0 || (multiplier == 1.0 && fastPlaySettings.getDirection() >= 0))
			return tc;
		long base = fastPlaySettings.getStartTC();
		// Taking the absolute distance keeps output time rising in both directions. With start
		// 10000 and multiplier 4, tc 18000 gives 12000 and tc 6000 gives 11000. The result is
		// rounded, so tc 10001 maps to 10000.
		return base + Math.round(Math.abs(tc - base) / multiplier);
	}

	public long getLastTCAdj()
	{
		// With the fast play example above, lastTC 18000 reports 12000.
		return calcTCAdj(lastTC);
	}

	// reader loop: an interrupt breaks the loop that is running; a seek in progress keeps the reader out
	public void enterReader()
	{
		inReader = true;
		// Clearing here drops an interrupt left over from an earlier pass, so only interrupts
		// raised after entry break this loop.
		breakLoop = false;
	}

	public void leaveReader()
	{
		inReader = false;
		breakLoop = false;
	}

	public void setInterruptPlay()
	{
		// Outside the reader the request is ignored, not saved for the next pass.
		if (inReader)
			breakLoop = true;
	}

	public boolean isBreakLoop()
	{
		// A seek in progress reports a break even when no reader loop is running.
		return breakLoop || seeking;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	public void addSeekType(int seekType)
	{
		seekTypes.add(new Integer(seekType));
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public void incLastVideoFastTC(long delta)
	{
		// Unlike the setter, this accumulates: starting from 1000, two calls with 40 leave 1080.
		this.lastVideoFastTC += delta;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public void resetSampleDesc()
	{
		// Both return to -1, their declared starting value, which reset also restores.
		audioSampleDesc = -1;
		videoSampleDesc = -1;
	}

	public void setLastAudioCodecConfig(byte[] config)
	{
		this.lastAudioCodecConfig = config;
	}

	public void setLastVideoCodecConfig(byte[] config)
	{
		this.lastVideoCodecConfig = config;
	}

	/**
	 * True when this audio codec config is the one already sent; otherwise it becomes the one sent and false is returned.
	 */
	public boolean compareAndSetAudioCodecConfig(byte[] config)
	{
		// Contents are compared, not references, so sending bytes {1, 2} and then an equal new
		// array gives false and then true. A null config never matches and clears the stored one.
		// The caller's array is stored as is, so changing it later changes what later calls
		// compare against.
		if (config != null && lastAudioCodecConfig != null && Arrays.equals(config, lastAudioCodecConfig))
			return true;
		lastAudioCodecConfig = config;
		return false;
	}

	/**
	 * True when this video codec config is the one already sent; otherwise it becomes the one sent and false is returned.
	 */
	public boolean compareAndSetVideoCodecConfig(byte[] config)
	{
		// Follows the same rule as compareAndSetAudioCodecConfig, applied to the video config.
		if (config != null && lastVideoCodecConfig != null && Arrays.equals(config, lastVideoCodecConfig))
			return true;
		lastVideoCodecConfig = config;
		return false;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public void resetPacketCounts()
	{
		// Called by reset; otherwise the counts only grow, through the three inc methods.
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	public long getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(long sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public void incSendSeqCount()
	{
		sendSeqCount++;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}
}
