/*
 * Per-encoder audio state: a setup flag, the output codec info, private codec data, and the
 * encoder's channel count and sample rate, each read and written under one lock object.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

public class TranscoderSessionAudioEncode
{
	private String name = null;
	private Object lock = new Object();
	private boolean setup = false;
	private MediaCodecInfoAudio codecInfo = null;
	private byte[] audioPrivateData = null;
	private int encoderChannels = 0;
	private int encoderSampleRate = 0;

	public TranscoderSessionAudioEncode(String name)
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
	 * Replaces the monitor used by every accessor, so a caller can share one lock across objects.
	 * Call it before the object is shared, because a thread already inside a synchronized block
	 * holds the old lock and is not excluded by the new one.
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

	public byte[] getAudioPrivateData()
	{
		synchronized(lock)
		{
			return audioPrivateData;
		}
	}

	public void setAudioPrivateData(byte[] audioPrivateData)
	{
		synchronized(lock)
		{
			this.audioPrivateData = audioPrivateData;
		}
	}

	public void setEncoderAudioInfo(int channels, int sampleRate)
	{
		synchronized(lock)
		{
			// Channels and sample rate are written together in one locked step.
			this.encoderChannels = channels;
			this.encoderSampleRate = sampleRate;
		}
	}

	public int getEncoderChannels()
	{
		synchronized(lock)
		{
			return encoderChannels;
		}
	}

	public int getEncoderSampleRate()
	{
		synchronized(lock)
		{
			return encoderSampleRate;
		}
	}
}
