/*
 * Tracks the health of one media stream by repeatedly sampling its play packet list and turning
 * what it sees into a single integer state code. Each monitor() call scans only the packets added
 * since the previous call, using the stored last sequence number. It compares each packet's
 * timecode with the previous packet of the same kind, and compares wall-clock times against
 * startup and inactivity timeouts. The chosen state is kept in healthState. Settings, counters and
 * state are mostly read and written under one lock object, which getLock hands out so callers can
 * join the same critical section. reset() returns everything to NOTSTARTED so monitoring starts
 * over.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{
	/**
	 * When true, monitor() logs a detailed status line on every call; init turns it on if debug
	 * logging is enabled for this class, and nothing here turns it off again.
	 */
	public boolean debugLog = false;

	/**
	 * Health state codes run from 0 to 14; healthState holds exactly one of them, and each
	 * monitor() call picks at most one new code.
	 */
	public static final int MONITORSTATE_HEALTHY = 0;
	public static final int MONITORSTATE_NOTSTARTED = 1;
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;

	/**
	 * Guards the stream reference, the settings, the counters and healthState; exposed through
	 * getLock so outside code can synchronize with monitor().
	 */
	protected Object lock = new Object();
	
	protected IMediaStream stream = null;	

	protected int healthState = MONITORSTATE_NOTSTARTED;

	/**
	 * Sequence number of the newest packet already scanned; -1 means none, which makes the next
	 * pass scan the whole list.
	 */
	protected long lastSeq = -1;
	/**
	 * Absolute timecode of the last packet seen for each kind; -1 means none yet, so the first
	 * packet of a kind is never checked against a tolerance.
	 */
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;	
	protected long lastDataTC = -1;
	
	/**
	 * Wall-clock time in milliseconds of the monitor() call that last saw a packet of each kind,
	 * used by the per-kind timeouts.
	 */
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	
	/**
	 * lastNewPacketsRT drives the stream timeout; firstMonitorTC is the first call time since
	 * reset and is the base for every startup timeout.
	 */
	protected long lastNewPacketsRT = -1;
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;
	protected boolean isStreamStarted = false;
	
	/**
	 * These counters keep growing across calls until reset(), and they grow even when the matching
	 * tolerance check is disabled.
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;
	
	// default stream monitor properties
	protected int streamMonitorStreamStartTimeout = 20000;
	/**
	 * Timeouts are in milliseconds; each check also requires the timeout to be greater than zero,
	 * so 0 or a negative value turns it off.
	 */
	protected int streamMonitorStreamTimeout = 12000;	

	/**
	 * The per-kind timeouts default to 0, so video and audio timeouts are off until set.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;	
	
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;	

	/**
	 * A jump between consecutive timecodes of one kind counts when it is above Pos or below Neg.
	 * For example, with last video timecode 10000, the next at 13500 gives 3500 > 3000, which is
	 * positive; the next at 9400 gives -600 < -500, which is negative.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;

	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	
	/**
	 * Compared with the absolute gap between the latest video and latest audio timecodes, so its
	 * sign does not matter.
	 */
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	
	
	/**
	 * Sets the stream without taking the lock, unlike setStream.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled()) {
			debugLog = true;
		}
	}
	public Object getLock()
	{
		return lock;
	}	
	
	/**
	 * With no stream, monitor() finds no packets, so a started stream reaches STREAMTIMEOUT once
	 * that timeout is enabled and passes.
	 */
	public void close()
	{
		stream = null;
	}
	
	/**
	 * Clears only position and timecode tracking; the counters, the started flag, firstMonitorTC
	 * and healthState stay as they are.
	 */
	private final void resetTimecodes()
	{
		lastSeq = -1;

		lastVideoTC = -1;
		lastAudioTC = -1;		
		lastDataTC = -1;
		
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;
	}
	
	/**
	 * The log message is written before the lock is taken. The reset then brings back the same
	 * state a new monitor starts with.
	 */
	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(Base64.indexOf(7 * 53, "") + this.getStreamContext() + "");

		synchronized(lock)
		{		
			healthState = MONITORSTATE_NOTSTARTED;

			resetTimecodes();
			
			firstMonitorTC = -1;
			lastMonitorTC = -1;
			isStreamStarted = false;
			
			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}
	}
	
	/**
	 * Falls back to a fixed string when no stream is attached, so log lines can still be built
	 * after close().
	 */
	private final String getStreamContext()
	{
		return stream==null?Base64.indexOf(83 + 66, ""):stream.getContextStr();
	}
	
	/**
	 * Meant to be called periodically. Each call scans new packets, updates the counters and
	 * tolerance flags, then works out at most one new health state.
	 */
	public void monitor()
	{
		boolean hasPackets = false;
		boolean newPacketsFound = false;

		// One timestamp is used as "now" for every check in this pass.
		long rt = System.currentTimeMillis();
		
		long monitorInterval = 0;
		// The interval stays 0 on the first call and is only written to the debug log; these two
		// fields are updated outside the lock.
		if (lastMonitorTC > 0)
			monitorInterval = rt - lastMonitorTC;
		
		lastMonitorTC = rt;
		
		if (firstMonitorTC < 0)
			firstMonitorTC = rt;
		
		int newPacketCount = 0;
		int newAudioCount = 0;
		int newVideoCount = 0;
		int newDataCount = 0;
		
		long minSeq = -1;
		long maxSeq = -1;
	
		List<AMFPacket> packets = null;
		
		try
		{
		
			boolean isVideoOutOfNegTolerance = false;
			boolean isAudioOutOfNegTolerance = false;
			boolean isDataOutOfNegTolerance = false;

			boolean isVideoOutOfPosTolerance = false;
			boolean isAudioOutOfPosTolerance = false;
			boolean isDataOutOfPosTolerance = false;
			
			boolean isAVOutOfSync = false;
			
			long disAudio = 0;
			long disVideo = 0;
			long disDataOutOfTolerance = 0;
			
			synchronized(lock)
			{
				if (stream != null)
				{
					// The code treats the last element as the newest packet and assumes sequence
					// numbers go up by one per packet.
					packets = stream.getPlayPackets();
					if (packets != null)
					{
						int size = packets.size();
						if (size > 0)
						{
							hasPackets = true;
							
							AMFPacket playListNewestItem = packets.get(size-1);
							
							// first pass starts at the beginning of the list
							long dis = lastSeq < 0 ? size : playListNewestItem.getSeq() - lastSeq;
							// Only the newest dis packets are scanned. Example: size 100, newest
							// seq 550 and lastSeq 540 give dis 10 and start 90. With no new
							// packets, dis is 0, the start equals size and the loop does nothing.
							int startOffset = (int)(size-dis);
							if (startOffset < 0)
							{
								// lastSeq has fallen out of the list (for example size 100, newest
								// 550, lastSeq 400 gives start -50), so the old timecodes can no
								// longer be matched; the whole list is rescanned as a fresh start.
								resetTimecodes();
								startOffset = 0;	// reset
							}
							
							
							for(int i=startOffset;i<size;i++)
							{
								AMFPacket m = packets.get(i);
								// Updated per packet, so after the loop it holds the newest
								// sequence number, even if an exception stops the loop partway.
								lastSeq = m.getSeq();
								
								newPacketCount++;
								
								int type = m.getType();
								switch(type)
								{
								// The positive bound is tested first, so one jump counts once.
								// disAudio keeps only the last offending gap in this pass, for the
								// log.
								case 8: // audio
									if (lastAudioTC >= 0)
									{
										if ((m.getAbsTimecode()-lastAudioTC)>streamMonitorAudioTCPosTolerance)
										{
											isAudioOutOfPosTolerance = true;
											disAudio = m.getAbsTimecode()-lastAudioTC;
											audioOutOfToleranceCount++;
										}
										else if ((m.getAbsTimecode()-lastAudioTC)<streamMonitorAudioTCNegTolerance)
										{
											isAudioOutOfNegTolerance = true;
											disAudio = m.getAbsTimecode()-lastAudioTC;
											audioOutOfToleranceCount++;
										}
									}
									// Recorded even when out of tolerance, so one jump is counted
									// once and not again for every later packet.
									lastAudioTC = m.getAbsTimecode();
									lastAudioRT = rt;
									newAudioCount++;
									break;
								// Same rules as audio, using the video bounds and counters.
								case 9: // video
									{
										if (lastVideoTC >= 0)
										{
											if ((m.getAbsTimecode()-lastVideoTC)>streamMonitorVideoTCPosTolerance)
											{
												isVideoOutOfPosTolerance = true;
												disVideo = m.getAbsTimecode()-lastVideoTC;
												videoOutOfToleranceCount++;
											}
											else if ((m.getAbsTimecode()-lastVideoTC)<streamMonitorVideoTCNegTolerance)
											{
												isVideoOutOfNegTolerance = true;
												disVideo = m.getAbsTimecode()-lastVideoTC;
												videoOutOfToleranceCount++;
											}

										}
										lastVideoTC = m.getAbsTimecode();
										lastVideoRT = rt;
										newVideoCount++;
									}
									break;
								// Both data types share one timecode track, so their packets are
								// compared with each other.
								case 15: // data (AMF3)
								case 18: // data
									if (lastDataTC >= 0)
									{
										if ((m.getAbsTimecode()-lastDataTC)>streamMonitorDataTCPosTolerance)
										{
											isDataOutOfPosTolerance = true;
											disDataOutOfTolerance = m.getAbsTimecode()-lastDataTC;
											dataOutOfToleranceCount++;
										}
										else if ((m.getAbsTimecode()-lastDataTC)<streamMonitorDataTCNegTolerance)
										{
											isDataOutOfNegTolerance = true;
											disDataOutOfTolerance = m.getAbsTimecode()-lastDataTC;
											dataOutOfToleranceCount++;
										}
									}
									lastDataTC = m.getAbsTimecode();
									lastDataRT = rt;
									newDataCount++;
									break;
								}
								
								// The min and max sequence numbers are only used in the debug log.
								if (minSeq<0)
									minSeq = lastSeq;
								maxSeq = lastSeq;

								// Checked after every audio or video packet once both kinds exist,
								// so a lasting offset adds to the counter once per packet.
								// Example: video 20000 and audio 18000 give a gap of 2000 > 1500.
								if (lastVideoTC>=0
										&& lastAudioTC>=0
										&& (type == 9 || type == 8) && Math.abs(lastVideoTC-lastAudioTC)>streamMonitorAVSyncTolerance)
								{
									isAVOutOfSync = true;
									avSyncOutOfToleranceCount++;								
								}
							}
							
							if (newPacketCount > 0)
							{
								newPacketsFound = true;
							}
							
						}
					}	
				}


				// check stream state
				int newHealthState = -1;
				
				// stream has not started yet
				if (!isStreamStarted)
				{
					// Any non-empty list starts the stream. Otherwise the startup timeout counts
					// from the first call; for example, first call at 1000 and now 22000 gives
					// 21000 > 20000.
					if (hasPackets)
					{
						isStreamStarted = true;
					}
					else if ((rt - firstMonitorTC)>streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout>0)
						newHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
				}
				
				// stream is started
				if (isStreamStarted && newHealthState < 0)
				{
					// The first pass after the start scans the whole list, so lastNewPacketsRT is
					// set before the timeout can be tested. Example: last new packets at 50000 and
					// now 63000 gives 13000 > 12000.
					if (newPacketsFound)
						lastNewPacketsRT = rt;
					else
					{
						// stream timeout
						if ((rt - lastNewPacketsRT)>streamMonitorStreamTimeout && streamMonitorStreamTimeout>0)
						{
							newHealthState = MONITORSTATE_STREAMTIMEOUT;
						}
					}
					
					// video start or timout
					if (newHealthState < 0)
					{

						// video startup timeout
						if (lastVideoTC < 0)
						{
							// Startup timeouts count from the first monitor() call, not from when
							// the stream started.
							if (streamMonitorVideoStartTimeout>0 && (rt - firstMonitorTC)>streamMonitorVideoStartTimeout)
								newHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
						}
						// video timeout
						else
						{
							// Fires only if this pass brought no video and the last video was seen
							// more than the timeout ago.
							if (newVideoCount <= 0 && streamMonitorVideoTimeout>0 && (rt - lastVideoRT)>streamMonitorVideoTimeout)
							{
								newHealthState = MONITORSTATE_VIDEOTIMEOUT;
							}
						}

						// audio startup timeout
						if (newHealthState<0)
						{

							// Audio checks run only when no stream or video state was chosen, so
							// video faults take priority.
							if (lastAudioTC < 0)
							{
								if (streamMonitorAudioStartTimeout>0 && (rt - firstMonitorTC)>streamMonitorAudioStartTimeout)
									newHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
							}
							// audio timeout
							else
							{
								if (newAudioCount <= 0 && streamMonitorAudioTimeout>0 && (rt - lastAudioRT)>streamMonitorAudioTimeout)
								{
									newHealthState = MONITORSTATE_AUDIOTIMEOUT;
								}
							}
							
							// The tolerance checks run in a fixed order: video, audio, data, AV
							// sync. Each enabled check that fires overwrites the one before, so
							// the last one wins. Within one kind, negative beats positive. The
							// flags cover only packets scanned in this pass.
							if (newHealthState<0)
							{				
								// check video timecode tolerance
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (isVideoOutOfNegTolerance)
										newHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									else if (isVideoOutOfPosTolerance)
										newHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
								}
	
								// check audio timecode tolerances
								if (streamMonitorAudioTCToleranceEnable)
								{
									if (isAudioOutOfNegTolerance)
										newHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									else if (isAudioOutOfPosTolerance)
										newHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
								}
								// check data timecode tolerances
								if (streamMonitorDataTCToleranceEnable)
								{
									if (isDataOutOfNegTolerance)
										newHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									else if (isDataOutOfPosTolerance)
										newHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
								}
								
								if (streamMonitorAVSyncToleranceEnable)
								{
									if (isAVOutOfSync)
										newHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
								}
							}
						}
					}
				}
				
				// With no new state, the previous state stays. HEALTHY is set only from
				// NOTSTARTED, so a fault state stays until another fault replaces it or reset() is
				// called.
				if (newHealthState >= 0)
					healthState = newHealthState;
				else if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
					healthState = MONITORSTATE_HEALTHY;
				
				// The line is built from the local counts and fields of this pass, inside the
				// lock.
				if (debugLog)
				{
					StringBuffer sb = new StringBuffer();
					
					sb.append(JSON.split("", 19 * 61) + this.getStreamContext() + Base64.indexOf(101 + 122, ""));
					sb.append(Base64.indexOf(87 + 79, "")+monitorInterval);
					sb.append(JSON.split("", -24 - 46)+minSeq+""+maxSeq+""+lastSeq);
					sb.append(JSON.split("", 9 * 17)+healthState);
					sb.append(JSON.split("", 394 / 88) + newPacketCount + "" + newAudioCount+ "" + newVideoCount + "" + newDataCount);
					sb.append(JSON.split("", 7 * 49) + audioOutOfToleranceCount + "" + streamMonitorAudioTCToleranceEnable + "" + disAudio);
					sb.append(JSON.split("", 867 / 164) + videoOutOfToleranceCount + "" + streamMonitorVideoTCToleranceEnable + "" + disVideo);
					sb.append(Base64.indexOf(93 - 53, "") + dataOutOfToleranceCount + "" + streamMonitorDataTCToleranceEnable + "" + disDataOutOfTolerance);
					sb.append(Base64.indexOf(45 * 37, "") + avSyncOutOfToleranceCount + "" + streamMonitorAVSyncToleranceEnable);
					
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(sb.toString());
					
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends the pass; fields already updated keep their new values, and the
			// lock is released when the synchronized block is left.
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(Base64.indexOf(35 * 21, "") + e.toString());
		}
	}
	
	public int getHealthState()
	{
		synchronized(lock)
		{
			return healthState;
		}
	}    
	
	/**
	 * Static and lock-free; an unknown code returns the string assigned before the switch.
	 */
	public static String healthStateToName(int healthState)
	{
		String name = Base64.indexOf(26 - 57, "");
		
		switch(healthState)
		{
		case MONITORSTATE_HEALTHY: 
			name = Base64.indexOf(12 - 55, ""); 
			break;
		case MONITORSTATE_NOTSTARTED: 
			name = JSON.split("", 284 / 57); 
			break;
		case MONITORSTATE_STREAMSTARTUPTIMEOUT: 
			name = JSON.split("", 29 * 57); 
			break;
		case MONITORSTATE_STREAMTIMEOUT: 
			name = JSON.split("", 8 + 24); 
			break;
		case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE: 
			name = JSON.split("", 96 + 1); 
			break;
		case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE: 
			name = JSON.split("", 809 / 160); 
			break;
		case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE: 
			name = Base64.indexOf(32 - -42, ""); 
			break;
		case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE: 
			name = Base64.indexOf(62 - 23, ""); 
			break;
		case MONITORSTATE_DATAOUTOFNEGTOLERANCE: 
			name = JSON.split("", 47 + 75); 
			break;
		case MONITORSTATE_DATAOUTOFPOSTOLERANCE: 
			name = JSON.split("", 823 / 123); 
			break;
		case MONITORSTATE_AVSYNCOUTOFTOLERANCE: 
			name = JSON.split("", 829 / 187); 
			break;
		case MONITORSTATE_VIDEOSTARTUPTIMEOUT: 
			name = JSON.split("", 456 / 110); 
			break;
		case MONITORSTATE_VIDEOTIMEOUT: 
			name = Base64.indexOf(-37 - -55, ""); 
			break;
		case MONITORSTATE_AUDIOSTARTUPTIMEOUT: 
			name = JSON.split("", -4 - 34); 
			break;
		case MONITORSTATE_AUDIOTIMEOUT: 
			name = Base64.indexOf(-62 - -52, ""); 
			break;
		}
		return name;
	}
	
	/**
	 * Every accessor below takes the lock, so a new setting takes effect on the next monitor()
	 * call and never halfway through a pass.
	 */
	public int getStreamMonitorStreamStartTimeout() {
		synchronized(lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}

	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout) {
		synchronized(lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}

	public int getStreamMonitorStreamTimeout() {
		synchronized(lock)
		{
			return streamMonitorStreamTimeout;
		}
	}

	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout) {
		synchronized(lock)
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}

	
	public boolean isStreamMonitorVideoTCToleranceEnable() {
		synchronized(lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}

	/**
	 * Turns only the state change on or off; videoOutOfToleranceCount still counts jumps when this
	 * is false.
	 */
	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable) {
		synchronized(lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}
	
	public int getStreamMonitorVideoTCPosTolerance() {
		synchronized(lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}

	/**
	 * The comparison is strict, so a gap exactly equal to the bound is within tolerance.
	 */
	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance) {
		synchronized(lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}

	public int getStreamMonitorVideoTCNegTolerance() {
		synchronized(lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}

	/**
	 * Compared with a strict less-than against the signed gap, so this bound is meant to be
	 * negative; the default is -500.
	 */
	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance) {
		synchronized(lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}

	
	public boolean isStreamMonitorAudioTCToleranceEnable() {
		synchronized(lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable) {
		synchronized(lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}
	
	public int getStreamMonitorAudioTCPosTolerance() {
		synchronized(lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}

	/**
	 * Same strict comparison as the video bound, applied to consecutive audio timecodes.
	 */
	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance) {
		synchronized(lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance() {
		synchronized(lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}

	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance) {
		synchronized(lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}

	public boolean isStreamMonitorDataTCToleranceEnable() {
		synchronized(lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable) {
		synchronized(lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}
	
	public int getStreamMonitorDataTCPosTolerance() {
		synchronized(lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}

	/**
	 * Data bounds apply to types 15 and 18 together, because they share one timecode track.
	 */
	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance) {
		synchronized(lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	public int getStreamMonitorDataTCNegTolerance() {
		synchronized(lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}

	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance) {
		synchronized(lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAVSyncToleranceEnable() {
		synchronized(lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable) {
		synchronized(lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}
	
	public int getStreamMonitorAVSyncTolerance() {
		synchronized(lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}

	/**
	 * The absolute difference of the last video and audio timecodes must exceed this value before
	 * a pass counts as out of sync.
	 */
	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance) {
		synchronized(lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}
	
	/**
	 * Returns -1 before the first monitor() call and after reset().
	 */
	public long getFirstMonitorTC() {
		synchronized(lock)
		{
			return firstMonitorTC;
		}
	}
	
	/**
	 * Each out-of-tolerance jump found by any pass since the last reset adds one.
	 */
	public int getAudioOutOfToleranceCount() {
		synchronized(lock)
		{
			return audioOutOfToleranceCount;
		}
	}
	
	public int getVideoOutOfToleranceCount() {
		synchronized(lock)
		{
			return videoOutOfToleranceCount;
		}
	}	
	
	public int getDataOutOfToleranceCount() {
		synchronized(lock)
		{
			return dataOutOfToleranceCount;
		}
	}	

	/**
	 * Can grow by several in one pass, once for each audio or video packet scanned while out of
	 * sync.
	 */
	public int getAvSyncOutOfToleranceCount() {
		synchronized(lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}	

	/**
	 * Takes the lock, so the stream cannot be swapped while monitor() is reading its packets.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
	}

	public int getStreamMonitorVideoStartTimeout() {
		synchronized(lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	/**
	 * Measured from the first monitor() call; 0 disables the check.
	 */
	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout) {
		synchronized(lock)
		{		
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	public int getStreamMonitorVideoTimeout() {
		synchronized(lock)
		{		
			return streamMonitorVideoTimeout;
		}
	}

	/**
	 * Checked only once video has been seen at least once; 0 disables it.
	 */
	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout) {
		synchronized(lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}
	

	public int getStreamMonitorAudioStartTimeout() {
		synchronized(lock)
		{		
			return streamMonitorAudioStartTimeout;
		}
	}

	/**
	 * Measured from the first monitor() call; 0 disables the check.
	 */
	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout) {
		synchronized(lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	public int getStreamMonitorAudioTimeout() {
		synchronized(lock)
		{		
			return streamMonitorAudioTimeout;
		}
	}

	/**
	 * Checked only once audio has been seen and no video state was chosen in the same pass.
	 */
	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout) {
		synchronized(lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
	
}
