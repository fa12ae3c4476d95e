/*
 * Drives a native transcoding instance that decodes FLV-wrapped H.264 video packets, re-encodes
 * them, and writes the encoder output back into the same AMFPacket objects. init creates and
 * licenses the native instance. transcode2 then walks a packet list: a codec config packet
 * triggers one-time decoder and encoder setup, and each later video frame is decoded, passed to
 * the encoder, and its encoded result replaces the data of the oldest waiting input packet. Every
 * native call is followed by doNativeLogging, which moves queued native log lines into the server
 * logger. The flags initRequired, decoderPending and encoderPending persist across calls so setup
 * runs once per instance, and shutdown releases the handle.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderH264SanJose;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderWorkerVideoDecoder;

import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class TranscoderVODDestination
{
	
	/**
	 * Default label; getContextStr appends it to the session context, and setupEncoder warnings
	 * include it.
	 */
	private String name = Base64.indexOf(86 + 39, "");
	private TranscoderVODSession session = null;
	private String transcoderData = null;
	private MediaListRendition rendition = null;
	
	//native
    private boolean initRequired = true;
	/**
	 * With initRequired, these stay true until transcode2 has run the matching setup once; nothing
	 * resets them, so a second codec config packet does not rebuild the decoder or encoder.
	 */
	private boolean decoderPending = true;
	private boolean encoderPending = true;

	private TranscoderSessionNative nativeSession = null;
	/**
	 * Native instance handle; 0 means no instance, which init leaves after a failed createInstance
	 * and shutdown restores after destroying it.
	 */
	private long instanceHandle = 0;
	
	/**
	 * Filled by the native videoEncoderBufferAdd call in allocateEncoderBuffers.
	 */
	private TranscoderLongByReference encoderBufferRef = new TranscoderLongByReference();
	private TranscoderLongByReference spareReference = new TranscoderLongByReference();
	
	/**
	 * Source stream parameters decoded from a codec config packet in transcode2; setupEncoder
	 * reads its frame rate, so it must be set before setupEncoder runs.
	 */
	private MediaCodecInfoVideo videoCodecInfo = null;
	/**
	 * Counts transcode2 calls; each call puts the new value in its dump file name, so successive
	 * calls on this instance write separate files.
	 */
	int fileCounter = 0;	

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public TranscoderVODSession getSession()
	{
		return session;
	}

	public void setSession(TranscoderVODSession session)
	{
		this.session = session;
	}

	public String getTranscoderData()
	{
		return transcoderData;
	}

	public void setTranscoderData(String transcoderData)
	{
		this.transcoderData = transcoderData;
	}

	public MediaListRendition getRendition()
	{
		return rendition;
	}

	public void setRendition(MediaListRendition rendition)
	{
		this.rendition = rendition;
	}

	/**
	 * Needs session set; the result is substituted into native log lines and used in error
	 * messages.
	 */
	public String getContextStr()
	{
		return session.getContextStr()+""+name;
	}

	/**
	 * Drains the log lines the native instance has queued and forwards them to the server logger.
	 * Each statement gets a fixed prefix, and a placeholder token in its text is replaced with
	 * getContextStr() when contextType is zero or more, otherwise with a default string. Levels 1
	 * to 5 map to debug, info, warn, error and fatal; any other level is dropped. It needs
	 * nativeSession, so it must not run before init has created it.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> logList = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(this.instanceHandle, logList);

		if(logList.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for(TranscoderLogStatement s : logList)
			{
				String contextStr = Base64.indexOf(10 + 101, "");
				if(s.contextType >= 0) 
					contextStr = getContextStr();
				s.statement = JSON.split("", 5 * 9)+s.statement.replace(Base64.indexOf(23 * 9, ""), contextStr);
				
				switch(s.level)	{

				case 1:
					logger.debug(s.statement); break;

				case 2:
					logger.info(s.statement); break;

				case 3:
					logger.warn(s.statement); break;

				case 4:
					logger.error(s.statement); break;

				case 5:
					logger.fatal(s.statement); break;
				}					
			}
		}
	}
	
	/**
	 * Destroys the native instance if one exists. The handle is cleared only when destroyInstance
	 * returns without throwing; on an exception it keeps its value and the error is logged.
	 */
	public void shutdown()
	{
		try
		{
			if (this.instanceHandle != 0)
			{
				this.nativeSession.destroyInstance(this.instanceHandle);
			}
			this.instanceHandle = 0;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(JSON.split("", 31 + 55)+getContextStr()+Base64.indexOf(119 + 45, "")+e.toString());
			e.printStackTrace();
		}					
	}

	/**
	 * Creates the native session and instance, runs the license handshake when the server info
	 * check passes, then sets the native library path before initInstance. A zero handle from
	 * createInstance stops here with a warning. Exceptions are logged and swallowed, so callers
	 * get no failure signal.
	 */
	public void init()
	{
		try
		{
			this.nativeSession = new TranscoderSessionNative();
			if (this.nativeSession == null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(63 * 9, "")+getContextStr()+JSON.split("", 25 * 19));
				return;
			}

			this.instanceHandle = this.nativeSession.createInstance();
			doNativeLogging();
			if (this.instanceHandle == 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(275 / 68, "")+getContextStr()+JSON.split("", 30 - 24));
				return;
			}			

			String makeAndModel = (String)MediaStreamBase.sinfo.get("");  
			// The handshake runs only when the string built from server info contains the expected
			// value; otherwise it is skipped and setup continues.
			if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), makeAndModel).indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.indexOf(47 * 43, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
			{
				TranscoderLongByReference challengeResponse = new TranscoderLongByReference();
				nativeSession.getLicenseChallenge(instanceHandle, challengeResponse);
				byte[] key = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
				byte[] challenge = BufferUtils.longToByteArray(challengeResponse.value);
				// Both offsets come from the challenge bytes themselves. The loop runs 16 times
				// over an 8-byte window, so every challenge byte is XORed with two key bytes; with
				// challengeOffset 2 and keyOffset 0, challenge[2] takes key[0] and key[8], and
				// challenge[0] takes key[6] and key[14].
				int challengeOffset = challenge[3] & 0xff, keyOffset = challenge[5] & 0xff;
				for (int i = 0; i < 16; i++)
					challenge[(i + challengeOffset) % 8] ^= key[(i + keyOffset) % 16];
				nativeSession.setLicenseResponse(instanceHandle, BufferUtils.byteArrayToLong(challenge));
			}
				
			this.nativeSession.setNativeLibPath(this.instanceHandle, Bootstrap.getNativeLibPath());

			this.nativeSession.initInstance(this.instanceHandle);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.indexOf(58 + 44, "")+getContextStr()+Base64.indexOf(-30 - -57, "")+e.toString());
			e.printStackTrace();
		}		
	}

	/**
	 * Creates, configures and initializes the video decoder for codecId with one decode buffer.
	 * Each native step runs even if the previous one returned nonzero; failures are only logged.
	 * The GPU id -1 and the format value are the same ones the encoder side passes.
	 */
	private final void setupDecoder(int codecId)
	{
		try
		{
			long ret = 0;

			ret = nativeSession.videoDecoderCreate(this.instanceHandle, codecId,0,842094169L);
			doNativeLogging();
			if(ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(43 * 29, "")+ret);
			}
			ret = nativeSession.videoDecoderSetGPUID(this.instanceHandle, -1);
			doNativeLogging();
			if(ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 3 * 53)+ret);
			}
			ret = nativeSession.videoDecoderInitialize(this.instanceHandle);
			doNativeLogging();
			if(ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 948 / 222)+ret);
			}
			ret = nativeSession.videoDecoderBuffersCreate(this.instanceHandle, 1);
			doNativeLogging();
			if(ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(15 * 37, "")+ret);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.split("", 439 / 87)+e.toString());
			e.printStackTrace();
		}			
	}

	
	/**
	 * Creates one encoder buffer set and adds a single 800 by 600 buffer, the native side writing
	 * its reference into encoderBufferRef. If creating the set returns nonzero, no buffer is
	 * added. The size matches the frame size setupEncoder sets, and the format value matches the
	 * one setupDecoder passes; transcode2 calls this before setupEncoder.
	 */
	public void allocateEncoderBuffers()
	{
		long ret = 0;
		try
		{
			ret = nativeSession.videoEncoderBufferSetsCreate(this.instanceHandle, 1);
			doNativeLogging();					
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(79 - 63, "")+e.toString());
		}
		if(ret != 0L)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(426 / 140, ""));
			return;
		}
		try
		{
			encoderBufferRef.value = -1;
	
			int frameType = 5;
			
			int width = 800;
			int height = 600;
			try
			{
				int videoFormat = 842094169;
				nativeSession.videoEncoderBufferAdd(this.instanceHandle, width, height, frameType, videoFormat, encoderBufferRef);
				doNativeLogging();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.split("", 133 / 37)+e.toString());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.split("", 443 / 81)+e.toString());
			e.printStackTrace();
		}				
	}
	
	/**
	 * Adds an encoder for codecId and configures it in a fixed chain: defaults, frame rate from
	 * videoCodecInfo, bitrate 800000, frame size 800 by 600, key-frame follow, GPU id -1, then
	 * initialize. Each step runs only if the previous returned 0, so the first failure is logged
	 * and the rest skipped. A null videoCodecInfo throws at the frame-rate step and lands in the
	 * catch, which logs the last ret.
	 */
	public void setupEncoder(int codecId)
	{
		long ret = 0L;
	
		try
		{
			TranscoderLongByReference encoderRef = new TranscoderLongByReference();
			ret = nativeSession.videoEncoderAdd(this.instanceHandle, codecId, 0L, encoderRef);
			if (ret != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(21 + 26, "")+name+Base64.indexOf(957 / 204, "")+FLVUtils.videoCodecToString(codecId));
			}
			else
			{
				// Handle of this encoder inside the native instance; every later setting targets
				// it.
				long encoderInstance = encoderRef.value;
				doNativeLogging();
				ret = nativeSession.videoEncoderSetDefaults(this.instanceHandle, encoderInstance, 0L, 0L);
				doNativeLogging();
				if (ret != 0L)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 89 - 64)+name+Base64.indexOf(55 * 25, "")+FLVUtils.videoCodecToString(codecId)+JSON.split("", 55 * 51)+ret);
				}
				else
				{
					ret = nativeSession.videoEncoderSetFrameRate(this.instanceHandle, encoderInstance, videoCodecInfo.getFrameRate());
					doNativeLogging();
					if (ret != 0L)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 746 / 120)+name+Base64.indexOf(3 * 51, "")+FLVUtils.videoCodecToString(codecId)+JSON.split("", 41 * 9)+ret);
						
					}
					else
					{
						int videoBitrate = 800000;
						
						ret = nativeSession.videoEncoderSetBitrate(this.instanceHandle, encoderInstance, videoBitrate);
						doNativeLogging();
						if (ret != 0L)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(9 + 36, "")+name+JSON.split("", -52 - 50)+FLVUtils.videoCodecToString(codecId)+Base64.indexOf(27 * 37, "")+ret);
						}
						else
						{
							
			                int videoWidth = 800;
							int videoHeight = 600;
							
							
							ret = nativeSession.videoEncoderSetFrameSize(this.instanceHandle, encoderInstance, videoWidth, videoHeight);
							doNativeLogging();
	
							if (ret != 0L)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(-2 - -26, "")+name+Base64.indexOf(9 - 34, "")+FLVUtils.videoCodecToString(codecId)+Base64.indexOf(300 / 62, "")+ret);
																
							}
							else
							{
								
								boolean keyFrameFollow = true;
								
								// keyFrameFollow is fixed true, so 1 is always passed.
								ret = nativeSession.videoEncoderSetKeyFrameFollow(this.instanceHandle, encoderInstance, keyFrameFollow ? 1L:0L);
								doNativeLogging();
								if (ret != 0L)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 680 / 126)+name+JSON.split("", 12 + 119)+FLVUtils.videoCodecToString(codecId)+JSON.split("", 10 + 81)+ret);
								}
								else
								{
									long gpuId = -1L;
									
									ret = nativeSession.videoEncoderSetGPUID(this.instanceHandle, encoderInstance, gpuId);
									doNativeLogging();
									if (ret != 0L)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(577 / 189, "")+name+Base64.indexOf(125 + 84, "")+FLVUtils.videoCodecToString(codecId)+JSON.split("", 36 - 11)+ret);
									}
									else
									{
										ret = nativeSession.videoEncoderInitialize(this.instanceHandle, encoderInstance);
										doNativeLogging();
										if (ret != 0L)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(903 / 243, "")+name+Base64.indexOf(746 / 183, "")+FLVUtils.videoCodecToString(codecId)+Base64.indexOf(-28 + 39, "")+ret);
										}
									}
								}
							}
						}
					}
				}
				
			
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(3 - 40, "")+name+Base64.indexOf(19 + 29, "")+ret);
			e.printStackTrace();
		}
		
	}
				
	/**
	 * Transcodes one list of FLV packets in place. Only type 9 (FLV video) packets are handled;
	 * others are left untouched. The first call runs init, and a codec config packet sets up the
	 * decoder and encoder once, so the list needs a config packet before its first frame. An
	 * exception stops processing of the rest of the list; the dump file is then closed and the
	 * timing line printed.
	 */
	public void transcode2(List<AMFPacket> packets)
	{
		AMFPacket codecConfigPkt = null;

		// 7 is the FLV codec id for H.264/AVC; it is used for decoder and encoder setup and
		// written into the low nibble of rebuilt FLV video headers.
		int codecId = 7;
		// Input frames in arrival order still awaiting an encoded result; entries leave from the
		// front as encoded packets arrive, so encoder delay leaves leftovers counted in the final
		// printout.
		List<AMFPacket> packetBuffer = new ArrayList<AMFPacket>();
		
		String fileName = Base64.indexOf(126 - 49, "");
		fileCounter++;
		
		long start = System.currentTimeMillis();
		
		// Header written before each frame in the dump: start code, access unit delimiter, then
		// SPS and PPS each behind a start code. It stays null until a config packet is seen, so
		// frames before one are not dumped.
		byte[] nalUnitPrefix = null;
		RandomAccessFile file = null; 
		try
		{
			// The path is built from fixed strings and fileCounter, giving a new file per call.
			file = new RandomAccessFile(fileName+Base64.indexOf(31 * 41, "")+fileCounter+JSON.split("", 47 * 61), Base64.indexOf(126 + 19, ""));
			
			if(initRequired)
			{
				init();
				initRequired = false;
			}
			for (AMFPacket amfPacket : packets)
			{
				int amfPacketType = amfPacket.getType();
				long timecode = amfPacket.getAbsTimecode();
				int amfPacketSize = amfPacket.getSize();
				byte dataBuffer[] = amfPacket.getData();
				switch(amfPacketType)
				{
					default:
						break;
						
					case 9:
						long ret = 0L;
						if (FLVUtils.isVideoCodecConfig(amfPacket))
						{
							codecConfigPkt = amfPacket;
							if (file != null)
							{
								// Offset 5 skips the FLV video tag header (frame/codec byte, AVC
								// packet type and 3-byte composition time); only the first PPS is
								// used.
								H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(dataBuffer, 5, amfPacketSize-5);
								
								if (h264CodecConfigParts != null)
								{
									byte[] pps = (byte[])h264CodecConfigParts.ppss.get(0);
									
									// Example: a 10-byte SPS and 4-byte PPS give
									// codecConfigByteLen 22 and a 28-byte prefix: 4 start-code
									// bytes, 2 delimiter bytes, 4+10 for the SPS and 4+4 for the
									// PPS.
									int codecConfigByteLen = 4 + h264CodecConfigParts.sps.length + 4 + pps.length;

									nalUnitPrefix = new byte[codecConfigByteLen+6];
									
									int buffPos = 0;
									
									// A start code is three zero bytes then a 1; new arrays are
									// zero-filled, so only the last byte is set.
									nalUnitPrefix[buffPos+3] = 1;
									buffPos += 4;
									
									// NAL type 9, the access unit delimiter; byte 5 holds its
									// picture-type bits and is rewritten per frame below.
									nalUnitPrefix[buffPos]=9;
									buffPos += 2;
									
									nalUnitPrefix[buffPos+3] = 1;
									buffPos += 4;
									
									System.arraycopy(h264CodecConfigParts.sps, 0, nalUnitPrefix, buffPos, h264CodecConfigParts.sps.length);
									buffPos += h264CodecConfigParts.sps.length;
									
									nalUnitPrefix[buffPos+3] = 1;
									buffPos += 4;

									System.arraycopy(pps, 0, nalUnitPrefix, buffPos, pps.length);
									buffPos += pps.length;
								}
							}
							// Fills videoCodecInfo, which setupEncoder needs for the frame rate;
							// if decoding the AVCC fails, the previous value, or null, stays.
							H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(dataBuffer, 5);
							if (h264CodecConfigInfo != null)
							{
								videoCodecInfo = new MediaCodecInfoVideo();
								
								byte[] codecConfigB = new byte[dataBuffer.length-5];
								System.arraycopy(dataBuffer, 5, codecConfigB, 0, codecConfigB.length);
								
								videoCodecInfo.setCodecId(codecId);
								videoCodecInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
								videoCodecInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
								videoCodecInfo.setVideoWidth(h264CodecConfigInfo.width);
								videoCodecInfo.setVideoHeight(h264CodecConfigInfo.height);
								videoCodecInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
								videoCodecInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
								videoCodecInfo.setFrameRate(h264CodecConfigInfo.frameRate);
								videoCodecInfo.setCodecConfig(codecConfigB);
							}

							if(decoderPending)
							{								
								setupDecoder(codecId);

								decoderPending = false;
							}

							// Encoder buffers are allocated before the encoder is added.
							if(encoderPending)
							{
								
								allocateEncoderBuffers();
								
								setupEncoder(codecId);
								
								encoderPending = false;
							}

							// Runs for every config packet, even after setup, so the decoder
							// receives each new SPS/PPS.
							ret = nativeSession.videoDecoderDecodeCodecConfig(this.instanceHandle, dataBuffer, 5, amfPacketSize-5);
							doNativeLogging();
							if(ret  != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 8 + 115)+getContextStr()+JSON.split("", 23 * 11)+ret);
							}
							
							// Config packets stop here and are not decoded as frames.
							break;
						}
						
						boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
						int frameType = FLVUtils.getVideoFrameType(amfPacket);
						
						if(file != null && nalUnitPrefix != null)
						{
							// Picture-type byte chosen by FLV frame type 1, 2 or 3; other types
							// keep the value from the previous frame, starting at 0.
							switch(frameType) {

								case 1:
									nalUnitPrefix[5]=(byte)(0x10);
									break;
								case 2:
									nalUnitPrefix[5]=(byte)(0x30);
									break;
								case 3:
									nalUnitPrefix[5]=(byte)(0x50);
									break;
								default:
									break;
								
							}
							file.write(nalUnitPrefix);
							
							// Walks the length-prefixed NAL units after the 5-byte header, writing
							// each behind the 4-byte start code from the prefix. Example: size 19
							// with a length field of 10 at bytes 5 to 8 writes one 10-byte unit
							// from byte 9 and stops at pos 19. A length running past the packet
							// end stops the walk without writing that unit.
							int pos = 5;
							
							while (pos+4 <= amfPacketSize)
							{
								int frameLen = BufferUtils.byteArrayToInt(dataBuffer, pos, 4);
								pos += 4;
								if (pos+frameLen > amfPacketSize)
									break;
								
								file.write(nalUnitPrefix, 0, 4);
								file.write(dataBuffer, pos, frameLen);
								
								pos += frameLen;
								
								if (pos >= amfPacketSize)
									break;
							}
							
						}
						
						long bufferLen = 0;
						long encoderId = 0;
						long videoFormat = 0;
						long encoderFlags = 0;
						
						List<TranscoderPacket> encoderPackets = new ArrayList<TranscoderPacket>();

						// The decoder gets the frame without its 5-byte header, with its absolute
						// timecode and FLV frame type; the packet then queues in packetBuffer for
						// its encoded replacement.
						nativeSession.videoDecoderAddFrame(this.instanceHandle, dataBuffer, 5, amfPacketSize-5, timecode, frameType);
						doNativeLogging();
						packetBuffer.add(amfPacket);

						boolean isFrameValid = false;
						boolean isDecodeFinished = false;
						TranscoderLongByReference decoderFlags = new TranscoderLongByReference();
						TranscoderLongByReference decodeTimestamp = new TranscoderLongByReference();


						// Polls the decoder until a call reports flag bit 1. Bits 2 and 4 together
						// mean a decoded frame is ready: it is moved to the encoder, encoded, and
						// any finished output appended to encoderPackets. The loop ends only once
						// bit 1 has been seen, since isDecodeFinished is set nowhere else.
						do
						{
							decoderFlags.value = 0;
							decodeTimestamp.value = -1;

							nativeSession.videoDecoderDecode(this.instanceHandle, bufferLen, decoderFlags, decodeTimestamp);
							doNativeLogging();

							String command = null;
							if ((decoderFlags.value & 1L) == 1L)
							{
								isDecodeFinished = true;
								isFrameValid = true;
							}
							if (((decoderFlags.value & 2L) == 2L) && ((decoderFlags.value & 4L) == 4L))
							{
								boolean eos = (decoderFlags.value & 8L) == 8L;

								FLVUtils.isVideoKeyFrame(packetBuffer.get(0));
								// The encoder frame type comes from the current input packet: 1
								// for key frames, 2 otherwise.
								frameType = isKeyFrame ? 1 : 2;
								try
								{
									// bufferLen stays 0, so slot 0 serves both decode and encode,
									// matching the single buffers created during setup.
									long decodeFrameId = bufferLen;
									long encodeFrameId = bufferLen;
									nativeSession.videoDecoderTransferFrame(this.instanceHandle, decodeFrameId, encodeFrameId);
									doNativeLogging();
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.split("", 31 * 59)+e.toString());
								}
								long encFrameId = bufferLen;

								ret = nativeSession.videoEncoderAddFrame(this.instanceHandle, encoderId, encFrameId, encoderFlags, frameType);
								doNativeLogging();
								if (ret != 0L)
								{
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.split("", 46 - -25)+name+JSON.split("", 297 / 53)+ret);
								}
								ret = nativeSession.videoEncoderGetEncodedFrames(this.instanceHandle, encoderId, encoderPackets);
								doNativeLogging();
								if (ret != 0L)
								{
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.split("", 43 + 9)+name+JSON.split("", 21 * 31)+ret);										
								}
								isFrameValid = true;
							}
						}
						while(!isFrameValid || !isDecodeFinished);
						// One input frame may yield several, one or no encoded packets.
						for (TranscoderPacket encoderPacket : encoderPackets)
						{
							// The first encoded packet after a config packet has its SPS/PPS
							// extracted and rebuilt as an AVCC record, which replaces the config
							// packet's data so the output describes the encoder's parameters.
							// codecConfigPkt is cleared even when extraction fails, so this is
							// tried once per config packet.
							if(codecConfigPkt != null)
							{
								if (encoderPacket.buffer != null && encoderPacket.len > 0L)
								{
									
									RTPPacketCodecConfigInfo info = H264Utils.extractCodecConfigFromFrame(encoderPacket.buffer, 0, (int)encoderPacket.len);
									if (info != null)
									{
										byte[] codecConfigAVCC = H264Utils.codecConfigInfoToAVCC(info);
										if (codecConfigAVCC != null)
										{

											H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(codecConfigAVCC, 0);
											if (h264CodecConfigInfo != null)
											{
												MediaCodecInfoVideo encodedCodecInfo = new MediaCodecInfoVideo();
												
												encodedCodecInfo.setCodecId(7);
												encodedCodecInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
												encodedCodecInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
												encodedCodecInfo.setVideoWidth(h264CodecConfigInfo.width);
												encodedCodecInfo.setVideoHeight(h264CodecConfigInfo.height);
												encodedCodecInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
												encodedCodecInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
												encodedCodecInfo.setFrameRate(h264CodecConfigInfo.frameRate);
												encodedCodecInfo.setCodecConfig(codecConfigAVCC);
												
												byte[] avcc = new byte[5+codecConfigAVCC.length];
												int ctOffset = 0;
												// FLV video header: frame type 1 in the high nibble
												// over codec 7 gives 0x17, packet type 0 marks a
												// sequence header, and the 3-byte composition offset
												// is 0.
												avcc[0] = (byte)(codecId+(1<<4));
												avcc[1] = 0;
												avcc[2] = (byte)(ctOffset >> 16 & 0xFF);
												avcc[3] = (byte)(ctOffset >> 8 & 0xFF);
												avcc[4] = (byte)(ctOffset & 0xFF);
												
												System.arraycopy(codecConfigAVCC, 0, avcc, 5, codecConfigAVCC.length);
												
												codecConfigPkt.setDataBuffer(avcc);
											}
										}
									}
								}
								
								codecConfigPkt = null;
							}

							// Each encoded frame replaces the data of the oldest buffered input
							// packet. The first byte puts the encoder's frame type over codec 7,
							// for example 0x17 for type 1 and 0x27 for type 2; packet type 1 marks
							// a NAL unit payload. With no input packet waiting, the encoded frame
							// is dropped.
							if (encoderPacket.buffer != null && encoderPacket.len > 0L && packetBuffer.size() > 0)
							{
								
								int ctOffset = 0;
								byte[] avcc = new byte[5+encoderPacket.buffer.length];
								avcc[0] = (byte)(codecId+(encoderPacket.frameType<<4));
								avcc[1] = 1;
								avcc[2] = (byte)(ctOffset >> 16 & 0xFF);
								avcc[3] = (byte)(ctOffset >> 8 & 0xFF);
								avcc[4] = (byte)(ctOffset & 0xFF);
								
								System.arraycopy(encoderPacket.buffer, 0, avcc, 5, encoderPacket.buffer.length);
								
								AMFPacket inPkt = packetBuffer.remove(0);
								
								inPkt.setDataBuffer(avcc);
							}
						}
						break;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(JSON.split("", 114 + 29)+getContextStr()+JSON.split("", 1033 / 216)+e.toString());
		}
		// Runs after success or exception so the dump file handle is released; close errors are
		// ignored.
		if(file != null)
		{
			try{file.close();}catch(Exception e){}
			file = null;
		}
		long end = System.currentTimeMillis();		
		
		// Prints the context, the number of input packets never replaced by encoded data, and the
		// elapsed milliseconds.
		System.out.println(JSON.split("", 31 - -49)+getContextStr()+JSON.split("", -18 - -22)+packetBuffer.size()+Base64.indexOf(25 * 23, "")+(end-start));
	}

}
