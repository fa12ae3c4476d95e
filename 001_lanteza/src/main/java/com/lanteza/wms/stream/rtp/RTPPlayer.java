/*
 * Drives the sending side of one RTP play stream, one pass per call to play, all under one lock. A
 * live pass re-reads the source stream's packet list and sends only sequence numbers above
 * lastSeq. A VOD pass reads the media reader ahead into a pending queue and sends what real-time
 * pacing has made due. Every packet goes through sendPacket, which holds back video until a key
 * frame, and a pass that sent anything ends by flushing the tracks' packetizers.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

// sends the packets of an RTSP/RTP play stream through its tracks' packetizers: the new packets of the
// live source stream, or the packets of the stream's media reader (VOD) paced at real time
public class RTPPlayer
{
	public static final long VODREADAHEAD = 1000;

	private IMediaStream parent = null;
	private Object lock = new Object();

	/**
	 * Holds the sequence of the last live packet handled; -1 makes the next live pass pick a start
	 * with findStartSeq.
	 */
	private long lastSeq = -1;
	private long targetAudioSeq = -1;
	private long targetVideoSeq = -1;
	private boolean videoStarted = false;

	private PlaylistCursor vodCursor = null;
	private LinkedList<AMFPacket> vodPending = new LinkedList<AMFPacket>();
	/**
	 * This is the pacing anchor: timecode vodStartTC was due at wall-clock time vodStartTime. Both
	 * are -1 until the first VOD pass or resetVODThrottling.
	 */
	private long vodStartTC = -1;
	private long vodStartTime = -1;
	private long vodReadTC = -1;
	private boolean vodEnd = false;

	private long packetsSent = 0;
	private long bytesSent = 0;

	public RTPPlayer(IMediaStream parent)
	{
		this.parent = parent;
	}

	public void setLock(Object lock)
	{
		if (lock != null)
			this.lock = lock;
	}

	public void setTargetAudioSeq(long seq)
	{
		synchronized (lock)
		{
			targetAudioSeq = seq;
		}
	}

	public void setTargetVideoSeq(long seq)
	{
		synchronized (lock)
		{
			targetVideoSeq = seq;
		}
	}

	/**
	 * Clears the position, targets, key-frame gate and VOD queue, so the next pass starts fresh,
	 * as after a seek or a name switch. The byte and packet totals keep counting.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			lastSeq = -1;
			targetAudioSeq = -1;
			targetVideoSeq = -1;
			videoStarted = false;
			vodCursor = null;
			vodPending.clear();
			vodStartTC = -1;
			vodStartTime = -1;
			vodReadTC = -1;
			vodEnd = false;
		}
	}

	private final RTPStream getRTPStream()
	{
		return parent == null ? null : parent.getRTPStream();
	}

	private final int getNextSequence(RTPTrack track)
	{
		if (track != null)
		{
			IRTPPacketizer packetizer = track.getRTPPacketizer();
			if (packetizer != null)
				return packetizer.getNextSequence();
		}
		return 1;
	}

	public int getNextVideoSequence()
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream == null)
			return 1;
		RTPTrack track = rtpStream.getStreamTrack();
		// A single stream track, shared by both media, takes priority, so audio and video then
		// report the same next sequence.
		return getNextSequence(track != null ? track : rtpStream.getVideoTrack());
	}

	public int getNextAudioSequence()
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream == null)
			return 1;
		RTPTrack track = rtpStream.getStreamTrack();
		return getNextSequence(track != null ? track : rtpStream.getAudioTrack());
	}

	// the track a packet goes out on: the single MPEG-TS track, else the audio or video track
	private final RTPTrack selectTrack(RTPStream rtpStream, AMFPacket packet)
	{
		int type = packet.getType();
		if (type != IVHost.CONTENTTYPE_AUDIO && type != IVHost.CONTENTTYPE_VIDEO)
			return null;
		RTPTrack track = rtpStream.getStreamTrack();
		if (track != null)
			return track;
		return type == IVHost.CONTENTTYPE_AUDIO ? rtpStream.getAudioTrack() : rtpStream.getVideoTrack();
	}

	// FLV video tag: frame type 1 is a key frame
	private final boolean isVideoKeyFrameOrConfig(AMFPacket packet)
	{
		if (packet.getSize() < 1)
			return false;
		// The frame type is the high nibble of the first byte: 0x17 gives 1 and counts, while 0x27
		// gives 2 and does not unless the packet is codec config.
		return ((packet.getFirstByte() >> 4) & 0x0f) == 1 || isVideoCodecConfig(packet);
	}

	// AVC sequence header (decoder configuration record)
	private final boolean isVideoCodecConfig(AMFPacket packet)
	{
		return packet.getSize() >= 2 && (packet.getFirstByte() & 0x0f) == IVHost.CODEC_VIDEO_H264 && packet.getSecondByte() == 0;
	}

	// hands one packet to its track's packetizer; returns the bytes written
	protected int sendPacket(OutputStream out, RTPStream rtpStream, IMediaStream source, AMFPacket packet)
	{
		RTPTrack track = selectTrack(rtpStream, packet);
		if (track == null)
			return 0;
		IRTPPacketizer packetizer = track.getRTPPacketizer();
		if (packetizer == null)
			return 0;
		// video starts with a key frame (its codec config may go ahead of it)
		if (packet.getType() == IVHost.CONTENTTYPE_VIDEO && !videoStarted)
		{
			// Until a key frame passes, inter frames are dropped and count 0 bytes. A codec config
			// packet is sent but leaves the gate closed, so the key frame after it still opens it.
			// Audio is never gated.
			if (!isVideoKeyFrameOrConfig(packet))
				return 0;
			if (!isVideoCodecConfig(packet))
				videoStarted = true;
		}
		int size = packetizer.handleAMFPacket(out, source, track, packet, packet.getAbsTimecode());
		packetsSent++;
		bytesSent += size;
		return size;
	}

	private final void flush(OutputStream out, RTPStream rtpStream, IMediaStream source)
	{
		List<RTPTrack> flushed = new ArrayList<RTPTrack>();
		RTPTrack[] tracks = new RTPTrack[] {rtpStream.getStreamTrack(), rtpStream.getAudioTrack(), rtpStream.getVideoTrack()};
		for (RTPTrack track : tracks)
		{
			if (track == null || flushed.contains(track) || track.getRTPPacketizer() == null)
				continue;
			flushed.add(track);
			track.getRTPPacketizer().flushPackets(out, source, track);
		}
	}

	// one pass: sends what is due; returns the number of bytes written
	public int play(OutputStream out, long[] counters)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream == null || rtpStream.isPaused())
			return 0;
		synchronized (lock)
		{
			try
			{
				int bytes = rtpStream.isLive() ? playLive(out, rtpStream) : playVOD(out, rtpStream);
				if (counters != null && counters.length > 1)
				{
					// counters[0] adds this pass's bytes, while counters[1] is overwritten with
					// the lifetime packet total, not this pass's count. Arrays shorter than 2 are
					// left alone.
					counters[0] += bytes;
					counters[1] = packetsSent;
				}
				return bytes;
			}
			catch (Exception e)
			{
				// Any exception ends the pass with 0 bytes. Packets sent before it stay counted,
				// and lastSeq or the VOD queue stay where they had advanced.
				WMSLoggerFactory.getLogger(RTPPlayer.class).error("RTPPlayer.play: " + e.toString());
				return 0;
			}
		}
	}

	private final int playLive(OutputStream out, RTPStream rtpStream)
	{
		IMediaStream source = parent.getStreams().getStream(parent.getName());
		if (source == null)
			return 0;
		List<AMFPacket> packets = source.getPlayPackets();
		if (packets == null || packets.isEmpty())
			return 0;

		if (lastSeq < 0)
			lastSeq = findStartSeq(packets) - 1;

		int bytes = 0;
		long sentBefore = packetsSent;
		for (AMFPacket packet : packets)
		{
			// Each pass walks the whole list again, so the sequence check sends each packet once.
			// lastSeq advances even when sendPacket drops a packet, so dropped packets are not
			// retried.
			if (packet.getSeq() <= lastSeq)
				continue;
			lastSeq = packet.getSeq();
			bytes += sendPacket(out, rtpStream, source, packet);
		}
		// packetizers may hold data back until flushed
		if (packetsSent > sentBefore)
			flush(out, rtpStream, source);
		return bytes;
	}

	// where a live play starts: the packets RTP-Info announced, else the latest video key frame, else the newest packet
	private final long findStartSeq(List<AMFPacket> packets)
	{
		// The lower of the two RTP-Info targets wins, so neither track misses packets: audio 500
		// and video 480 start at 480, making lastSeq 479.
		long target = -1;
		if (targetAudioSeq >= 0)
			target = targetAudioSeq;
		if (targetVideoSeq >= 0 && (target < 0 || targetVideoSeq < target))
			target = targetVideoSeq;
		if (target >= 0)
			return target;

		for (int i = packets.size() - 1; i >= 0; i--)
		{
			AMFPacket packet = packets.get(i);
			if (packet.getType() == IVHost.CONTENTTYPE_VIDEO && (packet.getFirstByte() >> 4) == 1)
				return packet.getSeq();
		}
		return packets.get(packets.size() - 1).getSeq();
	}

	// reads packets of the media reader up to timecode maxTC into the pending list
	private final void readVOD(IMediaReader reader, long maxTC)
	{
		if (vodCursor == null)
			vodCursor = new PlaylistCursor();
		PlaylistWriteControl writeControl = vodCursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = vodCursor.getWriteResults();
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		writeControl.setMaxTC(maxTC);
		reader.writePackets(packets, vodCursor, writeControl, writeResults, new long[8], null);
		vodPending.addAll(packets);
		vodReadTC = maxTC;
		// End is declared only when a read finds nothing and already reaches the reader's
		// duration; an empty read before that just waits for a later pass.
		if (packets.isEmpty() && maxTC >= reader.getDuration())
			vodEnd = true;
	}

	// the VOD packets of the next durationMs milliseconds, read ahead and kept for sending
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, long durationMs)
	{
		synchronized (lock)
		{
			IMediaReader reader = rtpStream.getMediaReader();
			// The window starts at the VOD start timecode, with a negative start taken as 0. A
			// start of -1 and durationMs 3000 give maxTC 3000; the pending queue is copied, not
			// consumed.
			long maxTC = Math.max(0, rtpStream.getVODStartTimeTC()) + durationMs;
			if (reader != null && !vodEnd && vodReadTC < maxTC)
				readVOD(reader, maxTC);
			return new ArrayList<AMFPacket>(vodPending);
		}
	}

	// sending restarts its real-time pacing from this timecode
	public void resetVODThrottling(long startTC)
	{
		synchronized (lock)
		{
			vodStartTC = startTC;
			vodStartTime = System.currentTimeMillis();
		}
	}

	private final int playVOD(OutputStream out, RTPStream rtpStream)
	{
		IMediaReader reader = rtpStream.getMediaReader();
		if (reader == null)
			return 0;
		long now = System.currentTimeMillis();
		if (vodStartTime < 0)
		{
			vodStartTC = Math.max(0, rtpStream.getVODStartTimeTC());
			vodStartTime = now;
		}
		// The due timecode is start plus elapsed time plus read-ahead. A start of 10000 with 2500
		// ms elapsed gives 13500, and a play length of 12000 caps it at 12000.
		long dueTC = vodStartTC + (now - vodStartTime) + VODREADAHEAD;
		long playLen = rtpStream.getVODPlayLen();
		if (playLen > 0 && dueTC > playLen)
			dueTC = playLen;

		if (!vodEnd && (vodReadTC < 0 || vodReadTC < dueTC))
			readVOD(reader, dueTC);

		int bytes = 0;
		long sentBefore = packetsSent;
		while (!vodPending.isEmpty())
		{
			AMFPacket packet = vodPending.getFirst();
			long tc = packet.getAbsTimecode();
			// The first packet beyond dueTC stays queued for a later pass, and since the queue
			// keeps read order, the packets after it wait too.
			if (tc > dueTC)
				break;
			vodPending.removeFirst();
			// A packet past the play length ends VOD play: it is dropped, the rest of the queue is
			// discarded and no further reads happen.
			if (playLen > 0 && tc > playLen)
			{
				vodEnd = true;
				vodPending.clear();
				break;
			}
			bytes += sendPacket(out, rtpStream, parent, packet);
			rtpStream.setVODLastTimeTC(tc);
		}
		if (packetsSent > sentBefore)
			flush(out, rtpStream, parent);
		return bytes;
	}

	public long getBytesSent()
	{
		return bytesSent;
	}
}
