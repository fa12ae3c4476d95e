/*
 * Per-encoder video state: a setup flag, the output codec info, output size and frame rate, and
 * frame-skipping settings with a count of skipped frames. The setup, codec and skipping fields are
 * accessed under a replaceable lock object, while width, height and frame rate are read and
 * written without it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class TranscoderSessionVideoEncode
{
	private String name = null;
	private Object lock = new Object();
	private boolean setup = false;
	private MediaCodecInfoVideo codecInfo = null;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0.0;
	private int skipFrameCount = 0;
	private boolean keyFramesOnly = false;
	private int framesSkipped = 0;

	public TranscoderSessionVideoEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Replaces the monitor used by the locked accessors. Call it before the object is shared,
	 * because a thread already inside a synchronized block holds the old lock and is not excluded
	 * by the new one.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public boolean isSetup()
	{
		synchronized(lock)
		{
			return setup;
		}
	}

	public void setSetup(boolean setup)
	{
		synchronized(lock)
		{
			this.setup = setup;
		}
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

	/**
	 * Width, height and frame rate are plain fields with no lock, unlike the other accessors in
	 * this class.
	 */
	public int getEncoderWidth()
	{
		return encoderWidth;
	}

	public void setEncoderWidth(int encoderWidth)
	{
		this.encoderWidth = encoderWidth;
	}

	public int getEncoderHeight()
	{
		return encoderHeight;
	}

	public void setEncoderHeight(int encoderHeight)
	{
		this.encoderHeight = encoderHeight;
	}

	public double getEncoderFrameRate()
	{
		return encoderFrameRate;
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		this.encoderFrameRate = encoderFrameRate;
	}

	public int getSkipFrameCount()
	{
		synchronized(lock)
		{
			return skipFrameCount;
		}
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		synchronized(lock)
		{
			// Only stored here; nothing in this class reads it to skip frames.
			this.skipFrameCount = skipFrameCount;
		}
	}

	public boolean isKeyFramesOnly()
	{
		synchronized(lock)
		{
			return keyFramesOnly;
		}
	}

	public void setKeyFramesOnly(boolean keyFramesOnly)
	{
		synchronized(lock)
		{
			this.keyFramesOnly = keyFramesOnly;
		}
	}

	public int getFramesSkipped()
	{
		synchronized(lock)
		{
			return framesSkipped;
		}
	}

	public void setFramesSkipped(int framesSkipped)
	{
		synchronized(lock)
		{
			// Plain setter: the caller computes the count, and nothing here increments it.
			this.framesSkipped = framesSkipped;
		}
	}

	// hooks around each encoded frame; no frame listener type exists in the tree, so nothing is called here
	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameIndex)
	{
	}

	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameIndex)
	{
	}
}
