/*
 * Feeds the buffered packets of a live source stream to one playing client, and is driven by
 * repeated play calls. Each pass resumes after the last sequence number sent, rewrites timecodes
 * so they are relative to the first packet sent, and writes audio, video and data packets to the
 * output stream. The first sendable packet triggers a start sequence of play status, metadata,
 * codec config and a key frame. Later passes may drop audio or classes of video frames when a
 * per-pass LiveTracker shows that the client has fallen behind. switchName arms a
 * LivePlayerSwitch, which playAllInternal resolves to a key frame in the target stream; playAll
 * then moves the player over, while a playLen of zero sends only the latest key frame.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each instance keeps the playback position of the single IMediaStreamPlay passed to its
 * constructor. All progress lives in fields that persist between play calls, and resetInternal and
 * close clear them under lock.
 */
public class LivePlayer implements ILivePlayer
{
	/**
	 * Counter for LiveTracker numbering. Each LiveTracker constructor pre-increments it, so the
	 * first tracker gets 1 and numbers only grow. Comparing trackerSeq against trackerStartSeq
	 * therefore separates trackers made before the current start from those made after it.
	 */
	protected long trackerSeqSource = 0;
	
	/**
	 * Summary of one playAllInternal pass. firstTC and lastTC are the source timecodes of the
	 * first and last packet written, and totalLen is the bytes written. The summary is parked on
	 * the client's pending write tracker under trackerKey and read back on a later pass to
	 * estimate how much the client has really received.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;
		
		public LiveTracker()
		{
			// As a non-static inner class it bumps the enclosing player's counter. Every
			// construction in this class runs inside synchronized(lock), so the increment is not
			// raced between passes.
			trackerSeq = ++trackerSeqSource;
		}
	}
	
	/**
	 * Wrapper given by the owner. Almost every client-facing call goes through its getParent(),
	 * the stream whose client receives the packets and whose properties configure this player.
	 */
	protected IMediaStreamPlay stream = null;
	
	/**
	 * Scratch buffer handed to every packetOutput call. checkWorkBuffer grows it to at least the
	 * client's send chunk size and never shrinks it.
	 */
	protected byte[] workBuffer = null;
	protected boolean isDebugLog = false;
	
	// last seqeunce sent
	protected long lastSeq = -1;	
	
	// the timecode sent across the last packet send
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	
	// the timecode sent across the last packet send
	protected long lastTC = -1;
	
	// the timecode we used as base when we're at the beginning of a play
	protected long firstPacketTC = -1;

	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	
	/**
	 * Stays true until the first sendable packet triggers the start sequence of metadata, codec
	 * config and key frame. resetInternal sets it back.
	 */
	protected boolean sendFirstKeyFrame = true;
	/**
	 * Makes the next pass re-read the client's capabilities (enhanced seek, burst, live repeater)
	 * once.
	 */
	protected boolean checkStreamProperties = true;
	/**
	 * Records that the video or audio codec config packet is still owed. playAll sets both again
	 * after a switch, so the new stream's config is sent before its media.
	 */
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	/**
	 * sentPlayStart records that the live play-start status went out. sendPlayStop records that a
	 * stop is owed before the next start, and sendPlaySwitch asks the next sent packet to announce
	 * a switch first.
	 */
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	
	/**
	 * Wall-clock time of the previous debug-logged pass, used only to print the interval between
	 * passes. A value of -1 means no earlier pass.
	 */
	protected long lastSendTime = -1;
	
	/**
	 * While true, video packets are skipped until a key frame arrives. It is set at start, on a
	 * sequence gap, when video reception resumes, and while only key frames are allowed.
	 */
	protected boolean waitForKeyFrame = true;
	protected long lastTCOffset = 0;
	/**
	 * Video filter of the last throttled pass, as a bitmask tested by testVideoFrame. Bit 1 passes
	 * key frames, bit 2 inter frames and bit 4 disposable frames, so 7 passes all, 3 drops
	 * disposable, 1 keeps key frames only and 0 drops all video.
	 */
	protected int lastTCFilter = 7;
	/**
	 * Tracker from the most recent pass that sent anything. Its lastTC is the newest timecode
	 * handed to the client, and lag is measured against it.
	 */
	protected LiveTracker lastSentLiveTracker = null;
	
	/**
	 * Milliseconds of buffered media between the instant-on start point and the newest packet. It
	 * is subtracted from the lag, so a buffer sent on purpose is not counted as falling behind.
	 */
	protected long	trackerBufferTime = 0;
	/**
	 * trackerSeq of the tracker from the pass that sent the first key frame. Trackers numbered
	 * lower belong to an earlier start and are ignored by the lag check; -1 means not started.
	 */
	protected long trackerStartSeq = -1;
	
	/**
	 * Ensures the stream-not-found notice is sent only once between resets.
	 */
	protected boolean sendStreamNotFound = true;
	/**
	 * When true, the first send is held back until the buffered span reaches the target buffer
	 * time (see playAllInternal).
	 */
	protected boolean waitForBufferFill = true;

	protected boolean waitForBufferKeyFrame = false;
	/**
	 * Wall-clock time when waiting for the buffer fill began, or -1 if waiting has not begun.
	 */
	protected long waitForBufferFillStarTime = -1;

	/**
	 * Upper bound, in milliseconds, on the buffer span waited for before the first send, whatever
	 * buffer time the client asks for.
	 */
	protected int maximumLiveLatency = 8000;
	
	protected boolean disableLowBandwidthThrottling = false;
	
	/**
	 * With instantOn the first send starts roughly one buffer time back from the newest packet
	 * instead of at the head of the list. instantOnBufferTime, when positive, asks the
	 * enhanced-seek scan to reach a key frame at least that many ms back.
	 */
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	
	/**
	 * Lag thresholds in milliseconds. Above 500 disposable frames are dropped, above 1500 only key
	 * frames pass, and above 3000 all video is dropped.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	/**
	 * Audio is dropped above this lag. It defaults to the key-frame threshold, and init copies
	 * that threshold again before reading its own override.
	 */
	protected int behindDropAudio = behindDropKFrames;

	/**
	 * Reception settings seen on the previous pass. Comparing them with the current ones detects a
	 * mode change, which needs a seek notice or a key-frame resync.
	 */
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;
	
	/**
	 * Values from setName. A playLen of 0 means send only the latest key frame; a positive playLen
	 * ends playback once outgoing timecodes reach that many ms, and a negative one has no end.
	 */
	protected double playStart = 0;
	protected double playLen = -1; 
	protected int playTransition = 0;
	
	/**
	 * Once true, both play paths return 0 at once until a reset.
	 */
	protected boolean playlistEnd = false;
	
	/**
	 * Set on the first pass that finds the source buffer empty. After that instant-on is only used
	 * if waitForBufferFill is also on.
	 */
	protected boolean bufferEmptyOnce = false;
	
	/**
	 * Monitor guarding the play passes, reset and close. setLock can replace it so that several
	 * objects share one monitor.
	 */
	protected Object lock = new Object();
	
	/**
	 * Pending switch target. The AtomicReference lets switchName publish a new switch without
	 * holding lock, and playAllInternal reads it once per pass.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	
	// enables the playback of packets from a combined edge/origin livestream repeater
	protected boolean sendOriginalTimecodes = false;
	
	/**
	 * packetsSent counts each packetOutput call. startPacketsSent snapshots that count at the
	 * start of a play call, so the first write after the snapshot opens a burst and any write at
	 * all closes it at the end.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	/**
	 * Passed through to StreamUtils.packetOutput. Once enough samples exist it is recomputed each
	 * pass from the average of the last eight packet sizes against
	 * referenceWritePacketSizeThreshold.
	 */
	protected boolean referenceWrite = true;
	protected int avgPacketSizes[] = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;
	private boolean burstEnabled = true;

	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}
	
	/**
	 * Returns the current monitor. setLock swaps it without synchronization, so swap it before any
	 * play pass runs.
	 */
	public Object getLock()
	{
		return this.lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	/**
	 * True only when the stream has a client and that client's version test returns a non-negative
	 * result. It decides whether key frames are bracketed with seek command packets.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[] {}) >= 0;
		return false;
	}
	
	/**
	 * Same test as isEnhancedSeekCapable. It is only consulted when burstEnabled, to decide
	 * whether burst start and end markers are written.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[] {}) >= 0;
		return false;
	}

	/**
	 * Writes the stream's burst-start marker bytes. On protocol 4 outputs it goes through the
	 * session's wrapWrite, and on all others it is written raw. Any exception is swallowed, so a
	 * failed marker never stops packet output.
	 */
	protected void sendBurstStart(OutputStream outStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte pack[] = stream.getBurstStartStop(true);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(outStream) == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(outStream).wrapWrite(outStream, pack, 0, pack.length);					
				}
				else
				{
					outStream.write(pack);					
				}
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Counterpart of sendBurstStart that writes the burst-end marker. It is called after a play
	 * call only if at least one packet was written.
	 */
	protected void sendBurstEnd(OutputStream outStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte pack[] = stream.getBurstStartStop(false);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(outStream) == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(outStream).wrapWrite(outStream, pack, 0, pack.length);					
				}
				else
				{
					outStream.write(pack);					
				}
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Every packet write goes through here. The first write after the snapshot in playKeyFrame or
	 * playAll opens a burst, and the counter increment then lets sendBurstEnd know the burst needs
	 * closing.
	 */
	protected int packetOutput(OutputStream outStream, IMediaStream stream, AMFPacket amfPacket, long deltaTC, AMFObj amfObj, byte buffer[], int chunkSize)
	{
		if (startPacketsSent == packetsSent)
			sendBurstStart(outStream, stream);
		packetsSent++;
		return StreamUtils.packetOutput(outStream, stream, amfPacket, deltaTC, amfObj, buffer, chunkSize, referenceWrite);
	}
	
	/**
	 * Builds the packet sequence around a stream change. It sends an empty audio packet, a video
	 * end-of-sequence header for codec 7, play status and play start, then the optional metadata
	 * preceded by a data message, then the config packet (bracketed by seek packets when
	 * supported) and the key frame. Video bytes and packets go into counters[2] and counters[3],
	 * and audio packets into counters[1]. It returns the total bytes written.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[], long deltaTC, byte videoCodecId, AMFPacket metaPacket, AMFPacket keyFrame, AMFPacket configPacket)
	{
		int len = 0;
		
		// Assumes the client is a Client, because the send chunk size is only read there; the work
		// buffer must be at least that large.
		int chunkSize = ((Client) stream.getClient()).getSendChunkSize();
		
		checkWorkBuffer(chunkSize);

		AMFPacket amfPacket = null;
		AMFPacket firstPacket = null;

		amfPacket = new AMFPacket(8, stream.getSrc(), 0);
		if (amfPacket != null)
		{
			counters[0]+=0;
			counters[1]++;
			len += packetOutput(outStream, stream, amfPacket, deltaTC, audioObj, workBuffer, chunkSize);
			audioObj.setNew(true);
		}

		// For codec id 7 it prepares a five-byte video header whose first byte carries 1 in the
		// high nibble and the codec id in the low nibble, and whose second byte is 2.
		if ((firstPacket == null) && ((videoCodecId & 0xF) == 7))
		{
			firstPacket = new AMFPacket(9, stream.getSrc(), 5);
			if (firstPacket != null)
			{
				byte buff[] = new byte[5];
				buff[0] = (byte) (16 + (byte) ((byte) videoCodecId & 0xF));
				buff[1] = 2;
				buff[2] = 0;
				buff[3] = 0;
				buff[4] = 0;
				firstPacket.addData(buff, 0, buff.length);
			}
		}

		if (firstPacket != null)
		{
			counters[2] += firstPacket.getSize();
			counters[3]++;
			len += packetOutput(outStream, stream, firstPacket, deltaTC, videoObj, workBuffer, chunkSize);
			videoObj.setNew(true);
		}
		
        // Status code 1 is sent before play start. playKeyFrame and playlen end use code 2 before
        // stopping.
        len += stream.sendPlayStatus(outStream, deltaTC, 1, 0, 0);
		
		// send stream start
        len += stream.sendPlayStart(outStream, stream.getName(), true, true, deltaTC, null);
		
		if (amfPacket != null)
		{
			counters[0]+=0;
			counters[1]++;
			len += packetOutput(outStream, stream, amfPacket, deltaTC, audioObj, workBuffer, chunkSize);
			audioObj.setNew(true);
		}

		if (metaPacket != null)
		{
			ResponseFunction msg = null;
			AMFDataObj params = null;
			
			msg = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			// Builds a type 18 data message on the stream's source channel at deltaTC with a
			// one-entry object body. It is written just before metaPacket.
			msg.createSeekMessage(Base64.indexOf(99 + 10, ""));
			msg.setSrc(stream.getSrc());
			msg.setType(18);
			msg.setTimecode(deltaTC);
	
			params = new AMFDataObj();
			params.put(JSON.split("", 86 + 62), new AMFDataItem(Base64.indexOf(41 + 121, "")));
			msg.addBody(params);
			
			len += msg.write(outStream, true, chunkSize);
			len += packetOutput(outStream, stream, metaPacket, deltaTC, dataObj, workBuffer, chunkSize);
		}

		if (configPacket != null)
		{
			// The cast to byte sign-extends, but only the low nibble (the codec id) is used after
			// this.
			int firstByte = (byte) configPacket.getFirstByte();
			
			AMFPacket headerPacket = null;
			if ((firstByte & 0xF) == 7)
			{
				headerPacket = new AMFPacket(9, stream.getSrc(), 5);
				if (headerPacket != null)
				{
					byte buff[] = new byte[5];
					buff[0] = (byte) (16 + (byte) ((byte) firstByte & 0xF));
					buff[1] = 2;
					buff[2] = 0;
					buff[3] = 0;
					buff[4] = 0;
					headerPacket.addData(buff, 0, buff.length);
				}
			}
			
			// With enhanced seek the header and config are wrapped between a clear seek packet and
			// a closing one, matching playKeyFrame and playAllInternal.
			if (isEnhancedSeekCapable && (headerPacket != null))
			{
				len += packetOutput(outStream, stream, getEnhanceSeekPacket(stream, firstByte, true), deltaTC, videoObj, workBuffer, chunkSize);
			}

			if (headerPacket != null)
			{
				counters[2] += headerPacket.getSize();
				counters[3]++;
				len += packetOutput(outStream, stream, headerPacket, deltaTC, videoObj, workBuffer, chunkSize);
			}
			
			counters[2]+=configPacket.getSize();
			counters[3]++;
			len += packetOutput(outStream, stream, configPacket, deltaTC, videoObj, workBuffer, chunkSize);
			
			if (isEnhancedSeekCapable && (headerPacket != null))
			{
				len += packetOutput(outStream, stream, getEnhanceSeekPacket(stream, firstByte, false), deltaTC, videoObj, workBuffer, chunkSize);
			}

			if (keyFrame != null)
			{
				len += packetOutput(outStream, stream, keyFrame, deltaTC, videoObj, workBuffer, chunkSize);
			}
		}
		
		return len;
	}
	
	/**
	 * Reads tuning values from the parent stream's properties, keeping each field's current value
	 * as the default. It also records whether debug logging is on and creates the timecode
	 * debugger when a flag property or debug logging asks for it. Nothing is changed if the
	 * properties are null.
	 */
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		IMediaStream stm = this.stream.getParent();
		WMSProperties props = stm.getProperties();
		
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();

		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(JSON.split("", 89 + 50), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(JSON.split("", 51 - -31), instantOn);
			instantOnBufferTime = props.getPropertyInt(Base64.indexOf(338 / 66, ""), instantOnBufferTime);
			waitForBufferFill = props.getPropertyBoolean(JSON.split("", 26 - -49), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(JSON.split("", 973 / 228), waitForBufferKeyFrame);
			behindDropDFrames = props.getPropertyInt(Base64.indexOf(1352 / 221, ""), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(JSON.split("", 298 / 48), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(Base64.indexOf(453 / 102, ""), behindDropKFrames);
			// Resets the audio threshold to the key-frame value just read, so a missing audio
			// property follows the configured key-frame threshold rather than the compiled
			// default.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt(JSON.split("", 1636 / 238), behindDropAudio);
			maximumLiveLatency = props.getPropertyInt(JSON.split("", 29 * 55), maximumLiveLatency);
			sendOriginalTimecodes = props.getPropertyBoolean(Base64.indexOf(841 / 138, ""), sendOriginalTimecodes);
			referenceWritePacketSizeThreshold = props.getPropertyInt(Base64.indexOf(542 / 109, ""), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(JSON.split("", 17 * 17), referenceWrite);
			
			burstEnabled = props.getPropertyBoolean(Base64.indexOf(-12 - -39, ""), burstEnabled);

			// A non-null timecodeDebug makes playAllInternal log pass intervals and per-packet
			// timing.
			if (props.getPropertyBoolean(Base64.indexOf(6 - 39, ""), false) || isDebugLog)
				timecodeDebug = new PacketTimecodeDebug();
		}
	}
	
	/**
	 * Takes frame-type bits 4 and 5 of the video header byte and maps type t to bit 1 << (t - 1);
	 * shift binds looser than subtraction. For example, frameId 0x27 gives type 2 and mask 2, so
	 * filter 3 passes it while filter 1 drops it.
	 */
	protected boolean testVideoFrame(int frameType, int frameId)
	{
		int frame = 1 << ((frameId & 0x30) >> 4) - 1;
		return (frameType & frame) != 0;
	}
	
	/**
	 * Only reallocates when the buffer is missing or smaller than chunkSize, so the existing array
	 * is reused across passes.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		boolean resize = false;
		if (workBuffer == null)
			resize = true;
		else if (workBuffer.length < chunkSize)
			resize = true;
		
		if (resize)
			workBuffer = new byte[chunkSize];
	}
	
	/**
	 * Builds a two-byte video packet whose first byte has 5 in the high nibble and frameType's low
	 * nibble (the codec id) in the low nibble. The second byte is 0 when clear is true and 1
	 * otherwise; callers send the clear form before a key frame and the other form after it.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int frameType, boolean clear)
	{
		// Clear sequence
		AMFPacket amfPacket = new AMFPacket(9, stream.getSrc(), 2);
		byte buff[] = new byte[2];
		buff[0] = (byte)((byte)(5 << 4) | (byte) ((byte) frameType & 0xF));
		buff[1] = clear ? (byte) 0 : (byte) 1;
		amfPacket.addData(buff, 0, buff.length);
		return amfPacket;
	}
	
	/**
	 * Path for playLen 0. It sends play start once, then metadata, video config, the source's
	 * latest key frame, an empty audio packet and, for codec 7, an end-of-sequence header,
	 * followed by status 2 and play stop. playlistEnd is then set so later calls return 0. If no
	 * key frame exists yet it sends nothing and is retried on the next call.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[])
	{
		int len = 0;

		// A closed parent or a finished playlist ends the call before any burst is opened.
		if (!this.stream.getParent().isOpen())
			return 0;
		
		if (this.playlistEnd)
			return 0;
		
		// Snapshot for burst bracketing; it is taken outside lock because it only compares counts
		// within this call.
		this.startPacketsSent = this.packetsSent;
		synchronized (lock)
		{	
			
			int chunkSize = ((Client) this.stream.getParent().getClient()).getSendChunkSize();
			
			checkWorkBuffer(chunkSize);

			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			if (burstEnabled)
				isBurstCapable = isBurstCapable(this.stream.getParent());

			AMFPacket amfPacket = null;
			
			int keyFrameIdx = -1;
			
			// Without a key frame nothing is sent and playlistEnd stays false, so the next play
			// call tries again.
			AMFPacket keyFramePacket = getLastKeyFrame(stream);
			if (keyFramePacket != null)
			{
				long deltaTC = 0;
				
				int videoCodecId = FLVUtils.getVideoCodec(keyFramePacket.getFirstByte());
				
				// Play start is sent only once per reset. A stop still owed from an earlier start
				// goes first, and the AMF channel objects are marked new so their next packets
				// carry full headers.
				if (!this.sentPlayStart)
				{
					if (sendPlayStop)
					{
						len += this.stream.getParent().sendPlayStop(outStream, deltaTC, this.stream.getParent().getName());
						sendPlayStop = false;
					}
					
					len += this.stream.getParent().sendLivePlayStart(outStream, this.stream.getParent().getName(), deltaTC, firstPacketTC);
					this.sentPlayStart = true;
					this.sendPlayStop = true;
					
					this.stream.getParent().setSendPlayStopLogEvent(true);
					WMSLoggerFactory.putGlobalLogValue(JSON.split("", 29 - 16), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.split("", 23 - -7), "", 200, this.stream.getParent().getName());
					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
					
					dataObj.setNew(true);
					audioObj.setNew(true);
					videoObj.setNew(true);
				}

				// The start sequence runs only before the first key frame has been sent. A later
				// call that still has a key frame just sets playlistEnd.
				if (this.sendFirstKeyFrame)
				{								
					IMediaStreamMetaDataProvider metaData = stream.getMetaDataProvider();
					if (metaData != null)
					{
						List<AMFPacket> configPackets = new ArrayList<AMFPacket>();
						metaData.onStreamStart(configPackets, deltaTC);
						
						if (configPackets.size() > 0)
						{
							ResponseFunction msg = null;
							AMFDataObj params = null;
							
							msg = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
							msg.createSeekMessage(JSON.split("", 49 - 45));
							msg.setSrc(this.stream.getParent().getSrc());
							msg.setType(18);
							msg.setTimecode(deltaTC);
					
							params = new AMFDataObj();
							params.put(Base64.indexOf(37 * 29, ""), new AMFDataItem(Base64.indexOf(-39 - -61, "")));
							msg.addBody(params);
							
							len += msg.write(outStream, true, chunkSize);
							
							
							for(AMFPacket configPacket:configPackets)
								len += packetOutput(outStream, this.stream.getParent(), configPacket, deltaTC, dataObj, workBuffer, chunkSize);
						}
					}

					boolean sentConfig = false;
					
					// The video config is looked up at the key frame's timecode, so it matches
					// that frame. sentConfig enables the seek bracketing around the key frame.
					if (sendFirstVideoFrame)
					{
						AMFPacket videoCodec = stream.getVideoCodecConfigPacket(keyFramePacket.getAbsTimecode());
						if (videoCodec != null)
							len += packetOutput(outStream, this.stream.getParent(), videoCodec, deltaTC, videoObj, workBuffer, chunkSize);
						sendFirstVideoFrame = false;
						sentConfig = true;
					}

					if (sentConfig && isEnhancedSeekCapable)
					{
						len += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), keyFramePacket.getFirstByte(), true), deltaTC, videoObj, workBuffer, chunkSize);
					}

					counters[2] += keyFramePacket.getSize();
					counters[3]++;
					len += packetOutput(outStream, this.stream.getParent(), keyFramePacket, deltaTC, videoObj, workBuffer, chunkSize);

					if (sentConfig && isEnhancedSeekCapable)
					{
						len += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), keyFramePacket.getFirstByte(), false), deltaTC, videoObj, workBuffer, chunkSize);
					}

					// A zero-length audio packet is counted as one audio packet with no bytes, and
					// the channel is marked new afterwards.
					amfPacket = new AMFPacket(8, stream.getSrc(), 0);
					if (amfPacket != null)
					{
						counters[0]+=0;
						counters[1]++;
						len += packetOutput(outStream, this.stream.getParent(), amfPacket, deltaTC, audioObj, workBuffer, chunkSize);
						audioObj.setNew(true);
					}
					
					// For codec 7 it writes the fixed five-byte header with first byte 23
					// (key-frame type 1, codec 7) and second byte 2, counted as five video bytes.
					if (videoCodecId == 7)
					{
						amfPacket = new AMFPacket(9, stream.getSrc(), 5);
						if (amfPacket != null)
						{
							counters[2] += 5;
							counters[3]++;
							byte buff[] = new byte[5];
							buff[0] = 23;
							buff[1] = 2;
							buff[2] = 0;
							buff[3] = 0;
							buff[4] = 0;
							amfPacket.addData(buff, 0, buff.length);
							len += packetOutput(outStream, this.stream.getParent(), amfPacket, deltaTC, videoObj, workBuffer, chunkSize);
						}
					}
					
					// The stop log event and stop notification fire only if a start set the flag,
					// so a stop is never reported twice.
					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.indexOf(-52 - 21, ""), "", 200, this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
					}
					
			        len += this.stream.getParent().sendPlayStatus(outStream, deltaTC, 2, 0, 0);
					
					len += this.stream.getParent().sendPlayStop(outStream, deltaTC, this.stream.getParent().getName());
					sendPlayStop = false;

					sendFirstKeyFrame = false;
				}

				// Set whenever a key frame was found, whether or not the start sequence ran in
				// this call.
				playlistEnd = true;
			}
		}
		
		// A burst-end marker follows only if this call wrote at least one packet.
		if (startPacketsSent != packetsSent)
			sendBurstEnd(outStream, this.stream.getParent());
		
		return len;
	}

	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}
	
	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}
	
	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}
	
	/**
	 * Walks the list from its newest packet backwards. It returns the newest audio timecode in
	 * slot 0 and the newest video timecode in slot 1, with -1 where that type is absent, and stops
	 * as soon as both are found. For example, a list ending audio 900, video 880, audio 860
	 * returns {900, 880}.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> playPackets)
	{
		long lastPacketTimecodes[] = new long[2];
		lastPacketTimecodes[0] = -1;
		lastPacketTimecodes[1] = -1;
		
		int totalPlayPackets = playPackets.size();
		for (int idx = totalPlayPackets - 1; idx >= 0; idx--)
		{
			AMFPacket packet = playPackets.get(idx);
			int packetType = packet.getType();
			long packetNewTC = packet.getAbsTimecode();
			
			if (packetType == 8)
			{
				if (lastPacketTimecodes[0] == -1)
					lastPacketTimecodes[0] = packetNewTC;
			}
			else if (packetType == 9)
			{
				if (lastPacketTimecodes[1] == -1)
					lastPacketTimecodes[1] = packetNewTC;
			}
			
			if (lastPacketTimecodes[0] >= 0 && lastPacketTimecodes[1] >= 0)
				break;
		}
		return lastPacketTimecodes;
	}
	
	// play the current stream and transition to another live stream when a switch point is reached
	protected int playAll(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[])
	{
		int len = 0;

		// Snapshot shared by both playAllInternal calls below, so a switch inside one call still
		// forms a single burst.
		this.startPacketsSent = this.packetsSent;

		// send first stream normally
		len += playAllInternal(stream, outStream, audioObj, videoObj, dataObj, counters);
		
		// search for transition point
		IMediaStream switchStream = null;

		// A switch whose target key frame was reached in the pass above is executed now. Both
		// codec configs are marked as owed, and lastSeq becomes the key frame's seq minus one, so
		// the next read of the new stream starts exactly at that key frame.
		LivePlayerSwitch theSwitch 	= this.liveSwitch.get();
		if (theSwitch != null && theSwitch.switchTimecodeFound)
		{
			sendPlaySwitch = true;
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			lastSeq = theSwitch.switchVideoKeyFrameSeq;
			((MediaStream)this.stream.getParent()).setJustName(theSwitch.getName());
			// After setJustName the parent's name is the switch target, so this lookup returns the
			// new source stream.
			switchStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
			this.stream.getParent().getPlayer().switchPlay();
			theSwitch = null;
			// Clearing the reference ends this switch, and a later switchName can arm another.
			this.liveSwitch.set(null);
		}
		
		if (switchStream != null)
		{
			// send data from the new stream
			len += playAllInternal(switchStream, outStream, audioObj, videoObj, dataObj, counters);
		}
		
		if (startPacketsSent != packetsSent)
			sendBurstEnd(outStream, this.stream.getParent());
		
		return len;
	}
	
	/**
	 * Timing data for debug logs. The first 30 packets of each type keep resetting the baseline,
	 * and after that each packet is logged with how far its timecode runs ahead of wall-clock time
	 * since the baseline.
	 */
	private class PacketTimecodeDebug
	{
		long videoStartMillis = -1;
		long videoStartTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;
		
		long audioStartMillis = -1;
		long audioStartTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;
		
		long lastPlayMillis = -1;
	}
	
	private PacketTimecodeDebug timecodeDebug = null;
	
	// counters: [0,1] audio bytes/packets, [2,3] video bytes/packets, [4,5] data bytes/packets, [6,7] dropped video bytes/packets
	protected int playAllInternal(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[])
	{
		// Core pass, which sends every packet after lastSeq that is still in the source buffer. It
		// fills counters with audio, video, data and dropped-video bytes and packets, and returns
		// the bytes written. A closed parent or finished playlist returns 0.
		int len = 0;
		
		if (!this.stream.getParent().isOpen())
			return 0;
		
		if (this.playlistEnd)
			return 0;

		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int receiveVideoFPS = -1; 
		
		// The receive settings are copied under the parent's monitor so one pass uses a consistent
		// set even if they change meanwhile.
		synchronized (this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}
		
		long now = System.currentTimeMillis();
		
		// Logs the wall-clock milliseconds since the previous pass. The first pass logs 0.
		if (timecodeDebug != null)
		{
			long diff = 0;
			if (timecodeDebug.lastPlayMillis >= 0)
				diff = now - timecodeDebug.lastPlayMillis;
			
			timecodeDebug.lastPlayMillis = now;
			
			String printMsg = Base64.indexOf(27 * 35, "")+this.stream.getParent().getContextStr()+Base64.indexOf(6 - 36, "")+diff;
			
			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(printMsg);
			else
				WMSLoggerFactory.getLogger(null).info(printMsg);
		}
			

		// From here on all player state is read and written under lock, so reset, close and this
		// pass never interleave.
		synchronized (this.lock)
		{
			LivePlayerSwitch theSwitch 	= this.liveSwitch.get();
			
			
			//------ Define Packet List ------//
			List<AMFPacket> playPackets = getPlayPackets(stream);
			// Latest key frame known to the source. It is null-checked by the buffer-fill wait and
			// also used as a fallback start frame.
			AMFPacket lastKeyFrame = stream.getLastKeyFrame();
			
			
			//------ Set stream properties if needed ------//
			if (checkStreamProperties)
			{
				// Runs once per reset, before anything is sent.
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
				if (burstEnabled)
					isBurstCapable = isBurstCapable(this.stream.getParent());

				IClient client = this.stream.getParent().getClient();
				// A client reporting live repeater capabilities gets source timecodes unchanged,
				// overriding the property set in init.
				if (client!=null && client.getLiveRepeaterCapabilities() > 0)
				{
					sendOriginalTimecodes = true;
				}
				
				checkStreamProperties = false;
			}

			// The cast to Client is needed for both the send chunk size and the write listener
			// that carries trackers.
			Client client = (Client)this.stream.getParent().getClient();
			int chunkSize = client.getSendChunkSize();
			
			// Defaults to 7 (all frames). The lag check below may narrow it for this pass only.
			int currentVideoFilter = 7;
			boolean audioBehindDrop = false;
			long trackerLag = 0;
			AMFPacket keyFramePacket = null;

			//------ Get tracker and generate key ------//
			LiveTracker newLiveTracker = null;
			ClientWriteListener cwl = client.getWriteListener();
			
			// The key includes the source id, so trackers for different streams on one client
			// don't mix.
			String trackerKey = Base64.indexOf(-61 - 2, "")+this.stream.getParent().getSrc();
			
			
			// An empty buffer sends nothing and leaves lastSeq unchanged.
			if (playPackets.size() == 0)
			{
				bufferEmptyOnce = true;
			}
			else
			{
				AMFPacket amfPacket = playPackets.get(0);

				//------ Wait until the buffer has filled ------//
				boolean doInterrupt = false;
				// Only before the first key frame is sent, the first send waits until the buffer
				// spans the target time.
				if (waitForBufferFill && sendFirstKeyFrame)
				{
					boolean checkBuffer = true;
					
					// The target is the smaller of the client buffer time and maximumLiveLatency.
					// For example, a buffer of 3000 and latency of 8000 gives 3000 ms.
					long maxBufferTime = Math.min((long)this.stream.getParent().getBufferTime(), (long)maximumLiveLatency);
					// The first check starts the clock. Once waiting has exceeded the target the
					// wait is abandoned, unless waitForBufferKeyFrame keeps it.
					if (waitForBufferFillStarTime==-1)
					{
						waitForBufferFillStarTime = now;
					}
					else if (((now - waitForBufferFillStarTime) > maxBufferTime) && !waitForBufferKeyFrame)
					{
						checkBuffer = false;
					}
	
					if (checkBuffer && maxBufferTime > 0)
					{
						int totalPlayPackets = playPackets.size();
						AMFPacket lastPacket = playPackets.get(totalPlayPackets - 1);
						// A span from the oldest to the newest buffered packet shorter than the
						// target holds the pass back. For example, 2500 ms against 3000 waits.
						if ((lastPacket.getAbsTimecode() - amfPacket.getAbsTimecode()) < maxBufferTime)
						{
							doInterrupt = true;
						}
						else if (waitForBufferKeyFrame && (lastKeyFrame == null))
						{
							int numKFramesToSend = 2;
							int keyFrameCounter = 0;
							
							for (int i = 0; i<totalPlayPackets; i++)
							{
								AMFPacket ap = playPackets.get(i);
								int aType = ap.getType();
									
								if (aType == 9)
									if(++keyFrameCounter > numKFramesToSend)
										break;
							}
							
							if (keyFrameCounter > numKFramesToSend)
							{
								doInterrupt = true;
							}
						}
					}
				}
	
				if (!doInterrupt)
				{
					// Resume index. For example, firstSeq 100 and lastSeq 104 give index 5. If
					// lastSeq has already left the window the index is negative and clamps to 0,
					// the oldest packet still held.
					long firstSeq = amfPacket.getSeq();
					int firstIdx = lastSeq==(-1) ? 0 : (int)((lastSeq-firstSeq)+1);	
					
					if(firstIdx < 0)
	                    firstIdx = 0;
				
					//------ Make Sure the packet is in the window ------//
					int totalPlayPackets = playPackets.size();
					// An index at or past the end means nothing new arrived since the last pass.
					if (firstIdx < totalPlayPackets)
					{
						//------ Check to see if this client is instant on enabled ------//
						if ((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
						{
							// Instant-on scan from the newest packet backwards, over audio and
							// video only.
							long newestTC = -1;
							int goodFrameIndex = -1;
							trackerBufferTime = 0;
							long bufferTime = this.stream.getParent().getBufferTime();
							// trackerBufferTime follows the distance to the newest packet until
							// goodFrameIndex is found. goodFrameIndex is the first packet more
							// than bufferTime older than the newest. For example, with newest
							// 10000 and bufferTime 2000, the first packet below 8000 is chosen.
							for (int p = totalPlayPackets - 1; p >= 0; p--)
							{
								AMFPacket bufferPacket = playPackets.get(p);
								int type = bufferPacket.getType();									
								
								if (type != 9 && type != 8)
									continue;
								
								long newPacketTC = bufferPacket.getAbsTimecode();
								
								if (newestTC == -1)
								{
									newestTC = newPacketTC;
								}
								else
								{
									if(goodFrameIndex == -1)
									{
										trackerBufferTime = (newestTC - newPacketTC);
									}
									if(goodFrameIndex == -1 && ((newestTC - newPacketTC) > bufferTime))
									{
										goodFrameIndex = p;
									}
								}
								
								if (type == 9)
								{
									boolean isKeyFrame = FLVUtils.isVideoKeyFrame(bufferPacket);
									// With enhanced seek the scan keeps going past goodFrameIndex
									// for a key frame older than it. It stops at the first one at
									// least instantOnBufferTime back, or at the first one if
									// instantOnBufferTime is 0 or less.
									if(isEnhancedSeekCapable)
									{
										if (goodFrameIndex != -1 && isKeyFrame)
										{
											keyFramePacket = bufferPacket;
											if (instantOnBufferTime<=0 || ((newestTC - newPacketTC)>=instantOnBufferTime))
												break;
											
										}
									}
									else if(isKeyFrame)
									{
										keyFramePacket = bufferPacket;
									}
								}
								// Without enhanced seek the scan stops as soon as goodFrameIndex
								// is found, keeping the newest key frame seen on the way.
								if(!isEnhancedSeekCapable && goodFrameIndex!=-1)
								{
									break;
								}
							}
							
							// Start at the chosen point, or at 0 if the buffer never spans
							// bufferTime.
							firstIdx = (goodFrameIndex >= 0 ? goodFrameIndex : 0);
						}
						
						
						// Resuming at index 0 when the first packet is not lastSeq + 1 means
						// packets were missed, so video must resync on a key frame.
						if (firstIdx == 0 && lastSeq!=(-1))
						{
							amfPacket = playPackets.get(firstIdx);
							if (amfPacket.getSeq() != (lastSeq+1))
							{
								waitForKeyFrame = true;
							}
						}

	
						// The last tracker whose write the listener completed or started, possibly
						// carrying a LiveTracker from an earlier pass.
						ClientResponseTracker lastTracker = cwl.getLastTracker();
						
						LiveTracker lastLiveTracker = null;
						if (lastTracker != null)
						{
							lastLiveTracker = (LiveTracker)lastTracker.getInfo(trackerKey);
						}
						
						//------ Set the last Tracker info ------//
						if (lastLiveTracker != null && lastSentLiveTracker != null)
						{				
							// Trackers older than the current start's first-key-frame pass are
							// ignored.
							if(lastLiveTracker.trackerSeq >= trackerStartSeq)
							{
								long now_size = lastTracker.getSent();
								long last_size = lastTracker.getSize();
								long first_ts = lastLiveTracker.firstTC;
								long last_ts = lastLiveTracker.lastTC;
								// Interpolates the source timecode the client has received from
								// the share of that write already sent. For example, firstTC 1000,
								// lastTC 2000 and 300 of 1200 bytes sent give 1250; with the
								// newest sent TC 4000 and no buffer the lag is 2750.
								long avg_ts = (last_ts - first_ts) * now_size / last_size;			
								long sent_ts = lastSentLiveTracker.lastTC;
								avg_ts += first_ts;
								trackerLag = (sent_ts - avg_ts) - trackerBufferTime;				
								
								// Throttling picks the strongest step the lag exceeds. A lag of
								// 2750 passes only key frames (filter 1) and keeps audio unless it
								// is above behindDropAudio.
								if (!disableLowBandwidthThrottling)
								{
									if (trackerLag > behindDropAudio)
										audioBehindDrop = true;
									
									if (trackerLag > behindDropKFrames)
										currentVideoFilter = 0;
									else if (trackerLag > behindDropPFrames)
										currentVideoFilter = 1;					
									else if (trackerLag > behindDropDFrames)
										currentVideoFilter = 3;
								}
								
								// Logged only when the filter changes, so a steady state does not
								// flood the log.
								if (lastTCFilter != currentVideoFilter)
								{
									WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.indexOf(43 * 25, "")+trackerKey+JSON.split("", -46 - -36)+lastTCFilter+""+currentVideoFilter+JSON.split("", 19 + 77)+trackerLag+Base64.indexOf(110 + 74, "")+lastSentLiveTracker.lastTC+JSON.split("", 1183 / 173)+lastLiveTracker.lastTC+JSON.split("", 32 + 80)+trackerBufferTime+JSON.split("", 931 / 234)+lastTC);
								}
								lastTCFilter = currentVideoFilter;
							}
						}
						// Published through getLastTimecodeOffset. It is 0 on passes where no
						// tracker was comparable.
						lastTCOffset = trackerLag;
						// player override for the fps
						if (receiveVideoFPS < -1)
						{
							// match video filter to receive fps
							if (receiveVideoFPS == -2 && currentVideoFilter == 7)
								currentVideoFilter = 3;
							else if (receiveVideoFPS == -3 && (currentVideoFilter == 7 || currentVideoFilter == 3))
							{
								// A receive-fps value of -3 narrows to key frames only and forces
								// a key-frame resync, while -2 only drops disposable frames.
								// Neither override loosens a stricter lag filter.
								currentVideoFilter = 1;	
								waitForKeyFrame = true;
							}						
						}
						
						
						//------ Handle Transitions by getting the SwitchTimecode ------//
						final int TCMODE_NONE = 0;
						final int TCMODE_DELTA = 1;
						// Streams whose newest timecodes differ by no more than 300 ms are joined
						// without a timecode offset.
						long maxSwitchTime = 300;

						// Switch preparation runs over several passes: choose a mode, pick a start
						// seq in the target, then find its key frame.
						if (theSwitch != null)
						{
							IMediaStream switchStream = this.stream.getParent().getStreams().getStream(theSwitch.getName());
							List<AMFPacket> switchPacketList = null;
							if (switchStream != null)
								switchPacketList = switchStream.getPlayPackets();
							
							
							//------ Determine the switch mode - by delta or seamless ------//
							if (theSwitch.switchMode == -1)
							{
								// Transition 12 forces delta mode, skipping the timecode
								// comparison.
								if (theSwitch.getPlayerTransition() == 12)
								{
									theSwitch.switchMode = TCMODE_DELTA;
								}
								
								long deltaDiffTC = 0;
								
								if (theSwitch.switchMode == -1)
								{				
									// Delta mode is the default whenever the comparison cannot be
									// made.
									int newTCMode = TCMODE_DELTA;					
									
									// check timecode diff between last packets in streams and see if we can do a smooth switch
									if (switchPacketList != null && switchPacketList.size() > 0)
									{
										// Compares the newest audio and newest video timecodes of
										// the two streams. For example, the current stream at
										// audio 5000 / video 4980 and the target at 5120 / 5100
										// gives diffs of 120 each.
										long playPacketTC[] = getLastPacketTimecodes(playPackets);
										long newStreamPacketTC[] = getLastPacketTimecodes(switchPacketList);
										
										long diffAudioTC = -1;
										boolean hasAudioDiffTC = false;
										
										long diffVideoTC = -1;
										boolean hasVideoDiffTC = false;
										
										if (playPacketTC[0] >=0 && newStreamPacketTC[0] >=0)
										{
											diffAudioTC = newStreamPacketTC[0] - playPacketTC[0];
											hasAudioDiffTC = true;
										}
										if (playPacketTC[1] >=0 && newStreamPacketTC[1] >=0)
										{
											diffVideoTC = newStreamPacketTC[1] - playPacketTC[1];
											hasVideoDiffTC = true;
										}
										
										
										// Uses whichever difference is smaller in size. With only
										// audio diff missing it uses video, and otherwise audio,
										// which is -1 if neither exists.
										if (hasAudioDiffTC && hasVideoDiffTC)
										{
											if (Math.abs(diffVideoTC) < Math.abs(diffAudioTC))
											{
												deltaDiffTC = diffVideoTC;
											}
											else
											{
												deltaDiffTC = diffAudioTC;
											}
										}
										else if (hasVideoDiffTC)
										{
											deltaDiffTC = diffVideoTC;
										}
										else
										{
											deltaDiffTC = diffAudioTC;
										}
										
										// A difference within maxSwitchTime gives offset 0;
										// otherwise delta mode adds the difference to the target
										// key frame's timecode.
										if (Math.abs(deltaDiffTC) <= maxSwitchTime)
										{
											newTCMode = TCMODE_NONE;
										}
									}
									
									theSwitch.switchMode = newTCMode;
								}
								
								switch (theSwitch.switchMode)
								{
									case TCMODE_DELTA:
										theSwitch.switchTimecodeOffset = deltaDiffTC;
										
										break;
									case TCMODE_NONE:
										theSwitch.switchTimecodeOffset = 0;
										break;
								}
							}
							
							
							//------ Find GOP where we want to start frame playback ------//
							if (theSwitch.lastSeq == -1 && switchPacketList != null)
							{
								// Picks where in the target stream to begin by matching the amount
								// of media still to be sent from the current stream.
								int total = switchPacketList.size();
								if (total > 0)
								{
									// span of the packets still to be sent from the current stream
									long oldAudioStartTC = -1;
									long oldAudioEndTC = -1;
									long oldVideoStartTC = -1;
									long oldVideoEndTC = -1;
									
									for (int p = firstIdx; p < totalPlayPackets; p++)
									{
										AMFPacket oldPacket = playPackets.get(p);
										int type = oldPacket.getType();
										long packetTC = oldPacket.getAbsTimecode();
										
										if (type == 8)
										{
											if (oldAudioStartTC == -1)
											{
												oldAudioStartTC = packetTC;
											}
											oldAudioEndTC = packetTC;
										}
										else if (type == 9)
										{
											if (oldVideoStartTC == -1)
											{
												oldVideoStartTC = packetTC;
											}
											oldVideoEndTC = packetTC;
										}
									}
									
									// The longer of the remaining video and audio spans. For
									// example, video 4000 to 5000 and audio 4010 to 4990 give 1000
									// ms.
									long maxGopFrameSize = Math.max(oldVideoEndTC - oldVideoStartTC, oldAudioEndTC - oldAudioStartTC);
									
									// step back from the end of the new stream by that span
									long newAudioEndTC = -1;
									long newVideoEndTC = -1;
									int newSeqIdx = -1;
									
									// Steps back from the target's newest packet until one of the
									// same type lies at least that span earlier. The index falls
									// to 0 if no such packet exists.
									for (int i = total - 1; i >= 0; i--)
									{
										AMFPacket newPacket = switchPacketList.get(i);
										int type = newPacket.getType();
										long packetTC = newPacket.getAbsTimecode();
										
										if (type == 8)
										{
											if (newAudioEndTC == -1)
											{
												newAudioEndTC = packetTC;
											}
											else if ((newAudioEndTC - packetTC) >= maxGopFrameSize)
											{
												newSeqIdx = i;
												break;
											}
										}
										else if (type == 9)
										{
											if (newVideoEndTC == -1)
											{
												newVideoEndTC = packetTC;
											}
											else if ((newVideoEndTC - packetTC) >= maxGopFrameSize)
											{
												newSeqIdx = i;
												break;
											}
										}
									}
									
									if (newSeqIdx < 0)
									{
										newSeqIdx = 0;
									}
									
									AMFPacket switchPacket = switchPacketList.get(newSeqIdx);
									// Storing this seq ends the search, since theSwitch.lastSeq is
									// no longer -1.
									theSwitch.lastSeq = switchPacket.getSeq();
								}
							}

							//------ Turn on key frame watch if needed by looking for the key frame sequence ------//
							if (theSwitch.lastSeq >= 0 && theSwitch.switchVideoKeyFrameSeq < 0 && switchPacketList != null)
							{
								// Scans the target from just after theSwitch.lastSeq, advancing it
								// to every packet seen so the next pass resumes after them.
								int totalSwitchPackets = switchPacketList.size();
								
								if (totalSwitchPackets > 0)
								{
									AMFPacket switchPacket = switchPacketList.get(0);
									
									int idx = -1;
									long switchFirstSeq = switchPacket.getSeq();
									idx = theSwitch.lastSeq==(-1) ? 0 : (int)((theSwitch.lastSeq-switchFirstSeq)+1);	
									
									if(idx < 0)
					                    idx = 0;
									if (idx < totalSwitchPackets)
									{
										// The loop does not stop at a key frame, so the last key
										// frame in the scanned range wins. Its seq minus one and
										// its timecode plus the offset become the switch point.
										for (int i = idx; i < totalSwitchPackets; i++)
										{
											switchPacket = switchPacketList.get(i);
											long packetNewSeq = switchPacket.getSeq();
											int packetType = switchPacket.getType();
											theSwitch.lastSeq = packetNewSeq;
											
											//if we are keyframe
											if (packetType == 9 && FLVUtils.isVideoKeyFrame(switchPacket))
											{
												switchPacket.getFirstByte();
												long packetNewTC = switchPacket.getAbsTimecode();
												
												theSwitch.switchVideoKeyFrameSeq = packetNewSeq - 1;
												theSwitch.switchTimecodeTarget = packetNewTC + theSwitch.switchTimecodeOffset;
											}
										}
									}
								}
							}
						}

						
						// ------ Check for Mode Change ------//
						if (!sendFirstKeyFrame && lastReceiveVideo != receiveVideo)
						{
							// When video reception is turned back on, video resumes only at a key
							// frame.
							if (receiveVideo)
								waitForKeyFrame = true;
							
							lastReceiveVideo = receiveVideo;
						}
						
	
						//------ Send Packets From List ------//
						checkWorkBuffer(chunkSize);
	
						// Seq of the last packet visited in this pass, whether sent or skipped. It
						// becomes lastSeq at the end.
						long newSeq = -1;
						for (int i = firstIdx; i < totalPlayPackets; i++)
						{
							amfPacket = playPackets.get(i);
							
							AMFObj amfObj=null;
							
							long newPacketTC = amfPacket.getAbsTimecode();
							long deltaTC = 0;
							int chunkType=0;
							
							final int packetType = amfPacket.getType();
							
							
							//------ check theSwitch packet frame to see if we need to transition current stream ------//
							if (theSwitch != null)
							{
								// On a video packet at or past the target timecode the switch is
								// marked found, and the pass stops before sending it; playAll then
								// completes the switch.
								if (packetType == 9 && theSwitch.switchVideoKeyFrameSeq >= 0 && (newPacketTC >= theSwitch.switchTimecodeTarget && !theSwitch.switchTimecodeFound))
								{
									theSwitch.switchTimecodeFound = true;
								}
								if (theSwitch.switchTimecodeFound)
								{
									break;
								}
							}

							
							//------ Switch on AMF Type and send Packet ------//
							switch (packetType)
							{
								// Audio is skipped when reception is off or the lag is over the
								// audio threshold. amfObj then stays null, so nothing is written
								// but the packet still counts as consumed.
								case 8:
									if (receiveAudio && !audioBehindDrop)
									{
										if(firstPacketTC == -1)
										{
											deltaTC = 0;
											firstPacketTC = newPacketTC;
										}
										else
										{
											deltaTC = (newPacketTC - firstPacketTC);
										}
										
										if(this.sendOriginalTimecodes)
											deltaTC = newPacketTC;
										
										// A negative delta means the packet is older than the
										// first one sent, so it is skipped.
										if (deltaTC < 0)
										{
											break;
										}
										amfObj = audioObj;
										lastTC =  lastAudioTC = deltaTC;
										chunkType = amfPacket.getSize();
										counters[0] += chunkType;
										counters[1]++;
										
									}
									break;
								case 9:
	
									int videoCodecId = amfPacket.getFirstByte();
									int videoCodec = FLVUtils.getVideoCodec(videoCodecId);
									// Codec 7 video is kept even when video is off, but cut down
									// to its header further on.
									if (receiveVideo || videoCodec==7)
									{								
										boolean sendFrame = false;
	
										if(currentVideoFilter == 7)
										{
											sendFrame = true;
										}
										else
										{
											// Frames that fail the filter are counted as dropped
											// in counters[6] and counters[7].
											sendFrame = testVideoFrame(currentVideoFilter, videoCodecId);
										}
										
										if (sendFrame)
										{
											// Non-key frames are skipped until the first key
											// frame.
											if (waitForKeyFrame)
											{
												boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
												if (isKeyFrame)
												{	
													WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.split("", 29 - 41));
													waitForKeyFrame = false;
												}
												else
												{
													break;
												}
											}		
												
	
											if(firstPacketTC == -1)
											{
												firstPacketTC = newPacketTC;
												deltaTC = 0;
											}
											else
											{
												deltaTC = (newPacketTC - firstPacketTC);
											}
											
											if(this.sendOriginalTimecodes)
												deltaTC = newPacketTC;
												
											
											if (deltaTC < 0)
											{
												break;
											}
											amfObj = videoObj;
											lastTC =  lastVideoTC = deltaTC;
											
											// Sends a clone cut to at most five bytes, so the
											// shared source packet is untouched.
											if (!receiveVideo && videoCodec==7)
											{
												int duplicateSize = Math.min(amfPacket.getSize(), 5);
												amfPacket = amfPacket.clone();
												amfPacket.truncatePacket(duplicateSize);			
											}
											
											chunkType = amfPacket.getSize();
											counters[2]+=chunkType;
											counters[3]++;
										}
										else
										{
											chunkType = amfPacket.getSize();
											counters[6]+=chunkType;
											counters[7]++;						
	
											break;
										}
									}
									break;
								// Data packets are never dropped for a negative delta; it is
								// clamped to 0 instead.
								case 15:
								case 18:
									
									if(firstPacketTC == -1)
									{
										deltaTC = 0;
										firstPacketTC = newPacketTC;
									}
									else
									{
										deltaTC = (newPacketTC - firstPacketTC);
									}
									
									if(this.sendOriginalTimecodes)
										deltaTC = newPacketTC;
									
									if (deltaTC < 0)
									{
										deltaTC = 0;
									}
									
									amfObj = dataObj;
									lastTC =  lastDataTC = deltaTC;
									counters[4]+=amfPacket.getSize();
									counters[5]++;
									break;
								default:
									// An unknown packet type is logged with its type and not
									// written.
									WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(JSON.split("", 33 * 33)+amfPacket.getType());
									break;
							}
							
							// Ring of the last eight sent sizes; the slot being overwritten is
							// subtracted from the running total first.
							if (chunkType > 0)
							{
								avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
								avgPacketSizeTotal += chunkType;
								avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = chunkType;
								avgPacketSizeCount++;
							}
							
							if (amfObj != null)
							{						
								// Play start is sent lazily with the first packet that will
								// actually go out.
								if (!this.sentPlayStart)
								{
									if(this.sendPlayStop)
									{
										len += this.stream.getParent().sendPlayStop(outStream, deltaTC, this.stream.getParent().getName());
										this.sendPlayStop = false;
									}
									
									// Reports firstPacketTC as the base, or 0 when source
									// timecodes are passed through.
									len += this.stream.getParent().sendLivePlayStart(outStream, this.stream.getParent().getName(), deltaTC, this.sendOriginalTimecodes?0:firstPacketTC);
									this.sentPlayStart = true;
									this.sendPlayStop = true;
									this.stream.getParent().setSendPlayStopLogEvent(true);
									WMSLoggerFactory.putGlobalLogValue(JSON.split("", 565 / 117), new Long(0));
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.indexOf(9 * 55, ""), "", 200, this.stream.getParent().getName());
									this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
									
									dataObj.setNew(true);
									audioObj.setNew(true);
									videoObj.setNew(true);
								}
								
								// The first packet after a switch announces it and replays the new
								// stream's metadata packets.
								if (this.sendPlaySwitch)
								{									
									this.sendPlaySwitch = false;
									
									len += this.stream.getParent().sendLivePlaySwitch(outStream, stream.getName(), deltaTC);
							        
									IMediaStreamMetaDataProvider metaData = stream.getMetaDataProvider();
									if (metaData != null)
									{
										List<AMFPacket> configPackets = new ArrayList<AMFPacket>();
										metaData.onStreamStart(configPackets, amfPacket.getAbsTimecode());
								        if (configPackets.size() > 0)
								        {
											for(AMFPacket configPacket:configPackets)
												len += packetOutput(outStream, this.stream.getParent(), configPacket, deltaTC, dataObj, workBuffer, chunkSize);
								        }
									}
								}
	
								// generate a per player view of the tracker activity
								if (newLiveTracker == null)
								{
									// One tracker per pass, created at the first sent packet; its
									// lastTC moves with each one.
									newLiveTracker = new LiveTracker();
									newLiveTracker.firstTC = newPacketTC;
								}
								newLiveTracker.lastTC = newPacketTC;
								
								boolean sentConfig = false;
								//------ Send the First Frame ------//
								if (sendFirstKeyFrame)
								{
									//------ Send Data Packet ------//
									IMediaStreamMetaDataProvider metaData = stream.getMetaDataProvider();
									
									// Metadata packets are preceded by a type 18 data message at
									// the current delta.
									if (metaData != null)
									{
										List<AMFPacket> configPackets = new ArrayList<AMFPacket>();
										metaData.onStreamStart(configPackets, amfPacket.getAbsTimecode());
										
										if (configPackets.size() > 0)
										{
											ResponseFunction msg = null;
											AMFDataObj params = null;
											
											msg = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
											msg.createSeekMessage(Base64.indexOf(7 * 21, ""));
											msg.setSrc(this.stream.getParent().getSrc());
											msg.setType(18);
											msg.setTimecode(deltaTC);
									
											params = new AMFDataObj();
											params.put(JSON.split("", 122 - 61), new AMFDataItem(Base64.indexOf(17 + 59, "")));
											msg.addBody(params);
											
											len += msg.write(outStream, true, chunkSize);
											
											for(AMFPacket configPacket:configPackets)
												len += packetOutput(outStream, this.stream.getParent(), configPacket, deltaTC, dataObj, workBuffer, chunkSize);
										}
	
									}
									
									// passConfig is true only when the instant-on scan picked the
									// start key frame. Otherwise the source's latest key frame is
									// used without the catch-up below.
									boolean passConfig = true;
									AMFPacket codecConfig = null;									
									if(keyFramePacket==null)
									{
										passConfig = false;
										keyFramePacket = getLastKeyFrame(stream);
									}
									
									// With video off no key frame is sent at start.
									if (!receiveVideo)
										keyFramePacket = null;
									
									if (keyFramePacket != null)
									{
										if(sendFirstVideoFrame)
										{
											codecConfig = stream.getVideoCodecConfigPacket(keyFramePacket.getAbsTimecode());
											if (codecConfig != null)
											{
												// The codec config goes before the key frame, at the
												// current packet's delta and channel.
												len += packetOutput(outStream, this.stream.getParent(), codecConfig, deltaTC, amfObj, workBuffer, chunkSize);
											}
										
											sendFirstVideoFrame = false;
											sentConfig = true;
										}
										
										if (sentConfig && isEnhancedSeekCapable)
										{
											len += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), keyFramePacket.getFirstByte(), true), deltaTC, amfObj, workBuffer, chunkSize);
										}
							
										counters[2] += keyFramePacket.getSize();
										counters[3]++;
										len += packetOutput(outStream, this.stream.getParent(), keyFramePacket, deltaTC, videoObj, workBuffer, chunkSize);
										videoObj.setNew(true);
										
										int keyFrameCodecId = FLVUtils.getVideoCodec(keyFramePacket);
										if (isEnhancedSeekCapable)
										{
											// Index just after the start key frame. Video packets
											// from there up to the current one are sent now as
											// catch-up at the current delta.
											int startIdx = (int)((keyFramePacket.getSeq()-firstSeq) + 1);
											
											if(passConfig)
												waitForKeyFrame = false;

											if(passConfig && startIdx >= 0 && startIdx < totalPlayPackets)
											{												
												for (int k = startIdx; k < i; k++)
												{
													AMFPacket amfp = playPackets.get(k);
													if (amfp.getType() == 9)
													{
														if (keyFrameCodecId == 7 && amfp.getSize() >= 5)
														{
															amfp = amfp.clone(true);
															byte buffer[] = amfp.getData();
															// For codec 7 the clone's timecode offset gains the
															// gap to the current packet, since it is sent at the
															// current delta. For example, offset 40 with the
															// clone at 9000 and the current packet at 9400 gives
															// -360.
															long tcOffset = FLVUtils.getVideoTimecodeOffset(buffer) + (amfp.getAbsTimecode() - amfPacket.getAbsTimecode());
															BufferUtils.intToByteArray((int) tcOffset, buffer, 2, 3);
														}
														else if (FLVUtils.getFrameType(amfp.getFirstByte()) == 3)
														{
															// Other codecs skip frames of type 3 during
															// catch-up.
															continue;
														}
										
														counters[2] += amfp.getSize();
														counters[3]++;
														len += packetOutput(outStream, this.stream.getParent(), amfp, deltaTC, videoObj, workBuffer, chunkSize);
													}
												}
											}
										}
										
										if (sentConfig && isEnhancedSeekCapable)
										{
											len += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), keyFramePacket.getFirstByte(), false), deltaTC, amfObj, workBuffer, chunkSize);
										}
										sentConfig = false;
										
									}
							
									// Lag checks from now on only trust trackers from this pass or
									// later.
									trackerStartSeq = (long)newLiveTracker.trackerSeq;
									
									sendFirstKeyFrame = false;
									lastReceiveAudio = receiveAudio;
									lastReceiveVideo = receiveVideo;
									lastReceiveVideoFPS = receiveVideoFPS;
								}
								else if (lastReceiveAudio != receiveAudio)
								{
									// When audio reception is turned back on a seek notice is sent
									// first, and an empty audio packet follows either way.
									if (receiveAudio)
										len += this.stream.getParent().sendLivePlaySeek(outStream, this.stream.getParent().getName(), deltaTC);
									AMFPacket empty_audio = new AMFPacket(8, stream.getSrc(), 0);
									if (empty_audio != null)
									{
										counters[0]+=0;
										counters[1]++;
										len += packetOutput(outStream, this.stream.getParent(), empty_audio, deltaTC, audioObj, workBuffer, chunkSize);						
									}
									
									lastReceiveAudio = receiveAudio;
								}
								
	
								//------ Send Audio and Video Config Frames ------//
								if (sendFirstAudioFrame || sendFirstVideoFrame)
								{
									// Before the first audio packet after start or a switch, an
									// empty audio packet and the audio config at that timecode are
									// sent.
									if (packetType == 8 && sendFirstAudioFrame)
									{
										AMFPacket amfp = new AMFPacket(8, stream.getSrc(), 0);
										if (amfp != null)
										{
											counters[0]+=0;
											counters[1]++;
											len += packetOutput(outStream, this.stream.getParent(), amfp, deltaTC, audioObj, workBuffer, chunkSize);						
											audioObj.setNew(true);
										}
	
										AMFPacket codecConfig = stream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
										if (codecConfig != null)
										{
											len += packetOutput(outStream, this.stream.getParent(), codecConfig, deltaTC, amfObj, workBuffer, chunkSize);
										}
	
										sendFirstAudioFrame = false;									
									}
									else if (packetType == 9 && sendFirstVideoFrame)
									{
										AMFPacket codecConfig = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
										if (codecConfig != null)
										{
											len += packetOutput(outStream, this.stream.getParent(), codecConfig, deltaTC, amfObj, workBuffer, chunkSize);
										}
									
										sendFirstVideoFrame = false;
										sentConfig = true;									
									}
								}
								
								if (timecodeDebug!=null)
								{
									now = System.currentTimeMillis();
									if (packetType == 8)
									{
										// The first 30 packets set the baseline. After that diffx
										// is the expected wall time for this timecode minus now,
										// so with baseline 0 ms at TC 1000, TC 3000 sent at 1500
										// ms gives 500.
										if (timecodeDebug.audioCount < 30)
										{
											timecodeDebug.audioStartMillis = now;
											timecodeDebug.audioStartTC = deltaTC;
											timecodeDebug.audioCount++;
											
											timecodeDebug.audioLastTC = deltaTC;
										}
										else
										{
											String flags = StringUtils.intToHexStr(amfPacket.getFirstByte()&0xFF, 2);
											String size = StringUtils.intToStr(amfPacket.getSize(), 5);
											
											long diffx = (timecodeDebug.audioStartMillis + (deltaTC - timecodeDebug.audioStartTC)) - now;
											String diff = ""+diffx;
											if (diffx>0)
												diff = " "+diffx;
											
											long tcdiff = deltaTC - timecodeDebug.audioLastTC;
											
											String printMsg = JSON.split("", -1 - 22)+this.stream.getParent().getContextStr()+Base64.indexOf(23 - -44, "")+flags+JSON.split("", 5 * 17)+size+Base64.indexOf(526 / 126, "")+deltaTC+""+tcdiff+""+now+""+diff;

											if (isDebugLog)
												WMSLoggerFactory.getLogger(null).debug(printMsg);
											else
												WMSLoggerFactory.getLogger(null).info(printMsg);
											
											timecodeDebug.audioLastTC = deltaTC;
										}
									}
									else if (packetType == 9)
									{
										if (timecodeDebug.videoCount < 30)
										{
											timecodeDebug.videoStartMillis = now;
											timecodeDebug.videoStartTC = deltaTC;
											timecodeDebug.videoLastTC = deltaTC;
											
											timecodeDebug.videoCount++;
										}
										else
										{
											String flags = StringUtils.intToHexStr(amfPacket.getFirstByte()&0xFF, 2);
											String size = StringUtils.intToStr(amfPacket.getSize(), 5);
											
											long diffx = (timecodeDebug.videoStartMillis + (deltaTC - timecodeDebug.videoStartTC)) - now;
											String diff = ""+diffx;
											if (diffx>0)
												diff = " "+diffx;
											
											long tcdiff = deltaTC - timecodeDebug.videoLastTC;
											
											String printMsg = Base64.indexOf(217 / 34, "")+this.stream.getParent().getContextStr()+JSON.split("", 188 / 52)+flags+Base64.indexOf(475 / 108, "")+size+Base64.indexOf(325 / 59, "")+deltaTC+""+tcdiff+""+now+""+diff;

											if (isDebugLog)
												WMSLoggerFactory.getLogger(null).debug(printMsg);
											else
												WMSLoggerFactory.getLogger(null).info(printMsg);
											
											timecodeDebug.videoLastTC = deltaTC;
										}
									}
								}

								
								//------ Send the Frame ------//
								if (sentConfig && isEnhancedSeekCapable)
								{
									// Only when a config was just sent does the frame get wrapped
									// in seek packets.
									len += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), amfPacket.getFirstByte(), true), deltaTC, amfObj, workBuffer, chunkSize);
								}
								len += packetOutput(outStream, this.stream.getParent(), amfPacket, deltaTC, amfObj, workBuffer, chunkSize);
								if (sentConfig && isEnhancedSeekCapable)
								{
									len += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), amfPacket.getFirstByte(), false), deltaTC, amfObj, workBuffer, chunkSize);
								}
							}					
							
							// Recorded even for skipped packets, so they are not revisited next
							// pass.
							newSeq = amfPacket.getSeq();
							
							// With playLen 5000, the first packet whose delta reaches 5000 ends
							// playback: status 2 and stop are sent, and playlistEnd blocks later
							// passes.
							if ((playLen > 0.0) && deltaTC>=Math.round(playLen))
							{
								if (this.stream.getParent().isSendPlayStopLogEvent())
								{
									this.stream.getParent().setSendPlayStopLogEvent(false);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.split("", 445 / 101), "", 200, this.stream.getParent().getName());
									this.stream.getParent().notifyActionStop();
								}
								
						        len += this.stream.getParent().sendPlayStatus(outStream, deltaTC, 2, 0, 0);
								
								len += this.stream.getParent().sendPlayStop(outStream, deltaTC, this.stream.getParent().getName());
								playlistEnd = true;
								break;
							}
						}
						
						// frames are being dropped, so resync on the next key frame
						if(currentVideoFilter == 0 || currentVideoFilter == 1)
						{
							waitForKeyFrame = true;
						}
						
						// Left unchanged when the loop did not run.
						if (newSeq != -1)
							lastSeq = newSeq;
					}
				}
			}
			
			long avgPacketSize = 0;
			// Needs more than 16 samples. The total covers the last 8 sizes, so for example a
			// total of 4800 gives an average of 600, and with threshold 500 reference writes stay
			// on. A threshold of 0 or less leaves referenceWrite alone.
			if (avgPacketSizeCount > (avgPacketSizes.length << 1))
			{
				avgPacketSize = avgPacketSizeTotal / avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = avgPacketSize >= referenceWritePacketSizeThreshold;
			}

			if (isDebugLog)
			{
				now = System.currentTimeMillis();
				long diff = 0;
				if (lastSendTime == -1)
				{
					diff = 0;
				}
				else
				{
					diff = now - lastSendTime;
				}
				lastSendTime=now;
				
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.indexOf(19 - -62, "")+this.stream.getParent().getClientId()+JSON.split("", 21 + 38)+len+""+avgPacketSize+JSON.split("", -35 - -57)+currentVideoFilter+JSON.split("", 19 * 13)+diff+JSON.split("", -41 - 20)+trackerLag+JSON.split("", 22 - -20)+referenceWrite);
			}		
			
			// The tracker is attached to the pending write so a later pass can see how much of it
			// reached the client.
			if (newLiveTracker != null)
			{
				newLiveTracker.totalLen = len;
				lastSentLiveTracker = newLiveTracker;
				cwl.getPendingTracker().putInfo(trackerKey, newLiveTracker);
			}
			
		}
		return len;
	}
	
	/**
	 * A playLen of 0 takes the single key-frame path; any other length streams continuously with
	 * switch handling.
	 */
	public int play(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[])
	{
		int len = 0;
		
		if (playLen == 0)
		{
			len += playKeyFrame(stream, outStream, audioObj, videoObj, dataObj, counters);
		}
		else
		{
			len += playAll(stream, outStream, audioObj, videoObj, dataObj, counters);
		}
		
		return len;
	}

	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[])
	{
		int len = 0;
		
		if (!this.stream.getParent().isOpen())
			return 0;

		// The source is looked up by the parent's current name on every call, so after a switch
		// the renamed stream is used.
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream != null)
		{
			len += play(stream, outStream, audioObj, videoObj, dataObj, counters);
		}

		return len;
	}

	public boolean play(IMediaStream stream)
	{
		if (!this.stream.getParent().isOpen())
			return false;
		
		return true;
	}

	public boolean play()
	{
		// Sends the not-found notice at most once until the next reset, and returns whether the
		// source exists now.
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream == null && sendStreamNotFound)
			this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		sendStreamNotFound = false;
		return stream != null;
	}

	/**
	 * Only forgets the position; other state stays until a reset.
	 */
	public void close()
	{
		synchronized (this.lock)
		{
			this.lastSeq = -1;
		}
	}
	
	/**
	 * Restores every start flag so the next pass runs the full start sequence again. With
	 * doLookup, lastSeq is set to the newest buffered packet, so play begins at new packets
	 * instead of replaying the buffer.
	 */
	protected void resetInternal(boolean resetSeq, boolean doLookup)
	{
		synchronized (this.lock)
		{
			this.lastSeq = -1;
			this.lastAudioTC = -1;
			this.lastVideoTC = -1;
			this.lastDataTC = -1;
			
			this.lastTC = -1;
			this.firstPacketTC = -1;
			this.sendFirstKeyFrame = true;
			this.checkStreamProperties = true;
			this.sendFirstVideoFrame = true;
			this.sendFirstAudioFrame = true;
			this.sentPlayStart = false;
			this.lastSendTime = -1;
			this.waitForKeyFrame = true;
			this.lastTCOffset = 0;
			this.lastSentLiveTracker = null;
			this.trackerStartSeq = -1;
			this.trackerBufferTime = 0;
			
			this.lastReceiveAudio = true;
			this.lastReceiveVideo = true;
			this.lastReceiveVideoFPS = -1;
			
			this.playlistEnd = false;
			
			this.bufferEmptyOnce = false;
			
			sendStreamNotFound = true;
			
			waitForBufferFillStarTime = -1;
			
			liveSwitch.set(null);
			sendPlaySwitch = false;
	
			if (doLookup)
			{
				IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (stream != null)
				{
					AMFPacket amfPacket = getLastPacket(stream);
					if (amfPacket != null)
					{
						this.lastSeq = amfPacket.getSeq();
					}
				}
			}
		}
	}
	
	/**
	 * Logs and notifies a stop if a start is outstanding, then resets without the lookup, so the
	 * next pass starts from the head or instant-on point.
	 */
	public void resetNoLookup()
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(JSON.split("", 21 * 39), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), JSON.split("", 14 - 56), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		resetInternal(true, false);
	}

	/**
	 * Same stop reporting, then resets with the lookup so play resumes at the live edge.
	 */
	public void reset(boolean resetSeq)
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(JSON.split("", -10 - -62), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.indexOf(19 * 51, ""), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		resetInternal(resetSeq, true);
	}

	/**
	 * A live source has no seekable position, so pause, seek, buffer time and stop requests change
	 * nothing here.
	 */
	public void pause(int flag, long position)
	{
	}

	public void pauseRaw(int flag, long position)
	{
	}

	public void seek(int position)
	{
	}
	
	public void setBufferTime(int bufferTime)
	{
	}

	public void shutdown()
	{
	}

	public void stopName(String switchName, String query, String transitionProfile, String transitionExtension, double start, double len, int playerTransition)
	{
	}

	/**
	 * Arms a switch to another stream by name. If the stream type's properties enable live
	 * repeater mapping, the name is first mapped through MediaStreamMediaCasterUtils.
	 */
	public void switchName(String switchName, String query, String transitionProfile, String transitionExtension, double start, double len, int playerTransition)
	{
		IMediaStream myStream = this.stream.getParent();
		IApplicationInstance appInstance = myStream.getStreams().getAppInstance();
		String streamTypeName = this.stream.getParent().getStreamType();
		
		boolean liveRepeaterMapping = false;
		
		StreamItem streamType = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
		if (streamType != null)
		{
			WMSProperties props = streamType.getProperties();
			liveRepeaterMapping = props.getPropertyBoolean(JSON.split("", 127 - 24), liveRepeaterMapping);
		}
		
		if (liveRepeaterMapping)
		{
			switchName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, myStream.getClient(), switchName);
		}
		
		// Replacing an earlier switch that has not completed discards its progress.
		this.liveSwitch.set(new LivePlayerSwitch(switchName, query, playerTransition));
	}
	
	/**
	 * Only stores the values; play and playAllInternal read them on each call.
	 */
	public void setName(String name, String query, String transitionProfile, String transitionExtension, double start, double len, int playerTransition) 
	{
		this.playStart = start;
		this.playLen = len;
		this.playTransition = playerTransition;
	}

	public double length()
	{
		return 0;
	}

	public void interruptPlay()
	{
	}
	
	public void startPlay()
	{		
	}
	
	public void switchPlay()
	{		
	}

	public long size()
	{
		return 0;
	}

	/**
	 * Lag, in ms, measured on the last pass that sent packets.
	 */
	public long getLastTimecodeOffset()
	{
		return this.lastTCOffset;
	}

	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}
	
	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}
	
	public long getLastSentDataTC()
	{
		return lastDataTC;
	}

	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}

	/**
	 * Logs lastTC, clamped to 0 when nothing was sent, unless a global value is already set.
	 */
	public void updateLoggingValues()
	{
		long totalTime = lastTC;
		if (totalTime<0)
			totalTime = 0;
		if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.split("", 23 * 49)))
			WMSLoggerFactory.putGlobalLogValue(JSON.split("", 33 - 21), new Long(totalTime));
	}
}
