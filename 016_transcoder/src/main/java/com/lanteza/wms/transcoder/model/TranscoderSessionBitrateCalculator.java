/*
 * Estimates a live stream's audio and video bitrates during an initial window. handlePacket
 * receives each packet. Data packets may supply onMetaData datarates, while non-config audio and
 * video packets feed a CalculatorValues per type that sums sizes and timecode gaps. Calculation
 * ends once both metadata rates are known or once bitrateCalculatorDuration ms of wall time have
 * passed since the first packet. The getters prefer metadata rates over measured ones. init
 * overrides the default limits from the transcoder's properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public class TranscoderSessionBitrateCalculator
{
	/**
	 * handlePacket clears this flag; only setCalculating can set it again.
	 */
	protected boolean calculating = true;
	protected long startTimecode = -1;
	
	protected int bitrateCalculatorDuration = 3000;	// 3000ms - wait 3000ms from the first packet to calculate the bitrate
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;
	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;
	
	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();
	
	protected boolean haveAudioDataRate = false;
	protected int audioDataRate = -1;
	
	protected boolean haveVideoDataRate = false;
	protected int videoDataRate = -1;
	
    public TranscoderSessionBitrateCalculator()
    {
    }
    
	/**
	 * Reads the window length and the per-type default and maximum gaps from the transcoder's
	 * properties, keeping the current values as defaults, and copies them into the two
	 * CalculatorValues.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream transcoderStream)
	{
		WMSProperties props = liveStreamTranscoder.getProperties();
		bitrateCalculatorDuration = props.getPropertyInt(JSON.split("", -43 - 40),bitrateCalculatorDuration);
		bitrateCalculatorDefaultAudioDuration = props.getPropertyInt(JSON.split("", 27 * 19),bitrateCalculatorDefaultAudioDuration);
		bitrateCalculatorDefaultVideoDuration = props.getPropertyInt(JSON.split("", 107 / 32),bitrateCalculatorDefaultVideoDuration);
		bitrateCalculatorMaxAudioDuration = props.getPropertyInt(JSON.split("", 58 - -39),bitrateCalculatorMaxAudioDuration);
		bitrateCalculatorMaxVideoDuration = props.getPropertyInt(JSON.split("", -34 - 56),bitrateCalculatorMaxVideoDuration);

		String streamName = liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName();

		audioValues.defaultDuration = bitrateCalculatorDefaultAudioDuration;
		audioValues.maxDuration = bitrateCalculatorMaxAudioDuration;
		audioValues.key = streamName + Base64.indexOf(397 / 112, "");

		videoValues.defaultDuration = bitrateCalculatorDefaultVideoDuration;
		videoValues.maxDuration = bitrateCalculatorMaxVideoDuration;
		videoValues.key = streamName + JSON.split("", 553 / 119);
	}
    
	public void inspectOnMetaData(IMediaStream stream,AMFPacket packet)
	{
		OnMetadataBasic metaData = FLVUtils.getOnMetadataData(packet);
		if (metaData != null)
		{
			if (metaData.audiodatarate > 0.0)
			{
				haveAudioDataRate = true;
				// Metadata rates are scaled by 1024 and truncated, e.g. 128 becomes 131072.
				audioDataRate = (int)(metaData.audiodatarate*1024);
			}
			if (metaData.videodatarate > 0.0)
			{
				haveVideoDataRate = true;
				videoDataRate = (int)(metaData.videodatarate*1024);
			}
		}
	}
	
	public void handlePacket(IMediaStream stream,AMFPacket packet)
	{
		long ts = System.currentTimeMillis();

		if (startTimecode < 0)
			startTimecode = ts;
		
		switch(packet.getType())
		{
			case 18:					// get datarates from OnMetaData if present
				inspectOnMetaData(stream,packet);
				break;
			case 9:
				if (!FLVUtils.isVideoCodecConfig(packet))
					videoValues.handlePacket(stream, packet);
				break;
			case 8:
				if (!FLVUtils.isAudioCodecConfig(packet))
					audioValues.handlePacket(stream, packet);
				break;
		}

		// The window is measured in wall-clock ms, not packet timecodes: with a first packet at
		// time T, a packet arriving after T+3000 ends calculation under the default duration.
		if ((haveAudioDataRate && haveVideoDataRate) || (ts-startTimecode) > bitrateCalculatorDuration)
		{
			calculating = false;
		}
	}

	public boolean isCalculating()
	{
		return calculating;
	}

	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}

	/**
	 * Returns the metadata rate when one was seen, otherwise the measured estimate, which is 0
	 * until at least two video packets have arrived.
	 */
	public long getVideoBitrate()
	{
		if (haveVideoDataRate)
		{
			return videoDataRate;
		}
		
		return videoValues.getBitrate();
	}

	public long getAudioBitrate()
	{
		if (haveAudioDataRate)
		{
			return audioDataRate;
		}

		return audioValues.getBitrate();
	}

	/**
	 * Accumulates, for one media type, each packet's size together with the timecode gap to the
	 * packet after it.
	 */
	class CalculatorValues
	{
		long startTimecode = -1;
		long lastTimecode = -1;
		int lastSize = -1;
		long totalSize = 0;
		long totalDuration = 0;
		int defaultDuration = 30;
		int maxDuration = 1000;
		String key = "";
		
		public CalculatorValues()
		{
		}

		/**
		 * A packet's size is counted only when the next packet arrives, so the latest packet is
		 * not yet included. Gaps that are negative or above maxDuration become defaultDuration.
		 * Example: packets at 0 (500 B), 40 (600 B) and 5000 give a gap of 40 that adds 500, then
		 * a gap of 4960 that becomes 30 and adds 600.
		 */
		public void handlePacket(IMediaStream stream, AMFPacket packet)
		{
			long curTimecode = packet.getAbsTimecode();
			int curSize = packet.getSize();

			if (startTimecode < 0)
			{
				startTimecode = curTimecode;
			}
			else
			{
				long timePassed = curTimecode - lastTimecode;
				if (timePassed < 0 || timePassed > maxDuration)
				{
					timePassed = defaultDuration;	// some number to ensure that this is non-zero
				}
				totalDuration += timePassed;
				totalSize += lastSize;
			}

			lastTimecode = curTimecode;
			lastSize = curSize;
		}

		/**
		 * Example: 1100 bytes over 70 ms gives 1100*8*1000/70 = 125714 after integer division; it
		 * returns 0 while no gap has been recorded.
		 */
		public long getBitrate()
		{
			if (totalDuration > 0)
			{
				// size * 8 / duration -> bits per millisecond * 1000 -> bits per second
				return ((totalSize * 8 * 1000) / totalDuration);
			}
			return 0;
		}
	}
}
