/*
 * Turns RTP packets carrying MPEG-4 LATM audio into one output packet per audio frame for a track.
 * On the first RTP packet it tries to parse a hex-encoded StreamMuxConfig from the track info into
 * nested StreamMuxConfig, AudioSpecificConfig and GASpecificConfig objects and stores a two-byte
 * codec config on the track; if that fails, a default StreamMuxConfig is used. Each packet then
 * feeds the sequence tracker and a rollover timestamp. Once RTCP time sync is ready, the payload
 * is split into frames by its length fields, and each frame is written with an RTCP-converted
 * timecode, with the track's codec config written at most once before the first frame. startup
 * registers this object as the timecode provider so the RTCP event handler can read
 * getAdjTimecode, which converts the last timestamp through the same time sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared the first time a frame is about to be written, whether or not the track had a codec
	 * config, so the config is written at most once per depacketizer.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	/**
	 * Fed each RTP packet only after the SSRC check and padding removal.
	 */
	private RTPSequence sequence = new RTPSequence();
	
	/**
	 * Stays -1 until a packet gets through the config step; getAdjTimecode returns -1 while it
	 * does.
	 */
	private long lastTimecode = -1L;

	/**
	 * Becomes true after the first RTP packet either way (loaded or fallback), so the track info
	 * is read only once.
	 */
	private boolean configParsed = false;
	/**
	 * Marks that the default StreamMuxConfig was used because the track info gave none.
	 */
	private boolean fallbackConfig = false;

	/**
	 * With the fallback config, frameLengthType is 0, so frames are split by the per-frame length
	 * bytes.
	 */
	private StreamMuxConfig streamMuxConfig = null;

	/**
	 * Built with 32, the bit width of the RTP timestamp field; it is reset from each packet's
	 * header and advanced per frame inside a packet.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 41 - 53));
		}
	}

	/**
	 * Accepts only audio tracks whose lowercased sample type starts with a fixed prefix; a null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType == null)
				return false;
			
			if (sampleType.toLowerCase().startsWith(Base64.indexOf(13 * 33, "")) == true)
			{
				return true;
			}
				
		}
		
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] rtpBuffer, int offset, int count)
	{
		super.handleRTCPPacket(remoteAddress, rtpTrack, rtpBuffer, offset, count);
		
		if (debugLog)
		{
			int size = Math.min(count,16);
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(49 * 55, "") +
					rtpTrack.getTrackId() + "" + count + Base64.indexOf(32 + 75, "") +
					DebugUtils.formatBytesShort(rtpBuffer, offset, size) + "");
		}		
		
		// RTCP from an unexpected SSRC is dropped before it can reach rtcpHandler, so time sync
		// comes only from the expected source.
		if (!checkRTCPSSRC(remoteAddress, rtpTrack, rtpBuffer, offset, count))
			return; // unexpected SSRC

		rtcpHandler.handleRTCPPacket(remoteAddress, rtpTrack, rtpBuffer, offset, count);
	}

	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int extensionAudioObjectType = 0;
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		int channelConfiguration = 0;
		int sbrPresentFlag = 0;
		int extensionChannelConfiguration = 0;
		
		GASpecificConfig gaSpecificConfig = null;
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.split("", 24 - 3));
			sb.append(JSON.split("", 10 + 109));
			sb.append(audioObjectType);
			sb.append(Base64.indexOf(73 + 16, ""));
			sb.append(extensionAudioObjectType);
			sb.append(Base64.indexOf(5 * 23, ""));
			sb.append(samplingFrequencyIndex);
			sb.append(Base64.indexOf(45 * 13, ""));
			sb.append(samplingFrequency);
			sb.append(JSON.split("", 977 / 195));
			sb.append(extensionSamplingFrequencyIndex);
			sb.append(JSON.split("", 136 / 41));
			sb.append(extensionSamplingFrequency);
			sb.append(Base64.indexOf(15 * 55, ""));
			sb.append(channelConfiguration);
			sb.append(JSON.split("", 1376 / 234));
			sb.append(sbrPresentFlag);
			sb.append(JSON.split("", 59 - 44));
			sb.append(extensionChannelConfiguration);
			sb.append(JSON.split("", 1081 / 218));
			sb.append((gaSpecificConfig == null) ? JSON.split("", 24 - -32) : gaSpecificConfig.toString());
			sb.append("");
			return sb.toString();
		}
	}

	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int taraBufferFullness = 0;
		boolean allStreamsSameTimeFraming = false;
		int numSubFrames = 0;
		int numPrograms = 0;
		int frameLengthType = 0;
		int frameLength = 0;
		int latmBufferFullness = 0;
		
		AudioSpecificConfig audioSpecificConfig = null;
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.split("", -30 - -12));
			sb.append(Base64.indexOf(21 * 51, ""));
			sb.append(audioMuxVersion);
			sb.append(JSON.split("", 360 / 72));
			sb.append(audioMuxVersionA);
			sb.append(JSON.split("", 51 * 33));
			sb.append(taraBufferFullness);
			sb.append(JSON.split("", -18 - -28));
			sb.append(allStreamsSameTimeFraming);
			sb.append(Base64.indexOf(-65 - 56, ""));
			sb.append(numSubFrames);
			sb.append(Base64.indexOf(47 - 57, ""));
			sb.append(numPrograms);
			sb.append(Base64.indexOf(79 + 115, ""));
			sb.append(frameLengthType);
			sb.append(Base64.indexOf(1117 / 179, ""));
			sb.append(frameLength);
			sb.append(Base64.indexOf(-28 - -37, ""));
			sb.append(latmBufferFullness);
			sb.append(Base64.indexOf(447 / 84, ""));
			sb.append((audioSpecificConfig == null) ? Base64.indexOf(897 / 144, "") : audioSpecificConfig.toString());
			sb.append("");
			return sb.toString();
		}

		public int getNumberSubFrames()
		{
			return numSubFrames;
		}

		/**
		 * Packs a two-byte AudioSpecificConfig: 5 bits of object type fixed at 2, 4 bits of
		 * frequency index split across both bytes, then 4 bits of channel configuration. The
		 * parsed object type is not used. Without a parsed config it uses index 5 and 2 channels:
		 * byte0 = 16 + (5 >> 1) = 0x12, byte1 = (byte)(5 << 7) = 0x80 plus 2 << 3 = 0x10, giving
		 * 0x12 0x90.
		 */
		public byte[] getCodecConfig()
		{
			byte[] codecConfig = new byte[2];
			int sampleType = (audioSpecificConfig == null) ? 5 : audioSpecificConfig.samplingFrequencyIndex;
			int channelConfig = (audioSpecificConfig == null) ? 2 : audioSpecificConfig.channelConfiguration;

			codecConfig[0] = (byte) (16); // object type 2 : LC
			codecConfig[0] += (byte) (sampleType >> 1);

			codecConfig[1] = (byte) (0);
			// Casting to byte keeps only bit 0 of the index, which lands in bit 7 of the second
			// byte.
			codecConfig[1] += (byte) (sampleType << 7);

			codecConfig[1] += (byte) (channelConfig << 3);

			return codecConfig;
		}
	}

	class GASpecificConfig
	{
		int frameDelay = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNr = 0;

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.split("", 70 + 47));
			sb.append(Base64.indexOf(47 * 11, ""));
			sb.append(frameDelay);
			sb.append(JSON.split("", 526 / 118));
			sb.append(dependsOnCoreCoder);
			sb.append(Base64.indexOf(7 * 21, ""));
			sb.append(coreCoderDelay);
			sb.append(JSON.split("", 71 + 74));
			sb.append(extensionFlag);
			sb.append(Base64.indexOf(17 * 3, ""));
			sb.append(layerNr);
			sb.append("");
			return sb.toString();
		}
	}

	/**
	 * Reads a LATM value: a 2 bit count followed by (count + 1) bytes.
	 */
	private final int readLatmValue(BitReader bitReader)
	{
		int bytesForValue = bitReader.getInt(2);
		int value = 0;
		// Runs count + 1 times and accumulates big-endian. For example, count 1 with bytes 0x01,
		// 0x02 gives 258. A 4-byte value with its top bit set comes out negative.
		for (int x = 0; x <= bytesForValue; x++)
		{
			value = (value << 8) + bitReader.getInt(8);
		}
		return value;
	}
	
	/**
	 * Reads frameDelay, dependsOnCoreCoder, an optional 14-bit core coder delay and extensionFlag.
	 * layerNr is read only for object types 6 and 20. The BitReader carries on from where
	 * parseAudioSpecificConfig left it, so no byte alignment is assumed. If channelConfiguration
	 * is 0 or extensionFlag is set, only a warning is logged and no further bits are consumed. On
	 * an exception it returns the partly filled object.
	 */
	private final GASpecificConfig parseGASpecificConfig(BitReader bitReader, AudioSpecificConfig audioSpecificConfig)
	{
		GASpecificConfig gaSpecificConfig = new GASpecificConfig();
		
		// this is not byte aligned

		try
		{
			gaSpecificConfig.frameDelay = bitReader.getInt(1);
			gaSpecificConfig.dependsOnCoreCoder = bitReader.getInt(1);
			if (gaSpecificConfig.dependsOnCoreCoder == 1)
			{
				gaSpecificConfig.coreCoderDelay = bitReader.getInt(14);
			}

			gaSpecificConfig.extensionFlag = bitReader.getInt(1);

			if (audioSpecificConfig.channelConfiguration == 0)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.split("", 502 / 82));
			}

			if (audioSpecificConfig.audioObjectType == 6 || audioSpecificConfig.audioObjectType == 20)
			{
				gaSpecificConfig.layerNr = bitReader.getInt(3);
			}

			if (gaSpecificConfig.extensionFlag == 1)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(99 + 36, ""));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.split("", 61 * 57) + ex.toString());
			ex.printStackTrace();
		}
		return gaSpecificConfig;
	}
	
	/**
	 * Parses an AudioSpecificConfig, including the GASpecificConfig for the object types that carry one.
	 */
	@SuppressWarnings("incomplete-switch")
	private final AudioSpecificConfig parseAudioSpecificConfig(BitReader bitReader)
	{
		AudioSpecificConfig audioSpecificConfig = new AudioSpecificConfig();

		try
		{
			audioSpecificConfig.audioObjectType = bitReader.getInt(5);
			// Object type 31 is an escape: the real type is 32 plus the next 6 bits, so escaped
			// types range from 32 to 95.
			if (audioSpecificConfig.audioObjectType == 31)
			{
				audioSpecificConfig.audioObjectType = 32 + bitReader.getInt(6); // escaped audioObjectType
			}

			audioSpecificConfig.samplingFrequencyIndex = bitReader.getInt(4);
			// Index 15 means the frequency follows explicitly as 24 bits; any other index is
			// looked up in AACUtils.AAC_SAMPLERATES.
			if (audioSpecificConfig.samplingFrequencyIndex == 15)
			{
				audioSpecificConfig.samplingFrequency = bitReader.getInt(24);
			}
			else
			{
				audioSpecificConfig.samplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.samplingFrequencyIndex];
			}

			audioSpecificConfig.channelConfiguration = bitReader.getInt(4);

			// For object type 5 it records 5 as the extension type and sets the SBR flag. It then
			// reads the extension frequency and re-reads the base object type, with the same
			// escape rule, so the switches below see the underlying type.
			if (audioSpecificConfig.audioObjectType == 5)
			{
				audioSpecificConfig.extensionAudioObjectType = audioSpecificConfig.audioObjectType;
				audioSpecificConfig.sbrPresentFlag = 1;
				audioSpecificConfig.extensionSamplingFrequencyIndex = bitReader.getInt(4);
				if (audioSpecificConfig.extensionSamplingFrequencyIndex == 15)
				{
					audioSpecificConfig.extensionSamplingFrequency = bitReader.getInt(24);
				}
				else
				{
					audioSpecificConfig.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.extensionSamplingFrequencyIndex];
				}

				audioSpecificConfig.audioObjectType = bitReader.getInt(5);

				if (audioSpecificConfig.audioObjectType == 31)
				{
					audioSpecificConfig.audioObjectType = 32 + bitReader.getInt(6); // escaped audioObjectType
				}
			}

			// Only the listed object types get a GASpecificConfig parsed; every other type logs a
			// warning and leaves gaSpecificConfig null.
			switch (audioSpecificConfig.audioObjectType)
			{
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					audioSpecificConfig.gaSpecificConfig = parseGASpecificConfig(bitReader, audioSpecificConfig);
					break;
				default:
					WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(43 * 47, "") + audioSpecificConfig.audioObjectType);
					break;
			}

			// These types get an extra warning after parsing; no further bits are read for them.
			switch (audioSpecificConfig.audioObjectType)
			{
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
					WMSLoggerFactory.getLogger(null).warn(JSON.split("", 208 / 35));
					break;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.split("", 221 / 53) + ex.toString());
			ex.printStackTrace();
		}
		
		return audioSpecificConfig;
	}

	/**
	 * If audioMuxVersionA is 1, nothing past the version bits is read and defaults are returned.
	 * taraBufferFullness is read only for version 1. Exceptions are caught and the partly filled
	 * config is returned.
	 */
	private final StreamMuxConfig parseStreamMuxConfig(BitReader bitReader)
	{
		StreamMuxConfig streamMuxConfig = new StreamMuxConfig();

		try
		{
			streamMuxConfig.audioMuxVersion = bitReader.getInt(1);

			streamMuxConfig.audioMuxVersionA = 0;
			if (streamMuxConfig.audioMuxVersion == 1)
			{
				streamMuxConfig.audioMuxVersionA = bitReader.getInt(1);
			}

			streamMuxConfig.taraBufferFullness = 0;
			if (streamMuxConfig.audioMuxVersionA == 0)
			{
				if (streamMuxConfig.audioMuxVersion == 1)
				{
					streamMuxConfig.taraBufferFullness = readLatmValue(bitReader);
				}

				streamMuxConfig.allStreamsSameTimeFraming = bitReader.getInt(1) == 1;
				if (streamMuxConfig.allStreamsSameTimeFraming != true)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.split("", 276 / 88) + streamMuxConfig.allStreamsSameTimeFraming);
				}

				streamMuxConfig.numSubFrames = bitReader.getInt(6);

				streamMuxConfig.numPrograms = bitReader.getInt(4);

				// numPrograms and the 3-bit layer count are stored as count minus one, hence the
				// inclusive loops. In practice only the first layer of the first program is read,
				// because of the break and early return below.
				for (int prog = 0; prog <= streamMuxConfig.numPrograms; prog++)
				{
					int np = bitReader.getInt(3); // number of layers
					for (int layer = 0; layer <= np; layer++)
					{
						boolean useSameConfig = false;
						// Program 0, layer 0 has no useSameConfig bit, so the first layer always
						// parses its own config.
						if ((prog > 0) || (layer > 0))
						{
							useSameConfig = (bitReader.getInt(1) == 1);
						}

						if (!useSameConfig)
						{
							// An AudioSpecificConfig is parsed only for audioMuxVersion 0; version
							// 1 only logs a warning and leaves audioSpecificConfig null.
							if (streamMuxConfig.audioMuxVersion == 0)
							{
								// get the audio specific config bits
								streamMuxConfig.audioSpecificConfig = parseAudioSpecificConfig(bitReader);
							}
							else
							{
								WMSLoggerFactory.getLogger(null).warn(JSON.split("", 59 * 51));
							}
						}

						streamMuxConfig.frameLengthType = bitReader.getInt(3);

						// Type 0 reads an 8-bit buffer fullness and, at packet time, frames are
						// sized by length bytes. Type 1 reads a fixed 9-bit frameLength. Other
						// types only warn, and handleRTPPacket then ignores payloads.
						if (streamMuxConfig.frameLengthType == 0)
						{
							streamMuxConfig.latmBufferFullness = bitReader.getInt(8);
						}
						else if (streamMuxConfig.frameLengthType == 1)
						{
							streamMuxConfig.frameLength = bitReader.getInt(9);
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(59 - -49, "") + streamMuxConfig.frameLengthType);
						}
						
						if (np > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(32 + 99, "") + np);
							break;
						}
					}

					if (streamMuxConfig.numPrograms > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(JSON.split("", 1 - -16) + streamMuxConfig.numPrograms);
						return streamMuxConfig;
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(27 + 76, "") + ex.toString());
			ex.printStackTrace();
		}

		return streamMuxConfig;
	}

	/**
	 * Returns true only when the track info has the config entry, hex decoding gives data and
	 * parsing returns a config. In that case the track's codec config is set from it, which
	 * handleRTPPacket later writes out.
	 */
	private final boolean loadConfigFromTrack(RTPTrack rtpTrack)
	{
		boolean args = false;
		
		// try and load the config from the track info
		String sConfig = rtpTrack.getTrackInfo(JSON.split("", 98 + 7));
		if (sConfig != null)
		{
			byte[] data = BufferUtils.decodeHexString(sConfig);
			if (data != null)
			{
				BitReader bitReader = new BitReader(data);
				try
				{
					streamMuxConfig = parseStreamMuxConfig(bitReader);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(51 - -37, "") + ex.toString());
					return false;
				}
				
				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.split("", 22 - 58) + streamMuxConfig.toString());
					rtpTrack.setCodecConfig(streamMuxConfig.getCodecConfig());
					args = true;
				}
			}
		}
		
		return args;
	}
	
	/**
	 * Same bit layout as StreamMuxConfig.getCodecConfig but taken from the arguments. For example,
	 * index 4 and 1 channel give byte0 = 16 + 2 = 0x12 and byte1 = (byte)(4 << 7) = 0x00 plus 1 <<
	 * 3 = 0x08, giving 0x12 0x08.
	 */
	public byte[] getFakeCodecConfig(int samplingFrequencyIndex, int channelConfiguration)
	{
		byte[] codecConfig = new byte[2];
		codecConfig[0] = (byte) (16); // object type 2 : LC
		codecConfig[0] += (byte) (samplingFrequencyIndex >> 1);
		codecConfig[1] = (byte) (0);
		codecConfig[1] += (byte) (samplingFrequencyIndex << 7);

		codecConfig[1] += (byte) (channelConfiguration << 3);

		return codecConfig;
	}

	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] rtpBuffer, int offset, int count)
	{
		super.handleRTPPacket(remoteAddress, rtpTrack, rtpBuffer, offset, count);
		
		if (debugLog)
		{
			int size = Math.min(count,16);
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(446 / 85, "") +
					rtpTrack.getTrackId() + "" + count + JSON.split("", 865 / 190) +
					DebugUtils.formatBytesShort(rtpBuffer, offset, size) + "");
		}		
			
		// The receiver report handler sees every packet, including ones the SSRC check below
		// drops.
		receiverReportHandler.handleRTPPacket(remoteAddress, rtpTrack, rtpBuffer, offset, count);
		
		if (!checkRTPSSRC(remoteAddress, rtpTrack, rtpBuffer, offset, count))
			return; // unexpected SSRC

		// Padding is stripped first so count, and the payload length derived from it, exclude the
		// padding bytes.
		count = removeRTPPadding(rtpBuffer, offset, count);

		sequence.handleRTPPacket(rtpTrack, rtpBuffer, offset, count);

		// Bytes 4 to 7 of the fixed RTP header hold the 32-bit timestamp.
		long timestamp = BufferUtils.byteArrayToLong(rtpBuffer, offset + 4, 4);
		rolloverTimestamp.set(timestamp);

		setAudioCodecId(rtpTrack, 10);
		
		// Config loading happens on the first packet, so the track's codec config must already be
		// in place by then.
		if (configParsed == false)
		{
			configParsed = loadConfigFromTrack(rtpTrack);
			if (configParsed == false)
			{
				streamMuxConfig = new StreamMuxConfig();
				configParsed = true;
				fallbackConfig = true;
			}
		}

		try
		{
			// RTP marker bit
			boolean isLastFragment = (((rtpBuffer[offset+1]>>7)&1)==1);
			// 12 is the fixed RTP header size; the returned value is the payload's start offset
			// after any header extensions.
			int skipNbByte = skipRTPExtensions(rtpBuffer, offset, count, 12); // RTP start offset

			if (configParsed == true)
			{
				int timescale = rtpTrack.getTimescale();
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, rolloverTimestamp.get());
				// Until RTCP time sync is ready, payloads are dropped and only the missing-RTCP
				// warning check runs. lastTimecode is still updated below.
				if (timeSyncReady == false)
				{
					if (timeSyncReady == false)
					{
						checkRTCPMissingWarning();
					}
				}
				else if (streamMuxConfig.frameLengthType <= 1)
				{
					int frameLength = 0;
					int nextOffset = 0;
					// length counts payload bytes not yet consumed, length bytes included.
					int length = count - skipNbByte;
					
					do
					{
						frameLength = 0;
						if (streamMuxConfig.frameLengthType == 0)
						{
							// payload length is a sequence of bytes summed until one is not 255
							int n=0;
							// The length bytes are summed until one is not 255. For example, bytes
							// 255, 10 give frameLength 265, move nextOffset past both bytes and
							// reduce length by 2, so the frame data starts right after them.
							do
							{
								n = (rtpBuffer[offset+skipNbByte+nextOffset]&0xFF);
								frameLength += n;
								nextOffset++;
								length--;
							} while (n == 255 && frameLength <= length && length > 0);
						}
						else if (streamMuxConfig.frameLengthType == 1)
						{
							frameLength = streamMuxConfig.frameLength;
						}
						
						// A frame longer than the remaining payload stops the loop; frames already
						// written from this packet stay written.
						if (frameLength > length)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.indexOf(30 - 50, "") + frameLength + "" + length);
							break;
						}
						
						// Every frame in the packet is converted from the rollover timestamp's
						// current value, which is advanced after each frame.
						long timecode = rtcpHandler.convertTimeSyncTimecode(rolloverTimestamp.get(), timescale);
						
						if (codecConfigPending == true)
						{
							byte[] codecConfig = rtpTrack.getCodecConfig();
							if (codecConfig != null)
							{
											
								if (debugLog)
								{
									WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(111 + 102, "") + DebugUtils.formatBytesShort(codecConfig));
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
										WMSLoggerFactory.getLogger(null).debug(JSON.split("", 39 * 47) + aacFrame.toString());
								}								
								
								RTPUtils.writeCodecConfig(rtpTrack, timecode, codecConfig);
							}
							codecConfigPending = false;
						}
						
						// Each frame becomes its own packet whose single fragment points into
						// rtpBuffer, starting just after the frame's length bytes.
						RTPPacket rtpPacket = new RTPPacket();
						rtpPacket.setType(8);
						rtpPacket.setCodec(10);
						rtpPacket.setFrameType(15);
						rtpPacket.setTimecode(rolloverTimestamp.get());
						rtpPacket.addFragment(new PacketFragment(rtpBuffer, offset+skipNbByte+nextOffset, frameLength));
						
						if (debugLog)
						{
							rtpPacket.setDebugLog(true);
						}
							
						rtpPacket.write(rtpTrack, timecode);
						
						// Later frames in the same packet get later timestamps. For example, with
						// 1024 samples per frame, frames in a packet stamped 90000 get 90000,
						// 91024 and so on. The next packet resets the base from its header.
						long timebase = rolloverTimestamp.get() + rtpTrack.getSamplesPerFrame();
						rolloverTimestamp.setAbs(timebase);

						nextOffset += frameLength;
						length -= frameLength;
					}
					while (length > 0);
					
				}
			}

			// After the frame loop this is one frame past the last written frame's timestamp,
			// since the advance also runs after the final frame.
			lastTimecode = rolloverTimestamp.get();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.indexOf(18 - -17, "") + ex.toString());
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Links this object as the timecode provider of the event handler and registers that handler
	 * with rtcpHandler, so RTCP events can call getAdjTimecode.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 before any packet has been handled or while time sync is not ready. Otherwise it
	 * converts lastTimecode with the track's timescale, the same conversion used for written
	 * frames.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode == -1)
			return -1L;

		if (rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode) == false)
		{
			return -1L;
		}
		
		return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
	}
}
