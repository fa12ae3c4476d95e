/*
 * Turns an MPEG transport stream, received raw or wrapped in RTP, into timed audio and video
 * packets for the stream's tracks. handleRTPPacket strips any RTP wrapper, then
 * handleRTPPacketInner walks the 188-byte packets and reads PAT and PMT sections; parsePAT and
 * parsePMT use them to pick one audio PID and one video PID. Payload on those PIDs is gathered per
 * PES packet by appendAudio and appendVideo. flushAudio and flushVideo emit it when the PES is
 * complete or the next one starts. startup must run before packets arrive, since it loads
 * settings, prepares the packet templates and registers RTCP handling.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Holds all parsing state for one incoming stream. Every packet call reads and writes these fields
 * with no synchronization, and much of the state spans TS packets, so the order packets arrive in
 * matters.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{	
	/**
	 * Rollover window in milliseconds. It is the default for mapTimeToSystemTimeWindow and is
	 * multiplied by 90 to get 90 kHz ticks before use.
	 */
	public static final long SYSTEMTIME_ROLLOVERWINDOW = 2000L;
	/**
	 * Low 33 bits, the range of a PES timestamp in 90 kHz ticks; used to cut the wall clock down
	 * to timestamp width and to bound the rollover window.
	 */
	public static final long SYSTEMTIME_ROLLOVERMASK = 0x1ffffffffL;
	/**
	 * Bits 33 through 43, taken from the mapped wall-clock time to seed the high part of each
	 * timestamp counter.
	 */
	public static final long SYSTEMTIME_HIGHMASK = 0xFFE00000000L;
	
	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";
	
	/**
	 * Every TS packet is exactly this many bytes; packet, payload and bounds arithmetic all count
	 * from the packet start against this value.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * Size of a fixed RTP header with no CSRC entries; used to spot a TS packet sitting right
	 * after an RTP header.
	 */
	public static final int TS_RTPHEADER = 12;
	/**
	 * 71 is the TS sync byte 0x47 that must open every transport packet.
	 */
	public static final int TS_SYNCBYTE = 71;
	public static final int TS_CONTINUITYOFFSET = 3;
	
	/**
	 * Command types from the splice information section; only splice insert is parsed further, and
	 * other types are logged and skip their descriptors.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0x00;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 0x04;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 0x05;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 0x06;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 0x07;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xff;

	public static final int STREAMTYPE_VIDEO_H264 = 0x1b; // MPEG-4 Part 10 AVC/H.264
	public static final int STREAMTYPE_VIDEO1_MPEG2 = 0x02; // MPEG2
	public static final int STREAMTYPE_VIDEO2_MPEG2 = 0x80; // MPEG2
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10; // MPEG-4 Part 2
	
	/**
	 * Rows of {stream type, codec id}; streamTypeToVideoCodec matches the first column and returns
	 * the second.
	 */
	public static final int STREAMTYPES_VIDEO[][] = {};
	
	public static final int STREAMTYPE_AUDIO_AAC_1 = 0x0f; // MPEG-4 Part 3 ADTS (autodetect type)
	public static final int STREAMTYPE_AUDIO_AAC_2 = 0x11; // MPEG-4 Part 3 ADTS (autodetect type)
	public static final int STREAMTYPE_AUDIO_MP3_1 = 0x03; // Audio Mpeg-1 Layers 1, 2 & 3
	public static final int STREAMTYPE_AUDIO_MP3_2 = 0x04; // Audio Mpeg-2 Layers 1, 2 & 3
	public static final int STREAMTYPE_AUDIO_AC3_1 = 0x06; // ATSC A/52B Audio
	public static final int STREAMTYPE_AUDIO_AC3_2 = 0x81; // ATSC A/52B Audio

	/**
	 * Rows of {stream type, codec id}; streamTypeToAudioCodec matches the first column and returns
	 * the second.
	 */
	public static final int STREAMTYPES_AUDIO[][] = {};
	
	private RTPSequence sequence = new RTPSequence();
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Timestamp that getAdjTimecode converts through the RTCP handler; -1 means there is none to
	 * report.
	 */
	private long syncTimecode = -1;
	/**
	 * Counters and flags for waiting on the first frame end; startup loads waitForFirstEnd from
	 * the track.
	 */
	private long pendingTimecode = -1;
	private boolean waitForFirstEnd = true;
	private int pendingCount = 0;

	/**
	 * PID that the PAT lists for program number 0; packets on it only produce debug output.
	 */
	private int patPid = -1;
	/**
	 * PIDs that the PAT lists for every non-zero program; TS packets on these PIDs are read as PMT
	 * sections.
	 */
	private Set<Integer> pmtPids = new HashSet<Integer>();
	/**
	 * Elementary PIDs chosen by parsePMT; -1 until a PMT picks one, and packets on any other PID
	 * are ignored.
	 */
	private int videoPid = -1;
	private int audioPid = -1;
	/**
	 * PIDs set by configuration; -1 means no filter, so parsePMT takes the first suitable stream
	 * instead.
	 */
	private int configVideoPid = -1;
	private int configAudioPid = -1;
	/**
	 * Configured ISO 639 language code; when set and no audio PID is configured, only audio
	 * streams whose PMT descriptors list this language are taken.
	 */
	private String audioLanguage = null;
	/**
	 * Configured program number; -1 accepts every program, any other value makes parsePMT skip the
	 * streams of other programs.
	 */
	private int programId = -1;
	
	private boolean debugPackets = false;
	private boolean ignoreTracks = false;
	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;
	/**
	 * PTS of the last video PES that opened a frame and of the latest PES that carried one; equal
	 * values mean a new PES continues the same frame.
	 */
	private long prevVideoPts = -1;
	private long curVideoPts = -1;
	
	private int audioCodec = -1;
	/**
	 * Payload bytes expected for the open audio PES; -1 means no PES is open and appendAudio drops
	 * data.
	 */
	private int pendingSize = -1;
	private int bytesReceived = 0;
	/**
	 * Stays true until the audio codec is not AAC or the audio track holds a codec config; audio
	 * frames are not written while it is true.
	 */
	private boolean awaitingConfig = true;            
	/**
	 * Built with a width of 33, matching PES timestamps; it holds the DTS, or else PTS, of the
	 * open audio PES.
	 */
	private RolloverLong audioTimestamp = new RolloverLong(33);
	private RTPPacket audioPacket = new RTPPacket();
	/**
	 * ADTS header bytes still to be dropped from the front of an aligned single-frame PES; may
	 * span several TS packets.
	 */
	private int headerSkip = 0;
	/**
	 * Rate and channel index of the last AAC config sent; -1 forces a config on the first frame.
	 */
	private int aacRateIndex = -1;
	private int aacChannelIndex = -1;
	private boolean codecConfigPending = false;
	/**
	 * Set once per audio PES: 0 unknown, 1 means the PES holds more than one frame and is buffered
	 * and split, -1 means one frame passed on as fragments.
	 */
	private int sizeCheck = 0;
	/**
	 * When false, audio is fully buffered and frames are found by scanning for sync words; when
	 * false for video, frame starts are found by searching for start codes.
	 */
	private boolean audioAligned = true;
	private boolean videoAligned = true;
	/**
	 * Counts PES packets with an unchanged PTS merged into the current video frame; once above
	 * videoExtensionCountMax, the next PES starts a new frame.
	 */
	private int videoExtensionCount = 0;
	private int videoExtensionCountMax = 30;
	private boolean videoStarted = false;
	/**
	 * Staging area used only when video is not aligned: it collects two TS payloads of a new PES
	 * so the first start code can be located.
	 */
	private byte[] pendingVideoBuffer = null;
	private int pendingVideoLen = 0;
	private int pendingVideoPackets = 0;
	private long pendingPts = 0L;
	private long pendingDts = 0L;
	private int pendingVideoIndex = 0;
	/**
	 * audioBuffer collects a whole PES for frame splitting; audioLeftover keeps a partial frame
	 * for the next PES; maxFrameSize bounds how much leftover is kept.
	 */
	private byte[] audioBuffer = null;
	private byte[] audioLeftover = null;
	private int maxFrameSize = -1;
	private boolean rtpWrapperLogged = false;
	/**
	 * Next expected continuity counter per stream, unbounded and compared modulo 16; -1 means no
	 * packet seen since the last flush.
	 */
	private int audioLastCounter = -1;
	private boolean audioCounterOk = true;
	private int videoLastCounter = -1;
	private boolean videoCounterOk = true;
	/**
	 * Options read in applySettings: drop frames whose counters broke, and log frames that are
	 * dropped.
	 */
	private boolean dropIncompleteVideo = false;
	private boolean logIncompleteVideo =  false;
		
	private int videoCodec = -1;
	/**
	 * Payload size the current video frame should reach; -1 or 0 disables the size check in
	 * flushVideo.
	 */
	private int videoExpectedSize = -1;
	private int videoBytes = 0;
	/**
	 * True until a video codec config has been found and written; frames are not written before
	 * that.
	 */
	private boolean needVideoConfig = true;
	private RolloverLong videoTimestamp = new RolloverLong(33);
	/**
	 * Raw PTS and DTS of the open video PES; the has flags tell flushVideo whether both are valid
	 * for computing a time offset.
	 */
	private RolloverLong videoPtsRollover = new RolloverLong(33);
	private boolean hasVideoPts = false;
	private RolloverLong videoDtsRollover = new RolloverLong(33);
	private boolean hasVideoDts = false;
	private RTPPacket videoPacket = new RTPPacket();
	private int videoPacketCount = 0;
	
	private PendingFragment pendingFragment = new PendingFragment();
	private PacketFragment tempFragment = null;
	private int tempCount = 0;
	private boolean tempPending = false;
	private Set<Integer> reportedElementPids = new HashSet<Integer>();
	private Set<Integer> reportedPrograms = new HashSet<Integer>();
	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunkBytes = 0;
	private ITranscode transcoder = null;

	private int spareCounter = -1;
	private int packetOffset = -1;
	private byte[] packetBytes = null;
	private int packetStart = 0;
	private long spareTimeA = -1;
	private long spareTimeB = -1;
	private boolean adjustBFrames = false;
	/**
	 * With B-frame adjustment on, each H.264 frame is held here until the next flush so its
	 * timecode can be corrected against the following frame.
	 */
	private RTPPacket bFramePacket = null;
	private long maxBFrameTimecode = -1L;
	private boolean spliceEnabled = false;
	private RolloverLong systemTimeRollover = new RolloverLong(33);
	private byte[] tempBuffer = null;
	private int lastSpliceFlag = -1;
	private int spareFlags = 0;
	/**
	 * First PID with stream type 0x86 found while splicing is enabled; its packets are parsed as
	 * splice information sections.
	 */
	private int spliceInfoPid = -1;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	private MP3HeaderData mp3Header = null;
	private byte[] mp3SyncBytes = null;
	/**
	 * Partial PMT sections keyed by PID, waiting for continuation packets.
	 */
	private Map<Integer,PMTHolder> pmtHolders = new HashMap<Integer,PMTHolder>();
	/**
	 * Partial PAT section waiting for continuation packets; null when none is pending.
	 */
	private PATHolder patHolder = null;
	/**
	 * When enabled, no media is emitted until a PES timestamp can be lined up with the wall clock;
	 * systemTimeMapped then stays true.
	 */
	private boolean mapTimeToSystemTime = false;
	private long mapTimeToSystemTimeWindow = SYSTEMTIME_ROLLOVERWINDOW;
	private boolean systemTimeMapped = false;
	
	/**
	 * Static, so it is shared by every instance; it is added to each PTS and DTS as it is parsed.
	 */
	public static long debugTSOffset = 0;
	
    /**
     * Prints the new offset to standard output, then stores it for all instances.
     */
    public static void setDebugTSOffset(long val) {
    	System.out.println(Base64.indexOf(-39 - -14, "") + val);
    	debugTSOffset = val;
    }
    
    private boolean importAC3 = false;
    private String streamLabel = JSON.split("", 120 + 114);
    
	/**
	 * Lets the base class initialize from the context and item, then logs the stream label when
	 * debug logging is on.
	 */
	public void init(RTPContext rtpContext,RTPDePacketizerItem depInitItem)
	{
		super.init(rtpContext, depInitItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 43 * 39) + streamLabel + "");
	}

	/**
	 * Loads settings in two passes, from this item's properties and then from the stream's MPEG-TS
	 * context. Each get receives the current value, so the second pass builds on the first. It
	 * then fixes the stream label, the PID and language filters, and the audio and video packet
	 * templates, and registers for RTCP events.
	 */
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
			
		RTPDePacketizerMPEGTSContext ctx = new RTPDePacketizerMPEGTSContext();
		ctx.loadSettings(this.properties);
		this.applySettings(ctx);
		
		// Splicing must be enabled before any PMT arrives, since parsePMT only records a splice
		// PID while it is on.
		spliceEnabled = this.properties.getPropertyBoolean(JSON.split("", 47 * 45), spliceEnabled);
		
		RTPStream rtpStream = track.getRTPStream();
		IMediaStream ms = rtpStream.getStream();
		
		if (ms != null)
		{
			// Label used in every log line, made from the application context and the stream name;
			// left at its initial value when the stream has no media stream.
			streamLabel = ms.getStreams().getAppInstance().getContextStr() + "" + rtpStream.getStreamName();
		}
		
		try
		{
			RTPDePacketizerMPEGTSContext rtpDePktCtx = rtpStream.getRTPStreamContext().getDePacketizerMPEGTSContext();
			this.applySettings(rtpDePktCtx);
			// Each filter's get takes the stream's own value as its argument. If the context or
			// any filter lookup throws, the catch takes the raw values from the stream instead.
			this.configAudioPid = rtpDePktCtx.audioPIDFilter.get(rtpStream.getMPEGTSAudioPID());
			this.configVideoPid = rtpDePktCtx.videoPIDFilter.get(rtpStream.getMPEGTSVideoPID());
			this.programId = rtpDePktCtx.programIDFilter.get(rtpStream.getMPEGTSProgramID());
			this.audioLanguage = rtpDePktCtx.audioLanguageFilter.get(rtpStream.getMPEGTSAudioLanguage());
		}
		catch(Exception e)
		{
			if (rtpStream != null)
			{
				this.configAudioPid = rtpStream.getMPEGTSAudioPID();
				this.configVideoPid = rtpStream.getMPEGTSVideoPID();
				this.programId = rtpStream.getMPEGTSProgramID();
				this.audioLanguage = rtpStream.getMPEGTSAudioLanguage();
			}
		}
		
		if (!audioAligned)
			WMSLoggerFactory.getLogger(null).info(JSON.split("", 790 / 153) + streamLabel + JSON.split("", 59 * 9) + audioAligned);
		if (!videoAligned)
			WMSLoggerFactory.getLogger(null).info(JSON.split("", 766 / 115) + streamLabel + JSON.split("", 5 - 43) + videoAligned);
		if (adjustBFrames)
			WMSLoggerFactory.getLogger(null).info(JSON.split("", 912 / 239) + streamLabel + Base64.indexOf(713 / 168, "") + adjustBFrames);
		
		if (dropIncompleteVideo) 
			WMSLoggerFactory.getLogger(null).info(JSON.split("", 843 / 227) + streamLabel + Base64.indexOf(25 + 53, ""));
		if (logIncompleteVideo) 
			WMSLoggerFactory.getLogger(null).info(Base64.indexOf(43 * 3, "") + streamLabel + JSON.split("", -10 - 59));
			
		// Audio defaults to type 8 with codec 10 (AAC); parsePMT replaces the codec once an audio
		// stream is chosen.
		this.audioPacket.setType(8); // audio
		this.audioPacket.setCodec(10); // AAC
		this.audioPacket.setFrameType(15);
		this.audioPacket.setDebugLog(debugLog);
		
		// Video defaults to type 9 with codec 7 (H.264) until parsePMT sets the chosen codec.
		this.videoPacket.setType(9); // video
		this.videoPacket.setCodec(7); // H.264
		this.videoPacket.setDebugLog(debugLog);
		
		// Makes this object the timecode provider for RTCP events, so getAdjTimecode answers time
		// sync queries.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(this.rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, track);
	}
	
	/**
	 * Copies each option from the context. The current field is passed as the argument, so calling
	 * this twice layers the second context over the first.
	 */
	private final void applySettings(RTPDePacketizerMPEGTSContext ctx)
	{
		audioAligned = ctx.audioIsAligned.get(audioAligned);
		videoAligned = ctx.videoIsAligned.get(videoAligned);
		adjustBFrames = ctx.adjustBFrameTimecodes.get(adjustBFrames);
        dropIncompleteVideo = ctx.dropIncompleteVideoFrames.get(dropIncompleteVideo);
        logIncompleteVideo = ctx.logIncompleteVideoFrames.get(logIncompleteVideo);
        videoExtensionCountMax = ctx.videoExtensionCountMax.get(videoExtensionCountMax);
        this.mapTimeToSystemTime = ctx.mapTimeToSystemTime.get(this.mapTimeToSystemTime);
        this.mapTimeToSystemTimeWindow = ctx.mapTimeToSystemTimeWindow.get(this.mapTimeToSystemTimeWindow);
        importAC3 = ctx.importAC3.get(importAC3);
	}
	
	/**
	 * Linear search of STREAMTYPES_AUDIO on the first column; returns the codec id in the second,
	 * or -1 when no row matches, which parsePMT takes to mean the stream is not audio.
	 */
	protected int streamTypeToAudioCodec(int streamType)
	{
		for(int i = 0; i < STREAMTYPES_AUDIO.length; i++)
			if (streamType == STREAMTYPES_AUDIO[i][0]) return STREAMTYPES_AUDIO[i][1];
		return -1;
	}

	/**
	 * Same lookup as for audio, against STREAMTYPES_VIDEO; -1 means not a known video stream type.
	 */
	protected int streamTypeToVideoCodec(int streamType)
	{
		for(int i = 0; i < STREAMTYPES_VIDEO.length; i++)
			if (streamType == STREAMTYPES_VIDEO[i][0]) return STREAMTYPES_VIDEO[i][1];
		return -1;
	}

	public void shutdown(RTPTrack track)
	{
	}
		
	/**
	 * Accepts a track when its sample type, lowercased, starts with either of two prefixes; a null
	 * sample type is refused.
	 */
	public boolean canHandle(RTPTrack track)
	{
		boolean isHandled = false;
		
		String rtpType = track.getSampleType();
		if (rtpType!= null && (rtpType.toLowerCase().startsWith(JSON.split("", 17 * 29)) || rtpType.toLowerCase().startsWith(Base64.indexOf(-34 - 13, ""))))
			isHandled = true;

		return isHandled;
	}
	
	
	/**
	 * Returns -1 unless a sync timestamp is set and the RTCP handler reports time sync ready for
	 * it; otherwise the handler converts it using the track timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode != -1L && rtcpHandler.isTimeSyncReady(track,syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		else
			return -1;
	}

	public void handleRTCPPacket(SocketAddress srcAddr,RTPTrack track,byte[] buffer, int offset, int len)
	{		
		super.handleRTCPPacket(srcAddr, track, buffer, offset, len);
	}
	
	/**
	 * Reads the PAT program loop, which excludes the CRC. Each 4-byte entry is a 16-bit program
	 * number and a 13-bit PID. Program 0 sets patPid and every other program adds to pmtPids.
	 * Exceptions are logged, not thrown.
	 */
	public void parsePAT(RTPTrack track, byte[] buffer, int offset, int len)
	{
		try
		{
			int lenRemaining = len;
			int tablePos = 0;
			
			do
			{
				int entryLen = 4;
				// A trailing fragment shorter than one entry ends the loop. For example, len 8
				// gives two entries and len 10 stops after two, with two bytes left over.
				if (lenRemaining < entryLen)
					break;
				int programNumber = BufferUtils.byteArrayToInt(buffer, offset+tablePos, 2);
				tablePos+=2;
				// The mask drops the three reserved bits above the 13-bit PID; for example 0xE100
				// becomes 0x100.
				int programMapPid = BufferUtils.byteArrayToInt(buffer, offset+tablePos, 2) & 0x1fff;
				tablePos+=2;
				
				if (programNumber == 0)
				{
					patPid = programMapPid;
				}			
				else
				{
					// PIDs only accumulate, since nothing here removes them, so a PID stays a PMT
					// PID after the PAT changes.
					pmtPids.add(new Integer(programMapPid));
				}
				
				if (debugPackets)
				{
					System.out.println(Base64.indexOf(83 - 72, "") + programNumber);
					System.out.println(Base64.indexOf(-17 - -47, "") + Integer.toHexString(programMapPid));
				}
				
				lenRemaining -= entryLen;
				
			}while(lenRemaining>0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.split("", 437 / 125) + streamLabel + Base64.indexOf(96 + 126, "") + e.toString());
		}
	}
	
	/**
	 * Walks the elementary stream loop of one PMT section, where len is the section payload
	 * without its CRC and programInfoLen is skipped first. For each entry it reads stream type,
	 * PID and descriptors, then picks at most one audio and one video PID and creates their tracks
	 * the first time. A parse error is logged and ends the walk.
	 */
	public void parsePMT(RTPTrack track, final int programNumber, byte[] buffer, int offset, int len, int programInfoLen)
	{
		try 
		{
			int tablePos = 0;
			tablePos += programInfoLen;
						
			int audioElementaryPid = -1;
			int videoElementaryPid = -1;

			do
			{
				// Each entry is 5 fixed bytes: one for stream type, two for the 13-bit PID, two
				// for the ES info length, masked here to 10 bits.
				int streamType = buffer[offset+tablePos] & 0xff;
				tablePos++;
				int esPID = BufferUtils.byteArrayToInt(buffer, offset+tablePos, 2) & 0x1fff;
				tablePos+=2;
				int esInfoLength = BufferUtils.byteArrayToInt(buffer, offset+tablePos,2) & 0x3ff;
				tablePos+=2;

				Set<String> audioLangSet = new HashSet<String>();
				String audioLangs = "";
				
				if (esInfoLength > 0)
				{
					int ii = 0;
					
					// Descriptors are tag, length and body; the loop needs at least the two header
					// bytes left inside esInfoLength.
					while(ii+2 <= esInfoLength)
					{
						int tag = buffer[offset+tablePos+ii] & 0xff;
						ii++;
						int len2 = buffer[offset+tablePos+ii] & 0xff;
						ii++;
						if (tag == 0x0a)	// ISO 639 Language
						{
							String lang = null;
							if (len2 >=3)
							{
								try
								{
									// Only the first three body bytes, the language code, are
									// kept, decoded with the platform default charset; a failed
									// decode leaves lang null and the descriptor is skipped.
									lang = new String(buffer, offset+tablePos+ii, 3);
								}
								catch(Exception e) {};
								
								if (lang != null)
								{
									lang = lang.toLowerCase();
									audioLangSet.add(lang);
									if (audioLangs.length() > 0) audioLangs += "";
									audioLangs += lang;
								}
							}
						}
						ii+=len2;
						// Stops once a descriptor reaches the end of the ES info area, even if its
						// length ran past it.
						if (ii >= esInfoLength) break;
					}
				}
				else
					esInfoLength = 0;
				
				// Moves past the whole descriptor area by its declared length, whatever the inner
				// loop consumed.
				tablePos+=esInfoLength;
				if (audioLangs.length() <= 0) audioLangs = Base64.indexOf(-43 - -37, "");
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).info(Base64.indexOf(26 + 52, "") + streamLabel + Base64.indexOf(565 / 148, "") + Integer.toHexString(esPID) + JSON.split("", 38 - 47) + Integer.toHexString(streamType) + Base64.indexOf(36 - -59, "") + audioLangs);
				
				// True when no program filter is set or this PMT belongs to the configured
				// program.
				boolean track_programId_ok = ((programId >= 0) && (programId != programNumber))?false:true;
				
				Integer klv_pn = new Integer(programNumber);
				Integer klv_ed = new Integer(esPID);
				
				// Each program number is logged once, with whether it matched the filter.
				if (!reportedPrograms.contains(klv_pn))
				{
					WMSLoggerFactory.getLogger(null).info(Base64.indexOf(63 * 31, "")
						+ streamLabel 
						+ JSON.split("", 532 / 87) 
						+ (track_programId_ok?(JSON.split("", 13 * 7)):(Base64.indexOf(719 / 201, ""))) 
						+ Base64.indexOf(707 / 185, "") + Integer.toHexString(programNumber)
						+ JSON.split("", 17 * 21) + ((programId >= 0) 
							? (JSON.split("", 57 * 11) + Integer.toHexString(programId)) 
							: (JSON.split("", 110 + 65)))
						+ "");
					reportedPrograms.add(klv_pn);
				}
				
				// In a do-while, continue jumps to the loop test; tablePos already points past
				// this entry, so the next entry is read.
				if (!track_programId_ok) 
					continue;
				
				// Audio is checked first; an entry that maps to both an audio and a video codec is
				// treated as audio.
				int audioCodec = streamTypeToAudioCodec(streamType);
				int videoCodec = streamTypeToVideoCodec(streamType);
				
				if (audioCodec >= 0)
				{
					boolean add_audio_pid = false;
					
					// Choice order: a configured PID must match exactly; else a configured
					// language must appear in the descriptors; else the first audio entry in this
					// section is taken.
					if (configAudioPid >= 0) 
					{
						if (configAudioPid == esPID)
							add_audio_pid = true;
					}
					else if (audioLanguage != null) 
					{
						if (audioLangSet.contains(audioLanguage.toLowerCase())) add_audio_pid = true;
					}
					else if (audioElementaryPid < 0 && (audioCodec != 1 || importAC3)) // AC3 only when importAC3 is set
					{
						add_audio_pid = true;
						audioElementaryPid = esPID;
					}

					if (add_audio_pid)
					{
						// With a program filter set and a different audio PID already chosen, the
						// new entry takes over; the track and codec already set up are reused.
						if ((programId >= 0) && (audioPid >= 0) && (audioPid != esPID))
						{
							WMSLoggerFactory.getLogger(null).info(JSON.split("", -29 - 55) + streamLabel 
									+ JSON.split("", 476 / 158) + Integer.toHexString(programNumber) 
									+ JSON.split("", 45 * 53) + Integer.toHexString(esPID)
									+ Base64.indexOf(46 - -37, "") 
									+ ((this.configAudioPid >= 0)
										? (JSON.split("", 32 + 84) + Integer.toHexString(this.configAudioPid)) 
										: (audioLanguage != null
										? (Base64.indexOf(51 + 36, "") + audioLanguage)
										: (Base64.indexOf(67 + 105, ""))))
									+ JSON.split("", 1274 / 247)
									+ FLVUtils.audioCodecToString(audioCodec)
									+ "" + streamType + Base64.indexOf(19 * 41, "") + audioLangs);
													
					  		track.getStream().setMPEGTSAudioPID(audioPid);
							audioPid = esPID;
						}
						else if (audioPid == -1)
						{
							// First audio selection: record the codec, create an audio track on
							// the stream and copy track info from another named track so a codec
							// config from it is available before any frame arrives.
							reportedElementPids.add(klv_ed);
							WMSLoggerFactory.getLogger(null).info(Base64.indexOf(723 / 227, "")
								+ streamLabel + JSON.split("", 5 * 5)
								+ Integer.toHexString(programNumber) + Base64.indexOf(73 + 43, "") + Integer.toHexString(esPID)
								+ JSON.split("", 16 + 110) + ((configAudioPid >= 0)
									?(Base64.indexOf(40 - -22, "") + Integer.toHexString(configAudioPid))
									:(audioLanguage != null
									?(Base64.indexOf(73 + 32, "") + audioLanguage)
									:(JSON.split("", 35 * 53))))
								+ JSON.split("", 36 + 28) 
								+ FLVUtils.audioCodecToString(audioCodec)
								+ ""
								+ streamType + Base64.indexOf(37 * 41, "") + audioLangs);
							
							this.audioCodec = audioCodec;
					  		track.getStream().setMPEGTSAudioPID(audioPid);
							audioPid=esPID;
							
							audioTrack = new RTPTrack(JSON.split("", 27 * 45));
							track.getStream().addTrackInternal(audioTrack);
							
							audioTrack.setStream(track.getStream());
							audioTrack.setTrackType(8); // audio
							
							// Sets the codec both on the track and on the packet template that
							// flushAudio writes with.
							setAudioCodecId(track,this.audioCodec);
							audioPacket.setCodec(this.audioCodec);
							
							RTPTrack mediaTrack = track.getStream().getTrack(Base64.indexOf(25 * 15, ""));
							if (mediaTrack != null)
							{	
							    for(String xkey: mediaTrack.getTrackInfoKeys())
							    {
							    	String value = mediaTrack.getTrackInfo(xkey);
							    	audioTrack.addTrackInfo(xkey, value);
							    }
								
								audioTrack.extractCodecConfigFromTrackInfo();
							}
						}
					}

					// Logs each elementary PID once, whether or not it was chosen.
					if (!reportedElementPids.contains(klv_ed))
					{
						WMSLoggerFactory.getLogger(null).info(JSON.split("", 17 * 61) + streamLabel + JSON.split("", 19 * 5) + Integer.toHexString(programNumber) + JSON.split("", 51 * 19) + Integer.toHexString(esPID) + JSON.split("", 36 - 16) + ((configAudioPid >= 0)?(Base64.indexOf(17 - -64, "") + Integer.toHexString(configAudioPid)):((audioLanguage != null)?(Base64.indexOf(41 * 37, "") + audioLanguage):(JSON.split("", 468 / 112)))) + JSON.split("", 127 / 40) + FLVUtils.audioCodecToString(audioCodec)+ "" + streamType + JSON.split("", 17 * 31) + audioLangs);
						reportedElementPids.add(klv_ed);
					}
				}
				else if (videoCodec >= 0)
				{
					// Video choice mirrors audio without the language step: a configured PID must
					// match, otherwise the first video entry in this section wins.
					boolean add_video_pid = false;
					if (configVideoPid >=0)
					{
						if (configVideoPid == esPID)
							add_video_pid = true;
					}
					else if (videoElementaryPid < 0)
					{
						add_video_pid = true;
						videoElementaryPid = esPID;
					}

					if (add_video_pid)
					{
						// With a program filter set and a different video PID already chosen, the
						// new entry takes over and the existing video track is reused.
						if ((programId >= 0) && (videoPid >= 0) && (videoPid != esPID))
						{
							WMSLoggerFactory.getLogger(null).info(JSON.split("", 5 * 49) + streamLabel + JSON.split("", -29 - -8) + Integer.toHexString(programNumber) + JSON.split("", 117 + 57) + Integer.toHexString(esPID) + JSON.split("", 39 * 55) + ((configVideoPid >= 0)?(JSON.split("", 743 / 234) + Integer.toHexString(configVideoPid)):(JSON.split("", 197 / 34))) + Base64.indexOf(7 - -12, "") + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
													
					  		track.getStream().setMPEGTSVideoPID(videoPid);
							videoPid = esPID;
						}
						else if (videoPid == -1)
						{
							// First video selection: record the codec, create the video track, and
							// copy track info from another named track before extracting any codec
							// config from it.
							WMSLoggerFactory.getLogger(null).info(Base64.indexOf(46 - -48, "") + streamLabel + Base64.indexOf(-28 - 15, "") + Integer.toHexString(programNumber) + Base64.indexOf(1132 / 230, "") + Integer.toHexString(esPID) + Base64.indexOf(44 - 18, "") + ((configVideoPid >= 0)?(JSON.split("", 11 - -29) + Integer.toHexString(configVideoPid)):(JSON.split("", 1136 / 219))) + JSON.split("", 28 - 39) + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);

							reportedElementPids.add(klv_ed);
							this.videoCodec = videoCodec;
					  		track.getStream().setMPEGTSVideoPID(videoPid);
							videoPid = esPID;
							videoTrack = new RTPTrack(Base64.indexOf(46 + 121, ""));
							track.getStream().addTrackInternal(videoTrack);
							
							videoTrack.setStream(track.getStream());
							videoTrack.setTrackType(9); // video
							setVideoCodecId(track,this.videoCodec);

							videoPacket.setCodec(this.videoCodec);
							
							RTPTrack mediaTrack = track.getStream().getTrack(Base64.indexOf(16 - -31, ""));
							if (mediaTrack != null)
							{	
							    for(String xkey: mediaTrack.getTrackInfoKeys())
							    {
							    	String value = mediaTrack.getTrackInfo(xkey);
							    	videoTrack.addTrackInfo(xkey, value);
							    }
								
								videoTrack.extractCodecConfigFromTrackInfo();
							}
						}
					}
					
					if (!reportedElementPids.contains(klv_ed))
					{
						WMSLoggerFactory.getLogger(null).info(JSON.split("", 57 - 54) + streamLabel + Base64.indexOf(533 / 135, "") + Integer.toHexString(programNumber) + JSON.split("", 50 - -56) + Integer.toHexString(esPID) + JSON.split("", 63 * 25) + ((configVideoPid >= 0)?(Base64.indexOf(5 * 57, "") + Integer.toHexString(configVideoPid)):(Base64.indexOf(-51 - 59, ""))) + JSON.split("", -18 - -31) + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
						reportedElementPids.add(klv_ed);
					}
				}
				else
				{
					// Stream type 0x86 is treated as splice information only when splicing is
					// enabled; the first such PID is kept and later ones are only logged.
					if (spliceEnabled && streamType == 0x86)
					{
						if (!reportedElementPids.contains(klv_ed))
						{
							WMSLoggerFactory.getLogger(null).info(JSON.split("", 25 - 44) + streamLabel + Base64.indexOf(445 / 88, "") + Integer.toHexString(programNumber) + Base64.indexOf(114 + 101, "") + Integer.toHexString(esPID) + JSON.split("", 21 * 19) + streamType);
							reportedElementPids.add(klv_ed);
						}
						
						if (spliceInfoPid == -1) 
							spliceInfoPid = esPID;
					}
					else if (!reportedElementPids.contains(klv_ed))
					{
						WMSLoggerFactory.getLogger(null).info(Base64.indexOf(487 / 83, "") + streamLabel + Base64.indexOf(100 - 90, "") + Integer.toHexString(programNumber) + Base64.indexOf(6 - -37, "") + Integer.toHexString(esPID) + JSON.split("", 271 / 89) + streamType);
						reportedElementPids.add(klv_ed);
					}
				}
				
			}while (tablePos < len);
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(null).error(JSON.split("", 751 / 112) + streamLabel + JSON.split("", 51 * 39) + e.toString());
		}
	}
	
	/**
	 * Lets the base class see the packet, then strips an RTP wrapper when present. The check
	 * requires that byte 0 is not a sync byte, that the buffer holds at least 200 bytes (12 of
	 * header and one TS packet), and that byte 12 is a sync byte.
	 */
	public void handleRTPPacket(SocketAddress srcAddr,RTPTrack track,byte[] buffer, int offset, int len)
	{		
		super.handleRTPPacket(srcAddr, track, buffer, offset, len);
		
		if (buffer[offset] != TS_SYNCBYTE)
		{
			if ((len >= (TS_PACKETLEN+TS_RTPHEADER)) && (buffer[offset+TS_RTPHEADER] == TS_SYNCBYTE))
			{
				// transport stream wrapped in RTP: strip padding and header extensions
				int payloadLen = removeRTPPadding(buffer, offset, len);
				// The extension skip returns the payload start relative to offset, so len becomes
				// the payload length minus that start.
				int payloadOffset = skipRTPExtensions(buffer, offset, payloadLen, TS_RTPHEADER);
				offset += payloadOffset;
				len = payloadLen - payloadOffset;
				
				// The wrapper is logged once per instance.
				if (!rtpWrapperLogged) 
				{
					WMSLoggerFactory.getLogger(null).info(Base64.indexOf(108 + 39, "") + streamLabel + JSON.split("", 27 - -15));
					rtpWrapperLogged = true;
				}
			}
		}
		
		handleRTPPacketInner(srcAddr, track, buffer, offset, len);
	}

	/**
	 * Reads a splice_time structure: if bit 7 of the first byte is set, a 33-bit PTS is built from
	 * the low bit of that byte and the next four bytes. byteCount is 5 in that case and 1
	 * otherwise, so callers can advance past it.
	 */
	protected SpliceTime splice_time(byte[] buffer, int offset){
		SpliceTime spliceTime = new SpliceTime();
		int tablePos = 0;
		
		boolean timeSpecifiedFlag = ((buffer[offset+tablePos] & 0x80) == 0x80);
		if (timeSpecifiedFlag){
			spliceTime.pts = (buffer[offset+tablePos] & 0x01);
			tablePos++;
			spliceTime.pts <<= 8;
			spliceTime.pts += (buffer[offset+tablePos] & 0xff);
			tablePos++;
			spliceTime.pts <<= 8;
			spliceTime.pts += (buffer[offset+tablePos] & 0xff);
			tablePos++;
			spliceTime.pts <<= 8;
			spliceTime.pts += (buffer[offset+tablePos] & 0xff);
			tablePos++;
			spliceTime.pts <<= 8;
			spliceTime.pts += (buffer[offset+tablePos] & 0xff);
			tablePos++;
		}else
		{
			tablePos++;
		}
		
		spliceTime.byteCount = tablePos;
		
		return spliceTime;
	}
	
	/**
	 * Result of splice_time: the PTS in 90 kHz ticks (0 when no time was given) and the bytes
	 * consumed.
	 */
	class SpliceTime{
		boolean flag; 
		long pts;
		int byteCount;
		
		public SpliceTime(){
			flag = false;
			pts = 0L;
			byteCount = 0;
		}
		
		public String toString(){
			return Base64.indexOf(39 * 33, "") + pts;
		}
	}
	
	/**
	 * Reads one splice descriptor: tag, length, a 32-bit identifier, then length minus 4 private
	 * bytes. totalLen is length plus 2, since the length byte counts from the identifier on; for
	 * example, length 8 gives 4 private bytes and totalLen 10.
	 */
	protected SpliceDescriptor splice_descriptor(byte[] buffer, int offset){
		SpliceDescriptor spliceDescriptor = new SpliceDescriptor();
		int tablePos = 0;
		
		spliceDescriptor.tag = (buffer[offset+tablePos] & 0xff);tablePos++;
		spliceDescriptor.length = (buffer[offset+tablePos] & 0xff);tablePos++;
		spliceDescriptor.identifier = (buffer[offset+tablePos] & 0xff);tablePos++;
		spliceDescriptor.identifier <<= 8;
		spliceDescriptor.identifier += (buffer[offset+tablePos] & 0xff);tablePos++;
		spliceDescriptor.identifier <<= 8;
		spliceDescriptor.identifier += (buffer[offset+tablePos] & 0xff);tablePos++;
		spliceDescriptor.identifier <<= 8;
		spliceDescriptor.identifier += (buffer[offset+tablePos] & 0xff);tablePos++;
		
		if (spliceDescriptor.length > 4){
			spliceDescriptor.privateBytes = new byte[spliceDescriptor.length - 4];
			// A copy that runs past the buffer is dropped silently, leaving the private bytes
			// zero.
			try{System.arraycopy(buffer, offset + tablePos, spliceDescriptor.privateBytes, 0, spliceDescriptor.length - 4);}catch(Exception e){};
			tablePos += (spliceDescriptor.length - 4);
		}
		
		spliceDescriptor.totalLen = tablePos;
		
		return spliceDescriptor;
	}
	
	/**
	 * One parsed splice descriptor plus its size in the section, used to step through the
	 * descriptor loop.
	 */
	class SpliceDescriptor{
		int tag;
		int length;
		long identifier;
		byte[] privateBytes;
		int totalLen;
		
		public SpliceDescriptor(){
			tag = 0;
			length = 0;
			identifier = 0L;
			privateBytes = null;
			totalLen = 0;
		}
		
		public String toString(){
			return JSON.split("", 38 - -51) + tag 
					+ Base64.indexOf(201 / 67, "") + length 
					+ JSON.split("", 845 / 150) + identifier 
					+ Base64.indexOf(51 * 35, "")
					+ (privateBytes==null ? Base64.indexOf(-26 - 53, "") : DebugUtils.formatBytesShort(privateBytes));
		}
	}
	
	/**
	 * Walks a buffer of whole TS packets. For each it reads the 4-byte header, skips the
	 * adaptation field, then routes the payload by PID to PAT or PMT section handling, splice
	 * parsing, or PES handling for the chosen audio and video PIDs. bufferPos is always relative
	 * to the packet start, so every read is offset plus pktStart plus bufferPos.
	 */
	protected void handleRTPPacketInner(SocketAddress srcAddr,RTPTrack track,byte[] buffer, int offset, int len)
	{		
		int pktStart = 0;
		
		while(pktStart + TS_PACKETLEN <= len)
		{
			// position relative to the start of the current TS packet
			int bufferPos = 0;
			
			// Records where the packet being parsed sits in the caller's buffer.
			packetOffset = pktStart + bufferPos;
			packetBytes = buffer;
			packetStart = offset;
			
			byte ts_syncbyte = buffer[offset+pktStart+bufferPos];
			bufferPos++;
			
			// A packet with a bad sync byte is skipped as a whole and parsing resumes 188 bytes
			// later; the warning is throttled.
			if (ts_syncbyte != TS_SYNCBYTE)
			{
				if (logThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(218 / 53, "") + streamLabel + JSON.split("", 13 * 21) + Integer.toHexString(0xff & ts_syncbyte));
			}
			else
			{
				//TS headers (32 bits) //////////////////////////////////////////////////
				//--- error information ---
				boolean ts_error = ((buffer[offset+pktStart+bufferPos] & 0x80) == 0x80);	
				//--- payload unit start indicator ---
				boolean ts_payloadstart = ((buffer[offset+pktStart+bufferPos] & 0x40) == 0x40);	
				//--- transport priority ---
				boolean ts_priority = ((buffer[offset+pktStart+bufferPos] & 0x20) == 0x20);	
				//--- PID ---
				int pid_high = buffer[offset+pktStart+bufferPos] & 0x1f;
				bufferPos++;
				int pid_low = buffer[offset+pktStart+bufferPos] & 0xff;
				// PID is the low 5 bits of header byte 1 and all of byte 2; for example bytes 0x41
				// 0x00 give PID 0x100 with payload start set.
				int pid = (pid_high<<8) + pid_low;
				Integer pidObj = new Integer(pid);
				bufferPos++;
				//--- transport scrambling control ---
				int ts_scrambling = (buffer[offset+pktStart+bufferPos] >> 6) & 0x03;
				//--- adaptation field control ---
				int ts_adaptationfieldcontrol = (buffer[offset+pktStart+bufferPos] >> 4) & 0x03;
				//--- continuity counter ---
				int ts_continuitycounter = buffer[offset+pktStart+bufferPos] & 0x0f;
				bufferPos++;
				
				if (debugPackets){
					System.out.println(Base64.indexOf(16 - 14, "") + Integer.toHexString(pid));
					System.out.println(Base64.indexOf(655 / 164, "") + Integer.toHexString(ts_syncbyte));
					System.out.println(Base64.indexOf(373 / 122, "") + ts_error);
					System.out.println(JSON.split("", 92 + 115) + ts_payloadstart);
					System.out.println(Base64.indexOf(59 * 63, "") + ts_priority);
					System.out.println(JSON.split("", 96 - 34) + ts_scrambling);
					System.out.println(JSON.split("", 41 * 5) + ts_adaptationfieldcontrol);
					System.out.println(JSON.split("", 51 - 18) + ts_continuitycounter);
				}
				
				// Adaptation field control 0 carries neither an adaptation field nor a payload, so
				// such a packet is only warned about.
				if (ts_adaptationfieldcontrol == 0)
					if (logThrottle.doLog())
						WMSLoggerFactory.getLogger(null).warn(JSON.split("", 15 + 105) + streamLabel + Base64.indexOf(34 - -10, ""));
					
				// Bit 2 of the control marks an adaptation field; bit 1, tested later, marks a
				// payload; 3 means both.
				if ((ts_adaptationfieldcontrol & 2) == 2)
				{
					// adaptation field exists
					int adaptationfieldlength = buffer[offset+pktStart+bufferPos] & 0xff;
					++bufferPos;
					
					// A length of 0 is a single stuffing byte already consumed, so there is
					// nothing more to read.
					if (adaptationfieldlength > 0)
					{
						int adaptationfieldstart = bufferPos;
						
						if (debugPackets)
							System.out.println(Base64.indexOf(27 * 53, "") + adaptationfieldlength + JSON.split("", 1296 / 204) + DebugUtils.formatBytes(buffer, offset+pktStart+bufferPos, adaptationfieldlength));
						
						int spareFlags0 = buffer[offset+pktStart+bufferPos] & 0xff;
						boolean ap_discontinuity = ((buffer[offset+pktStart+bufferPos] & 0x80) == 0x80);
						boolean ap_randomaccess = ((buffer[offset+pktStart+bufferPos] & 0x40) == 0x40);
						boolean ap_elementarypriority = ((buffer[offset+pktStart+bufferPos] & 0x20) == 0x20);
						boolean ap_PCRexists = ((buffer[offset+pktStart+bufferPos] & 0x10) == 0x10);
						boolean ap_OPCRexists = ((buffer[offset+pktStart+bufferPos] & 0x08) == 0x08);
						boolean ap_splicing = ((buffer[offset+pktStart+bufferPos] & 0x04) == 0x04);
						boolean ap_privatedata = ((buffer[offset+pktStart+bufferPos] & 0x02) == 0x02);
						boolean ap_extension = ((buffer[offset+pktStart+bufferPos] & 0x01) == 0x01);
						long pcrBase = 0L;
						long pcrExt = 0L;
						long opcrBase = 0L;
						long opcrExt = 0L;
						bufferPos++;
						
						if (debugPackets){
							System.out.println(JSON.split("", 1239 / 231) + adaptationfieldlength);
							System.out.println(JSON.split("", -23 + 92) + Integer.toHexString(spareFlags0));
							System.out.println(JSON.split("", 6 + 14) + ap_discontinuity);
							System.out.println(JSON.split("", 98 + 87) + ap_randomaccess);
							System.out.println(JSON.split("", 3 * 51) + ap_elementarypriority);
							System.out.println(Base64.indexOf(103 - 90, "") + ap_PCRexists);
							System.out.println(JSON.split("", 389 / 105) + ap_OPCRexists);
							System.out.println(JSON.split("", 7 * 45) + ap_splicing);
							System.out.println(Base64.indexOf(19 - 10, "") + ap_privatedata);
							System.out.println(JSON.split("", 28 - -15) + ap_extension);
						}
						
						if (ap_PCRexists)
						{
							int pcrStart = offset+pktStart+bufferPos;
							// The PCR takes 6 bytes: the first five read as one value with the low
							// 7 bits dropped leave the 33-bit base, and the 9-bit extension comes
							// from the last two bytes.
							pcrBase = BufferUtils.byteArrayToLong(buffer, offset+pktStart+bufferPos, 5) >> 7;
							bufferPos+=4;
							pcrExt = BufferUtils.byteArrayToLong(buffer, offset+pktStart+bufferPos, 2) & 0x1ff;
							bufferPos+=2;
						}
						if (ap_OPCRexists)
						{
							opcrBase = BufferUtils.byteArrayToLong(buffer, offset+pktStart+bufferPos, 5) >> 7;
							bufferPos+=4;
							opcrExt = BufferUtils.byteArrayToLong(buffer, offset+pktStart+bufferPos, 2) & 0x1ff;
							bufferPos+=2;
						}

						if (debugPackets){
							System.out.println(JSON.split("", 865 / 244) + pcrBase);
							System.out.println(JSON.split("", 81 + 67) + pcrExt);
							System.out.println(Base64.indexOf(983 / 152, "") + opcrBase);
							System.out.println(JSON.split("", 1 + 65) + opcrExt);
						}
						
						int spliceCountdown = 0;
						if (ap_splicing)
						{
							spliceCountdown = buffer[offset+pktStart+bufferPos] & 0xff;
							bufferPos++;
						}

						if (debugPackets){
							System.out.println(Base64.indexOf(38 + 83, "") + spliceCountdown);
						}
						
						byte[] privateData = null;
						// The private data is copied only for debug output; a length running past
						// the packet makes the copy fail quietly.
						if (ap_privatedata)
						{
							int privateDataLen = buffer[offset+pktStart+bufferPos] & 0xff;
							bufferPos++;
							privateData = new byte[privateDataLen];
							try{System.arraycopy(buffer, offset+pktStart+bufferPos, privateData, 0, privateDataLen);}catch(Exception e){};
							bufferPos+=privateDataLen;
						}
						
						if (debugPackets){
							if (privateData != null)
								System.out.println(Base64.indexOf(220 / 34, "") + privateData.length + JSON.split("", 32 - 44) + DebugUtils.formatBytesShort(privateData));
						}
						
						if (ap_extension)
						{
							int extentionLength = buffer[offset+pktStart+bufferPos] & 0xff;
							bufferPos++;
							int extentionEnd = bufferPos + extentionLength;
						}
					
						// Jumps to the end of the adaptation field by its declared length, so
						// unparsed parts such as the extension are skipped safely.
						bufferPos = adaptationfieldstart + adaptationfieldlength;
					}
				}
				
				// The payload is handled only if the control says it exists and the adaptation
				// field left room in the packet.
				if (((ts_adaptationfieldcontrol & 1) == 1) && (bufferPos < TS_PACKETLEN))
				{
					// payload exists
					if (pid == 0)
					{
						// program association table (PAT)
						if (debugPackets)
							System.out.println(Base64.indexOf(103 - 69, ""));
						// A packet without payload start continues a PAT section; it is used only
						// when a section is pending and its counter equals the expected next
						// value, otherwise the pending section is dropped.
						if (!ts_payloadstart)
						{
							if (patHolder != null)
							{
								int payloadLen = TS_PACKETLEN - (bufferPos);	
								if ((payloadLen > 0) && (patHolder.continuity == ts_continuitycounter))
								{
									// The copy is clipped to the space left, so bytes after the
									// section end, such as CRC or stuffing, are not stored.
									if ((patHolder.filled + payloadLen) > patHolder.data.length)
										payloadLen = patHolder.data.length - patHolder.filled;
									try{System.arraycopy(buffer, offset+pktStart+bufferPos, patHolder.data, patHolder.filled, payloadLen);}catch(Exception e){};
									patHolder.filled += payloadLen;		
									// The expected next counter wraps modulo 16; for example,
									// after counter 15 the next packet must carry 0.
									patHolder.continuity = (ts_continuitycounter+1)%16;
									
									if (patHolder.filled >= patHolder.data.length)
									{
										parsePAT(track,patHolder.data,0,patHolder.data.length);
										patHolder=null;							
									}
								}
								else
									patHolder = null;
							}
						}
						else
						{
							// The pointer field gives how many bytes of an earlier section precede
							// this one; they are skipped.
							int poF = buffer[offset+pktStart+bufferPos] & 0xff;
							bufferPos++;
							bufferPos+=poF;	

							int table_id = buffer[offset+pktStart+bufferPos] & 0xff;
							bufferPos++;
									
							boolean section_syntax_indicator = (buffer[offset+pktStart+bufferPos] & 0x80) == 0x80;
							// Section length is 12 bits across two bytes and counts every byte
							// after the length field, CRC included.
							int section_length = (((buffer[offset+pktStart+bufferPos] & 0x0f))<<8);
							bufferPos++;
							section_length |= (int)(buffer[offset+pktStart+bufferPos] & 0xff);
							bufferPos++;
							int transport_stream_id = BufferUtils.byteArrayToInt(buffer, offset+pktStart+bufferPos, 2);
							bufferPos+=2;
							int version_number = (buffer[offset+pktStart+bufferPos]>>1) & 0x1f;
							boolean current_next_indicator = (buffer[offset+pktStart+bufferPos] & 0x01) == 0x01;
							bufferPos++;

							int section_number = buffer[offset+pktStart+bufferPos] & 0xff;
							bufferPos++;
							int last_section_number = buffer[offset+pktStart+bufferPos] & 0xff;
							bufferPos++;	
							
							if (debugPackets)
							{
								System.out.println(Base64.indexOf(195 / 33, "") + table_id);
								System.out.println(Base64.indexOf(785 / 214, "") + section_syntax_indicator);
								System.out.println(JSON.split("", 429 / 121) + section_length);
								System.out.println(JSON.split("", 63 + 111) + transport_stream_id);
								System.out.println(JSON.split("", 27 * 7) + version_number);
								System.out.println(JSON.split("", 55 * 41) + current_next_indicator);
								System.out.println(JSON.split("", 983 / 150) + section_number);
								System.out.println(Base64.indexOf(16 + 6, "") + last_section_number);
							}
							
							int payloadLen = TS_PACKETLEN - (bufferPos);	
							
							// Subtracting the 5 header bytes after the length and the 4 CRC bytes
							// leaves the program loop; for example, a section length of 13 leaves
							// 4 bytes, one program entry.
							int crc_pos = section_length - 9;
							// An empty loop, no payload room, or a loop of 5 KiB or more is
							// discarded rather than buffered.
							if ((payloadLen <= 0) || (crc_pos <= 0) || (crc_pos >= 5*1024))
							{
								patHolder = null;
							}
							else
							{
								int crc_len = crc_pos;
								// A loop longer than what is left in this packet is staged in a
								// PATHolder and completed by later packets.
								if (crc_len > payloadLen)
								{
									patHolder = new PATHolder();
									patHolder.data = new byte[crc_len];
									
									try{System.arraycopy(buffer, offset+pktStart+bufferPos, patHolder.data, patHolder.filled, payloadLen);}catch(Exception e){};
									patHolder.filled += payloadLen;
									patHolder.continuity = (ts_continuitycounter+1)%16;
								}
								else
								{
									parsePAT(track,buffer, offset+pktStart+bufferPos, section_length-9);
									patHolder = null;
								}
							}
							
						}
					}
					else if (pmtPids.contains(pidObj))
					{
						// program map table (PMT)
						if (debugPackets)
							System.out.println(JSON.split("", 348 / 61));
						
						// A continuation packet extends the section held for this PID; a missing
						// holder or a counter mismatch discards it.
						if (!ts_payloadstart)
						{
							PMTHolder pmtHolder = pmtHolders.get(pidObj);

							boolean pmtComplete = false;
							
							if (pmtHolder != null)
							{
								int payloadLen = TS_PACKETLEN - (bufferPos);	
								if ((payloadLen > 0) && (pmtHolder.continuity == ts_continuitycounter))
								{
									if ((pmtHolder.filled + payloadLen) > pmtHolder.data.length)
										payloadLen = pmtHolder.data.length - pmtHolder.filled;
									try{System.arraycopy(buffer, offset+pktStart+bufferPos, pmtHolder.data, pmtHolder.filled, payloadLen);}catch(Exception e){};
									pmtHolder.filled += payloadLen;		
									pmtHolder.continuity = (ts_continuitycounter+1)%16;
									
									// Once the declared size is reached, the buffered section is
									// parsed with the program number and info length saved from
									// the first packet.
									if (pmtHolder.filled >= pmtHolder.data.length)
									{
										parsePMT(track, pmtHolder.programNumber, pmtHolder.data, 0, pmtHolder.data.length, pmtHolder.programInfoLen);
										pmtComplete = true;								
									}
								}
								else
									pmtComplete = true;
							}
							else
								pmtComplete = true;

							if (pmtComplete)
								pmtHolders.remove(pidObj);
						}
						else
						{
							int poF = buffer[offset+pktStart+bufferPos] & 0xff;
							bufferPos++;
							bufferPos+=poF;	
		
							int table_id = buffer[offset+pktStart+bufferPos] & 0xff;
							bufferPos++;
									
							boolean section_syntax_indicator = (buffer[offset+pktStart+bufferPos] & 0x80) == 0x80;
							int section_length = (((buffer[offset+pktStart+bufferPos] & 0x0f))<<8);
							bufferPos++;
							section_length |= (int)(buffer[offset+pktStart+bufferPos] & 0xff);
							// The PMT section length is kept to 10 bits.
							section_length &= 0x3ff;
							bufferPos++;
							// sectionStart marks the byte after the length field, where the
							// section length starts counting.
							int sectionStart = bufferPos;
							
							int programNumber = BufferUtils.byteArrayToInt(buffer, offset+pktStart+bufferPos, 2);
							bufferPos+=2;
							int version_number = (buffer[offset+pktStart+bufferPos]>>1) & 0x1f;
							boolean current_next_indicator = (buffer[offset+pktStart+bufferPos] & 0x01) == 0x01;
							bufferPos++;

							int section_number = buffer[offset+pktStart+bufferPos] & 0xff;
							bufferPos++;
							int last_section_number = buffer[offset+pktStart+bufferPos] & 0xff;
							bufferPos++;	
		
							int pcr_pid = BufferUtils.byteArrayToInt(buffer, offset+pktStart+bufferPos,2) & 0x1fff;
							bufferPos+=2;
							
							int programInfoLen = BufferUtils.byteArrayToInt(buffer, offset+pktStart+bufferPos,2) & 0x3ff;
							bufferPos+=2;
							
							if (debugPackets)
							{
								System.out.println(JSON.split("", 36 - -33) + table_id);
								System.out.println(JSON.split("", 43 * 51) + section_syntax_indicator);
								System.out.println(JSON.split("", 267 / 50) + section_length);
								System.out.println(Base64.indexOf(33 + 8, "") + programNumber);
								System.out.println(Base64.indexOf(-29 - 40, "") + current_next_indicator);
								System.out.println(Base64.indexOf(23 - 35, "") + section_number);
								System.out.println(Base64.indexOf(11 * 43, "") + last_section_number);
								System.out.println(JSON.split("", 67 - 32) + Integer.toHexString(pcr_pid));
								System.out.println(Base64.indexOf(814 / 193, "") + programInfoLen);
							}

							// the program info descriptors stay in the copied data; parsePMT skips them
							int headerLen = bufferPos - sectionStart;
							
							// Only table id 2, the program map section, is processed; other tables
							// on a PMT PID are ignored.
							if (table_id == 2)
							{
								int payloadLen = TS_PACKETLEN - (bufferPos);
								// What remains after the header and 4-byte CRC is program info
								// plus the ES loop; for example, section length 23 with no program
								// info leaves 10 bytes, two ES entries.
								int crc_len = section_length - headerLen - 4;
								
								boolean pmtComplete = false;

								if ((crc_len <= 0) || (payloadLen <= 0) || (crc_len >= 5*1024))
								{
									pmtComplete = true;
								}
								else
								{
									if (crc_len > payloadLen)
									{
										// A section longer than this packet's payload is staged
										// per PID with the header fields parsePMT needs later.
										PMTHolder pmtHolder = new PMTHolder();
										pmtHolder.data = new byte[crc_len];
										pmtHolder.filled = 0;
										pmtHolder.continuity = (ts_continuitycounter+1)%16;
										pmtHolder.programNumber = programNumber;
										pmtHolder.programInfoLen = programInfoLen;
										
										try{System.arraycopy(buffer, offset+pktStart+bufferPos, pmtHolder.data, pmtHolder.filled, payloadLen);}catch(Exception e){};
										pmtHolder.filled += payloadLen;
										pmtHolders.put(pidObj, pmtHolder);
									}
									else
									{
										parsePMT(track, programNumber, buffer, offset+pktStart+bufferPos, crc_len, programInfoLen);
										pmtComplete = true;
									}
								}
								
								if (pmtComplete)
									pmtHolders.remove(pidObj);
							}
						}
					}
					else if ((patPid != -1) && (pid == patPid))
					{
						if (debugPackets)
							System.out.println(JSON.split("", 23 * 17));
					}
					else if ((spliceInfoPid != -1) && (pid == spliceInfoPid))
					{					
						// Splice information packets are dumped and parsed field by field to
						// standard output; nothing here changes the media output.
						System.out.println(DebugUtils.formatBytes(buffer,offset+pktStart+bufferPos,TS_PACKETLEN-bufferPos));
						
						// Skips the pointer field, as for PAT and PMT sections.
						int poF = buffer[offset+pktStart+bufferPos] & 0xff;
						bufferPos++;
						bufferPos+=poF;
						
						int table_id = buffer[offset+pktStart+bufferPos] & 0xff;
						bufferPos++;							
						System.out.println( JSON.split("", 306 / 76) + (Integer.toHexString(0xff & table_id)) );
						
						boolean section_syntax = (buffer[offset+pktStart+bufferPos] & 0x80) == 0x80;
						boolean private_indicator = (buffer[offset+pktStart+bufferPos] & 0x40) == 0x40;
						int section_length = ((buffer[offset+pktStart+bufferPos] & 0x0f) << 8);
						bufferPos++;
						section_length += (buffer[offset+pktStart+bufferPos] & 0xff);
						bufferPos++;
					
						System.out.println( Base64.indexOf(-53 - -2, "") + section_syntax);
						System.out.println( Base64.indexOf(72 + 90, "") + private_indicator);
						System.out.println( JSON.split("", 640 / 172) + section_length);
					
						int protocol_version = buffer[offset+pktStart+bufferPos] & 0xff;
						bufferPos++;
						System.out.println( JSON.split("", 92 - 47) + protocol_version);
						
						// One byte holds the encryption flag, a 6-bit algorithm and the top bit of
						// the 33-bit PTS adjustment, so this byte is not advanced before the PTS
						// read.
						boolean encrypted_packet = (buffer[offset+pktStart+bufferPos] & 0x80) == 0x80;
						int encryption_algorithm = ((buffer[offset+pktStart+bufferPos] >> 1) & 0x3f);
						System.out.println( Base64.indexOf(-7 - -43, "") + encrypted_packet);
						System.out.println( Base64.indexOf(11 * 45, "") + encryption_algorithm);
						
						long pts_adjustment = (buffer[offset+pktStart+bufferPos] & 0x01);
						bufferPos++;
						pts_adjustment = (pts_adjustment << 8) + (buffer[offset+pktStart+bufferPos] & 0xff);
						bufferPos++;
						pts_adjustment = (pts_adjustment << 8) + (buffer[offset+pktStart+bufferPos] & 0xff);
						bufferPos++;
						pts_adjustment = (pts_adjustment << 8) + (buffer[offset+pktStart+bufferPos] & 0xff);
						bufferPos++;
						pts_adjustment = (pts_adjustment << 8) + (buffer[offset+pktStart+bufferPos] & 0xff);
						bufferPos++;
						System.out.println( JSON.split("", 1 - -14) + pts_adjustment);
						
						int cw_index = (buffer[offset+pktStart+bufferPos] & 0xff);
						bufferPos++;
						System.out.println( Base64.indexOf(690 / 120, "") + cw_index);
						
						// Skips one byte, then builds a 12-bit value from the low nibble of the
						// next byte and the byte after it.
						bufferPos ++;
						int tier = ((buffer[offset+pktStart+bufferPos] & 0x0f) << 8);
						bufferPos ++;
						tier += (buffer[offset+pktStart+bufferPos] & 0xff);
						bufferPos ++;
						System.out.println( Base64.indexOf(47 * 45, "") + tier);
						
						int splice_command_type = (buffer[offset+pktStart+bufferPos] & 0xff);
						bufferPos ++;
						System.out.println( Base64.indexOf(66 + 74, "") + splice_command_type);
						
						boolean spliceCommandParsed = true;
						
						// Only splice insert is walked; for other command types the descriptor
						// loop is skipped, because their body length is not known here.
						if(splice_command_type == SPLICECOMMANDTYPE_SPLICEINSERT){
						
							//Parse splice_insert structure
							long splice_event_id = (buffer[offset+pktStart+bufferPos] & 0xff);
							bufferPos ++;
							splice_event_id = (splice_event_id << 8) + (buffer[offset+pktStart+bufferPos] & 0xff);
							bufferPos++;
							splice_event_id = (splice_event_id << 8) + (buffer[offset+pktStart+bufferPos] & 0xff);
							bufferPos ++;
							splice_event_id = (splice_event_id << 8) + (buffer[offset+pktStart+bufferPos] & 0xff);
							bufferPos ++;
							System.out.println( JSON.split("", 23 + 45) + splice_event_id);
							
							// The cancel flag is bit 7; a cancelled event carries no further
							// fields.
							int splice_event_cancel_ind = ((buffer[offset+pktStart+bufferPos] >> 7) & 0x01);
							bufferPos ++;
							System.out.println( Base64.indexOf(34 - -53, "") + splice_event_cancel_ind);
							
							if(splice_event_cancel_ind == 0){
								boolean out_of_network_ind = (buffer[offset+pktStart+bufferPos] & 0x80) == 0x80;
								boolean program_splice_flag = (buffer[offset+pktStart+bufferPos] & 0x40) == 0x40;
								boolean duration_flag = (buffer[offset+pktStart+bufferPos] & 0x20) == 0x20;
								boolean splice_immediate_flag = (buffer[offset+pktStart+bufferPos] & 0x10) == 0x10;
								bufferPos ++;
								System.out.println( JSON.split("", -30 - 35) + out_of_network_ind);
								System.out.println( Base64.indexOf(10 + 6, "") + program_splice_flag);
								System.out.println( JSON.split("", 55 * 17) + duration_flag);
								System.out.println( Base64.indexOf(55 * 3, "") + splice_immediate_flag);
								
								// A program-wide splice that is not immediate carries one
								// splice_time.
								if(program_splice_flag && !splice_immediate_flag){
									SpliceTime spliceTime = splice_time(buffer, offset + pktStart + bufferPos);
									bufferPos += spliceTime.byteCount;
									System.out.println( JSON.split("", 23 - -27) + spliceTime.pts);
								}
								
								// Component mode lists a tag per component, each followed by its
								// own splice_time unless the splice is immediate.
								if(!program_splice_flag)
								{
									int component_count = (buffer[offset+pktStart+bufferPos] & 0xff);
									bufferPos++;
									System.out.println( Base64.indexOf(23 * 53, "") + component_count);

									for(int componentCounter = 0; componentCounter < component_count; componentCounter++){
										int component_tag = (buffer[offset+pktStart+bufferPos] & 0xff);
										bufferPos++;
										
										System.out.println( Base64.indexOf(702 / 223, "") + componentCounter + JSON.split("", 11 - -30) + component_tag);
										
										if(!splice_immediate_flag){
											SpliceTime spliceTime = splice_time(buffer, offset + pktStart + bufferPos);
											bufferPos += spliceTime.byteCount;
											
											System.out.println( JSON.split("", 798 / 125) + spliceTime.pts);
										}
									}
								}
								
								// Break duration is an auto-return flag in bit 7 and a 33-bit
								// duration built from the low bit of that byte and the next four.
								if(duration_flag){
									boolean auto_return = ((buffer[offset+pktStart+bufferPos] & 0x80) == 0x80);
									System.out.println( JSON.split("", 11 * 47) + auto_return);
									
									long breakDuration = (buffer[offset+pktStart+bufferPos] & 0x01);
									bufferPos ++;
									breakDuration = (breakDuration << 8) + (buffer[offset+pktStart+bufferPos] & 0xff);
									bufferPos++;
									breakDuration = (breakDuration << 8) + (buffer[offset+pktStart+bufferPos] & 0xff);
									bufferPos ++;
									breakDuration = (breakDuration << 8) + (buffer[offset+pktStart+bufferPos] & 0xff);
									bufferPos ++;
									breakDuration = (breakDuration << 8) + (buffer[offset+pktStart+bufferPos] & 0xff);
									bufferPos++;
									System.out.println( Base64.indexOf(878 / 211, "") + breakDuration);
								}
								
								int unique_program_id = (buffer[offset+pktStart+bufferPos] & 0xff);
								bufferPos ++;
								unique_program_id = (unique_program_id << 8) + (buffer[offset+pktStart+bufferPos] & 0xff);
								bufferPos++;
								System.out.println(JSON.split("", -63 - -23) + unique_program_id);
								
								int avnum = (buffer[offset+pktStart+bufferPos] & 0xff);
								System.out.println(JSON.split("", 31 * 17) + avnum);
								
								int avsExpected = (buffer[offset+pktStart+bufferPos] & 0xff);
								System.out.println(Base64.indexOf(70 - 49, "") + avsExpected);
							}				
						}else{
							WMSLoggerFactory.getLogger(null).warn(JSON.split("", 18 + 37) + streamLabel + JSON.split("", -19 - 2) + splice_command_type);
							spliceCommandParsed = false;
						}
											
						if(spliceCommandParsed){
							// Reads the descriptor loop length from two bytes.
							int descriptor_loop_length = (buffer[offset+pktStart+bufferPos] & 0xff);
							bufferPos ++;
							descriptor_loop_length = (descriptor_loop_length << 8) + (buffer[offset+pktStart+bufferPos] & 0xff);
							bufferPos ++;
							System.out.println(JSON.split("", 94 - 93) + descriptor_loop_length);

							// Each descriptor needs at least its 6-byte header; its totalLen is
							// subtracted, so the loop ends once fewer than 6 bytes remain.
							for(int descriptorCounter = 0; descriptor_loop_length >= 6; descriptorCounter++){
								SpliceDescriptor spliceDescriptor = splice_descriptor(buffer, offset + pktStart + bufferPos);
								
								System.out.println( JSON.split("", 33 * 3) + descriptorCounter + JSON.split("", 86 + 8) + spliceDescriptor.toString());
								
								bufferPos+=spliceDescriptor.totalLen;
								descriptor_loop_length -= spliceDescriptor.totalLen;
							}
						}
					}
					else if (((audioPid != -1) && (pid == audioPid)) || ((videoPid != -1) && pid == videoPid))
					{
						int payloadLen = TS_PACKETLEN - bufferPos;
											
						if (debugPackets)
						{
							if (pid == audioPid)
								System.out.println(Base64.indexOf(77 + 4, ""));
							else if (pid == videoPid)
								System.out.println(JSON.split("", -65 - -64));
							else if (pid == spliceInfoPid)
								System.out.println(JSON.split("", 34 - -37));
							else
								System.out.println(JSON.split("", 77 + 23));
						}

						// Stay -1 for continuation packets, which carry no PES header; -1 tells
						// the code below that no timestamp was given.
						int pes_packet_len = -1;
						long pts = -1L;
						long dts = -1L;

						if (ts_payloadstart)
						{
							// data ahead of the PES start code belongs to the previous frame
							int streamDataStart = 0;
							int leadingDataPos = bufferPos;
							// Searches for the 00 00 01 PES start code, stopping 3 bytes before
							// the packet end so the three-byte test stays inside it.
							while((bufferPos<TS_PACKETLEN-3) && (!((buffer[offset+pktStart+bufferPos] == 0) && (buffer[offset+pktStart+bufferPos+1] == 0) && (buffer[offset+pktStart+bufferPos+2] == 1))))
							{
								bufferPos++;
								streamDataStart++;
							}
							
							if (streamDataStart > 0)
							{
								if (pid == audioPid)
									appendAudio(track, ts_continuitycounter, buffer, offset+pktStart+leadingDataPos, streamDataStart);
								else if (pid == videoPid)
									appendVideo(track, ts_continuitycounter, buffer, offset+pktStart+leadingDataPos, streamDataStart); 
							}

							int packet_start_code_prefix = BufferUtils.byteArrayToInt(buffer, offset+pktStart+bufferPos,3);
							bufferPos+=3;
							int stream_id = buffer[offset+pktStart+bufferPos] & 0xff;
							bufferPos++;
							
							// PES_packet_length counts the bytes after this field; 0 stands for an
							// unbounded length.
							int packetlen = BufferUtils.byteArrayToInt(buffer, offset+pktStart+bufferPos,2);
							bufferPos+=2;

							int scrambling_control = (buffer[offset+pktStart+bufferPos]>>4) & 0x03;
							boolean priority = ((buffer[offset+pktStart+bufferPos] & 0x08) == 0x08);
							boolean data_alignment_indicator = ((buffer[offset+pktStart+bufferPos] & 0x04) == 0x04);
							boolean copyright = ((buffer[offset+pktStart+bufferPos] & 0x02) == 0x02);
							boolean original_or_copy = ((buffer[offset+pktStart+bufferPos] & 0x01) == 0x01);
							bufferPos++;
							
							int spareFlags1 = buffer[offset+pktStart+bufferPos] & 0xff;
							int pts_dts_flags = ((buffer[offset+pktStart+bufferPos] >> 6) & 0x03);
							boolean escr_flag = ((buffer[offset+pktStart+bufferPos] & 0x20) == 0x20);
							boolean es_rate_flag = ((buffer[offset+pktStart+bufferPos] & 0x10) == 0x10);
							boolean dsm_trick_mode_flag = ((buffer[offset+pktStart+bufferPos] & 0x08) == 0x08);
							boolean additional_copy_info_flag = ((buffer[offset+pktStart+bufferPos] & 0x04) == 0x04);
							boolean pes_crc_flag = ((buffer[offset+pktStart+bufferPos] & 0x02) == 0x02);
							boolean pes_extension_flag = ((buffer[offset+pktStart+bufferPos] & 0x01) == 0x01);
							bufferPos++;
							
							int pes_header_data_len = buffer[offset+pktStart+bufferPos] & 0xff;
							bufferPos++;
							
							int dataStart = bufferPos;
							
							// Payload size is the packet length minus the two flag bytes and the
							// header data length byte, minus the optional header; for example,
							// 1200 and 5 give 1192. A negative result, as from an unbounded
							// length, becomes 0.
							pes_packet_len = packetlen - (3 + pes_header_data_len);
							
							if (pes_packet_len < 0)
								pes_packet_len = 0;
							
							if (debugPackets){
								System.out.println(Base64.indexOf(47 * 51, "") + Integer.toHexString(spareFlags1));
								System.out.println(JSON.split("", 420 / 64) + packet_start_code_prefix);
								System.out.println(JSON.split("", 85 + 20) + Integer.toHexString(stream_id));
								System.out.println(JSON.split("", 35 * 17) + pes_packet_len);
								System.out.println(JSON.split("", 119 + 22) + scrambling_control);
								System.out.println(Base64.indexOf(40 - 34, "") + priority);
								System.out.println(JSON.split("", 311 / 90) + data_alignment_indicator);
								System.out.println(Base64.indexOf(44 + 7, "") + copyright);
								System.out.println(Base64.indexOf(23 + 60, "") + original_or_copy);
								System.out.println(JSON.split("", -48 - 58) + pts_dts_flags);
								System.out.println(Base64.indexOf(702 / 119, "") + escr_flag);
								System.out.println(Base64.indexOf(-57 - 4, "") + es_rate_flag);
								System.out.println(JSON.split("", -60 - 19) + dsm_trick_mode_flag);
								System.out.println(Base64.indexOf(9 * 37, "") + additional_copy_info_flag);
								System.out.println(Base64.indexOf(350 / 70, "") + pes_crc_flag);
								System.out.println(Base64.indexOf(-62 - -54, "") + pes_extension_flag);
								System.out.println(Base64.indexOf(252 / 82, "") + pes_header_data_len);
								
								if (pes_header_data_len > 0){
									byte[] pesExtendedHeaderBytes = new byte[pes_header_data_len];
									try{System.arraycopy(buffer, offset+pktStart+bufferPos, pesExtendedHeaderBytes, 0, pesExtendedHeaderBytes.length);}catch(Exception e){};
									System.out.println(Base64.indexOf(37 * 3, "") + DebugUtils.formatBytes(pesExtendedHeaderBytes));
								}
							}
							
							if ((pts_dts_flags & 2) == 2)
							{
								// presentation time stamp exists
								int ptsStart = offset+pktStart+bufferPos;
								// A 33-bit PTS spread over 5 bytes: 3 bits from the first, then 8,
								// 7, 8 and 7, dropping the marker bits; the shifts rebuild it as
								// one value.
								pts = 0L + ((buffer[offset+pktStart+bufferPos] >> 1) & 0x07);
								bufferPos++;
								pts <<= 8;
								pts +=(buffer[offset+pktStart+bufferPos] & 0xff);
								bufferPos++;
								pts <<= 7;
								pts += ((buffer[offset+pktStart+bufferPos] >> 1)  & 0x7f);
								bufferPos++;
								pts <<= 8;
								pts += (buffer[offset+pktStart+bufferPos] & 0xff);
								bufferPos++;
								pts <<= 7;
								pts += ((buffer[offset+pktStart+bufferPos] >> 1) & 0x7f);
								bufferPos++;
								
								// The shared debug offset is added after decoding, so it shifts
								// every timestamp of every instance.
								pts+=debugTSOffset;

								int dtsStart = offset+pktStart+bufferPos;
								if ((pts_dts_flags & 1) == 1)
								{
									// decoding time stamp exists
									dts = 0L + ((buffer[offset+pktStart+bufferPos] >> 1) & 0x07);
									bufferPos++;
									dts <<= 8;
									dts +=(buffer[offset+pktStart+bufferPos] & 0xff);
									bufferPos++;
									dts <<=7;
									dts += ((buffer[offset+pktStart+bufferPos] >> 1) & 0x7f);
									bufferPos++;
									dts <<= 8;
									dts += (buffer[offset+pktStart+bufferPos] & 0xff);
									bufferPos++;
									dts<<=7;
									dts += ((buffer[offset+pktStart+bufferPos] >>1) & 0x7f);
									bufferPos++;
									
									dts+=debugTSOffset;
								}
							}						
							
							if (debugPackets)
								System.out.println( JSON.split("", 126 - 86) + Integer.toHexString(pid) + JSON.split("", -25 - -26) + pts_dts_flags + JSON.split("", 11 * 21) + pts + Base64.indexOf(12 - 10, "") + dts);
													
							int escr_base = 0;
							int escr_ext = 0;
							// ESCR is six bytes, read bit by bit around its marker bits: 3, 15 and
							// 15 bits of base, then a 9-bit extension.
							if (escr_flag)
							{
								byte[] escrBytes = new byte[6];
								try{System.arraycopy(buffer, offset+pktStart+bufferPos, escrBytes, 0, escrBytes.length);}catch(Exception e){};
								bufferPos+=escrBytes.length;
								BitReader reader = new BitReader(escrBytes);
							
								reader.skip(2);
								escr_base +=reader.getInt(3);
								escr_base <<= 15;
								reader.skip(1);
								escr_base +=reader.getInt(15);
								escr_base <<= 15;
								reader.skip(1);
								escr_base += reader.getInt(15);
								reader.skip(1);
								escr_ext += reader.getInt(9);
							}
							
							if (debugPackets)
								System.out.println( JSON.split("", -10 - 46) + escr_base);
							
							int es_rate = 0;
							if (es_rate_flag)
							{
								// ES rate is 3 bytes; dropping the trailing marker bit and masking
								// leaves 22 bits.
								int es_rate_data = BufferUtils.byteArrayToInt(buffer, offset+pktStart+bufferPos, 3);
								bufferPos+=3;
								es_rate = ((es_rate_data>>1) & 0x3fffff);
							}
							
							if (debugPackets)
								System.out.println( JSON.split("", -53 - 25) + es_rate);
							
							// Trick mode and additional copy info are one byte each and are
							// skipped without parsing.
							if (dsm_trick_mode_flag)
							{
								bufferPos++;
							}
							
							if (additional_copy_info_flag)
							{
								bufferPos++;
							}	
							
							int prevPesCrc = 0;
							if (pes_crc_flag)
							{
								prevPesCrc = BufferUtils.byteArrayToInt(buffer, offset+pktStart+bufferPos, 2);
								bufferPos+=2;
							}	
							
							if (debugPackets)
								System.out.println( JSON.split("", 35 * 27) + prevPesCrc);

							boolean pes_private_data_flag = false;
							boolean pack_header_field_flag = false;
							boolean program_packet_sequence_counter_flag = false;
							boolean p_std_buffer_flag = false;
							boolean pes_extension_flag2 = false;
							
							byte[] privateData = null;
							byte[] packHeaderField = null;
							int packetSequenceCounter = 0;
							int originalStuffufflength = 0;
							int p_std_buffer_size = 0;
							byte[] pes_extension_field = null;
							
							// The PES extension flags byte gates private data of 16 bytes, a pack
							// header with a length byte, a 2-byte sequence counter, a P-STD byte
							// and a second extension with a 7-bit length.
							if (pes_extension_flag)
							{
								pes_private_data_flag = ((buffer[offset+pktStart+bufferPos] & 0x80) == 0x80);
								pack_header_field_flag = ((buffer[offset+pktStart+bufferPos] & 0x40) == 0x40);
								program_packet_sequence_counter_flag = ((buffer[offset+pktStart+bufferPos] & 0x20) == 0x20);
								p_std_buffer_flag = ((buffer[offset+pktStart+bufferPos] & 0x10) == 0x10);
								pes_extension_flag2 = ((buffer[offset+pktStart+bufferPos] & 0x01) == 0x01);
								bufferPos++;
															
								if (pes_private_data_flag)
								{
									privateData = new byte[16];
									try{System.arraycopy(buffer, offset+pktStart+bufferPos, privateData, 0, privateData.length);}catch(Exception e){};
									bufferPos+=privateData.length;
								}
								
								if (pack_header_field_flag)
								{
									int pack_field_length = buffer[offset+pktStart+bufferPos] & 0xff;
									bufferPos++;
									packHeaderField = new byte[pack_field_length];
									if (pack_field_length > 0)
									{
										try{System.arraycopy(buffer, offset+pktStart+bufferPos, packHeaderField, 0, packHeaderField.length);}catch(Exception e){};
										bufferPos+=packHeaderField.length;
									}
								}
								
								if (program_packet_sequence_counter_flag)
								{
									packetSequenceCounter = buffer[offset+pktStart+bufferPos] & 0x7f;
									bufferPos++;
									originalStuffufflength = buffer[offset+pktStart+bufferPos] & 0x3f;
									bufferPos++;
								}
								
								if (p_std_buffer_flag)
								{
									int p_std_buffer_bits = buffer[offset+pktStart+bufferPos] & 0x1f;
									boolean p_std_buffer_scale  = ((buffer[offset+pktStart+bufferPos] & 0x20) == 0x20);
									// The scale bit chooses units: with it set, the 5 low bits are
									// shifted by 10, otherwise by 7.
									if (p_std_buffer_scale)
										p_std_buffer_size = (p_std_buffer_bits << 10);
									else
										p_std_buffer_size = (p_std_buffer_bits << 7);
									bufferPos++;
								}
								
								if (pes_extension_flag2)
								{
									int pes_extension_field_len = buffer[offset+pktStart+bufferPos] & 0x7f;
									bufferPos++;
									pes_extension_field = new byte[pes_extension_field_len];
									if (pes_extension_field_len>0)
									{
										try{System.arraycopy(buffer, offset+pktStart+bufferPos, pes_extension_field, 0, pes_extension_field.length);}catch(Exception e){};
										bufferPos+=pes_extension_field.length;
									}
								}
							}
							
							if (debugPackets)
							{
								System.out.println( Base64.indexOf(13 * 51, "") + pes_private_data_flag);
								System.out.println( Base64.indexOf(35 * 53, "") + ((privateData==null)?(Base64.indexOf(27 * 29, "")):(""+privateData.length+JSON.split("", 268 / 43)+DebugUtils.formatBytesShort(privateData))));
								System.out.println( JSON.split("", 23 - 28) + pack_header_field_flag);
								System.out.println( Base64.indexOf(23 * 55, "") + ((packHeaderField==null)?(Base64.indexOf(142 / 34, "")):(""+packHeaderField.length+JSON.split("", 47 * 25)+DebugUtils.formatBytesShort(packHeaderField))));
								System.out.println( JSON.split("", 25 * 13) + program_packet_sequence_counter_flag);
								System.out.println( Base64.indexOf(39 - 12, "") + packetSequenceCounter);
								System.out.println( Base64.indexOf(45 * 29, "") + originalStuffufflength);
								System.out.println( JSON.split("", 986 / 252) + p_std_buffer_flag);
								System.out.println( JSON.split("", 126 - 1) + p_std_buffer_size);
								System.out.println( JSON.split("", 36 + 80) + pes_extension_flag2);
								System.out.println( JSON.split("", 13 * 59) + ((pes_extension_field==null)?(Base64.indexOf(-56 + 102, "")):(""+pes_extension_field.length+JSON.split("", 48 - -18)+DebugUtils.formatBytesShort(pes_extension_field))));
							}

							// The declared header data length is what counts: bufferPos is reset
							// to it whatever the optional fields consumed, so a misparsed field
							// cannot shift the payload start. Only overruns are logged.
							if ((bufferPos - dataStart) != pes_header_data_len)
							{
								if (((bufferPos - dataStart) > pes_header_data_len) && logThrottle.doLog())
								{
									WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(41 * 13, "") + streamLabel + JSON.split("", 533 / 119) + (bufferPos - dataStart) + "" + pes_header_data_len);
								}
								bufferPos = dataStart + pes_header_data_len;
							}
						}

						// the PES header cannot extend past the end of the TS packet
						if (bufferPos > TS_PACKETLEN)
							bufferPos = TS_PACKETLEN;

						// Stays true unless wall-clock mapping is enabled and not done yet; until
						// then nothing is emitted on the media PIDs.
						boolean emit = true;
						
						// Tries once per PES start to join the stream's 33-bit timestamps to
						// wall-clock time in 90 kHz ticks, keeping the clock's bits above 33 and
						// the stream's bits below.
						if (mapTimeToSystemTime && !systemTimeMapped)
						{
							long now = System.currentTimeMillis();
							// Milliseconds times 90 gives 90 kHz ticks, the unit of PES
							// timestamps.
							long destTime = now * 90;
							long destTimeLo = destTime & SYSTEMTIME_ROLLOVERMASK;
							
							// use dts else pts for roll over calculations
							long chosenTime = dts;
							if (chosenTime < 0L)
								chosenTime = pts;
							
							// Replaces the low 33 bits of the clock with the stream time. For
							// example, clock 0x300000100 and time 0x5000 give 0x200005000.
							long adjTime = destTime + (chosenTime-destTimeLo);
							long adjTimeLo = adjTime & SYSTEMTIME_ROLLOVERMASK;
							
							// The window is the setting in milliseconds turned into ticks; for the
							// default of 2000, that is 180000.
							final long destWindow = mapTimeToSystemTimeWindow * 90;						
							
							// if within the valid timestamp rollover ranges
							if (ts_payloadstart && (chosenTime >= 0L) && 
								(chosenTime >= destWindow) && 
								(chosenTime <= (SYSTEMTIME_ROLLOVERMASK-destWindow)) && 
								((adjTimeLo >= destWindow) && (adjTimeLo <= (SYSTEMTIME_ROLLOVERMASK-destWindow))) &&
								((destTimeLo >= destWindow) && (destTimeLo <= (SYSTEMTIME_ROLLOVERMASK-destWindow))))
							{
								// Mapping happens only when the stream time and the clock's low
								// bits are each at least one window away from both ends of the
								// 33-bit range. This avoids taking high bits just before either
								// value rolls over.
								systemTimeMapped = true;
								emit = true;
								
								// For 0x200005000 the high bits are 0x200000000, given to every
								// timestamp counter so later values land near the wall clock.
								long highBits = adjTime & SYSTEMTIME_HIGHMASK;
								WMSLoggerFactory.getLogger(null).info(JSON.split("", 29 * 51) + streamLabel + JSON.split("", 5 + 43) + Long.toHexString(highBits));
								
								audioTimestamp.setHighBits(highBits);
								videoTimestamp.setHighBits(highBits);
								videoPtsRollover.setHighBits(highBits);
								videoDtsRollover.setHighBits(highBits);
								systemTimeRollover.setHighBits(highBits);
							}
							else
								emit = false;
						}

						if (emit)
						{
							if (pid == audioPid)
							{
								// A new audio PES first closes the previous one, then opens a
								// fresh frame with this PES's size and timestamps, before its
								// first payload is appended.
								if (ts_payloadstart)
								{
									flushAudio(track);
									startAudioFrame(track, pes_packet_len, pts, dts);
								}			
								// The rest of the packet after the PES header goes into the open
								// audio PES.
								appendAudio(track, ts_continuitycounter, buffer, offset+pktStart+bufferPos, TS_PACKETLEN-bufferPos);
							}
							else if (pid == videoPid)
							{	
								// Only a PES that carries a PTS updates curVideoPts, so a PES
								// without one counts as the same time.
								if (pts >= 0L)
									curVideoPts = pts;
								
								if (videoAligned)
								{
									if (ts_payloadstart)
									{
										// A PES starts a new frame when its PTS differs from the
										// last frame's or too many same-PTS extensions have
										// happened. With a maximum of 30, the 32nd consecutive PES
										// with the same PTS opens a new frame.
										if (!(videoExtensionCount <= videoExtensionCountMax) || (prevVideoPts != curVideoPts))
										{
											if (videoStarted)
												flushVideo(track);
											startVideoPes(track, pes_packet_len, pts, dts);
											videoStarted = true;
											
											prevVideoPts = curVideoPts;
											videoExtensionCount = 0;
										}
										else
										{
											if (videoStarted)
												extendVideoPes(track, pes_packet_len);
											// A same-PTS PES grows the expected frame size instead
											// of starting a frame, so a frame split over several
											// PES stays whole.
											videoExtensionCount++;
										}
									}
									
									appendVideo(track, ts_continuitycounter, buffer, offset+pktStart+bufferPos, TS_PACKETLEN-bufferPos);
								}
								else if (pendingVideoBuffer != null)
								{
									// Unaligned video: the second TS payload of a new PES is
									// staged; 1024 bytes holds two payloads of at most 184 bytes
									// each.
									try{System.arraycopy(buffer, offset+pktStart+bufferPos, pendingVideoBuffer, pendingVideoLen, TS_PACKETLEN-bufferPos);}catch(Exception e){};
									pendingVideoLen += TS_PACKETLEN-bufferPos;
									pendingVideoPackets++;			
									
									// With two payloads staged, the first start code marks where
									// the new frame begins; bytes before it belong to the frame
									// still open.
									if (pendingVideoPackets >= 2)
									{
										// locate the first start code to find the frame boundary
										int startCodeOffset = 0;																
										while(startCodeOffset < pendingVideoLen-2)
										{
											if (!((pendingVideoBuffer[startCodeOffset+0]==0) && (pendingVideoBuffer[startCodeOffset+1]==0) && (pendingVideoBuffer[startCodeOffset+2]==1)))
											{
												++startCodeOffset;
												continue;
											}		
												
											// A zero byte just before 00 00 01 is taken as part of
											// a 4-byte start code.
											if (startCodeOffset > 0)
											{
												if (pendingVideoBuffer[startCodeOffset-1]==0)
												{
													--startCodeOffset;
												}
											}

											if ((startCodeOffset>0) && videoStarted)
												appendVideo(track, -1, pendingVideoBuffer, 0, startCodeOffset);	
											
											if (videoStarted)
												flushVideo(track);
											
											// Expected size 0 turns off the size check for this
											// frame, since the frame start was found by searching,
											// not from the PES header.
											startVideoPes(track, 0, pendingPts, pendingDts);
											videoStarted = true;
											
											appendVideo(track, -1, pendingVideoBuffer, startCodeOffset, pendingVideoLen-startCodeOffset);											
											break;
										}
										
										// The staging buffer is released after two payloads; if no
										// start code was found, its bytes are not passed on.
										pendingVideoBuffer = null;
										pendingVideoPackets = 0;
										pendingVideoLen = 0;
									}
								}
								else
								{
									if (ts_payloadstart)
									{									
										// Uses the same new-frame test as aligned video, but
										// stages the first payload instead of flushing right away.
										if (!(videoExtensionCount <= videoExtensionCountMax) || (prevVideoPts != curVideoPts))
										{
											pendingVideoIndex = pes_packet_len;
											pendingPts = pts;
											pendingDts = dts;
											pendingVideoBuffer = new byte[1024];
											pendingVideoPackets = 0;
											pendingVideoLen = 0;
											try{System.arraycopy(buffer, offset+pktStart+bufferPos, pendingVideoBuffer, pendingVideoLen, TS_PACKETLEN-bufferPos);}catch(Exception e){};
											pendingVideoLen += TS_PACKETLEN-bufferPos;
											pendingVideoPackets++;			
											prevVideoPts = curVideoPts;
											videoExtensionCount = 0;
										}
										else
										{
											// A same-PTS PES in unaligned mode grows the frame by
											// 0 bytes and only counts the extension.
											if (videoStarted)
												extendVideoPes(track, 0);
											videoExtensionCount++;
										}
									}
									
									// Continuation data goes straight to the open frame unless a
									// new frame is being staged.
									if (pendingVideoBuffer == null)
										appendVideo(track, -1, buffer, offset+pktStart+bufferPos, TS_PACKETLEN-bufferPos);
								}
							}
						}
					}
				}
			}
						
			// Returns once the buffer is used up exactly; any other exit from the loop means
			// trailing bytes that do not form a whole packet.
			pktStart += TS_PACKETLEN;
			if (pktStart == len)
				return;
		}
		
		// Reached only when len is not a multiple of 188, including buffers shorter than one
		// packet; the warning is throttled.
		if (logThrottle.doLog())
			WMSLoggerFactory.getLogger(null).warn(JSON.split("", 79 + 22) + streamLabel + JSON.split("", 2 + 112) + (pktStart + TS_PACKETLEN) + "" + len);
	}
	
	/**
	 * Emits the open audio PES, but only if every expected byte arrived. The non-aligned path
	 * scans for frames and keeps a partial tail; the aligned path splits a multi-frame buffer or
	 * writes the single frame's fragments. An incomplete PES is discarded by the reset at the end,
	 * which always runs, even when an exception is swallowed.
	 */
	private final void flushAudio(RTPTrack track)
	{
		try
		{
			if (pendingSize > 0)
			{
				if (bytesReceived == pendingSize)
				{
					int timescale = track.getTimescale();
					long timestamp = audioTimestamp.get();
					// Timestamp ticks to milliseconds; for example 900000 at timescale 90000 gives
					// 10000 ms.
					long timecode = Math.round(((double)timestamp*1000.0)/(double)timescale);
					
					// recover frames from data that is not frame aligned
					if (!audioAligned && (this.audioBuffer != null))
					{
						// The leftover from the previous PES goes first in audioBuffer, which
						// appendAudio sized with room for it.
						if (audioLeftover != null)
						{
							try{System.arraycopy(audioLeftover, 0, audioBuffer, 0, audioLeftover.length);}catch(Exception e){};
							audioLeftover = null;	
						}
												
						int frameEnd = 0;
						
						// Each frame found advances this by its duration, so later frames in the
						// PES get later timecodes.
						long recoveryTime = audioTimestamp.get();
						
						if (audioCodec == 10) // AAC
						{
							int bufferStart = 0;
							int frameCount = 0;
							
							do
							{
								// When no ADTS frame decodes at a position, the scan moves one
								// byte on and tries again.
								AACFrame frame = AACUtils.decodeFrame(audioBuffer, bufferStart);
								if (frame == null)
								{
									bufferStart++;
									continue;
								}
								
								int frameLen = frame.getSize();
								
								if (frameLen <= 0)
								{
									bufferStart++;
									continue;
								}
								
								// Stops when the frame and the next sync word would not both fit,
								// so the last frame stays in the tail for the next PES.
								if ((bufferStart+frameLen+2) >= audioBuffer.length)
									break;
								
								// accept the frame only if the next ADTS sync word follows
								if (((audioBuffer[bufferStart+frameLen+0]&0xFF) == 0xFF) && ((audioBuffer[bufferStart+frameLen+1]&0xF0) == 0xF0))
								{
									boolean configChanged;
									
									// A change in sample rate or channel index from the last
									// config triggers a new one; the first frame always does.
									if (aacRateIndex >= 0)
										configChanged = !AACUtils.compareFrameParams(audioBuffer, bufferStart, aacRateIndex, aacChannelIndex);
									else
										configChanged = true;
									
									// ADTS carries 2 CRC bytes after its 7-byte header unless the
									// protection-absent bit is set.
									int errorBytes = frame.isErrorBitsAbsent()?0:2;
									
									if (configChanged)
									{
										aacRateIndex = frame.getRateIndex();
										aacChannelIndex = frame.getChannelIndex();
										byte[] codecConfig = new byte[2];
										AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
										audioTrack.setCodecConfig(codecConfig);
										
										// reset flag so metadata is sent first before audio frame
										track.getStream().resetSentMetadataFlag();
										this.codecConfigPending = true;
									}
									
									timecode = Math.round(((double)recoveryTime*1000.0)/(double)timescale);
									
									// A pending config is written at this frame's timecode, before
									// the frame itself.
									if (codecConfigPending)
									{
										if (audioCodec == 10)
										{
											byte[] codecConfig = audioTrack.getCodecConfig();
											if (debugLog)
												WMSLoggerFactory.getLogger(null).debug(JSON.split("", -66 - 60) + streamLabel + Base64.indexOf(33 - 18, "") + DebugUtils.formatBytesShort(codecConfig));
											RTPUtils.writeCodecConfig(audioTrack,timecode, codecConfig);
										}
										
										codecConfigPending = false;
									}
																	
									// write out audio packet
									audioPacket.clearFragments();
									audioPacket.setTimecode(timecode);
									// Only the raw AAC payload is written, without the 7 or 9
									// header bytes.
									PacketFragment audioFrag = new PacketFragment(audioBuffer, bufferStart+(7+errorBytes), frameLen-(7+errorBytes));
									audioPacket.addFragment(audioFrag);
									audioPacket.write(audioTrack, timecode);
									
									// Duration in ticks is samples times timescale over rate; 1024
									// samples at 48000 Hz with timescale 90000 adds 1920. An
									// unknown rate adds the sample count.
									int sampleRate = frame.getSampleRate();
									if (sampleRate > 0)
										recoveryTime += (frame.getSampleCount()*timescale)/sampleRate;
									else
										recoveryTime += frame.getSampleCount();
									
									bufferStart+=frameLen;
									
									frameEnd = bufferStart;
									
									// The largest frame seen bounds how much tail is kept as
									// leftover.
									maxFrameSize = Math.max(maxFrameSize,frameLen);
									
									frameCount++;
								}
								else
									bufferStart++;
								
								// Stops when fewer than 7 bytes, one ADTS header, remain.
								if (bufferStart >= (this.audioBuffer.length - 7))
									break;
								
							}while(true);
						}
						else if (audioCodec == 2) // MP3
						{
							int bufferStart = 0;
							int frameCount = 0;
							do
							{							
								// Four bytes are needed to read an MP3 frame header.
								if ((bufferStart+4) >= audioBuffer.length)
									break;
								
								if (this.mp3Header == null)
								{
									this.mp3Header = new MP3HeaderData();
									this.mp3SyncBytes = new byte[4];
								}

								// The four bytes at the scan position are tested as a frame
								// header; a result of 0 means no sync there, and the scan moves
								// one byte on.
								try{System.arraycopy(audioBuffer, bufferStart, this.mp3SyncBytes, 0, mp3SyncBytes.length);}catch(Exception e){};
								
								int headerData = MP3BufferedDecoder.syncHeader((byte)0, mp3SyncBytes, mp3Header);
								
								if (headerData == 0)
								{
									bufferStart++;
									continue;
								}
								
								MP3BufferedDecoder.decodeHeader(headerData, 0, mp3Header);
								
								// check for header errors
								int frameLen = MP3BufferedDecoder.calculateFrameSize(mp3Header);
								// The code counts a frame as this computed size plus the 4 header
								// bytes.
								if (frameLen <= 0)
								{
									bufferStart++;
									continue;
								}
								
								// A frame running past the buffer ends the scan once a frame has
								// been written; before that, the scan moves on in case the match
								// was false.
								if ((bufferStart + frameLen + 4) > audioBuffer.length)
								{
									if (frameCount > 0)
										break;
									
									bufferStart++;
									continue;
								}
								
								timecode = Math.round(((double)recoveryTime*1000.0)/(double)timescale);
								
								// write out audio packet
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
								PacketFragment audioFrag = new PacketFragment(audioBuffer, bufferStart, frameLen+4); 			
								audioPacket.addFragment(audioFrag);
								audioPacket.write(audioTrack, timecode);
								
								int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
								int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
								
								if (sampleRate > 0)
									recoveryTime += (sampleCount * timescale)/sampleRate;
								else
									recoveryTime += sampleCount;
								
								bufferStart+=(frameLen+4);	
								frameEnd = bufferStart;
								
								maxFrameSize = Math.max(maxFrameSize, frameLen);
								
								frameCount++;
																
							}while(true);								
						}
						else if (audioCodec == 1) // AC3
						{
							int bufferStart = 0;
							int frameCount = 0;
							do								
							{
								// Needs more than 8 bytes to attempt an AC-3 frame header.
								if ((bufferStart+8) >= audioBuffer.length)
									break;
								
								AC3Frame frame = AC3Utils.decodeAC3Frame(audioBuffer, bufferStart,audioBuffer.length-bufferStart);
								if (frame == null)
								{
									bufferStart++;
									continue;
								}
								
								int frameLen = frame.getFrameSize();
								if (frameLen <= 0)
								{
									bufferStart++;
									continue;
								}
								
								// As with MP3, an AC-3 frame cut off by the buffer end stops the
								// scan once any frame has been written.
								if ((bufferStart + frameLen) > audioBuffer.length)
								{
									if (frameCount > 0)
										break;
									
									bufferStart++;
									continue;
								}
								
								timecode = Math.round(((double)recoveryTime*1000.0)/(double)timescale);
								
								// write out audio packet
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
								PacketFragment audioFrag = new PacketFragment(audioBuffer, bufferStart, frameLen);	
								audioPacket.addFragment(audioFrag);
								audioPacket.write(audioTrack, timecode);
								
								int sampleRate = frame.getSampleRate();
								int sampleCount = frame.getSamplesPerFrame();
								
								if (sampleRate > 0)
									recoveryTime += (sampleCount * timescale)/sampleRate;
								else
									recoveryTime += sampleCount;
								
								bufferStart+=frameLen;
								frameEnd = bufferStart;
								
								maxFrameSize = Math.max(maxFrameSize, frameLen);
								
								frameCount++;
								
							}while(true);								
						}
						
						// keep a plausible partial frame for the next PES packet
						int trailerLen = audioBuffer.length - frameEnd;
						
						// The tail is kept only if no frame size is known yet or it is at most
						// three of the largest frames; for example, with largest frame 768 a
						// 1000-byte tail is kept, a 3000-byte one dropped.
						if ((trailerLen > 0) && (maxFrameSize <= 0 || (trailerLen <= (maxFrameSize*3))))
						{
							audioLeftover = new byte[trailerLen];
							try{System.arraycopy(audioBuffer, frameEnd, audioLeftover, 0, audioLeftover.length);}catch(Exception e){};
						}
										
						// The recovery buffer belongs to this PES only; the kept tail was already
						// copied out.
						audioBuffer = null;
					}
					
					// Non-AAC audio needs no config; AAC waits until the track holds one.
					if (awaitingConfig)
					{
						if ((audioCodec != 10) || audioTrack.isCodecConfig())
							awaitingConfig = false;
					}
					
					// Sends a config that appendAudio marked pending, at this PES's timecode.
					if (codecConfigPending)
					{
						if (audioCodec == 10)
						{
							byte[] codecConfig = audioTrack.getCodecConfig();
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(-20 - -55, "") + streamLabel + Base64.indexOf(51 * 23, "") + DebugUtils.formatBytesShort(codecConfig));
							RTPUtils.writeCodecConfig(audioTrack,timecode, codecConfig);
						}
						
						codecConfigPending = false;
					}
					
					// Aligned audio is written here only once any needed config exists; otherwise
					// the PES is dropped.
					if (!awaitingConfig && audioAligned)
					{
						// A buffer exists only when sizeCheck found more than one frame, so the
						// PES is split into frames in order.
						if (audioBuffer != null)
						{
							// split the buffered PES payload into frames
							long frameTimestamp = audioTimestamp.get();
							int offset = 0;
							int len = bytesReceived;
							
							if (audioCodec == 10)
							{
								// Each ADTS frame needs its 7-byte header; the loop stops when
								// fewer bytes remain.
								while (len > 7)
								{
									timecode = Math.round(((double)frameTimestamp*1000.0)/(double)timescale);
									
									AACFrame frame = AACUtils.decodeFrame(audioBuffer, offset);
									if (frame == null) break;
	
									len-=7;
									offset+=7;
									
									int frameLength = frame.getSize();
									// Stops when the header's frame size is no bigger than the
									// header or the body runs past the data received.
									if (frameLength <= 7 || (len < (frameLength-7)))
										break;

									if (debugLog)
										WMSLoggerFactory.getLogger(null).debug(JSON.split("", 102 + 120) + streamLabel + Base64.indexOf(57 * 27, "") + timecode);	
										
									// skip the CRC words when present
									int errorBytes = frame.isErrorBitsAbsent()?0:2;
									
									// write out audio packet
									audioPacket.clearFragments();
									audioPacket.setTimecode(timecode);
									// Payload starts after the header and any CRC; for example, a
									// frame size of 371 with no CRC gives 364 bytes.
									PacketFragment audioFrag = new PacketFragment(audioBuffer, offset+errorBytes, frameLength-7-errorBytes);
									audioPacket.addFragment(audioFrag);
									audioPacket.write(audioTrack, timecode);
									
									len-=(frameLength-7);
									offset+=(frameLength-7);
										
									// The duration is added only when more data follows, since it
									// only feeds the next frame's timecode.
									if (len <= 0)
										break; 		

									int sampleRate = frame.getSampleRate();	
									if (sampleRate > 0)
										frameTimestamp += (frame.getSampleCount()* timescale)/sampleRate;
									else
										frameTimestamp += frame.getSampleCount();
								}
							}
							else if ((audioCodec == 2))
							{
								do
								{
									if ((offset+4) >= audioBuffer.length)
										break;
									
									if (this.mp3Header == null)
									{
										this.mp3Header = new MP3HeaderData();
										this.mp3SyncBytes = new byte[4];
									}

									try{System.arraycopy(audioBuffer, offset, this.mp3SyncBytes, 0, mp3SyncBytes.length);}catch(Exception e){};
									
									int headerData = MP3BufferedDecoder.syncHeader((byte)0,this.mp3SyncBytes,this.mp3Header);
									// In aligned mode a missing MP3 header ends the split instead
									// of scanning on.
									if (headerData == 0)
										break;
									
									MP3BufferedDecoder.decodeHeader(headerData, 0, this.mp3Header);
									
									// check for header errors
									int frameLen = MP3BufferedDecoder.calculateFrameSize(mp3Header);
									if (frameLen <= 0)
										break;
									
									if ((offset + frameLen + 4) > audioBuffer.length)
										break;
									
									timecode = Math.round(((double)frameTimestamp*1000.0)/(double)timescale);
									
									// write out audio packet
									audioPacket.clearFragments();
									audioPacket.setTimecode(timecode);
									PacketFragment audioFrag = new PacketFragment(audioBuffer, offset, frameLen+4); 			
									audioPacket.addFragment(audioFrag);
									audioPacket.write(audioTrack, timecode);		
		
									int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
									int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
									
									if (sampleRate > 0)
										frameTimestamp += (sampleCount * timescale)/sampleRate;
									else
										frameTimestamp += sampleCount;
															
									len-=(frameLen+4);
									offset+=(frameLen+4);	
								}while (len > 0);
							}
							else if (audioCodec == 1)
							{
								do
								{
									// An AC-3 frame header needs more than 8 bytes, so a shorter
									// remainder ends the split.
									if ((offset+8) >= audioBuffer.length)
										break;
									
									AC3Frame frame = AC3Utils.decodeAC3Frame(audioBuffer, offset, audioBuffer.length-offset);
									if (frame == null)
										break;
									
									int frameLen = frame.getFrameSize();
									if (frameLen <= 0)
										break;
									
									if ((offset + frameLen) > audioBuffer.length)
										break;
									
									timecode = Math.round(((double)frameTimestamp*1000.0)/(double)timescale);
									
									// write out audio packet
									audioPacket.clearFragments();
									audioPacket.setTimecode(timecode);
									PacketFragment audioFrag = new PacketFragment(audioBuffer, offset, frameLen);	
									audioPacket.addFragment(audioFrag);
									audioPacket.write(audioTrack, timecode);
									
									int sampleRate = frame.getSampleRate();
									int sampleCount = frame.getSamplesPerFrame();
									
									if (sampleRate > 0)
										frameTimestamp += (sampleCount * timescale)/sampleRate;
									else
										frameTimestamp += sampleCount;
									
									len-=frameLen;
									offset+=frameLen;
								}while (len > 0);
							}
							
						}
						else
						{
							// Single-frame PES: the fragments appendAudio added, with the header
							// already dropped, are written as one packet.
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(1003 / 192, "") + streamLabel + JSON.split("", 29 * 31) + timecode);
							audioPacket.setTimecode(timecode);
							audioPacket.write(audioTrack, timecode);
						}
					}
				}
			}
		}
		catch(Exception e) {};
		// Reset after every call, so the next PES starts clean and the counter check starts again.
		pendingSize = -1;
		bytesReceived = 0;
		audioPacket.clearFragments();
		sizeCheck = 0;
		audioBuffer = null;
		audioLastCounter = -1;
		audioCounterOk = true;
	}
	
	/**
	 * Emits the frame built since startVideoPes. It skips frames whose size does not match the
	 * expected size, or whose counter broke when dropping is on. It rewrites H.264 start codes as
	 * lengths, finds and writes a codec config first, and then writes the frame, optionally held
	 * for B-frame correction. State is reset whatever happens.
	 */
	private final void flushVideo(RTPTrack track)
	{		
		try
		{
			// For example, with 5000 bytes expected and 4812 received, the frame is dropped and
			// only logged if enabled.
			if (((videoExpectedSize > 0) && (videoBytes != videoExpectedSize)) || (dropIncompleteVideo && !videoCounterOk))
			{
				if (logIncompleteVideo)
					WMSLoggerFactory.getLogger(null).warn(JSON.split("", 738 / 125) + streamLabel + Base64.indexOf(43 * 61, "") + videoBytes + "" + videoExpectedSize + "" + videoCounterOk + JSON.split("", -37 - -36) + videoTimestamp.get());
			}
			else
			{
				int timescale = track.getTimescale();
				long timestamp = videoTimestamp.get();
				long timecode = Math.round(((double)timestamp*1000.0)/(double)timescale);
				long timeOffset = 0L;
				
				// With both stamps present the timecode is the DTS and the offset is PTS minus
				// DTS; for example, 183003 and 180000 at timescale 90000 give 2000 ms and an
				// offset of 33.
				if (this.hasVideoPts && this.hasVideoDts)
				{
					long pts = Math.round(((double)videoPtsRollover.get()*1000.0)/(double)timescale);
					long dts = Math.round(((double)videoDtsRollover.get()*1000.0)/(double)timescale);
					timecode = dts;
					timeOffset = pts - dts;
				}
								
				if (videoCodec == 7) // H.264
				{
					// Must run before the config search and write, which see the rewritten
					// fragments.
					fixH264StartCodes(this.videoPacket);
				}
				
				if (needVideoConfig)
				{
					byte[] codecConfig = null;					
					RTPPacketCodecConfigInfo info = null;
					
					switch(videoCodec)
					{
						case 7: // H.264
							// A config already on the track is used as is; otherwise SPS and PPS
							// are taken from this frame with the track's profile-level-id.
							codecConfig = videoTrack.getCodecConfig();
							
							if (codecConfig == null)
							{
								info = videoPacket.getH264CodecConfigInfo(videoTrack);

								if (info != null)
								{
									byte [] pli = track.getProfileLevelIdBytes();
									codecConfig = RTPUtils.formatH264CodecConfig(info.sps, info.ppss, pli);
									
									if (debugLog)
										WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(25 + 34, "") + streamLabel + JSON.split("", 532 / 143) + DebugUtils.formatBytesShort(codecConfig));
								}
							}
						break;
						case 10: // MPEG-4
							codecConfig = MPEG4Utils.extractCodecBytes(videoPacket);
						break;
						case 11: // MPEG-2
							codecConfig = MPEG2Utils.extractCodecBytes(videoPacket);
						break;
						default:
						break;
					}
					
					// Once a config is found it is written with the codec id and the metadata flag
					// is reset; frames that came before it were not written.
					if (codecConfig != null)
					{
						videoTrack.setCodecConfig(codecConfig);
						track.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(videoTrack,videoCodec, timecode, codecConfig);
						needVideoConfig = false;
					}					
				}
				
				if (!needVideoConfig)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(JSON.split("", 1075 / 168) + streamLabel + JSON.split("", 1601 / 244) + timecode);
					videoPacket.setTimecode(timecode);
					
					videoPacket.setTimeoffset(timeOffset);
					
					// With B-frame adjustment, the previous frame is written now. When this
					// frame's timecode is below the held one, the held frame gets the midpoint of
					// this timecode and the largest written so far, and the gap becomes its
					// offset. For example: held 100, current 80, largest 60 gives timecode 70,
					// offset 30.
					if (videoCodec == 7 && adjustBFrames)
					{
						// use b-frame logic
						if (bFramePacket != null)
						{
							long b = bFramePacket.getTimecode();
							if (timecode < b)
							{
								long maxTC = maxBFrameTimecode;
								long cts = (timecode + maxTC)/2;
								long dts = b - cts;
								bFramePacket.setTimecode(cts);
								bFramePacket.setTimeoffset(dts);
							}
							
							maxBFrameTimecode = Math.max(maxBFrameTimecode, bFramePacket.getTimecode());
							bFramePacket.write(videoTrack,bFramePacket.getTimecode());
						}
						
						// The frame is held until the next flush, so with this option output runs
						// one frame behind.
						bFramePacket = videoPacket.clone();
					}
					else
					{
						boolean videoOK = true;
						
						// MPEG-4 frames are formatted in place and MPEG-2 may be split into
						// several packets; other codecs are written as they are.
						videoPacket.setTimecodeMillis(timecode);
						
						List<RTPPacket> videoPackets = null;
						
						switch(videoCodec)
						{
							case 10:
								videoOK = MPEG4Utils.formatPacket(videoPacket, null);
								break;
							case 11:
								videoPackets = MPEG2Utils.formatPacket(videoPacket, timecode);
								videoOK = videoPackets.size() > 0;
								break;
							default:
								break;
						}
						
						if (videoOK)
						{
							if (videoPackets != null)
							{
								for(RTPPacket videoPacket:videoPackets)
								{
									videoPacket.setFixH264WrappingProblems(false);
									videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());
								}
							}
							else
							{
								videoPacket.setFixH264WrappingProblems(false);
								videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			if (logThrottle.doLog())
			{
				WMSLoggerFactory.getLogger(null).error(JSON.split("", 8 - 24) + streamLabel + JSON.split("", 85 + 121) + e.toString());
				e.printStackTrace();
			}
		}
		
		// Per-frame state is reset even after a drop or exception, so the next frame starts clean.
		videoExpectedSize = -1;
		videoBytes = 0;
		videoPacketCount = 0;
		videoPacket.clearFragments();
		pendingFragment.clear();
		tempFragment = null;
		tempPending = false;
		tempCount = 0;
		tempChunks.clear();
		tempChunkBytes = 0;
		videoLastCounter = -1;
		videoCounterOk = true;
	}
	
	/**
	 * Opens an audio PES: payload size, an ADTS header skip for AAC, and a timestamp from DTS or
	 * else PTS. sizeCheck is reset so appendAudio reclassifies the PES from its first bytes.
	 */
	private final void startAudioFrame(RTPTrack track, int pesPacketLength, long pts, long dts)
	{
		pendingSize = pesPacketLength;
		bytesReceived = 0;
		if (audioCodec == 10)
			headerSkip = 7; // ADTS header size
		else 
			headerSkip = 0;
		audioPacket.clearFragments();
		audioTimestamp.set(dts >= 0L?dts:pts);
		sizeCheck = 0;
		this.audioBuffer = null;
	}
	
	/**
	 * Grows the expected frame size by a same-PTS PES; passing 0 leaves it as it is.
	 */
	private final void extendVideoPes(RTPTrack track, int pesPacketLength)
	{
		videoExpectedSize += pesPacketLength;
	}
	
	/**
	 * Opens a video frame with its expected size. The timestamp is updated only when the PES has
	 * one, so a PES without stamps keeps the previous frame's time; the has flags are cleared and
	 * reset per PES.
	 */
	private final void startVideoPes(RTPTrack track, int pesPacketLength, long pts, long dts)
	{
		videoExpectedSize = pesPacketLength;
		videoBytes = 0;
		videoPacket.clearFragments();
		videoPacketCount = 0;
		if ((dts >= 0L) || (pts >= 0L))
			videoTimestamp.set(dts>=0?dts:pts);
		hasVideoPts = false;
		if (pts >= 0L)
		{
			videoPtsRollover.set(pts);
			hasVideoPts = true;
		}
		hasVideoDts = false;
		if (dts >= 0L)
		{
			videoDtsRollover.set(dts);
			hasVideoDts = true;
		}
		pendingFragment.clear();
		tempFragment = null;
		tempPending = false;
		tempCount = 0;
		tempChunks.clear();
		tempChunkBytes = 0;
	}
	
	/**
	 * Adds audio payload to the open PES, tracking the continuity counter, clipping to the
	 * declared size and calling flushAudio when the PES is full. In aligned mode the first bytes
	 * decide, via sizeCheck, whether the PES is kept as fragments or buffered for splitting; a new
	 * AAC config is also detected there.
	 */
	private final void appendAudio(RTPTrack track, int ts_continuitycounter,byte[] buffer, int offset, int len)
	{
		if (ts_continuitycounter >= 0)
		{
			// The expected counter grows without wrapping and is compared modulo 16. For example,
			// first counter 14 expects 15; after 15 it holds 16, and 16 % 16 matches the next
			// counter, 0. A counter of -1 skips the check.
			if (audioLastCounter >= 0)
			{
				if ((audioLastCounter%16) != ts_continuitycounter)
					audioCounterOk = false;
				
				audioLastCounter++;
			}
			else
			{
				audioLastCounter = ts_continuitycounter+1;
				audioCounterOk = true;
			}
		}

		// Data is dropped until a track exists and a PES is open.
		if (audioTrack == null)
			return;
		
		if (pendingSize < 0)
			return;
		
		// Bytes beyond the declared PES size are discarded.
		if ((bytesReceived+len) > pendingSize)
			len = pendingSize-bytesReceived;
		
		int size = len;
		int bufferStart = offset;
						
		if (audioAligned)
		{
            if (this.audioCodec == 10)
            {
                AACFrame frame = null;
            	
            	boolean configChanged = false;
            	// The header is inspected only at the start of the PES and when a whole 7-byte
            	// ADTS header is in this piece.
            	if ((bytesReceived == 0) && (size >= 7))
            	{
    				frame = AACUtils.decodeFrame(buffer, bufferStart);
    				if (aacRateIndex >= 0)
    					configChanged = !AACUtils.compareFrameParams(buffer, bufferStart, aacRateIndex, aacChannelIndex);
    				else
    					configChanged = true;
    				
    				headerSkip = 7;
    				
    				if (frame != null)
    					headerSkip += frame.isErrorBitsAbsent()?0:2;
            	}
            		
            	// Decided once per PES: a PES bigger than its first frame holds several frames and
            	// goes to the buffer.
            	if ((sizeCheck == 0 ) && (frame != null))
            		sizeCheck = pendingSize > frame.getSize()?1:-1;
            	
            	if (configChanged && (frame != null))
            	{
					aacRateIndex = frame.getRateIndex();
					aacChannelIndex = frame.getChannelIndex();
					byte[] codecConfig = new byte[2];
					AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
					audioTrack.setCodecConfig(codecConfig);
					
					// reset flag so metadata is sent first before audio frame
					track.getStream().resetSentMetadataFlag();
					this.codecConfigPending = true;
            	}
            }
            else if (this.audioCodec == 2)
            {
            	// For MP3, the first frame's size plus its 4 header bytes is compared with the PES
            	// size.
            	if ((bytesReceived == 0) && (size >= 4))
            	{
            		if (this.mp3Header == null)
            		{
            			this.mp3Header = new MP3HeaderData();
            			this.mp3SyncBytes = new byte[4];
            		}

            		try{System.arraycopy(buffer, bufferStart, this.mp3SyncBytes, 0, mp3SyncBytes.length);}catch(Exception e){};
            		
            		int headerData = MP3BufferedDecoder.syncHeader((byte)0,this.mp3SyncBytes,this.mp3Header);
        			if (headerData != 0)
        			{
        				MP3BufferedDecoder.decodeHeader(headerData, 0, this.mp3Header);

        				int frameLen = MP3BufferedDecoder.calculateFrameSize(mp3Header);
        				
        				sizeCheck = pendingSize > (frameLen+4)?1:-1;
        			}
            	}
            }
            else if (this.audioCodec == 1)
            {
                AC3Frame frame = null;
            	
            	if ((bytesReceived == 0) && (size >= 8))
            	{
					frame = AC3Utils.decodeAC3Frame(buffer, bufferStart, size);
					if (frame != null)
					{
						int frameLen = frame.getFrameSize();
        				sizeCheck = pendingSize > frameLen?1:-1;
					}
            	}
            }
		}
		
		// A single aligned frame is kept as references to the caller's bytes, minus the header.
		// headerSkip may use up a whole piece; for example, 7 header bytes over pieces of 5 and
		// 100 drop all 5, then 2.
		if (audioAligned && (sizeCheck <= 0))
		{
			if (headerSkip > 0)
			{
				if (headerSkip <= size)
				{
					size -= headerSkip;
					bufferStart += headerSkip;
					headerSkip = 0;
				}
				else
				{
					headerSkip -= size;
					bufferStart += size;
					size = 0;
				}
			}
			
			if (size > 0)
			{
				PacketFragment fragment = new PacketFragment(buffer,bufferStart,size);
				audioPacket.addFragment(fragment);
			}
		}
		else
		{
			// put data into buffer and parse frames when the PES packet is complete
			int audioHeaderLen = (this.audioLeftover == null)?0:this.audioLeftover.length;
			// The buffer is sized once per PES for the payload plus any leftover, which flushAudio
			// copies to the front.
			if (this.audioBuffer == null)
				this.audioBuffer = new byte[pendingSize+audioHeaderLen];
			try{System.arraycopy(buffer, offset, this.audioBuffer, audioHeaderLen+bytesReceived, len);}catch(Exception e){};
		}
		
		bytesReceived += len;
		
		// A PES of size 0 flushes on its first append; flushAudio then sets the size to -1, so the
		// rest is ignored until the next PES.
		if (bytesReceived == pendingSize) flushAudio(track);
	}

	/**
	 * Plain video appends are never marked as transcode data.
	 */
	private final void appendVideo(RTPTrack track, int ts_continuitycounter,byte[] buffer, int offset, int len)
	{
		appendVideoFragment(track, ts_continuitycounter,buffer, offset, len, false);
	}

	/**
	 * Tracks the video continuity counter like appendAudio, then adds the bytes to the current
	 * packet as a new fragment or merged into the last one; -1 skips the counter check, as for
	 * staged data.
	 */
	private final void appendVideoFragment(RTPTrack track, int ts_continuitycounter,byte[] buffer, int offset, int len, boolean transcode)
	{
		if (ts_continuitycounter >= 0)
		{
			if (videoLastCounter >= 0)
			{
				if ((videoLastCounter%16) != ts_continuitycounter)
					videoCounterOk = false;
				
				videoLastCounter++;
			}
			else
			{
				videoLastCounter = ts_continuitycounter+1;
				videoCounterOk = true;
			}
		}
				
		// merge with the previous fragment when it may end inside a start code
		IPacketFragment lastFragment = videoPacket.getLastFragment();
		
		if (lastFragment != null)
		{
			byte[] lastFragmentBuffer = lastFragment.getBuffer();
			int lastFragmentLen = lastFragment.getLen();
			int lastFragmentOffset = lastFragment.getOffset();
			
			// A previous fragment ending in 0 or 1 may end partway through a start code, so both
			// are copied into one buffer and fixH264StartCodes can see the whole code within one
			// fragment.
			if (lastFragmentLen > 0 && (lastFragmentBuffer[lastFragmentOffset+(lastFragmentLen-1)]&0xFF) <= 1)
			{
				byte[] mergedBuffer = new byte[lastFragmentLen+len];
				
				int mergedOffset = 0;
				
				try{System.arraycopy(lastFragmentBuffer, lastFragmentOffset, mergedBuffer, mergedOffset, lastFragmentLen);}catch(Exception e){};
				mergedOffset+=lastFragmentLen;
				try{System.arraycopy(buffer, offset, mergedBuffer, mergedOffset, len);}catch(Exception e){};
				mergedOffset+=len;
			
				lastFragment.setBuffer(mergedBuffer);
				lastFragment.setOffset(0);
				lastFragment.setLen(mergedOffset);
				
				// The packet size is bumped directly because no new fragment is added.
				videoBytes += len;
				videoPacket.incSize(len);
				
				return;
			}
		}
		
		PacketFragment fragment = new PacketFragment(buffer,offset,len);
		videoPacket.addFragment(fragment);
		videoBytes += len;
	}
		
	/**
	 * Rewrites Annex B start codes into 4-byte big-endian NAL lengths in place. Three-byte codes
	 * get a zero byte inserted, so each code becomes a 4-byte slot. Each slot is filled with the
	 * previous NAL's length once the next code, or the end, is found. Positions are tracked as
	 * fragment start plus offset, so a NAL may span fragments.
	 */
	private final void fixH264StartCodes(RTPPacket rtpPacket)
	{
		int fragmentStart = 0;
		int prevStartCode = -1;
		int prevLen = -1;
		int prevStartCodeOffset = -1;
		byte[] prevStartCodeBuffer = null;
		
		for(IPacketFragment fragment:rtpPacket.getFragments())
		{
			boolean updateFragment = false;
			byte[] fragmentBuffer = fragment.getBuffer();
			int fragmentOffset = fragment.getOffset();
			int fragmentLen = fragment.getLen();
			
			// Testing every third byte suffices, since each byte of 00 00 01 is at most 1 and a
			// three-byte run cannot fall between two tested positions.
			for (int i = 0; i < fragmentLen; i+=3) 
			{
				if ((fragmentBuffer[fragmentOffset+i]&0xFF) <= 1) 
				{
					boolean foundStartCode = false;
					boolean hasEscapeByte = false;
					
					// find start of start code
					int startCode = i;
					int ii = 0;
			
					// From a byte of 0 or 1, moves back at most two positions looking for 00 00
					// 01; the three-byte test stays inside the fragment.
					while (((fragmentBuffer[fragmentOffset+i]&0xFF) <= 1)) 
					{						
						if (((i+2) < fragmentLen) && (fragmentBuffer[fragmentOffset+i+0] == 0) && (fragmentBuffer[fragmentOffset+i+1] == 0) && (fragmentBuffer[fragmentOffset+i+2] == 1))
						{
							foundStartCode = true;
							break;
						}
						
						if ((++ii > 2) || (i <= 0))
							break;
						--i;
					}
					
					if (!foundStartCode)
					{
						// No start code here, so the scan resumes from the byte it first stopped
						// at.
						i = startCode;
					}
					else
					{
						// a zero byte before the start code makes it 4 bytes long
						if ((i > 0) && (fragmentBuffer[fragmentOffset+i-1] == 0)) 
						{
							--i;
							hasEscapeByte = true;
						}
						
						// update nal-len
						if (prevStartCode >= 0) 
						{
							// The length runs from after the previous 4-byte slot to this code's
							// start; for example, a slot at 0 and the next code at 20 give 16.
							int nalLen = (fragmentStart + i - (prevStartCode+prevLen)-4);
							BufferUtils.intToByteArray(nalLen, prevStartCodeBuffer, prevStartCodeOffset+prevLen, 4);							
						}
					
						if (!hasEscapeByte) 
						{
							// create new buffer with a leading zero byte
							byte[] newBuffer = new byte[fragmentLen+1];
							// A 3-byte code has a zero byte inserted in front so the slot is 4
							// bytes wide; the fragment is then replaced with the longer copy.
							int newBufferOffset = 0;
							
							if (i > 0)
							{
								try{System.arraycopy(fragmentBuffer, fragmentOffset, newBuffer, newBufferOffset, i);}catch(Exception e){};
								newBufferOffset+=i;
							}
							
							newBuffer[newBufferOffset++] = 0;  
							
							try{System.arraycopy(fragmentBuffer, fragmentOffset+i, newBuffer, newBufferOffset, fragmentLen-i);}catch(Exception e){};
							newBufferOffset+=fragmentLen-i;
							
							fragmentBuffer = newBuffer;
							fragmentOffset = 0;
							fragmentLen = newBuffer.length;
							updateFragment = true;
						}
						
						// Remembers this slot's buffer and position so the next code can write its
						// length.
						prevStartCode = fragmentStart;
						prevLen = i;
						prevStartCodeBuffer = fragmentBuffer;
						prevStartCodeOffset = fragmentOffset;
						
						// Moves past the start code; with the loop step of 3, scanning resumes 5
						// bytes after the slot start.
						i+=2;
					}
				}
			}
			
			if (updateFragment)
			{
				fragment.setBuffer(fragmentBuffer);
				fragment.setOffset(fragmentOffset);
				fragment.setLen(fragmentLen);
			}
				
			// fragmentStart counts bytes after any inserted zeros, so later lengths match the
			// rewritten data.
			fragmentStart += fragmentLen;
		}
		
		if (prevStartCode >= 0)
		{
			// The last NAL runs to the end of the packet.
			int nalLen = (fragmentStart - (prevStartCode + prevLen) - 4);
			BufferUtils.intToByteArray(nalLen, prevStartCodeBuffer, prevStartCodeOffset + prevLen, 4);
		}
		
		// The packet size is set to the total after insertions.
		rtpPacket.setSize(fragmentStart);
	}
	
	/**
	 * Holds a byte range and a count; startVideoPes and flushVideo clear it.
	 */
	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int count = 0;
		
		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0 ;
			count = 0;
		}
	}
	
	/**
	 * A byte range into a caller buffer, held in tempChunks, which is cleared with each video
	 * frame.
	 */
	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		
		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}

	/**
	 * Fields of one descriptor with a readable form for logging.
	 */
	class H222Descriptor{
		public int descriptorTag;
		public int descriptorLen;
		public int systemId;
		public int pid;
		public byte[] data;
		public int totalLen;
		
		@Override
		public String toString(){
			return JSON.split("", 49 - -36) + descriptorTag + 
					Base64.indexOf(19 - 18, "") + descriptorLen +
					JSON.split("", 1314 / 202) + systemId + 
					Base64.indexOf(-35 - 9, "") + Integer.toHexString(pid) + 
					Base64.indexOf(728 / 183, "") + (data==null ? Base64.indexOf(340 / 67, "") : ("" + data.length + JSON.split("", 104 + 37) + DebugUtils.formatBytesShort(data)));
		}
	}
	
	/**
	 * A PMT section spread over several TS packets: data is sized to the section content without
	 * CRC, continuity is the counter expected next, and the program number and info length come
	 * from the first packet's header.
	 */
	class PMTHolder
	{
		private byte[] data = null;
		private int filled = 0;
		private int continuity = -1;
		private int programNumber = 0;
		private int programInfoLen = 0;
	}
	
	/**
	 * A PAT program loop spread over several TS packets; data is sized to the loop length and
	 * continuity is the counter expected next.
	 */
	class PATHolder
	{
		private byte[] data = null;
		private int filled = 0;
		private int continuity = -1;
	}
}
