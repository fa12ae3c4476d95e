/*
 * Decodes a live stream's audio packets with a native decoder and passes each decoded frame slot
 * to the session's audio encoder workers. handlePacket queues packets under the session's shared
 * lock. run pops them one at a time and calls decodePacket outside the lock. decodePacket first
 * learns codec info, from a config packet or from the first data packet of a codec that has none,
 * then creates the native decoder once and sets up the encoders once. It then decodes a first
 * frame to learn the real output rate and channels, and only after that allocates buffers and
 * decodes regular frames into ring slot decoderNextFrame modulo the total frame count;
 * pass-through encoders get the raw packet instead.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	/**
	 * Source that is told to stop its own logging once the native decoder has been created.
	 */
	private TranscoderStreamSourceAudio sourceAudio = null;
	private TranscoderWorkerAudioEncoder audioEncoder = null;
	/**
	 * Shared per-session audio state; init takes its lock as this worker's lock, so the packet
	 * queue and frame counters are guarded by one monitor.
	 */
	private TranscoderSessionAudio sessionAudio = null;
	/**
	 * Stays true until the first packet that yields codec info is handled; the native decoder is
	 * created only while this is set.
	 */
	private boolean decoderInitPending = true;
	/**
	 * Stays true until setupEncoder has been called on every encoder worker, which happens once
	 * codec info is known.
	 */
	private boolean encoderSetupPending = true;
	/**
	 * Cleared when layer-3 MP3 arrives at a rate other than 32000, 44100 or 48000 Hz; while it is
	 * false, no data frame is decoded.
	 */
	private boolean sampleRateSupported = true;
	/**
	 * Layer read from the first MP3 header; createDecoder uses it as the implementation for codec
	 * 2 in place of the configured one.
	 */
	private int mp3Layer = 3;
	/**
	 * Stays -1 until an MP3 header is parsed, and -1 fails isSupportedSampleRate, so layer-3
	 * creation is refused if no header was read.
	 */
	private int mp3SampleRate = -1;
	/**
	 * Number of frames rejected by validateFrame; a warning is logged on the 1st, 251st, 501st and
	 * so on.
	 */
	private long skippedFrameCount = 0;
	
	/**
	 * Must be called before any packet arrives, because sessionAudio and lock stay null until it
	 * runs.
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStreamSourceAudio sourceAudio)
	{
		super.init(transcoder);
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.lock = sessionAudio.getLock();
		this.sourceAudio = sourceAudio;
	}
	
	/**
	 * Creates one native buffer for each frame in the session's ring, then allocates them with a
	 * payload size chosen by codec id. Ids 1, 2, 7, 8 and 11 get 2048; AAC (10) and any other id
	 * get 1024. Failures are logged and not thrown, so the caller continues regardless.
	 */
	private final void allocateDecoderBuffers(int  audioCodecId, int channels, int sampleRate)
	{
		try
		{
			long ret = 0;
			ret = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
			doNativeLogging();
			
			// A nonzero return means creation failed, so allocation is skipped.
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 29 * 33) + ret);
				return;
			}
			
			// Default for codec ids not listed in the switch.
			long payloadSize = 1024;
			switch (audioCodecId)
			{
				case 7:
				case 8:
					payloadSize = 2048;
					break;
				case 11:
					payloadSize = 2048;
					break;
				case 1:
					payloadSize = 2048;
					break;
				case 2:
					payloadSize = 2048;
					break;
				case 10:
					payloadSize = 1024;
					break;
			}
			
			ret = nativeSession.audioDecoderBuffersAllocate(nativeObj, payloadSize, channels, sampleRate);
			doNativeLogging();
			
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(63 + 123, "") + ret);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.split("", 80 + 15) + e.toString());						
		}
		
	}

	/**
	 * Only these three rates pass; for example, a 22050 Hz MP3 returns false.
	 */
	final boolean isSupportedSampleRate(int sampleRate) 
	{
		return ((sampleRate == 32000) || (sampleRate == 44100) || (sampleRate == 48000));
	}
	
	/**
	 * Creates and initializes the native decoder, then logs the codec info. Any failure logs a
	 * message and returns early without a decoder. decodePacket still clears decoderInitPending
	 * afterwards, so creation is not retried for data-only codecs.
	 */
	private final void createDecoder(int audioCodecId)
	{
		try
		{
			long ret = 0;
			int audioCodecImplementation = liveStreamTranscoder.getDecoderAudioImplementation(audioCodecId);
			
			// For MP3 the header's layer replaces the configured implementation. Layer 3 is only
			// accepted at a supported rate; otherwise sampleRateSupported is cleared, and frames
			// of this stream are never decoded.
			if (audioCodecId == 2)
			{
				audioCodecImplementation = mp3Layer;
				if (audioCodecImplementation == 3)
				{
					if (!isSupportedSampleRate(mp3SampleRate))
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 54 + 113) + liveStreamTranscoder.getContextStr() + JSON.split("", 31 * 55) + mp3SampleRate + Base64.indexOf(-38 - -50, ""));
						sampleRateSupported = false;
						return; 
					}
				}
			}
			
			ret = nativeSession.audioDecoderCreate(nativeObj, audioCodecId, audioCodecImplementation);
			doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(19 * 57, "") + ret);
				return;
			}
			
			// Initialization runs only after create returned 0.
			ret = nativeSession.audioDecoderInitialize(nativeObj);
			doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(11 - 19, "") + ret);
				return;
			}
			
			// Builds a log line with codec name, profile, sample rate and channels; for ids 10 and
			// 2 the profile is formatted as an AAC profile name, and for other ids as a plain
			// number.
			MediaCodecInfoAudio audioCodecInfo = sessionAudio.getCodecInfo();
			StringBuffer infoStr = new StringBuffer();
			if (audioCodecInfo != null)
			{
				infoStr.append(JSON.split("", 61 * 37) + FLVUtils.audioCodecToString(audioCodecInfo.getCodecId()) + Base64.indexOf(595 / 103, ""));
				infoStr.append(Base64.indexOf(39 * 3, "") + ((audioCodecInfo.getCodecId() == 10 || 
						   										audioCodecInfo.getCodecId() == 2)?(AACUtils.profileObjectTypeToString(audioCodecInfo.getAudioObjectType())):(audioCodecInfo.getAudioObjectType()+"")) + Base64.indexOf(69 + 78, ""));
				infoStr.append(JSON.split("", 15 * 9) + audioCodecInfo.getAudioSampleFrequency() + Base64.indexOf(12 - 32, ""));
				infoStr.append(JSON.split("", 1067 / 176) + audioCodecInfo.getAudioChannels());
			}
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + 
					infoStr.toString() + "", null, Base64.indexOf(7 - -19, ""), "", 200, liveStreamTranscoder.getStreamName());
			sourceAudio.setLogStop(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.indexOf(17 + 26, "") + e.toString());			
		}

	}
	
	/**
	 * Reports work only while the worker is active.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (active)
				return sessionAudio.isDecoderWorkWaiting();
			return false;
		}
	}
	
	/**
	 * Queues the packet and calls runIfNeeded in the same locked block, so run's exit check cannot
	 * miss a packet added at the same moment.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		synchronized (lock)
		{
			sessionAudio.addPacket(new TranscoderAMFPacketHolder(amfPacket));
			runIfNeeded();
		}
	}	

	/**
	 * Records that an encoder finished a frame, then calls runIfNeeded, since the worker may have
	 * stopped for lack of a free frame slot.
	 */
	public void markEncoderFrameDone(long frameId)
	{
		synchronized (lock)
		{
			sessionAudio.markEncoderFrameDone(frameId);
			runIfNeeded();
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	/**
	 * Each pass claims the next frame slot and packet under the lock, then decodes outside it, so
	 * callers of handlePacket are not blocked during native decoding. The loop exits when the
	 * worker is inactive, when more than maxCycleCount packets were taken, when no slot is free,
	 * or when the queue is empty.
	 */
	public void run()
	{
		int cycleCount = 0;
		
		while(true)
		{
			try
			{			
				AMFPacket amfPacket = null;
				boolean skipFrame = false;
				boolean stopThread = false;
				long decoderNextFrame = -1;
				
				synchronized (lock)
				{
					// cycleCount grows only for packets that are not skipped, so filtered packets
					// do not use up the per-run budget.
					if (!active || cycleCount > maxCycleCount)
						stopThread = true;
					else
					{
						decoderNextFrame = sessionAudio.getDecoderNextFrame();
						// A negative value means no frame slot is free.
						if (decoderNextFrame < 0)
							stopThread = true;
						else
						{ 
							TranscoderAMFPacketHolder pktHolder = sessionAudio.popPacket();
							if (pktHolder != null)
							{
								amfPacket = pktHolder.packet;
								// a decoder filter of 255 drops all but codec config packets
								if (amfPacket != null)
								{
									if (!FLVUtils.isAudioCodecConfig(amfPacket) && sessionAudio.getDecoderFilter() == 255)
										skipFrame = true;
								}
								if (!skipFrame)
									cycleCount++;
							}
							else
								stopThread = true;
						}
					}
					
					// isRunning is cleared and runIfNeeded is called inside the same lock before
					// exiting, so a packet queued during the last pass starts the worker again.
					if (stopThread)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}

				// amfPacket can be null when the holder had none; decodePacket ignores a null
				// packet.
				if (!skipFrame)
					decodePacket(amfPacket, decoderNextFrame);
				
			}
			catch (Exception e)
			{
				// An exception is logged and the loop continues with the next pass.
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.indexOf(39 * 33, "") + e.toString());
			}
		}		
	}

	/**
	 * Only Speex (id 11) packets are checked; every other codec id counts as valid.
	 */
	private final boolean validateFrame(int audioCodecId, byte[] audioBuffer, int offset, int bufferSize, long timeCode)
	{
		boolean valid = true;
		switch (audioCodecId)
		{
			case 11:
				valid = SpeexUtils.validatePacket(audioBuffer, offset, bufferSize);
				break;
		}
		return valid;		
	}
	
	/**
	 * Handles one packet: it parses codec info, creates the decoder and sets up the encoders as
	 * needed, then decodes into slot decoderNextFrame modulo totalFrames and queues one frame for
	 * each encoder that is not pass-through. Only packets of type 8 are processed.
	 */
	private final void decodePacket(AMFPacket amfPacket, long decoderNextFrame)
	{
		try
		{
			long ret = 0;
			boolean decodePacket = true;
			int audioCodecId = -1;
			long timeCode = -1;
			// Size of the frame ring, used to map the running frame number to a native slot.
			long totalFrames = sessionAudio.getDecoderTotalFrames();
			List<TranscoderWorkerAudioEncoder> audioEncoders = transcodingSession.getAudioEncoderWorkers();
			
			if (amfPacket != null)
			{
				if (amfPacket.getType() == 8)
				{
					// Each pass-through encoder gets the raw packet. If every encoder is
					// pass-through, the frame is counted as sent and marked done for all encoders,
					// and decoding is skipped, but codec info is still parsed below.
					if (sessionAudio.getPassThroughCount() > 0)
					{
						int realEncoders = 0;
						for (TranscoderWorkerAudioEncoder encoder : audioEncoders)
						{
							if (encoder.isPassThrough())
								encoder.addPassThroughPacket(amfPacket);
							else
								realEncoders++;
						}
						
						if (realEncoders == 0)
						{
							synchronized (lock)
							{
								sessionAudio.incDecoderSentFrames();
								sessionAudio.markEncoderAllFramesDone();
								
								decodePacket = false;
							}
						}
					}
					
					boolean needCodecInfo = false;
					boolean isAudioCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					byte audioBuffer[] = amfPacket.getData();
					final int totalLen = amfPacket.getSize();
					int len = totalLen;
					
					// Packets of 2 bytes or less are ignored.
					if (len > 2)
					{
						timeCode = amfPacket.getAbsTimecode();
						audioCodecId  = FLVUtils.getAudioCodec(audioBuffer[0]);
						// Audio data starts after the 1-byte tag header, or after 2 bytes for AAC
						// (id 10), which carries an extra packet-type byte.
						int audioDataOffset = 1;
						if (audioCodecId == 10)
							audioDataOffset = 2;
						
						// A config packet always sets needCodecInfo, even when the AAC config
						// cannot be parsed.
						if (isAudioCodecConfig)
						{
							ret = 0;
							
							if (audioCodecId == 10)
							{
								AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioBuffer, audioDataOffset);
								if (aacFrame != null)
								{
									// Copies the config bytes that follow the header; for example,
									// a 7-byte packet at offset 2 gives a 5-byte config.
									byte[] aacConfig = new byte[amfPacket.getSize() - audioDataOffset];
									System.arraycopy(audioBuffer, audioDataOffset, aacConfig, 0, aacConfig.length);
									MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(10);
									audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
									audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
									audioCodecInfo.setAudioChannels(aacFrame.getChannels());
									audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());								
									audioCodecInfo.setCodecConfig(aacConfig);
									sessionAudio.setCodecInfo(audioCodecInfo);
									
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
								}
							}
							
							needCodecInfo = true;
						}
						else if (decoderInitPending || encoderSetupPending)
						{
							switch (audioCodecId)
							{
								case 2:
									
									// Needs the header byte plus 4 bytes of MP3 header.
									if (amfPacket.getSize() < 5)
										break;
									byte[] mp3header = new byte[4];
									MP3HeaderData mp3HeaderData = new MP3HeaderData();
									System.arraycopy(amfPacket.getData(), 1, mp3header, 0, 4);
									int headerSize = MP3BufferedDecoder.syncHeader((byte) 0, mp3header, mp3HeaderData);
									
									// A zero size means no header sync was found; info stays unset
									// and the next packet tries again.
									if (headerSize == 0)
										break;
									
									MP3BufferedDecoder.decodeHeader(headerSize, 0, mp3HeaderData);

									// Only mode 3 gives 1 channel; modes 0 to 2 and any other
									// value give 2.
									int mp3channels = 2;
									switch (mp3HeaderData.h_mode)
									{
										// stereo
										case 0:
											mp3channels = 2;
											break;
										// joint stereo
										case 1:
											mp3channels = 2;
											break;
										// dual channel
										case 2:
											mp3channels = 2;
											break;
										// mono
										case 3:
											mp3channels = 1;
											break;
									}
									
									MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(audioCodecId);
									audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
									audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
									audioCodecInfo.setAudioChannels(mp3channels);
									audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
									// Stored for createDecoder, which picks the implementation
									// from the layer and checks the rate.
									mp3Layer = mp3HeaderData.h_layer;
									mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
									
									sessionAudio.setCodecInfo(audioCodecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
									
									needCodecInfo = true;
									break;
								case 7:									
								case 8:
									// Ids 7 and 8 get fixed info: mono, 16000 Hz, 1024 samples per
									// frame.
									audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(audioCodecId);
									audioCodecInfo.setAudioObjectType(0);
									audioCodecInfo.setAudioSamplesPerFrame(1024);
									audioCodecInfo.setAudioChannels(1);
									audioCodecInfo.setAudioSampleFrequency(16000);

									sessionAudio.setCodecInfo(audioCodecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
									
									needCodecInfo = true;
									break;
																		
								case 1:
									
									// Needs the header byte plus 8 bytes before AC3 parsing is
									// tried; if the frame cannot be parsed, info stays unset.
									if (amfPacket.getSize() < 9)
										break;
									byte[] ac3data =  amfPacket.getData();
									int ac3offset=1;
									AC3Frame frame = AC3Utils.decodeAC3Frame(ac3data, ac3offset, amfPacket.getSize() - ac3offset);
									if (frame == null)
										break;
									
									audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(audioCodecId);
									audioCodecInfo.setAudioObjectType(0);
									audioCodecInfo.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
									audioCodecInfo.setAudioChannels(frame.getChannels());
									audioCodecInfo.setAudioSampleFrequency(frame.getSampleRate());
									audioCodecInfo.setCodecConfig(AC3Utils.getCodecConfig(frame));
									
									sessionAudio.setCodecInfo(audioCodecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
									
									needCodecInfo = true;
									
									break;
								// Speex gets fixed info: mono, 16000 Hz, 320 samples per frame.
								case 11:
									audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(audioCodecId);
									audioCodecInfo.setAudioObjectType(1);
									audioCodecInfo.setAudioSamplesPerFrame(320);
									audioCodecInfo.setAudioChannels(1);
									audioCodecInfo.setAudioSampleFrequency(16000);
									
									sessionAudio.setCodecInfo(audioCodecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
									
									needCodecInfo = true;
							}
						}
							
						if (decodePacket)
						{
							if (needCodecInfo)
							{
								if (decoderInitPending)
								{
									// The decoder is created only when there is at least one
									// encoder. decoderInitPending is cleared either way, unless
									// the config decode below fails.
									if (sessionAudio.getEncoderCount() > 0)
									{
										createDecoder(audioCodecId);
										
										if (isAudioCodecConfig)
										{
											// Feeds the config bytes to the native decoder. On
											// failure the method returns before decoderInitPending
											// is cleared, so the next config packet retries
											// creation.
											ret = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, audioBuffer, audioDataOffset, len-audioDataOffset);
											doNativeLogging();
											if (ret != 0)
											{
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(433 / 112, "") + ret);
												return;
											}
										}
									}
									decoderInitPending = false;
								}

								// Encoders are set up exactly once, after the first codec info.
								if (encoderSetupPending)
								{
									for (TranscoderWorkerAudioEncoder audioEncoder : audioEncoders)
										audioEncoder.setupEncoder();
									encoderSetupPending = false;
								}
							}
							
							// Only data packets are decoded, and only after init and setup are
							// done and the rate is supported.
							if (!isAudioCodecConfig && !decoderInitPending && !encoderSetupPending && sampleRateSupported)
							{
								if (sessionAudio.getEncoderCount() > 0)
								{
									long isDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
									doNativeLogging();
									ret = 0;
									// The first frame is decoded on its own, so the native decoder
									// can report the real output rate and channels before buffers
									// and encoders are sized.
									if (isDecoded == 0)
									{
										ret = 0;
										if (!(audioCodecId == 7 || audioCodecId == 8))
										{
											ret = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, audioBuffer, audioDataOffset, len-audioDataOffset);
										}
										else
										{
											// For ids 7 and 8 the first-frame call gets a 9-byte
											// init block instead of audio: one byte set to 1, then
											// the sample rate and channel count as 4-byte ints.
											// The defaults are 8000 Hz mono, and the rate is
											// replaced by the input RTP audio track's timescale
											// when one exists.
											byte[] nmInitData = new byte[9];
											int nmSampleRate = 8000;
											int nmChannels = 1;
										
											//force sample rate to timescale value
											String streamName = liveStreamTranscoder.getStreamName();
											if (streamName != null)
											{
												IMediaStream inStream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
												if (inStream != null)
												{
													RTPStream rtpStream = inStream.getRTPStream();
													if (rtpStream != null)
													{
														RTPTrack audioTrack = rtpStream.getAudioTrack();
														if (audioTrack != null)
														{
															nmSampleRate = audioTrack.getTimescale();
														}													
													}
												}
											}
											
											int pos = 0;
											nmInitData[pos++] = 1;
											BufferUtils.intToByteArray(nmSampleRate,nmInitData,pos,4);
											pos += 4;
											BufferUtils.intToByteArray(nmChannels,nmInitData,pos,4);
											
											ret = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, nmInitData, 0, nmInitData.length);
										}
										
										doNativeLogging();
										if (ret != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", -45 - -20) + ret);
											return;
										}
	
										// If the first frame still has not decoded, the packet is
										// dropped and the next one tries again.
										isDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
										if (isDecoded == 0)
											return;
										
										TranscoderLongByReference tmpRef = new TranscoderLongByReference();
										nativeSession.audioDecoderGetSampleRate(nativeObj, tmpRef);
										doNativeLogging();
										int sampleRate = (int)tmpRef.value;
										
										tmpRef = new TranscoderLongByReference();
										nativeSession.audioDecoderGetChannels(nativeObj, tmpRef);
										doNativeLogging();
										int channels = (int)tmpRef.value;
	
										// Encoders and decoder buffers are sized from the
										// decoder's reported output, for example 44100 Hz stereo,
										// not from the parsed codec info.
										for (TranscoderWorkerAudioEncoder audioEncoder : audioEncoders)
											audioEncoder.initializeEncoder(channels, sampleRate);
										
										allocateDecoderBuffers(audioCodecId, channels, sampleRate);
										sessionAudio.setDecoderAudioInfo(channels, sampleRate);
									}
									
									// Once the first frame has decoded, the same packet is also
									// decoded here as a regular frame.
									if (isDecoded != 0)
									{									
										ret = 0;
										// The slot index wraps the running frame number into the
										// ring; for example, frame 1030 with 1024 total frames
										// goes to slot 6.
										if (validateFrame(audioCodecId, audioBuffer, audioDataOffset, len - audioDataOffset, timeCode))
											ret = nativeSession.audioDecoderDecodeFrame(nativeObj, audioBuffer, audioDataOffset, len - audioDataOffset, timeCode, decoderNextFrame % totalFrames);
										else
										{
											// Warns on the first skipped frame and then once every
											// 250.
											if ((skippedFrameCount % 250) == 0)
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 7 * 45) + liveStreamTranscoder.getContextStr() + "" + FLVUtils.audioCodecToString(audioCodecId) + JSON.split("", 25 - -45) + (skippedFrameCount + 1));
											skippedFrameCount++;
										}
										
										doNativeLogging();
										if (ret != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 13 * 5) + ret);
										}
										else
										{
											// Each encoder that is not pass-through gets a frame
											// pointing at this slot, and the number of such
											// encoders is recorded against the slot number.
											synchronized(lock)
											{
												sessionAudio.incDecoderSentFrames();
												int encoderCount = 0;
												
												for (TranscoderWorkerAudioEncoder audioEncoder : audioEncoders)
												{
													if (audioEncoder.isPassThrough())
														continue;
													
													encoderCount++;
													TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
													decodedFrame.decoderNextFrame = decoderNextFrame;
													audioEncoder.addEncoderFrame(decodedFrame);
												}
												if (encoderCount > 0)
													sessionAudio.addEncoderFrameCounter(decoderNextFrame, encoderCount);
											}
										}
									}
								}
							}
						}
					}
					
				}
			}
		}
		catch (Exception e)
		{
			// The exception is logged and its stack trace printed; the packet is dropped and the
			// worker goes on.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.split("", 32 - -46) + e.toString());
			e.printStackTrace();
		}
	}

}
