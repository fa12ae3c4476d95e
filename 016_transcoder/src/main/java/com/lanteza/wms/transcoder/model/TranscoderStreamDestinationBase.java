/*
 * Base settings for one destination's output track: the owning destination, codec code,
 * implementation, bitrate as a number and as a string, GPU id and sample rate. isPassThrough and
 * isDisable compare the codec code with two TranscoderStream constants, and pass-through is the
 * default. Only the log-stop flag is synchronized, on the instance.
 */
package com.lanteza.wms.transcoder.model;

public abstract class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = 0;
	protected int bitrate = 0;
	protected String bitrateStr = null;
	/**
	 * Both gpuid and sampleRate default to -1; these defaults are only stored here.
	 */
	protected int gpuid = -1;
	protected int sampleRate = -1;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getGPUID()
	{
		return gpuid;
	}

	public void setGPUID(int gpuid)
	{
		this.gpuid = gpuid;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	public synchronized void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

	public synchronized boolean getAndSetLogStop()
	{
		// Test-and-set in one synchronized step: the first caller gets false and later callers get
		// true, until setLogStop(false) resets the flag.
		boolean ret = logStop;
		logStop = true;
		return ret;
	}
}
