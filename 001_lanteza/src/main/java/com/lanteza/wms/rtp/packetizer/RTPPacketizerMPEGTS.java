/*
 * Converts FLV-style audio and video packets into MPEG transport stream packets, optionally
 * wrapped in RTP, and hands them to a transport track. handleAMFPacket is the entry point: on
 * first use it reads tuning properties from the stream, periodically emits PAT and PMT tables,
 * then turns AAC (with generated ADTS headers) or MP3 audio and H.264 video into PES packets split
 * across 188-byte TS packets. Every TS packet is placed in a shared block buffer by prepareBlock,
 * which sends the block once it holds mpegtsPacketsPerBlock packets, while flushBlock sends a
 * partial block. PMT stream types come from extractStreamInfo, and whether it saw a video codec
 * decides if the PCR rides on video or audio. Continuity counters, timecodes and the pending audio
 * group live in fields, so state carries from one call to the next.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Fixed MPEG-TS packet size; every packet written below is padded with adaptation-field
	 * stuffing until it reaches exactly this many bytes.
	 */
	public static final int TS_PACKETLEN = 188;			
	/**
	 * Size of the RTP header reserved at the front of each block when isRTPWrapped is set.
	 */
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	/**
	 * Default number of TS packets batched into one block; 7 * 188 = 1316 bytes of TS data, plus
	 * 12 for the RTP header when wrapped.
	 */
	public static final int TS_PACKETPERBLOCK = 7;
	/**
	 * Default number of audio frames collected in waitingAAC before they are written out together
	 * as one PES packet.
	 */
	public static final int TS_AUDIOGROUPCOUNT = 3;
	/**
	 * Default wall-clock gap in milliseconds after which PAT and PMT are written again.
	 */
	public static final int PATINTERVAL = 1000;
	public static final int PCRINTERVAL = 36;

	/**
	 * Track that actually carries the TS output; looked up lazily on the first handleAMFPacket
	 * call, and nothing is packetized while it is null.
	 */
	protected RTPTrack transportTrack = null;

	/**
	 * System time in milliseconds of the last PAT/PMT write; -1 forces a write on the first
	 * packet.
	 */
	protected long lastPAT = -1;
	protected int patInterval = PATINTERVAL;
	protected boolean disablePCRPID = false;
	/**
	 * Shared output buffer holding up to mpegtsPacketsPerBlock TS packets; null means no block is
	 * open.
	 */
	protected byte[] block = null;
	/**
	 * Number of 188-byte slots of block already claimed, including the one being filled.
	 */
	protected int pcount = 0;			// packet count
	/**
	 * Byte offset in block of the TS packet currently being written; all header and payload writes
	 * index from here.
	 */
	protected int pptr = 0;
	protected int videoPID = 0x100;
	protected byte videoStreamID = (byte) 0xE0;
	protected int videoCodec = -1;
	protected int audioPID = 0x101;
	protected int dataPID = 0x102;
	protected byte audioStreamID = (byte) 0xC0;
	protected int audioCodec = -1;
	protected int audioObjectType = -1;
	/**
	 * Per-PID 4-bit continuity counters; -1 means nothing sent yet, so the first packet uses 1 and
	 * later ones increment, with only the low four bits written.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	/**
	 * Continuity counter shared by the PAT and PMT, bumped once per table pair.
	 */
	protected long patCCounter = 0;
	protected AACFrame aacFrame = null;
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;
	/**
	 * Audio frames held back until mpegtsAudioGroupCount of them can go out in a single PES.
	 */
	protected WaitingAAC waitingAAC = new WaitingAAC();
	protected boolean inited = false;

	/**
	 * Milliseconds the PCR is set behind the latest media timecode; see computePCRTimecode.
	 */
	protected int pcrBufferTime = 750;
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	/**
	 * When true, the 16-bit PES length is written as 0 and video frames are never split across
	 * several PES packets.
	 */
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;
	
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;
	/**
	 * When true, AAC timestamps are rebuilt from a running sample count instead of the millisecond
	 * timecodes; see the smoothing in handleAMFPacket.
	 */
	protected boolean moreAccurateTimecodes = true;
	
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;
	
	protected int nalUnitLen = 4;
	
	
	/**
	 * 33 is the static RTP payload type for MPEG-2 transport streams, used in the RTP header and
	 * in the SDP.
	 */
	public RTPPacketizerMPEGTS()
	{
		sdpTypeId = 33;
	}

	/**
	 * Claims the next 188-byte slot for a TS packet and leaves pptr at its start. If the open
	 * block still has room the slot is appended; otherwise the full block is sent and a fresh,
	 * zeroed buffer is allocated. With 7 packets per block the 8th call sends packets 1-7 and
	 * restarts at pcount 1. The last block stays open until the next call or flushBlock, so
	 * callers must write into block right after this returns.
	 */
	private final void prepareBlock(OutputStream oos, RTPTrack track, long timecode)
	{
		// pcount counts slots in use, so while it is below the limit there is at least one free
		// slot to move into.
		if (block != null && pcount < mpegtsPacketsPerBlock)
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
		else
		{
			if (block != null)
				sendBlock(oos, track, false, timecode, false);

			// The RTP header space is reserved up front so sendBlock can fill it in place without
			// copying.
			block = new byte[(isRTPWrapped ? TS_RTPHEADER : 0) + (mpegtsPacketsPerBlock * TS_PACKETLEN)];
			pcount = 1;
			pptr = isRTPWrapped ? TS_RTPHEADER : 0;				
		}		
	}

	/**
	 * Sends whatever packets the open block holds and drops it, so the next prepareBlock starts a
	 * new buffer.
	 */
	private final void flushBlock(OutputStream oos, RTPTrack track, boolean hasMorePackets, long timecode, boolean marker)
	{
		if (block != null)
			sendBlock(oos, track, hasMorePackets, timecode, marker);

		block = null;
	}
		
	/**
	 * Sends only the first pcount packets of block, so a partial block goes out without its unused
	 * tail.
	 */
	private final void sendBlock(OutputStream oos, RTPTrack track, boolean hasMorePackets, long timecode, boolean marker)
	{
		if (block != null)
		{
			if (isRTPWrapped)
			{
				// Each RTP-wrapped block consumes one RTP sequence number; the timecode passed in
				// is the 90 kHz value of the block's most recent packet.
				long ssrc = track.getSSRC();
				fillHeader(block, marker, sequence, timecode, ssrc, sdpTypeId);
				sequence++;			
			}
			int packetLen = (isRTPWrapped ? TS_RTPHEADER : 0) + (pcount * TS_PACKETLEN);
			track.sendRTPMessage(oos, block, 0, packetLen);
		}
	}
	
	/**
	 * Writes a PAT packet and then a PMT packet into consecutive block slots, both using the
	 * shared patCCounter. Configured stream types, when 0 or more, override the types derived from
	 * the codecs reported by extractStreamInfo.
	 */
	private final int writePATAndPMT(OutputStream oos, IMediaStream stream, RTPTrack track, long timecode)
	{
		int packetLen = 0;
		
		prepareBlock(oos, transportTrack, timecode);
		packetLen += TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		
		packetLen += TS_PACKETLEN;
		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec,audioObjectType);
		
		if (this.audioStreamType >= 0)
			audioStreamType = this.audioStreamType;
		
		if (this.videoStreamType >= 0)
			videoStreamType = this.videoStreamType;
		
		prepareBlock(oos, transportTrack, timecode);
		
		packetLen += TS_PACKETLEN;
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, disablePCRPID, videoPID, audioPID, videoStreamType, audioStreamType);
		packetLen += TS_PACKETLEN;

		// Incremented after both tables so the PAT and PMT of one pair carry the same counter
		// value.
		patCCounter++;
		return packetLen;
	}

	/**
	 * Returns the PCR in milliseconds, taken from the last video timecode when a video codec is
	 * known and from the last audio timecode otherwise, minus pcrBufferTime. With a last video
	 * timecode of 2000 and the default 750, the PCR is 1250; with 300 it falls below zero and
	 * wraps to 95443717 - 450 = 95443267. Negative source timecodes are clamped to 0 first.
	 */
	private final long computePCRTimecode()
	{
		long tc = 0;
		if (videoCodec != -1)
			tc = lastVideoTimecode;
		else
			tc = lastAudioTimecode;
		if (tc < 0)
			tc = 0;
		// wrap around at the 33-bit 90kHz clock limit, expressed in milliseconds
		lastPCRTimecode = tc>=(long)pcrBufferTime ? tc-(long)pcrBufferTime : (95443717L-(((long)pcrBufferTime) - tc));
		return lastPCRTimecode;
	}
	
	/**
	 * Packetizes one FLV-style packet and returns the number of TS bytes generated for it, 188 per
	 * TS packet counted. amfTimecode is in milliseconds and is multiplied by 90 for the 90 kHz PES
	 * clock, so 1000 ms becomes 90000. Audio may be buffered and produce nothing until a group is
	 * complete; codec config packets are stored and produce no output. The labelled block
	 * processPacket lets every early exit fall through to the optional flush at the end.
	 */
	@SuppressWarnings("unchecked")
	public int handleAMFPacket(OutputStream oos, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long amfTimecode)
	{
		int packetLen = 0;
		long timecode = amfTimecode*90;
		long blockTimecode = timecode;
		
		// Properties are read only once per instance, from the given stream or, when that is null,
		// from the track's RTP stream; later property changes are not seen.
		if (inited == false)
		{
			IMediaStream muxStream = stream;
			if (muxStream == null)
				muxStream = track.getRTPStream().getStream();

			if (muxStream != null)
			{
				WMSProperties props = muxStream.getProperties();
				if (props != null)
				{
					// pcrBufferTime is read under two keys, so the second one wins when both are
					// set.
					pcrBufferTime = props.getPropertyInt(JSON.split("", 71 - 12), pcrBufferTime);
					pcrBufferTime = props.getPropertyInt(Base64.indexOf(1224 / 194, ""), pcrBufferTime);
					mpegtsPacketsPerBlock = props.getPropertyInt(Base64.indexOf(49 * 33, ""), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = props.getPropertyInt(JSON.split("", 31 * 5), mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = props.getPropertyBoolean(JSON.split("", 7 + 8), mpegtsFlushEveryPacket);	
					debugAACTimecodes = props.getPropertyBoolean(JSON.split("", 500 / 106), debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(Base64.indexOf(33 * 43, ""), mpegtsAlwaysSendZeroPacketLen);
					moreAccurateTimecodes = props.getPropertyBoolean(Base64.indexOf(29 * 17, ""), moreAccurateTimecodes);
				
					videoPID = props.getPropertyInt(Base64.indexOf(-24 - -21, ""), videoPID);
					// Only the low eight bits of the configured stream ID are kept, matching the
					// one-byte stream_id in the PES header.
					videoStreamID = (byte) (props.getPropertyInt(Base64.indexOf(-49 - -50, ""), videoStreamID) & 0xff);
					videoStreamType = props.getPropertyInt(JSON.split("", 29 * 47), videoStreamType);				
					
					audioPID = props.getPropertyInt(Base64.indexOf(24 + 8, ""), audioPID);
					audioStreamID = (byte) (props.getPropertyInt(Base64.indexOf(1698 / 243, ""), audioStreamID) & 0xff);
					audioStreamType = props.getPropertyInt(Base64.indexOf(3 * 13, ""), audioStreamType);
					
					patInterval = props.getPropertyInt(JSON.split("", 33 * 39), patInterval);
					
					disablePCRPID = props.getPropertyBoolean(Base64.indexOf(30 - 18, ""), disablePCRPID);
				
					if (mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(JSON.split("", 32 - 2)+mpegtsFlushEveryPacket);
				}
			}
			inited = true;
		}
		
		// PAT/PMT spacing follows wall-clock time, not media timecodes, so a burst of packets
		// arriving together shares one table pair.
		long systemTime = System.currentTimeMillis();
		
		if (lastPAT == -1 || (systemTime - lastPAT) > patInterval)
		{
			lastPAT = systemTime;
			packetLen += writePATAndPMT(oos, stream, track, timecode);
		}

		int packetType = amfPacket.getType();
		
		if (transportTrack == null)
			transportTrack = track.getRTPStream().getTrack(Base64.indexOf(70 - 19, ""));

		processPacket:
		{
			if (transportTrack == null)
				break processPacket;
			
			track.getRTPStream();

			// At least two bytes are needed because the first two bytes hold the FLV codec flags
			// and the packet-type byte.
			if (amfPacket.getSize() < 2)
				break processPacket;
			
			int firstFlags = amfPacket.getFirstByte();
			int secondFlags = amfPacket.getSecondByte();

			// audio
			if (packetType == 8)
			{
				byte[] packetBuffer = amfPacket.getData();
				int packetBufferSize = amfPacket.getSize();
				
				// In FLV audio, codec 10 is AAC and 2 is MP3; for AAC the second byte is 0 for the
				// AudioSpecificConfig and 1 for raw frames.
				int flvAudioCodec = FLVUtils.getAudioCodec(firstFlags);
				// AAC
				if (flvAudioCodec == 10 && secondFlags != 1)
				{
					// this contains the AAC_SEQ_START info needed to generate ADTS headers
					if (secondFlags == 0)
						aacFrame = AACUtils.decodeAACCodecConfig(packetBuffer,2);
					break processPacket;
				}
				
				// Raw AAC frames cannot be given ADTS headers until a config packet has been seen,
				// so they are dropped until then.
				if (flvAudioCodec == 10 && aacFrame == null)
					break processPacket;
				
				if (flvAudioCodec == 10)
				{
					long ats = 0;

					// The AAC timestamp is rebuilt from a running sample count so that the
					// rounding of millisecond timecodes does not jitter. Example at 44100 Hz with
					// 1024-sample frames: the first frame at 0 ms sets the count to 0; the next at
					// 23 ms gives a count of 1024, which maps back to round(23.22) = 23 ms, a
					// delta of 0, so the PES time becomes round(1024 * 90000 / 44100) = 2090
					// instead of 23 * 90 = 2070.
					if(moreAccurateTimecodes)
					{
						// A new or changed sample rate restarts the count from the current
						// timecode, and this frame keeps the plain amfTimecode*90 value.
						if(lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
						{
							lastAACSampleRate = aacFrame.getSampleRate();
							lastAACTimecode = (long) Math.round(amfTimecode * lastAACSampleRate / 1000.0);
						}
						else
						{
							long calculatedAACTimecode = lastAACTimecode + aacFrame.getSampleCount();
							long newAACTimecode = (long) Math.round((calculatedAACTimecode * 1000.0) / (double)lastAACSampleRate);
							int delta = (int) Math.abs(newAACTimecode - amfTimecode);
							
							if (debugAACTimecodes)
							{
								System.out.println(JSON.split("", 1001 / 152)+delta+Base64.indexOf(47 * 57, "")+newAACTimecode+""+amfTimecode+""+lastAACSampleRate);
							}

							// A delta of more than 1 ms means the stream jumped, so the count is
							// resynced to the current timecode and the plain millisecond-based
							// time is used for this frame.
							if(delta <= 1)
							{
								ats = Math.round(((double)(calculatedAACTimecode * 90000L)) / (double)lastAACSampleRate);
								timecode = ats;
								lastAACTimecode = calculatedAACTimecode;
							}
							else
							{
								lastAACTimecode = (long) Math.round(amfTimecode * lastAACSampleRate / 1000.0);
								if (debugAACTimecodes)
								{
									System.out.println(JSON.split("", 5 * 35)+delta+JSON.split("", -49 - -35)+lastAACTimecode);	
								}
							}
						}
					}
					
					// The ADTS frame length counts the 7-byte header plus the raw payload without
					// the two FLV bytes; a 300-byte packet gives 305.
					aacFrame.setSize(packetBufferSize-2+7);
					byte[] adtsHeader = new byte[7];
					AACUtils.frameToDTSBuffer(aacFrame, adtsHeader, 0);
					
					// Fragments reference the packet's own buffer rather than copying it, so the
					// data must stay unchanged until the group is written.
					waitingAAC.fragments.add(new PacketFragment(adtsHeader, 0, adtsHeader.length));
					waitingAAC.dataLength += adtsHeader.length;
					waitingAAC.fragments.add(new PacketFragment(packetBuffer, 2, packetBufferSize-2));
					waitingAAC.dataLength += packetBufferSize-2;
					waitingAAC.frameCount++;
					
					// The first frame of the group provides the PES time and lastAudioTimecode;
					// later frames only update the last* fields.
					if (waitingAAC.firstTimecode == -1)
					{
						waitingAAC.firstTimecode = amfTimecode;
						waitingAAC.firstTimestamp = timecode;
					}
					waitingAAC.lastTimecode = amfTimecode;
					waitingAAC.lastTimestamp = timecode;
				}
				// MP3
				else if (flvAudioCodec == 2)
				{
					// these are MP3 frames
					// group them together
					waitingAAC.fragments.add(new PacketFragment(packetBuffer, 1, packetBufferSize-1));
					// MP3 data starts after a single FLV flags byte, and no extra header is
					// generated for it.
					waitingAAC.dataLength += packetBufferSize-1;
					waitingAAC.frameCount++;
					
					if (waitingAAC.firstTimecode == -1)
					{
						waitingAAC.firstTimecode = amfTimecode;
						waitingAAC.firstTimestamp = timecode;
					}
					waitingAAC.lastTimecode = amfTimecode;
					waitingAAC.lastTimestamp = timecode;
				}
				else
				{
					// unknown audio codec, skip it
					break processPacket;
				}

				// Output waits until enough frames are collected; with the default of 3, the first
				// two frames return packetLen 0 unless PAT/PMT were written.
				if (waitingAAC.frameCount < mpegtsAudioGroupCount)
				{
					break processPacket;
				}

				lastAudioTimecode = waitingAAC.firstTimecode;
				int totalLen = waitingAAC.dataLength;
				long pts = waitingAAC.firstTimestamp;
				long dts = waitingAAC.firstTimestamp;
				int hasDts = 0;
				int headLen = 0;
				int bytesWritten = 0;

				PacketFragment pf = (PacketFragment)waitingAAC.fragments.remove(0);
				int bufOffset = 0;
				int offset = pf.getOffset();
				int bufLen = pf.getLen();
				byte[] buffer = pf.getBuffer();
				
				int payloadLen = 0;
				boolean isFirstPacket = true;
				boolean needsPCR = false;
				// With a video codec present the PCR is carried on the video PID, so audio packets
				// only carry one when the stream is audio-only.
				long pcrTimecode = dts;
				
				if (videoCodec == -1)
				{
					pcrTimecode = computePCRTimecode();
					needsPCR = true;
				}

				// Each pass writes one TS packet: 4-byte header, optional adaptation field, the
				// PES header on the first pass, then payload copied from the queued fragments.
				do
				{
					int bytesInBlock = 0;
					blockTimecode = dts;
					prepareBlock(oos, transportTrack, dts);
					packetLen += TS_PACKETLEN;
					
					block[pptr + bytesInBlock++] = TS_SYNCBYTE;
					// 0x40 is the payload_unit_start_indicator, set only on the packet that begins
					// the PES; the low 5 bits hold the top of the 13-bit PID.
					block[pptr + bytesInBlock++] = (byte)((isFirstPacket ? 0x40 : 0x00) + ((audioPID >> 8) & 0x1f));
					block[pptr + bytesInBlock++] = (byte)(audioPID & 0xff);
					if (audioCCounter == -1)
						audioCCounter = 1;
					else
						audioCCounter++;
					// 0x10 marks payload present; 0x20 is ORed in later whenever an adaptation
					// field is added.
					block[pptr + bytesInBlock++] = (byte)(0x10 + (audioCCounter & 0x0f));
					
					headLen = 0;
					// PES header is 9 fixed bytes plus 5 for a PTS or 10 for PTS and DTS, so 14
					// bytes here since hasDts stays 0.
					if (isFirstPacket)
						headLen = 9 + (hasDts != 0 ? 10 : 5);
					
					// Payload is capped to what remains of the group so the last packet can be
					// padded instead of overrun.
					payloadLen = TS_PACKETLEN - bytesInBlock - headLen;
					if (payloadLen > (totalLen - bytesWritten))
						payloadLen = totalLen - bytesWritten;

					// The PCR adaptation field is 8 bytes: length, flags and a 6-byte PCR. Padding
					// is added so payload ends at 188; for a 100-byte group with a 14-byte PES
					// header the padding is 188 - (4 + 100 + 14 + 8) = 62.
					if (needsPCR)
					{
						block[pptr + 3] |= 0x20;
						int adaptLen = 1+1+6;
						int pcrPayloadLen = TS_PACKETLEN - bytesInBlock - headLen - adaptLen;
						if (pcrPayloadLen > (totalLen - bytesWritten))
							pcrPayloadLen = totalLen - bytesWritten;
					
						int adaptPadding = TS_PACKETLEN - (bytesInBlock+pcrPayloadLen+headLen+adaptLen);
						if (adaptPadding < 0)
							adaptPadding = 0;

						// The adaptation_field_length excludes its own byte, hence adaptLen - 1
						// plus any padding.
						block[pptr + bytesInBlock++] = (byte)((adaptLen-1+adaptPadding)&0xff);
						// 0x10 is the PCR flag; 0x80 adds the discontinuity indicator on the very
						// first audio packet of this packetizer.
						block[pptr + bytesInBlock++] = (byte)(isFirstAudioPacket ? 0x90 : 0x10);
						
						// 27MHz system clock
						byte[] longBuffer = BufferUtils.longToByteArray(pcrTimecode*90*128);

						// The millisecond PCR times 90 gives the 90 kHz base, and times 128 shifts
						// it left seven bits so bytes 3 to 7 of the long hold the 33-bit base
						// followed by the reserved bits; 0x7E sets the six reserved bits and
						// leaves the 9-bit extension at 0. For 1000 ms this encodes 90000 * 128 =
						// 11520000.
						block[pptr + bytesInBlock+4] = (byte)((longBuffer[7]&0x80) + 0x7E); 
						block[pptr + bytesInBlock+3] = (byte)(longBuffer[6]&0xff);
						block[pptr + bytesInBlock+2] = (byte)(longBuffer[5]&0xff);
						block[pptr + bytesInBlock+1] = (byte)(longBuffer[4]&0xff);
						block[pptr + bytesInBlock+0] = (byte)(longBuffer[3]&0xff);
						bytesInBlock += 6;
						// Fill bytes sit after the PCR inside the adaptation field, so the payload
						// lands at the end of the 188-byte packet.
						if (adaptPadding > 0)
						{
							System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+bytesInBlock, adaptPadding);
							bytesInBlock += adaptPadding;
						}
						// recalculate payloadLen
						payloadLen = TS_PACKETLEN - bytesInBlock - headLen;
						if (payloadLen > (totalLen - bytesWritten))
							payloadLen = totalLen - bytesWritten;
					}
					else
					{
						// Packets without a PCR that cannot be filled by the payload are padded
						// with a stuffing-only adaptation field. With 20 payload bytes and no PES
						// header, 164 bytes remain: length byte 163, flags byte 0, then 162 fill
						// bytes.
						if (bytesInBlock+payloadLen+headLen < TS_PACKETLEN)
						{
							int remLen = TS_PACKETLEN - (bytesInBlock+payloadLen+headLen);
							block[pptr + 3] |= 0x20;
							if (remLen > 1)
							{
								remLen--;
								block[pptr + bytesInBlock++] = (byte)(remLen&0xff);
								block[pptr + bytesInBlock++] = 0x00;
								remLen--;
								if (remLen > 0)
								{
									System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+bytesInBlock, remLen);
								}
								bytesInBlock += remLen;
							}
							else
							{
								// When only one byte is missing, an adaptation field of length 0
								// (just the length byte) fills it exactly.
								block[pptr + bytesInBlock++] = 0x00;
							}
						}
					}
					
					needsPCR = false;
					
					if (isFirstPacket)
					{
						// PES start code prefix 00 00 01 followed by the stream ID.
						block[pptr + bytesInBlock++] = 0x00;
						block[pptr + bytesInBlock++] = 0x00;
						block[pptr + bytesInBlock++] = 0x01;
						block[pptr + bytesInBlock++] = audioStreamID;

						// PES_packet_length counts the 3 flag/length bytes, the timestamp bytes
						// and the whole grouped payload, not only what fits in this TS packet.
						int packetDataLen = (hasDts != 0 ? 10 : 5);
						packetDataLen += 3;			
						
						packetDataLen += totalLen;
						
						if (mpegtsAlwaysSendZeroPacketLen)
							packetDataLen = 0;
						
						BufferUtils.intToByteArray(packetDataLen,block,pptr + bytesInBlock,2);
						bytesInBlock += 2;
						
						// 0x80 carries the fixed '10' marker bits; the next byte's 0xc0 or 0x80
						// says whether PTS and DTS or only PTS follow; the third is the header
						// data length (5 or 10).
						block[pptr + bytesInBlock++] = (byte)0x80;
						block[pptr + bytesInBlock++] = (byte)(hasDts != 0 ? 0xc0 : 0x80);
						block[pptr + bytesInBlock++] = (byte)(headLen - 9);

						// The 33-bit timestamp is split into 3, 15 and 15 bits, each group
						// followed by a marker bit of 1; the top nibble is 0x2 for PTS only or 0x3
						// when a DTS follows.
						long ts = pts;
						
						block[pptr + bytesInBlock+4] = (byte)(((ts&0x7f)<<1)+0x1);
						ts>>=7;
						block[pptr + bytesInBlock+3] = (byte)(ts&0xff);
						ts>>=8;
						block[pptr + bytesInBlock+2] = (byte)(((ts&0x7f)<<1)+0x1); 
						ts>>=7;
						block[pptr + bytesInBlock+1] = (byte)(ts&0xff);
						ts>>=8;
						block[pptr + bytesInBlock+0] = (byte)(((ts&0x07)<<1)+0x1+(hasDts != 0 ? 0x30 : 0x20));
						bytesInBlock += 5;

						// DTS uses the same layout with a 0x1 prefix nibble.
						if (hasDts != 0)
						{
							ts = dts;
							
							block[pptr + bytesInBlock+4] = (byte)(((ts&0x7f)<<1)+0x1); 
							ts>>=7;
							block[pptr + bytesInBlock+3] = (byte)(ts&0xff);
							ts>>=8;
							block[pptr + bytesInBlock+2] = (byte)(((ts&0x7f)<<1)+0x1); 
							ts>>=7;
							block[pptr + bytesInBlock+1] = (byte)(ts&0xff);
							ts>>=8;
							block[pptr + bytesInBlock+0] = (byte)(((ts&0x07)<<1)+0x1+(hasDts != 0 ? 0x10 : 0x20));
							bytesInBlock += 5;
						}
					}
					
					// copy the data out
					do
					{
						// Payload may span several fragments (ADTS header, frame data, next
						// header...), so this loop copies piecewise until the TS packet is full or
						// the group is exhausted.
						int maxCopyLen = payloadLen;
						if (maxCopyLen > (bufLen - bufOffset))
							maxCopyLen = (bufLen - bufOffset);
						System.arraycopy(buffer, bufOffset+offset, block, pptr + bytesInBlock, maxCopyLen);
						bufOffset += maxCopyLen;
						bytesInBlock += maxCopyLen;
						bytesWritten += maxCopyLen;
						payloadLen -= maxCopyLen;
											
						// When a fragment is used up the next one is pulled from the queue; on the
						// last fragment the list is empty and the loop ends via bytesWritten.
						if (bufOffset >= bufLen)
						{
							bufOffset = 0;
							if (waitingAAC.fragments.size() > 0)
							{
								pf = (PacketFragment)waitingAAC.fragments.remove(0);
								offset = pf.getOffset();
								bufLen = pf.getLen();
								buffer = pf.getBuffer();
							}
						}
					}
					while (bytesInBlock < TS_PACKETLEN && bytesWritten < totalLen);
					
					isFirstPacket = false;
					isFirstAudioPacket = false;
				}
				while (bytesWritten < totalLen);
				
				// The group is reset so the next audio frame starts a new one; firstTimecode back
				// at -1 makes that frame set the group's times.
				waitingAAC.clear();
			}
			// video
			else if (packetType == 9)
			{
				// Recorded before any checks, so even config packets advance the PCR source.
				lastVideoTimecode = amfTimecode;
			
				int flvVideoCodec = FLVUtils.getVideoCodec(firstFlags);
				byte[] packetBuffer = amfPacket.getData();
				int packetBufferSize = amfPacket.getSize();
				
				// H.264 codec config: keep the SPS/PPS for later key frames
				if (flvVideoCodec == 7 && secondFlags != 1)
				{
					if (secondFlags == 0)
					{
						// The AVCDecoderConfigurationRecord starts after 5 bytes: flags, AVC
						// packet type and the 3-byte composition time offset. Its SPS/PPS are kept
						// for key frames that lack them, and its NAL length size is used to parse
						// frames.
						h264CodecConfigPart = H264Utils.breakApartAVCC(packetBuffer, 5, packetBufferSize-5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(packetBuffer, 5);
					}
					break processPacket;
				}				
				
				// The composition time offset in milliseconds shifts the PTS past the DTS; an
				// offset of 40 ms adds 3600 ticks, and any nonzero offset makes the PES carry both
				// PTS and DTS.
				int cto = FLVUtils.getVideoTimecodeOffset(packetBuffer);
				long pto = timecode;
				if (cto != 0)
				{
					pto += cto*90;
				}

				int hasCto = cto != 0 ? 1 : 0;
				
				// find out whether the packet carries AUD/SPS/PPS;
				// missing ones are prepended so the decoder
				// on the other end has the data it needs
				
				List fragList = new ArrayList();
				// AVC length-prefixed NAL units are rewritten in Annex B form by pairing each NAL
				// unit with this shared 4-byte start code.
				byte[] startCodeBuffer = new byte[] {0,0,0,1}; 
				int fragLen = 0;
				int off = 5;

				int foundSPS = 0;
				int foundPPS = 0;
				int foundAUD = 0;
				int fragCount = 0;
				
				// Local length-prefix size for this frame, from the last decoded config, else 4.
				int nalUnitLen = 4; // default to 4 bytes if we don't find one
				if (h264CodecConfigInfo != null)
					nalUnitLen = h264CodecConfigInfo.nalUnitLen;
				
				int nalLen = 0;
				// loop through the AVC packet
				while (off+nalUnitLen <= packetBufferSize)
				{
					// find the NAL unit length
					nalLen = BufferUtils.byteArrayToInt(packetBuffer, off, nalUnitLen);
					// Parsing stops at a zero or negative length, or one running past the packet
					// end, so a malformed frame yields only the NAL units read before it.
					off += nalUnitLen;

					if (nalLen <= 0)
					{
						break;
					}

					// sanity check
					if (off+nalLen > packetBufferSize)
						break;

					// The low 5 bits of the NAL header give the type: 7 is SPS, 8 is PPS, 9 is
					// access unit delimiter.
					int ptype = packetBuffer[off];
					int ntype = ptype & 0x1f;
					if (ntype == 7)
						foundSPS = 1;
					else if (ntype == 8)
						foundPPS = 1;
					else if (ntype == 9)
						foundAUD = 1;
					
					fragList.add(new PacketFragment(startCodeBuffer, 0, startCodeBuffer.length));
					fragList.add(new PacketFragment(packetBuffer, off, nalLen));
					fragLen += nalLen + startCodeBuffer.length;
					
					fragCount++;
					off += nalLen;

					// if we are at the end of the packet, break out
					if (off >= packetBufferSize)
						break;
				}

				// Index in fragList where generated NAL units are inserted, so an AUD goes first
				// and SPS/PPS follow it ahead of the frame's own units.
				int startFragCount = 0;
				int frameType = FLVUtils.getFrameType(firstFlags);
				
				// An AUD is prepended when the frame has none; its second byte holds
				// primary_pic_type in the top 3 bits plus the stop bit: 0x10 for key frames, 0x50
				// for frame type 3, 0x30 otherwise.
				if (foundAUD == 0)
				{
					// prepend an access unit delimiter
					byte[] audBuffer = new byte[] {0,0,0,1,9,0};
					if (frameType == 1)
						audBuffer[5] = 0x10;
					else if (frameType == 3)
						audBuffer[5] = 0x50;
					else
						audBuffer[5] = 0x30;
					fragList.add(startFragCount, new PacketFragment(audBuffer, 0, audBuffer.length));
					startFragCount++;
					fragLen += audBuffer.length;
					fragCount++;
				}
				else
				{
					// When the frame already has an AUD, the insertion point skips one
					// start-code/data pair.
					startFragCount += 2;
				}
				
				// key frame: inject SPS/PPS data if missing
				if (frameType == 1 && (foundSPS == 0 || foundPPS == 0))
				{
					// For key frames missing SPS or PPS, the stored config values are inserted so
					// a decoder joining at this frame can start; each insertion adds a start-code
					// fragment and a data fragment.
					if (frameType == 1)
					{
						// insert the value from the codec config
						
						// did I already find one in the RTMP stream?
						if (foundSPS != 0)
						{
							startFragCount += 2;
						}
						else
						{
							if (h264CodecConfigPart != null)
							{
								byte[] spsStartCodeBuffer = new byte[] {0,0,0,1}; 
								
								if (h264CodecConfigPart.sps != null)
								{
									fragList.add(startFragCount, new PacketFragment(spsStartCodeBuffer, 0, spsStartCodeBuffer.length));
									startFragCount++;
									fragList.add(startFragCount, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
									startFragCount++;
									fragLen += h264CodecConfigPart.sps.length + spsStartCodeBuffer.length;
									fragCount++;
									foundSPS = 1;
								}
							}
						}
					}
					
					if (frameType == 1)
					{
						// insert the values from the codec config
						
						// did I already find one in the RTMP stream?
						if (foundPPS != 0)
						{
							startFragCount += 2;
						}
						else
						{
							// Every stored PPS is inserted, each preceded by its own start code,
							// keeping their stored order.
							byte[] spsStartCodeBuffer = new byte[] {0,0,0,1}; 
							
							if (h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
							{
								for(int i=0;i<h264CodecConfigPart.ppss.size();i++)
								{
									byte[] pps = h264CodecConfigPart.ppss.get(i);
									
									fragList.add(startFragCount, new PacketFragment(spsStartCodeBuffer, 0, spsStartCodeBuffer.length));
									startFragCount++;
									fragList.add(startFragCount, new PacketFragment(pps, 0, pps.length));
									startFragCount++;
									fragLen += pps.length + spsStartCodeBuffer.length;
									fragCount++;
									foundPPS = 1;
								}
							}
						}
					}
				}
				
				// A frame with nothing to send is skipped without touching the continuity counter
				// or block.
				if (fragCount <= 0)
				{
					break processPacket;
				}
				
				int bytesInBlock = 0;
				boolean isPESHeaderWritten = true;
				int bytesWritten = 0;
				// Every video PES carries a PCR in its first TS packet, computed once here for the
				// whole frame.
				long pcrTimecode = computePCRTimecode();
				boolean needsPCR = true;
				long dts = timecode;
				long pts = pto;
				
				PacketFragment pf = (PacketFragment)fragList.remove(0);
				int bufOffset = 0;
				int offset = pf.getOffset();
				int bufLen = pf.getLen();
				byte[] buffer = pf.getBuffer();
				
				int payloadToWriteLen = 0;
				int pesLoopCount = 0;
				// PES_packet_length is 16 bits, and 65522 plus 3 flag bytes and 10 timestamp bytes
				// is 65535, so larger frames are split into several PES packets; with zero-length
				// PES enabled the whole frame goes into one.
				int pesMaxLen = mpegtsAlwaysSendZeroPacketLen ? Integer.MAX_VALUE : 65522;
				
				// Outer loop: one PES packet per pass, each with its own header and PCR. Middle
				// loop: TS packets of that PES. Inner loop: copy across fragments.
				do
				{
					payloadToWriteLen = fragLen - bytesWritten;
					if (payloadToWriteLen > pesMaxLen)
						payloadToWriteLen = pesMaxLen;
					int payloadWrittenLen = 0;

					pesLoopCount++;

					// Reset per PES so each new PES starts with the unit-start flag, a PES header
					// and a PCR.
					isPESHeaderWritten = true;
					needsPCR = true;
					
					do
					{
						blockTimecode = dts;
						prepareBlock(oos, transportTrack, dts);
						packetLen += TS_PACKETLEN;
						bytesInBlock = 0;
						block[pptr + bytesInBlock++] = TS_SYNCBYTE;
						block[pptr + bytesInBlock++] = (byte)((isPESHeaderWritten ? 0x40 : 0x00) + ((videoPID >> 8) & 0x1f));
						block[pptr + bytesInBlock++] = (byte)(videoPID & 0xff);
						if (videoCCounter == -1)
							videoCCounter = 1;
						else
							videoCCounter++;
						block[pptr + bytesInBlock++] = (byte)(0x10 + (videoCCounter & 0x0f));

						// The PES header is 14 bytes with PTS only and 19 bytes with PTS and DTS,
						// and appears only in the first TS packet of each PES.
						int headLen = (isPESHeaderWritten ? (9 + (hasCto != 0 ? 10 : 5)) : 0);
						
						int payloadLen = TS_PACKETLEN - bytesInBlock - headLen;
						if (payloadLen > (payloadToWriteLen - payloadWrittenLen))
							payloadLen = payloadToWriteLen - payloadWrittenLen;
						
						if (needsPCR)
						{
							block[pptr + 3] |= 0x20;
							int adaptLen = 1+1+6;
							int pcrPayloadLen = TS_PACKETLEN - bytesInBlock - headLen - adaptLen;
							if (pcrPayloadLen > (payloadToWriteLen - payloadWrittenLen))
								pcrPayloadLen = payloadToWriteLen - payloadWrittenLen;
						
							int adaptPadding = TS_PACKETLEN - (bytesInBlock+pcrPayloadLen+headLen+adaptLen);
							if (adaptPadding < 0)
								adaptPadding = 0;

							block[pptr + bytesInBlock++] = (byte)((adaptLen-1+adaptPadding)&0xff);
							// 0x40 sets the random access indicator on key frames, telling a
							// player it can start decoding at this packet.
							block[pptr + bytesInBlock++] = (byte)((isFirstVideoPacket ? 0x90 : 0x10) | (frameType == 1 ? 0x40 : 0));
							
							// 27MHz system clock
							byte[] longBuffer = BufferUtils.longToByteArray(pcrTimecode*90*128);

							block[pptr + bytesInBlock+4] = (byte)((longBuffer[7]&0x80) + 0x7E); 
							block[pptr + bytesInBlock+3] = (byte)(longBuffer[6]&0xff);
							block[pptr + bytesInBlock+2] = (byte)(longBuffer[5]&0xff);
							block[pptr + bytesInBlock+1] = (byte)(longBuffer[4]&0xff);
							block[pptr + bytesInBlock+0] = (byte)(longBuffer[3]&0xff);
							bytesInBlock += 6;

							if (adaptPadding > 0)
							{
								System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+bytesInBlock, adaptPadding);
								bytesInBlock += adaptPadding;
							}
							// Only the first TS packet of the PES carries the PCR; the rest use
							// plain stuffing when needed.
							needsPCR = false; 
						
							// recalculate payloadLen
							payloadLen = TS_PACKETLEN - bytesInBlock - headLen;
							if (payloadLen > (payloadToWriteLen - payloadWrittenLen))
								payloadLen = payloadToWriteLen - payloadWrittenLen;
						}
						else
						{
							// Same stuffing rule as for audio: a stuffing-only adaptation field
							// fills a packet whose payload falls short of 188 bytes.
							if (bytesInBlock+payloadLen+headLen < TS_PACKETLEN)
							{
								int unusedLen = TS_PACKETLEN - (bytesInBlock+payloadLen+headLen);
								block[pptr + 3] |= 0x20;

								if (unusedLen > 1)
								{
									unusedLen--;
									block[pptr + bytesInBlock++] = (byte)(unusedLen&0xff);
									block[pptr + bytesInBlock++] = 0x00;
									unusedLen--;
									if (unusedLen > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+bytesInBlock, unusedLen);
									}
									bytesInBlock += unusedLen;
								}
								else
								{
									block[pptr + bytesInBlock++] = 0x00;
								}
							}
						}

						if (isPESHeaderWritten)
						{
							block[pptr + bytesInBlock++] = 0x00;
							block[pptr + bytesInBlock++] = 0x00;
							block[pptr + bytesInBlock++] = 0x01;
							block[pptr + bytesInBlock++] = videoStreamID;
						
							// Length counts only this PES's share of the frame, so each split PES
							// gets its own length.
							int packetDataLen = (hasCto != 0 ? 10 : 5);
							
							packetDataLen += 3;			
							
							packetDataLen += payloadToWriteLen;
							
							if (mpegtsAlwaysSendZeroPacketLen)
								packetDataLen = 0;
							
							// A length of 64 KiB or more cannot fit in the 2-byte field and is
							// only logged; the lower 16 bits are then written.
							if(packetDataLen >= 64 * 1024)
							{
								System.out.println(JSON.split("", -16 - 7) + packetDataLen);
							}
							
							BufferUtils.intToByteArray(packetDataLen,block,pptr + bytesInBlock,2);
							bytesInBlock += 2;
							
							// 0x84 adds the data_alignment_indicator on the first PES of the
							// frame, where the AUD starts; continuation PES packets use plain
							// 0x80.
							block[pptr + bytesInBlock++] = (byte)(pesLoopCount > 1 ? 0x80 : 0x84);
							
							block[pptr + bytesInBlock++] = (byte)(hasCto != 0 ? 0xc0 : 0x80);
							block[pptr + bytesInBlock++] = (byte)(headLen - 9);

							// Same 33-bit PTS/DTS layout as the audio path, with the long-typed
							// masks applied to the upper groups.
							long ts = pts;
							
							block[pptr + bytesInBlock+4] = (byte)(((ts&0x7fL)<<1)+0x1);
							ts>>=7;
							block[pptr + bytesInBlock+3] = (byte)(ts&0xff);
							ts>>=8;
							block[pptr + bytesInBlock+2] = (byte)(((ts&0x7fL)<<1)+0x1); 
							ts>>=7;
							block[pptr + bytesInBlock+1] = (byte)(ts&0xff);
							ts>>=8;
							block[pptr + bytesInBlock+0] = (byte)(((ts&0x07L)<<1)+0x1+(hasCto != 0 ? 0x30 : 0x20));
							bytesInBlock += 5;

							if (hasCto != 0)
							{
								ts = dts;
								
								block[pptr + bytesInBlock+4] = (byte)(((ts&0x7f)<<1)+0x1); 
								ts>>=7;
								block[pptr + bytesInBlock+3] = (byte)(ts&0xff);
								ts>>=8;
								block[pptr + bytesInBlock+2] = (byte)(((ts&0x7f)<<1)+0x1); 
								ts>>=7;
								block[pptr + bytesInBlock+1] = (byte)(ts&0xff);
								ts>>=8;
								block[pptr + bytesInBlock+0] = (byte)(((ts&0x07L)<<1)+0x1+(hasCto != 0 ? 0x10 : 0x20));
								bytesInBlock += 5;
							}
							
							// Cleared after the first TS packet so following packets of this PES
							// carry only payload.
							isPESHeaderWritten = false;
						}
						
						// copy the data out
						do
						{
							// Stops at the end of the TS packet, the end of this PES's share or
							// the end of the frame, whichever comes first.
							int maxCopyLen = payloadLen;
							if (maxCopyLen > (bufLen - bufOffset))
								maxCopyLen = (bufLen - bufOffset);
							System.arraycopy(buffer, bufOffset+offset, block, pptr + bytesInBlock, maxCopyLen);
							bufOffset += maxCopyLen;
							bytesInBlock += maxCopyLen;
							bytesWritten += maxCopyLen;
							payloadLen -= maxCopyLen;
							payloadWrittenLen += maxCopyLen;
							
							if (bufOffset >= bufLen)
							{
								bufOffset = 0;
								if (fragList.size() > 0)
								{
									pf = (PacketFragment)fragList.remove(0);
									offset = pf.getOffset();
									bufLen = pf.getLen();
									buffer = pf.getBuffer();
								}
							}
						}
						while (bytesInBlock < TS_PACKETLEN && payloadWrittenLen < payloadToWriteLen && bytesWritten < fragLen);
						
						// Only the very first video TS packet of this packetizer gets the
						// discontinuity flag.
						isFirstVideoPacket = false;
					}
					while (payloadWrittenLen < payloadToWriteLen && bytesWritten < fragLen);
				}
				while (bytesWritten < fragLen);
			}
		}

		// When flushing per packet, the partly filled block is sent right away; the RTP marker is
		// set only after video, ending the frame in that RTP packet.
		if (transportTrack != null && packetLen > 0 && mpegtsFlushEveryPacket)
		{
			flushBlock(oos, transportTrack, false, blockTimecode, packetType == 9 ? true : false);
		}
		
		return packetLen;
	}

	/**
	 * Always reports 0 and sends nothing; a partially filled block stays open until the next
	 * handleAMFPacket call fills it.
	 */
	public int flushPackets(OutputStream oos, IMediaStream stream, RTPTrack track)
	{
		return 0;
 	}

	/**
	 * Records the codecs named in a metadata packet: audio codec and, for AAC with a config packet
	 * of more than 2 bytes, the AAC object type; or the video codec. These feed the PMT stream
	 * types, and a known video codec makes the PCR follow video timecodes.
	 */
	@Override
	public void extractStreamInfo(RTPTrack track, AMFPacket metaPacket, AMFPacket aacSeqStartPacket)
	{
		if (metaPacket != null)
		{
			if (metaPacket.getType() == 8)
			{
				audioCodec = FLVUtils.getAudioCodec(metaPacket);
				
				if (audioCodec == 10)
				{
					if (aacSeqStartPacket != null && aacSeqStartPacket.getSize() > 2)
					{
						byte[] packetBuffer = aacSeqStartPacket.getData();
						if (packetBuffer != null)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(packetBuffer,2);
							if (aacFrame != null)
								audioObjectType = aacFrame.getProfileObjectType();
						}
					}
				}
			}
			else if (metaPacket.getType() == 9)
			{
				videoCodec = FLVUtils.getVideoCodec(metaPacket);
			}
		}
	}
	
	/**
	 * Builds the SDP description with payload type sdpTypeId and a 90000 Hz clock, matching the 90
	 * kHz timestamps used in the RTP headers; codec arguments are not used because the payload is
	 * the multiplexed stream.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack transportTrack, IMediaStream stream, AMFPacket audioConfigPacket, AMFPacket videoConfigPacket, int audioCodec, int videoCodec)
	{
		StringBuffer sdp = new StringBuffer();
		int timeScale = 90000;
		
		try
		{
			// Any failure while building the string is logged and an empty SDP string is returned
			// in the describe info.
			sdp.append(Base64.indexOf(37 * 17, "")+sdpTypeId+Base64.indexOf(-62 - -44, "")+timeScale+JSON.split("", -48 - -62));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.indexOf(29 - -18, "")+e.toString());
		}
		
		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdp.toString());
		rtpDescribeInfo.setTimescale(timeScale);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);

		return rtpDescribeInfo;
	}

	/**
	 * Pending audio group: the fragment list holds ADTS headers and payload slices (or MP3
	 * payloads) in send order, and dataLength is their total byte count used for the PES length.
	 */
	class WaitingAAC
	{
		long firstTimecode = -1;
		long firstTimestamp = -1;
		long lastTimecode = -1;
		long lastTimestamp = -1;
		int frameCount = 0;
		int dataLength = 0;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	
		/**
		 * Resets the group after it is written; firstTimestamp and lastTimestamp are left as they
		 * are because the next frame overwrites them when firstTimecode is -1.
		 */
		public void clear()
		{
			firstTimecode = -1;
			lastTimecode = -1;
			frameCount = 0;
			dataLength = 0;
			fragments.clear();
		}
	}
}
