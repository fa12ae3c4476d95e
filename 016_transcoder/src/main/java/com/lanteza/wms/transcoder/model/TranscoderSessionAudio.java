/*
 * Shared state for a session's audio: the source codec info, the named encode sessions, a queue of
 * packets waiting for the decoder, and counters that pace the decoder against its encoders. The
 * decoder may run at most decoderTotalFrames buffers ahead of the oldest buffer still held by an
 * encoder. getDecoderNextFrame gives the next index, incDecoderSentFrames advances it, and
 * addEncoderFrameCounter and markEncoderFrameDone release buffers as encoders finish. Every
 * accessor synchronizes on one lock object, which getLock also exposes so callers can hold it
 * across several steps.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TranscoderSessionAudio
{
	private Object lock = new Object();
	private MediaCodecInfoAudio codecInfo = null;
	private Map<String, TranscoderSessionAudioEncode> encodes = new LinkedHashMap<String, TranscoderSessionAudioEncode>();
	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();

	private int decoderFilter = 0;
	/**
	 * At least 1, because setDecoderTotalFrames clamps its input, so the look-ahead window is
	 * never empty.
	 */
	private long decoderTotalFrames = 1;
	/**
	 * Count of buffers handed to the decoder; decoderCurrentFrame is the oldest index not yet
	 * released, and incDecoderCurrentFrame does not move it past this count.
	 */
	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;
	// decoder buffer index -> number of encoders that still have to encode it
	private TreeMap<Long, Integer> encoderFrameCounters = new TreeMap<Long, Integer>();

	private int encoderCount = 0;
	private int passThroughCount = 0;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	public Object getLock()
	{
		return lock;
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionAudioEncode encode = new TranscoderSessionAudioEncode(name);
			// A repeated name replaces the earlier session object but keeps its original position
			// in the insertion-ordered map.
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionAudioEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}

	public List<TranscoderSessionAudioEncode> getEncodes()
	{
		synchronized(lock)
		{
			// Returns a copy, so callers can iterate without holding the lock while encodes are
			// added.
			return new ArrayList<TranscoderSessionAudioEncode>(encodes.values());
		}
	}

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		synchronized(lock)
		{
			packets.add(packetHolder);
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			// Returns null on an empty queue instead of the exception that LinkedList.removeFirst
			// would throw.
			return packets.isEmpty() ? null : packets.removeFirst();
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			return packets.isEmpty() ? null : packets.getFirst();
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// Work is waiting only when a packet is queued and a decoder buffer is free.
			return packets.size() > 0 && getDecoderNextFrame() >= 0;
		}
	}

	// the next decoder buffer to fill, or -1 while every buffer still waits for its encoders
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// With decoderTotalFrames 3, sent 5 and current 2, the gap of 3 fills the window and
			// -1 is returned; once current reaches 3, the result is 5.
			if ((decoderSentFrames - decoderCurrentFrame) >= decoderTotalFrames)
				return -1;
			return decoderSentFrames;
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized(lock)
		{
			decoderSentFrames++;
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			// Guarded so the released index does not overtake the sent count.
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	public void addEncoderFrameCounter(long frameId, int count)
	{
		synchronized(lock)
		{
			// Records how many encoders must still finish frameId; a count of 0 or 1 is removed by
			// the first markEncoderFrameDone.
			encoderFrameCounters.put(new Long(frameId), new Integer(count));
			updateDecoderCurrentFrame();
		}
	}

	public void markEncoderFrameDone(long frameId)
	{
		synchronized(lock)
		{
			Long key = new Long(frameId);
			Integer count = encoderFrameCounters.get(key);
			if (count != null)
			{
				// The last encoder removes the entry, so the map holds only frames still in use;
				// an unknown frameId leaves the map unchanged but still refreshes the release
				// point.
				if (count.intValue() <= 1)
					encoderFrameCounters.remove(key);
				else
					encoderFrameCounters.put(key, new Integer(count.intValue() - 1));
			}
			updateDecoderCurrentFrame();
		}
	}

	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			// Only recomputes the release point from the pending counters; it does not clear them.
			updateDecoderCurrentFrame();
		}
	}

	private void updateDecoderCurrentFrame()
	{
		// The smallest pending frame bounds the release point: with frames 4 and 6 pending,
		// current becomes 4, and with none pending it jumps to decoderSentFrames, freeing the
		// whole window. Every caller already holds the lock.
		decoderCurrentFrame = encoderFrameCounters.isEmpty() ? decoderSentFrames : encoderFrameCounters.firstKey().longValue();
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	public long getDecoderTotalFrames()
	{
		synchronized(lock)
		{
			return decoderTotalFrames;
		}
	}

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		synchronized(lock)
		{
			// Values of zero or less become 1, so getDecoderNextFrame always keeps at least one
			// buffer.
			this.decoderTotalFrames = decoderTotalFrames > 0 ? decoderTotalFrames : 1;
		}
	}

	public int getEncoderCount()
	{
		synchronized(lock)
		{
			return encoderCount;
		}
	}

	public void setEncoderCount(int encoderCount)
	{
		synchronized(lock)
		{
			this.encoderCount = encoderCount;
		}
	}

	public int getPassThroughCount()
	{
		synchronized(lock)
		{
			return passThroughCount;
		}
	}

	public void setPassThroughCount(int passThroughCount)
	{
		synchronized(lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		synchronized(lock)
		{
			// Channels and sample rate are written together in one locked step.
			this.decoderChannels = channels;
			this.decoderSampleRate = sampleRate;
		}
	}

	public int getDecoderChannels()
	{
		synchronized(lock)
		{
			return decoderChannels;
		}
	}

	public int getDecoderSampleRate()
	{
		synchronized(lock)
		{
			return decoderSampleRate;
		}
	}
}
