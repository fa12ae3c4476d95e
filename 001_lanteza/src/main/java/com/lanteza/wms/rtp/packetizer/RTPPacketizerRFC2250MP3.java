/*
 * Packetizes FLV audio packets with codec id 2 into RTP payloads under static payload type 14, and
 * describes the track in SDP. handleAMFPacket sends RTCP first, then cuts the frame into fragments
 * of at most maxPacketSize bytes. Each fragment is a 12-byte gap, a 4-byte header carrying the
 * fragment's byte offset and a slice of the frame, all with one timestamp, written together by
 * writePendingBlocks. getDescribeInfo takes the sample rate and channel count from the MPEG audio
 * frame header in the setup packet and stores them in the timescale and channels fields.
 * flushPackets returns 0.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();

	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerRFC2250MP3()
	{
		sdpTypeId = 14;
	}

	public int handleAMFPacket(OutputStream outstream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long absTC)
	{
		int ret = 0;

		ret += rtcpSender.sendRTCP(outstream, this, stream, track, amfPacket, absTC);

		try
		{
			if (amfPacket.getSize() >= 2)
			{
				int b1 = amfPacket.getFirstByte();
				int audioCodec = FLVUtils.getAudioCodec(b1);

				if (audioCodec == 2)
				{
					byte[] buf = amfPacket.getData();
					// Only the single FLV tag byte is skipped, so the frame data begins at byte 1.
					int dataStart = 1;
					int dataSize = amfPacket.getSize() - dataStart;
					int outPos = dataSize;

					long timecode = (absTC * (long) track.getTimescale()) / 1000L;

					int maxOutData = maxPacketSize;
					// Of the 4 header bytes, only the last two are written here, holding the
					// offset; the first two stay zero. A 3000-byte frame with a 1360 limit gives
					// slices of 1356, 1356 and 288 bytes at offsets 0, 1356 and 2712.
					int headerSize = 4;
					int ptr = 0;
					do
					{
						// The limit includes the header, so the last fragment is cut to the
						// remaining data plus 4 bytes.
						int bytesToSend = maxOutData;

						if ((outPos + headerSize) < bytesToSend)
							bytesToSend = outPos + headerSize;

						byte outBuf[] = new byte[12 + headerSize + (bytesToSend - headerSize)];

						addPendingBlock(new PendingBlock(outBuf, outBuf.length, timecode));

						// fragment offset in the MPEG audio header after the RTP header
						BufferUtils.intToByteArray(ptr, outBuf, 12 + 2, 2);

						System.arraycopy(buf, dataStart + ptr, outBuf, 12 + headerSize, bytesToSend - headerSize);

						ptr += bytesToSend - headerSize;
						outPos -= bytesToSend - headerSize;

					}
					while (outPos > 0);

					int writtenSize = writePendingBlocks(outstream, track, sdpTypeId);
					ret += writtenSize;
				}
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.split("", 100 - 83) + ex.toString());
			ex.printStackTrace();
		}

		return ret;
	}

	@Override
	public int flushPackets(OutputStream outstream, IMediaStream stream, RTPTrack track)
	{
		int ret = 0;

		return ret;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioSetupPacket, AMFPacket audioConfig, int cframeRate, int timescale)
	{
		StringBuffer fmtpBuffer = new StringBuffer();

		channels = 0;
		// A positive timescale from the caller wins; otherwise it is taken from the decoded header
		// below.
		this.timescale = timescale;

		try
		{
			if (audioSetupPacket != null)
			{
				byte[] abytes = audioSetupPacket.getData();
				int dataStart = 1;
				// The four bytes after the FLV tag byte are treated as an MPEG audio frame header.
				byte[] out = new byte[4];
				System.arraycopy(abytes, dataStart, out, 0, out.length);

				MP3HeaderData mp3Header = new MP3HeaderData();
				int header = MP3BufferedDecoder.syncHeader((byte) 0, out, mp3Header);
				// A zero result means no header was found, which leaves channels at 0 and the
				// caller's timescale unchanged.
				if (header != 0)
				{
					MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);

					if (this.timescale <= 0)
						this.timescale = MP3BufferedDecoder.frequency(mp3Header);

					channels = 0;
					// Mode 3 is single channel in MPEG audio, so it gives 1; modes 0 to 2 give 2.
					switch (mp3Header.h_mode)
					{
						case 0:
							channels = 2;
							break;
						case 1:
							channels = 2;
							break;
						case 2:
							channels = 2;
							break;
						case 3:
							channels = 1;
							break;
						default:
							break;
					}
				}

			}
			// Rate and channel count are concatenated into the SDP line.
			fmtpBuffer.append(Base64.indexOf(3 - -30, "") + sdpTypeId + Base64.indexOf(112 + 51, "") + this.timescale + "" + channels + Base64.indexOf(125 - 105, ""));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(Base64.indexOf(93 + 121, "") + ex.toString());
		}

		// After an exception, the partly built text is still returned together with the current
		// field values.
		RTPDescribeInfo d = new RTPDescribeInfo();
		d.setSDPStr(fmtpBuffer.toString());
		d.setTimescale(this.timescale);
		d.setChannels(channels);
		d.setSDPTypeId(sdpTypeId);

		return d;
	}

}
