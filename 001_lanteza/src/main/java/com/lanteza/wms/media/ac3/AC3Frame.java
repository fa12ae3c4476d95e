package com.lanteza.wms.media.ac3;

public class AC3Frame
{
	public int fscod = 0;
	public int frmsizecod = 0;
	public int bsid = 0;
	public int bsmod = 0;
	public int acmod = 0;
	public int lfeon = 0;
	public int bitRate = 0;
	public int frameSize = 0;
	public int sampleRate = 0;
	public int channels = 0;
	public int samplesPerFrame = 1536;
	public boolean enhanced = false;

	public int getFrameSize()
	{
		return frameSize;
	}

	public int getSize()
	{
		return frameSize;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannels()
	{
		return channels;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public int getSampleCount()
	{
		return samplesPerFrame;
	}

	public int getBitRate()
	{
		return bitRate;
	}

	public boolean isEnhanced()
	{
		return enhanced;
	}

	public String toString()
	{
		return "{AC3Frame: " + (enhanced ? "E-AC3" : "AC3") + " sampleRate:" + sampleRate + " channels:" + channels + " bitRate:" + bitRate + " frameSize:" + frameSize + " samplesPerFrame:" + samplesPerFrame + "}";
	}
}
