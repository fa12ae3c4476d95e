/*
 * Decoded video frames queue here and move into a ring of encoder buffer sets, whose size comes
 * from the session video; the nth frame handed out uses set n modulo that size. addDecodedFrame
 * and markEncoderFrameDone change the queue and the per-set counters under the session video lock,
 * then call runIfNeeded. run takes frames only while a set is free, and does the native transfer,
 * overlay and frame grab calls outside the lock once the frame's set is reserved.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// Moves each decoded frame from its decoder buffer into a free set of encoder buffers (the native library scales it
// to every destination frame size), applies overlays, padding and frame grabs, frees the decoder buffer and hands
// the frame to the video encoders. An encoder buffer set is free again once every encoder marked its frame done.
public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo streamSourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	/**
	 * Frames waiting for a free encoder buffer set, taken in arrival order; only touched under
	 * lock.
	 */
	private LinkedList<TranscoderDecodedFrame> pendingFrames = new LinkedList<TranscoderDecodedFrame>();
	/**
	 * Sequence number for the next frame handed out, which is also the count handed out so far;
	 * taken modulo the encoder total, it picks the buffer set.
	 */
	private long encoderSentFrames = 0;
	// encoder buffer set index -> number of encoders that still have to encode it
	private TreeMap<Long, Integer> encoderFrameCounters = new TreeMap<Long, Integer>();

	/**
	 * Takes its lock from the session video, so this worker's queue and counters share one monitor
	 * with any other code that locks on it.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSourceVideo)
	{
		super.init(liveStreamTranscoder);
		this.streamSourceVideo = streamSourceVideo;
		this.sessionVideo = transcodingSession.getSessionVideo();
		this.lock = sessionVideo.getLock();
	}

	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			pendingFrames.add(decodedFrame);
			runIfNeeded();
		}
	}

	public void markEncoderFrameDone(long encoderFrame)
	{
		synchronized(lock)
		{
			Long key = new Long(encoderFrame);
			Integer count = encoderFrameCounters.get(key);
			// A count at 1 drops the key, so firstKey moves on to the next set still in use; with
			// three encoders a frame starts at 3 and three calls remove it. An unknown or already
			// dropped set is ignored, yet runIfNeeded still runs, since a set may just have come
			// free.
			if (count != null)
			{
				if (count.intValue() <= 1)
					encoderFrameCounters.remove(key);
				else
					encoderFrameCounters.put(key, new Integer(count.intValue() - 1));
			}
			runIfNeeded();
		}
	}

	private long getEncoderCurrentFrame()
	{
		// Oldest set still held by an encoder; with none outstanding it equals encoderSentFrames,
		// so no set counts as in use.
		return encoderFrameCounters.isEmpty() ? encoderSentFrames : encoderFrameCounters.firstKey().longValue();
	}

	private boolean isEncoderFrameFree()
	{
		// Sets in use run from the oldest outstanding one up to the last one sent. With 4 sets, 10
		// sent and 6 oldest, 4 are in use and none is free; once 6 is done and 7 is oldest, only 3
		// are in use.
		return (encoderSentFrames - getEncoderCurrentFrame()) < sessionVideo.getEncoderTotalFrames();
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return pendingFrames.size() > 0 && isEncoderFrameFree();
		}
	}

	@Override
	public void run()
	{
		// Checked before the increment, so one call processes at most maxCycleCount + 1 frames.
		int cycleCount = 0;
		while(true)
		{
			TranscoderDecodedFrame decodedFrame = null;
			List<TranscoderWorkerVideoEncoder> encoders = null;
			synchronized(lock)
			{
				if (!active || cycleCount > maxCycleCount || pendingFrames.size() <= 0 || !isEncoderFrameFree())
				{
					// isRunning is cleared before runIfNeeded is called, so that call sees this
					// worker as stopped.
					isRunning = false;
					runIfNeeded();
					return;
				}
				decodedFrame = pendingFrames.removeFirst();
				decodedFrame.encoderNextFrame = encoderSentFrames++;
				encoders = transcodingSession.getVideoEncoderWorkers();
				int encoderCount = 0;
				for(TranscoderWorkerVideoEncoder encoder : encoders)
				{
					if (!encoder.isPassThrough())
						encoderCount++;
				}
				// A frame that only pass-through encoders would get stores no counter, so it never
				// holds its set.
				if (encoderCount > 0)
					encoderFrameCounters.put(new Long(decodedFrame.encoderNextFrame), new Integer(encoderCount));
				cycleCount++;
			}

			// Runs outside the lock with the set already reserved; a failure is only logged, and
			// the frame is still passed on and the decoder still advanced.
			try
			{
				scaleFrame(decodedFrame);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).error("TranscoderWorkerVideoScaler.run: " + e.toString());
			}

			// Advanced after the transfer, so the decoder moves on only once this frame's buffer
			// was read.
			TranscoderWorkerVideoDecoder decoder = transcodingSession.getVideoDecoderWorker();
			if (decoder != null)
				decoder.incDecoderCurrentFrame();

			// Uses the list taken under the lock and the same pass-through test the counter was
			// built from.
			for(TranscoderWorkerVideoEncoder encoder : encoders)
			{
				if (!encoder.isPassThrough())
					encoder.addEncoderFrame(decodedFrame);
			}
		}
	}

	private void scaleFrame(TranscoderDecodedFrame decodedFrame)
	{
		// Both buffers are ring indices: decoderNextFrame 9 with 4 decoder frames gives buffer 1,
		// and encoderNextFrame 10 with 4 encoder frames gives set 2.
		long decoderBuffer = decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames();
		long encoderTotalFrames = sessionVideo.getEncoderTotalFrames();
		long encoderBuffers = decodedFrame.encoderNextFrame % encoderTotalFrames;

		// Source overlays go onto the decoder buffer before the transfer, so they are in the frame
		// the transfer scales.
		if (streamSourceVideo != null && streamSourceVideo.isOverlayAvailable())
		{
			for(TranscoderVideoOverlayFrame overlayFrame : streamSourceVideo.getAndClearPendingOverlays().values())
			{
				nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, decoderBuffer, toNativeFrame(overlayFrame));
				doNativeLogging();
			}
		}

		// Grabs read the decoder buffer at the requested size before the transfer; a grab whose
		// frame comes back without bytes is dropped.
		if (streamSourceVideo != null && streamSourceVideo.isFrameGrabAvailable())
		{
			for(TranscoderFrameGrabHolder frameGrabHolder : streamSourceVideo.getAndClearPendingFrameGrabs())
			{
				TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
				videoFrame.setWidth(frameGrabHolder.width);
				videoFrame.setHeight(frameGrabHolder.height);
				nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, decoderBuffer, videoFrame);
				doNativeLogging();
				if (videoFrame.bytes != null)
					execute(new TranscoderFrameGrabRunner(frameGrabHolder, videoFrame));
			}
		}

		nativeSession.videoDecoderTransferFrame(nativeObj, decoderBuffer, encoderBuffers);
		doNativeLogging();

		for(TranscoderStreamDestination destination : liveStreamTranscoder.getTranscodingStream().getDestinations())
		{
			TranscoderStreamDestinationVideo video = destination.getVideo();
			if (video == null || !destination.isEnable() || video.isPassThrough() || video.isDisable())
				continue;
			long frameSizeIndex = video.getFrameSizeIndex();
			if (frameSizeIndex < 0)
				continue;

			// The check clears its flag, so padding and the destination rectangle go to the
			// library only once per change.
			if (video.checkAndClearDidPaddingChange())
			{
				nativeSession.videoEncoderBufferSetPadding(nativeObj, frameSizeIndex, toLongs(video.getPadding()));
				doNativeLogging();
			}
			if (video.checkAndClearDidDstRectChange())
			{
				nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, frameSizeIndex, toLongs(video.getDstRect()));
				doNativeLogging();
			}
			if (video.isOverlayAvailable())
			{
				Map<Integer, TranscoderVideoOverlayFrame> overlays = video.getAndClearPendingOverlays();
				// an overlay stays on every encoder buffer set until it is replaced or cleared
				for(long i = 0; i < encoderTotalFrames; i++)
				{
					for(TranscoderVideoOverlayFrame overlayFrame : overlays.values())
					{
						nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, i, frameSizeIndex, toNativeFrame(overlayFrame));
						doNativeLogging();
					}
				}
			}
		}
	}

	// a cleared overlay (null) goes to the library as a frame without data
	private TranscoderNativeVideoFrame toNativeFrame(TranscoderVideoOverlayFrame overlayFrame)
	{
		return overlayFrame == null ? new TranscoderNativeVideoFrame() : overlayFrame.getVideoFrame();
	}

	/**
	 * Always returns four values: a null or short array leaves zeros and extra entries are
	 * ignored, so {1, 2} becomes {1, 2, 0, 0}.
	 */
	private long[] toLongs(int[] values)
	{
		long[] ret = new long[4];
		for(int i = 0; values != null && i < 4 && i < values.length; i++)
			ret[i] = values[i];
		return ret;
	}
}
