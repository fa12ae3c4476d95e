/*
 * Shared state for a session's video: the source codec and decoder config, named encode sessions,
 * distinct scaled frame sizes, the queue of packets awaiting decode, decoder geometry and
 * key-frame flags, and counters that pace the decoder. The decoder may run at most
 * decoderTotalFrames buffers ahead of the oldest unreleased one. getDecoderNextFrame gives the
 * next index, incDecoderSentFrames advances it, and incDecoderCurrentFrame releases one buffer.
 * Every accessor synchronizes on one lock object, which getLock also exposes to callers that need
 * several steps done together.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderSessionVideo
{
	private Object lock = new Object();
	private MediaCodecInfoVideo codecInfo = null;
	/**
	 * Held as a plain Object; this class only stores and returns it.
	 */
	private Object decoderConfigInfo = null;
	private Map<String, TranscoderSessionVideoEncode> encodes = new LinkedHashMap<String, TranscoderSessionVideoEncode>();
	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	/**
	 * One holder per distinct frame size, where sizes are compared field by field by
	 * isSameFrameSize rather than by equals.
	 */
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();

	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0.0;
	private int decoderFilter = 0;
	/**
	 * True while a packet taken from the queue is still being decoded, so work counts as waiting
	 * even with an empty queue.
	 */
	private boolean packetInProcess = false;
	private boolean lastDecodeKeyFrame = false;
	private boolean waitForKeyFrame = true;

	private long decoderTotalFrames = 1;
	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;
	/**
	 * Defaults to 2, and setEncoderTotalFrames clamps values of zero or less to 1; this class only
	 * stores the value.
	 */
	private long encoderTotalFrames = 2;

	private int encoderCount = 0;
	private int passThroughCount = 0;

	public Object getLock()
	{
		return lock;
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public Object getDecoderConfigInfo()
	{
		synchronized(lock)
		{
			return decoderConfigInfo;
		}
	}

	public void setDecoderConfigInfo(Object decoderConfigInfo)
	{
		synchronized(lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}

	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionVideoEncode encode = new TranscoderSessionVideoEncode(name);
			// A repeated name replaces the earlier session object but keeps its original position
			// in the insertion-ordered map.
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}

	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		synchronized(lock)
		{
			// Returns a copy, so callers can iterate without holding the lock.
			return new ArrayList<TranscoderSessionVideoEncode>(encodes.values());
		}
	}

	// encoders with the same frame size share one scaled buffer
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			// Adds a holder only when no matching size is present, so registering the same size
			// twice does nothing.
			if (getEncoderFrameSize(frameSize) == null)
				encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			// Linear scan that returns the first matching holder, or null when none matches.
			for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				if (isSameFrameSize(holder.getVideoFrameSize(), frameSize))
					return holder;
			}
			return null;
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized(lock)
		{
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	private static boolean isSameFrameSize(TranscoderVideoFrameSize a, TranscoderVideoFrameSize b)
	{
		// The same reference matches, including two nulls; a single null does not.
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		// All seven attributes must match; crop and source rectangle are arrays compared by
		// content with Arrays.equals, which treats two null arrays as equal.
		return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight() && a.getFitMode() == b.getFitMode() &&
			a.getFourcc() == b.getFourcc() && a.getRound() == b.getRound() &&
			Arrays.equals(a.getCrop(), b.getCrop()) && Arrays.equals(a.getSrcRect(), b.getSrcRect());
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
			// A packet still in process counts as work even with an empty queue, but only while a
			// decoder buffer is free.
			return (packetInProcess || packets.size() > 0) && getDecoderNextFrame() >= 0;
		}
	}

	// the next decoder buffer to decode into, or -1 while every buffer still waits for the scaler
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// With decoderTotalFrames 2, sent 7 and current 5, the gap of 2 fills the window and
			// -1 is returned; after incDecoderCurrentFrame, current is 6 and 7 is returned.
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

	// a sent frame that no encoder takes (pass-through only) frees its decoder buffer at once
	public void markEncoderAllFramesDone()
	{
		// Releases exactly one buffer through incDecoderCurrentFrame, which takes the same lock;
		// the audio session instead recomputes the release point from per-frame encoder counts.
		incDecoderCurrentFrame();
	}

	public boolean isPacketInProcess()
	{
		synchronized(lock)
		{
			return packetInProcess;
		}
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized(lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	public boolean isLastDecodeKeyFrame()
	{
		synchronized(lock)
		{
			return lastDecodeKeyFrame;
		}
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized(lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}

	public boolean isWaitForKeyFrame()
	{
		synchronized(lock)
		{
			return waitForKeyFrame;
		}
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized(lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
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

	public int getDecoderWidth()
	{
		synchronized(lock)
		{
			return decoderWidth;
		}
	}

	public void setDecoderWidth(int decoderWidth)
	{
		synchronized(lock)
		{
			this.decoderWidth = decoderWidth;
		}
	}

	public int getDecoderHeight()
	{
		synchronized(lock)
		{
			return decoderHeight;
		}
	}

	public void setDecoderHeight(int decoderHeight)
	{
		synchronized(lock)
		{
			this.decoderHeight = decoderHeight;
		}
	}

	public double getDecoderFrameRate()
	{
		synchronized(lock)
		{
			return decoderFrameRate;
		}
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		synchronized(lock)
		{
			this.decoderFrameRate = decoderFrameRate;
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
			// Values of zero or less become 1, so the decode window always keeps at least one
			// buffer.
			this.decoderTotalFrames = decoderTotalFrames > 0 ? decoderTotalFrames : 1;
		}
	}

	public long getEncoderTotalFrames()
	{
		synchronized(lock)
		{
			return encoderTotalFrames;
		}
	}

	public void setEncoderTotalFrames(long encoderTotalFrames)
	{
		synchronized(lock)
		{
			// Values of zero or less become 1.
			this.encoderTotalFrames = encoderTotalFrames > 0 ? encoderTotalFrames : 1;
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

	// hooks around each decoded frame; no frame listener type exists in the tree, so nothing is called here
	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameIndex)
	{
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameIndex)
	{
	}
}
