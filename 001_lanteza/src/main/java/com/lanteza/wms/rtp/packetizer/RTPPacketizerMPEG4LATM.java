/*
 * Turns FLV-style audio packets that carry raw AAC frames into length-prefixed RTP payloads, and
 * builds the SDP description for that track. handleAMFPacket sends RTCP through the shared sender
 * first. On first use it reads the sample rate, channel count and samples per frame from the
 * stream's codec config, then turns the millisecond timecode into sample units held to a steady
 * per-frame cadence before queuing and writing the payload. getDescribeInfo writes the same
 * timescale, channels and sampleCount fields, so calling it changes how later frames are
 * timestamped. flushPackets returns 0 without writing anything.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Stays -1 until a codec config has been decoded; until it is positive, handleAMFPacket sends
	 * only RTCP and drops the audio.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per frame, used to predict the next frame's timestamp; getDescribeInfo may double
	 * it.
	 */
	protected int sampleCount = 1024;
	/**
	 * Rate and sample-unit timestamp of the previous frame, kept so that consecutive frames get
	 * exactly sampleCount apart.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	public RTPPacketizerMPEG4LATM()
	{
		sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream outstream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long absTC)
	{
		int ret = 0;

		ret += rtcpSender.sendRTCP(outstream, this, stream, track, amfPacket, absTC);

		try
		{
			if (amfPacket.getSize() >= 4)
			{
				int b1 = amfPacket.getFirstByte();
				int b2 = amfPacket.getSecondByte();
				// for AAC only raw data packets (type 1) are sent
				int aacPacketType = 1;
				// Codec id 10 is AAC in the FLV audio tag, so the second byte is its packet type,
				// and config packets (type 0) are skipped; packets of other codecs keep type 1 and
				// pass through.
				if (FLVUtils.getAudioCodec(b1) == 10)
					aacPacketType = b2;

				if (aacPacketType == 1)
				{
					if (timescale < 0)
					{
						AMFPacket aacSequenceFrame = stream.getAudioCodecConfigPacket(absTC);
						if (aacSequenceFrame != null && aacSequenceFrame.getSize() >= 4)
						{
							byte[] aacCodecConfig = aacSequenceFrame.getData();
							// The offset 2 skips the two FLV tag bytes, matching getDescribeInfo,
							// which copies from byte 2 and then decodes from offset 0.
							AACFrame aacCodec = AACUtils.decodeAACCodecConfig(aacCodecConfig, 2);
							if (aacCodec != null)
							{
								timescale = aacCodec.getSampleRate();
								channels = aacCodec.getChannels();
								sampleCount = aacCodec.getSampleCount();
							}
						}
					}

					if (timescale > 0)
					{
						// Converts milliseconds to sample units, for example 1000 ms at 44100 Hz
						// gives 44100.
						long timecode = Math.round(absTC * timescale / 1000.0);

						// When the predicted timestamp maps back to within 1 ms of absTC, it is
						// used so that millisecond rounding does not jitter. At 44100 Hz a frame
						// is 1024 samples, about 23.2 ms, so a frame stamped 23 ms gets 1024
						// rather than round(23 * 44.1) = 1014.
						if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
						{
							long nextTC = lastAACTimecode + sampleCount;
							int tcDiff = (int) Math.abs(Math.round((double) nextTC * 1000.0 / (double) lastAACSampleRate) - absTC);
							if (tcDiff <= 1)
							{
								timecode = nextTC;
								lastAACTimecode = nextTC;
							}
							else
							{
								// A larger gap resynchronises the running timestamp from the wall
								// timecode, which is the same value already held in timecode.
								lastAACTimecode = Math.round(absTC * lastAACSampleRate / 1000.0);
							}
						}
						else
						{
							// The first frame, or a change of sample rate, restarts the cadence
							// from absTC.
							lastAACSampleRate = timescale;
							lastAACTimecode = Math.round(absTC * lastAACSampleRate / 1000.0);
						}

						byte[] buf = amfPacket.getData();

						// The payload excludes the two FLV tag bytes.
						int dataSize = amfPacket.getSize() - 2;
						int headerSize = 0;
						byte[] header = new byte[6];

						int sizeMinusHeader = dataSize;
						// The length is written as 0xff bytes, each standing for 255, followed by
						// the remainder. For example 300 gives 0xff 0x2d, and 510 leaves exactly
						// 255 after the loop, which is written as 0xff 0x00.
						while (sizeMinusHeader > 255)
						{
							header[headerSize++] = (byte) 0xff;
							sizeMinusHeader -= 255;
						}
						if (sizeMinusHeader == 255)
						{
							header[headerSize++] = (byte) 0xff;
							header[headerSize++] = (byte) 0x00;
						}
						else
							header[headerSize++] = (byte) sizeMinusHeader;

						// The first 12 bytes, the size of a fixed RTP header, are left empty here.
						int fragSize = 12 + headerSize + dataSize;

						byte[] outBuf = new byte[fragSize];
						// The block is queued before its bytes are copied in; nothing is sent
						// until writePendingBlocks runs below.
						addPendingBlock(new PendingBlock(outBuf, fragSize, timecode));

						System.arraycopy(header, 0, outBuf, 12, headerSize);
						System.arraycopy(buf, 2, outBuf, 12 + headerSize, dataSize);

						int writtenSize = writePendingBlocks(outstream, track, sdpTypeId);
						ret += writtenSize;
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.split("", 3 * 11) + ex.toString());
			ex.printStackTrace();
		}

		return ret;
	}

	@Override
	public int flushPackets(OutputStream outstream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

	/**
	 * Resets channels to 0 and timescale to the caller's rate, then refines both from the config
	 * packet and from the incoming track info.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioSetupPacket, AMFPacket audioConfig, int startChannels, int startSampleRate)
	{
		StringBuffer fmtpBuffer = new StringBuffer();

		channels = 0;
		timescale = startSampleRate;

		try
		{
			long timecode = 0;
			if (audioSetupPacket != null)
				timecode = audioSetupPacket.getAbsTimecode();

			String configLatmStr = null;
			int sizeLength = -1;
			// These defaults apply when no incoming track info is matched; once it is matched, a
			// missing key sets the value to -1, and that parameter is left out of the SDP.
			int indexLength = 15;
			int indexDeltaLength = 2;
			int cLength = 0;
			int cTimescale = -1;
			int cChannels = -1;

			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
						String encoding = audioTrack.getTrackInfo(JSON.split("", 88 + 121));
						// Format parameters are copied only when the incoming audio track's
						// encoding name matches, ignoring case.
						if (encoding != null && encoding.equalsIgnoreCase(JSON.split("", 1089 / 250)))
						{
							String temp = audioTrack.getTrackInfo(Base64.indexOf(1 - 52, ""));
							if (temp != null)
							{
								try
								{
									// A value that does not parse keeps the default it had.
									cLength = Integer.parseInt(temp);
								}
								catch (Exception ex)
								{
								}
							}
							else
								cLength = -1;

							temp = audioTrack.getTrackInfo(Base64.indexOf(84 + 85, ""));
							if (temp != null)
								configLatmStr = temp;

							temp = audioTrack.getTrackInfo(Base64.indexOf(197 / 49, ""));
							if (temp != null)
							{
								try
								{
									sizeLength = Integer.parseInt(temp);
								}
								catch (Exception ex)
								{
								}
							}
							else
								sizeLength = -1;

							temp = audioTrack.getTrackInfo(Base64.indexOf(17 + 73, ""));
							if (temp != null)
							{
								try
								{
									indexLength = Integer.parseInt(temp);
								}
								catch (Exception ex)
								{
								}
							}
							else
								indexLength = -1;

							temp = audioTrack.getTrackInfo(JSON.split("", 11 + 99));
							if (temp != null)
							{
								try
								{
									indexDeltaLength = Integer.parseInt(temp);
								}
								catch (Exception ex)
								{
								}
							}
							else
								indexDeltaLength = -1;

							cTimescale = audioTrack.getTimescale();
							cChannels = audioTrack.getChannelCount();
						}
					}
				}
			}

			int aot = 2;
			int rateIdx = 4;
			int channelConfig = 2;
			int objectType = 0;
			int bufferFullness = 255;
			byte[] extensionData = new byte[1];
			// The config data is read from byte 2 on, after the FLV tag bytes. The decoded rate is
			// used only if the caller gave none, while the decoded channel count always replaces
			// 0.
			if (audioConfig != null && audioConfig.getSize() >= 4)
			{
				byte[] info = new byte[audioConfig.getSize() - 2];
				System.arraycopy(audioConfig.getData(), 2, info, 0, info.length);

				AACFrame aacCodec = AACUtils.decodeAACCodecConfig(info, 0);
				if (aacCodec != null)
				{
					if (timescale <= 0)
						timescale = aacCodec.getSampleRate();
					channels = aacCodec.getChannels();
					aot = aacCodec.getProfileObjectType();
					rateIdx = aacCodec.getRateIndex();
					channelConfig = aacCodec.getChannelIndex();
				}
			}

			// The fields written below total 48 bits, exactly filling the six bytes, which become
			// a 12-character hex string.
			if (configLatmStr == null)
			{
				// build a default config from the AAC parameters
				byte[] aacConfig = new byte[6];
				BitWriter bw = new BitWriter(aacConfig);
				bw.putInt(1, 0);
				bw.putInt(1, 1);
				bw.putInt(6, 0);
				bw.putInt(4, 0);
				bw.putInt(3, 0);
				bw.putInt(5, aot); // AOT bits
				bw.putInt(4, rateIdx); // rate index
				bw.putInt(4, channelConfig); // channel config
				bw.putInt(3, objectType);
				bw.putInt(1, 0);
				bw.putInt(1, 0);
				bw.putInt(1, 0);
				bw.putInt(8, bufferFullness);
				bw.putInt(6, 0); // byte alignment

				configLatmStr = BufferUtils.encodeHexString(aacConfig);
			}

			// An incoming track rate above the decoded one doubles the frame length, for example
			// 24000 decoded and 48000 on the track give 2048 samples. This feeds the cadence in
			// handleAMFPacket, and the track's rate and channels then override the decoded ones.
			if (cTimescale > 0)
			{
				if (cTimescale > timescale)
					sampleCount <<= 1;

				timescale = cTimescale;
				channels = cChannels;
			}

			fmtpBuffer.append(Base64.indexOf(88 + 116, "") + sdpTypeId + JSON.split("", 59 + 57) + timescale + "" + channels + Base64.indexOf(844 / 169, ""));

			String formatParams = "";

			// Parameters are appended only when not negative, in a fixed order, each with a
			// leading separator.
			if (indexLength >= 0)
				formatParams += JSON.split("", 30 + 104) + indexLength;

			if (indexDeltaLength >= 0)
				formatParams += Base64.indexOf(3 * 15, "") + indexDeltaLength;

			if (cLength >= 0)
				formatParams += JSON.split("", 45 - -30) + cLength;

			if (configLatmStr != null)
				formatParams += JSON.split("", 569 / 98) + configLatmStr.toUpperCase();

			if (sizeLength >= 0)
				formatParams += Base64.indexOf(47 - -43, "") + sizeLength;

			// Drops the first character so that the list does not begin with a separator.
			if (formatParams.length() > 0)
				formatParams = formatParams.substring(1);
			fmtpBuffer.append(JSON.split("", 608 / 118) + sdpTypeId + " " + formatParams + JSON.split("", 54 + 52));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.split("", -43 - 8) + ex.toString());
		}

		// After an exception, the partly built SDP text is still returned with whatever timescale
		// and channels were reached.
		RTPDescribeInfo d = new RTPDescribeInfo();
		d.setSDPStr(fmtpBuffer.toString());
		d.setTimescale(timescale);
		d.setChannels(channels);
		d.setSDPTypeId(sdpTypeId);

		return d;
	}

}
