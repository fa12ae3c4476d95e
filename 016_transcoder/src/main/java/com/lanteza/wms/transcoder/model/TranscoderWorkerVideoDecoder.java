/*
 * Decodes one transcoding session's incoming video packets in native code and hands the decoded
 * frames to the video scaler worker. handlePacket queues each packet in the shared session state
 * and wakes the worker. run pops packets under the session lock, drops those the filter or
 * key-frame wait rules reject, and passes the rest to decodePacket. The first codec-config packet
 * creates the native decoder and its buffers, and sets up every video encoder worker, and frames
 * before it are not decoded. Each frame is recorded by timecode in pendingFrames so that decoder
 * output, matched by timecode, can be sent on to the scaler.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Worker that shares the session video lock and the native session handle from
 * TranscoderWorkerBase; native failures are logged and processing continues rather than stopping
 * the worker.
 */
public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	
	private TranscoderStreamSourceVideo streamSourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	/**
	 * Stays true until the first codec-config packet arrives while encoders exist; later config
	 * packets are only fed to the existing decoder and do not recreate it.
	 */
	private boolean decoderInitPending = true;
	/**
	 * Cleared after the first codec-config packet, so encoders are set up once with that packet's
	 * display size and frame rate.
	 */
	private boolean encoderSetupPending = true;
	/**
	 * Frames sent to the decoder but not yet returned, keyed by timecode (base plus offset); a
	 * second frame with the same timecode replaces the first entry.
	 */
	private TreeMap<Long, TranscoderDecodedFrame> pendingFrames = new TreeMap<Long, TranscoderDecodedFrame>();
	/**
	 * Default only; init replaces it with the session setting, and a value of zero or less turns
	 * off the purge in decodePacket.
	 */
	private int pendingFrameMax = 150;
	/**
	 * Full copy of the last codec-config body, header bytes included, replayed into the decoder
	 * after a purge.
	 */
	private byte[] codecConfigData = null;
	
	/**
	 * Must run before any other method: it takes the session's video lock as this worker's lock
	 * and caches the session objects the other methods use.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSourceVideo)
	{
		super.init(liveStreamTranscoder);
		
		pendingFrameMax = transcodingSession.getDecoderVideoPendingFrameMax();
		sessionVideo = transcodingSession.getSessionVideo();
		// Sharing the session video lock means queue changes here and in the session are
		// serialized with the other video workers.
		lock = sessionVideo.getLock();
		this.streamSourceVideo = streamSourceVideo;
		videoScalerWorker = transcodingSession.getVideoScalerWorker();
	}
	
	/**
	 * Creates the native encoder buffer sets, then adds one buffer per configured output frame
	 * size scaled from the source size, storing each returned buffer index on its size holder.
	 */
	public void allocateEncoderBuffers(long sourceWidth, long sourceHeight)
	{
		long retc = 0;

		try
		{
			// If the buffer sets cannot be created, no per-size buffers are added and every holder
			// keeps its earlier frame index.
			retc = nativeSession.videoEncoderBufferSetsCreate(nativeObj, sessionVideo.getEncoderTotalFrames());
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.split("", 27 * 11) + e.toString());
		}
		
		if (retc != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 245 / 64) + sessionVideo.getEncoderTotalFrames());
			return;
		}

		try
		{
			for (TranscoderVideoFrameSizeHolder frameSizeHolder : sessionVideo.getEncoderFrameSizes())
			{
				frameSizeHolder.calculateActualSize(sourceWidth, sourceHeight);
				
				TranscoderLongByReference frameIndexBR = new TranscoderLongByReference();
				// Preset to -1 so that a native call that throws or leaves the index unset lands
				// in the warning branch below.
				frameIndexBR.value = -1L;
				
				TranscoderVideoFrameSize videoFrameSize = frameSizeHolder.getVideoFrameSize();
	
				try
				{
					retc = nativeSession.videoEncoderBufferAdd(nativeObj, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight(), videoFrameSize.getFitMode(), videoFrameSize.getFourcc(), frameIndexBR);
					doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(369 / 59, "") + frameSizeHolder.toString() + JSON.split("", 48 + 8) + e.toString());
				}
	
				// A holder gets its index only when the call returned 0 and a non-negative index;
				// otherwise it is left unchanged and the loop goes on to the next size.
				if (retc != 0 || frameIndexBR.value < 0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 1101 / 236) + frameSizeHolder.toString() + Base64.indexOf(-58 - 33, ""));
				else
					frameSizeHolder.setFrameIndex(frameIndexBR.value);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(827 / 184, "") + e.toString());
		}
	}
		
	/**
	 * Creates, configures and initializes the native decoder in order: create, set GPU id, apply
	 * parameters, optionally log debug values, then initialize; a failing step only logs a
	 * warning, so later steps still run.
	 */
	private final void createDecoder(int videoCodec, boolean decoderInit)
	{
		try
		{
			// create the decoder
			long retc = 0;
			// The decoder implementation is chosen per codec by liveStreamTranscoder, and the
			// source fourcc is passed with it.
			retc = nativeSession.videoDecoderCreate(nativeObj, videoCodec, liveStreamTranscoder.getDecoderVideoImplementation(videoCodec), streamSourceVideo.getFourcc());
			doNativeLogging();
			if (retc != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(-56 - 48, "") + retc);
			
			retc = nativeSession.videoDecoderSetGPUID(nativeObj, streamSourceVideo.getGPUID());
			doNativeLogging();
			if (retc != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 46 + 54) + retc);
	
			// set decoder parameters
			Map<String,String> encodingParameters = streamSourceVideo.getEncodingParameters();
			// Parameters are applied only when the source has some and at least one resolves to a
			// native value; the implementation index passed is always 0.
			if (encodingParameters != null && encodingParameters.size() > 0)
			{
				List<TranscoderNativeParameterValue> nativeParameters = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(encodingParameters, 0 /*encoderImplementation*/);
				if (nativeParameters != null && nativeParameters.size() > 0)
				{
					TranscoderNativeParameterValue parameters[] = (TranscoderNativeParameterValue[]) nativeParameters.toArray(new TranscoderNativeParameterValue[nativeParameters.size()]);
					
					retc = nativeSession.videoDecoderSetParameterValues(nativeObj, parameters);
					doNativeLogging();
					if (retc != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 61 * 55) + retc);
				}
			}
	
			// debug show the decoder parameter values
			if (decoderInit && streamSourceVideo.isLogDecodingParameters())
			{
				// Debug listing runs only on the first creation (decoderInit) and when the source
				// asks for it, reading back the current native values.
				List<TranscoderNativeParameterValue> nativeParameters = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0 /*decoderImplementation*/, true /*forDebugOnly*/);
				if (nativeParameters != null && nativeParameters.size() > 0)
				{
					TranscoderNativeParameterValue parameters[] = (TranscoderNativeParameterValue[]) nativeParameters.toArray(new TranscoderNativeParameterValue[nativeParameters.size()]);
	
					retc = nativeSession.videoDecoderGetParameterValues(nativeObj, parameters);
					doNativeLogging();
					if (retc != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(-6 - -45, "") + retc);
					else
					{
						WMSLogger parameterLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						parameterLogger.info(Base64.indexOf(235 / 56, ""));
						
						int curIndex;
						for (curIndex = 0; curIndex < parameters.length; curIndex++)
						{
							// The values are cast to TranscoderNativeParameterHolder for their
							// type, description, group and name strings.
							TranscoderNativeParameterHolder parameter = (TranscoderNativeParameterHolder) parameters[curIndex];
							parameterLogger.info(Base64.indexOf(25 * 61, "") + parameter.dataTypeToString() + JSON.split("", 26 + 40) + parameter.getDescription());
							parameterLogger.info(parameter.getGroupName() + "" + parameter.getVariableName() + Base64.indexOf(80 - 12, "") + parameter.valueToString());
						}
					}
				}
			}
	
			// initialize the decoder
			retc = nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();
			if (retc != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(252 / 46, "") + retc);
	
			// log codec configuration info
			if (decoderInit)
			{
	
				// Codec info comes from the session, which decodePacket sets from the config
				// packet before calling here; when it is null the log line carries an empty body.
				MediaCodecInfoVideo decoderCodecInfo = sessionVideo.getCodecInfo();
				
				StringBuffer sb = new StringBuffer();
				if (decoderCodecInfo != null)
				{
					sb.append(Base64.indexOf(391 / 72, "") + FLVUtils.videoCodecToString(decoderCodecInfo.getCodecId()) + Base64.indexOf(51 + 33, ""));
					// Profile and level are turned into names only for codec id 7, handled with
					// H264Utils; other codecs log the raw numbers.
					sb.append(
						Base64.indexOf(71 + 17, "") + (decoderCodecInfo.getCodecId() == 7 ? H264Utils.profileIDCToString(decoderCodecInfo.getVideoProfile()) : decoderCodecInfo.getVideoProfile() + "") + Base64.indexOf(19 * 53, "")
					);
					sb.append(
						JSON.split("", 37 * 53) + (decoderCodecInfo.getCodecId() == 7 ? H264Utils.levelIDCToString(decoderCodecInfo.getVideoLevel()) : decoderCodecInfo.getVideoLevel() + "") + JSON.split("", -52 - -32)
					);
					sb.append(
						Base64.indexOf(51 * 55, "") + decoderCodecInfo.getVideoWidth() + "" + decoderCodecInfo.getVideoHeight() + JSON.split("", 7 * 53)
					);
					sb.append(
						Base64.indexOf(95 + 72, "") + decoderCodecInfo.getDisplayWidth() + "" + decoderCodecInfo.getDisplayHeight() + Base64.indexOf(40 - 22, "")
					);
					sb.append(
						JSON.split("", 7 * 15) + decoderCodecInfo.getFrameRate()
					);
				}
				WMSLogger codecLogger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
				codecLogger.info(
					"" + sb.toString() + "", null, Base64.indexOf(54 - 31, ""),
					"", 200, liveStreamTranscoder.getStreamName()
				);
				
				// Set after the one-time codec log, and only when decoderInit is true.
				this.streamSourceVideo.setLogStop(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.split("", 978 / 153) + e.toString());
		}
	}
	
	/**
	 * Allocates decoder buffers sized by the session's decoder frame total, the same total
	 * decodePacket uses as the modulus for the buffer slot.
	 */
	private final void createDecoderBuffers()
	{
		try
		{
			// create the decoder buffers
			long retc = 0;
			retc = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
			doNativeLogging();
			if (retc != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(54 - 15, "") + retc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.split("", 39 * 41) + e.toString());
		}
	}
	
	/**
	 * Reports no work when the worker is inactive, otherwise defers to the session's decoder queue
	 * state, all under the shared lock.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;
			
			return sessionVideo.isDecoderWorkWaiting();
		}
	}
	
	/**
	 * Queues the packet and triggers the worker under the same lock, so run sees the packet when
	 * it next pops.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket inFrame)
	{
		synchronized (lock)
		{
			// add the frame to the buffer
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(inFrame));
	
			// run the decoder worker if needed
			runIfNeeded();
		}
	}
	
	/**
	 * Advances the session's decoder frame counter and triggers a run, since run stops whenever
	 * getDecoderNextFrame is negative.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	/**
	 * Worker loop: each pass picks the next decoder slot and packet under the lock, then decodes
	 * outside the lock; it returns when inactive, after more than maxCycleCount processed frames,
	 * when no slot is free, or when the queue is empty.
	 */
	@Override
	public void run()
	{
		TranscoderAMFPacketHolder packetHolder = null;
		AMFPacket inFrame = null;
		boolean processFrame = true;
		long currentFrame = -1;
		int executionCount = 0;
		
		// Exceptions in one pass are logged and the loop continues with the next pass.
		while (true)
		{
			try
			{
				processFrame = true;
	
				synchronized (lock)
				{
					// Clearing isRunning before runIfNeeded lets a new run be scheduled for work
					// that is still queued.
					if (!active || executionCount > maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
	
					// A negative value means no decoder slot is available yet, so the worker stops
					// until incDecoderCurrentFrame triggers it again.
					currentFrame = sessionVideo.getDecoderNextFrame();
					if (currentFrame < 0)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}

					inFrame = null;
					// While a packet is still in process no new packet is popped and inFrame stays
					// null, so decodePacket only drains further output from the decoder.
					if (!sessionVideo.isPacketInProcess())
					{
						packetHolder = sessionVideo.popPacket();
						if (packetHolder == null)
						{
							isRunning = false;
							runIfNeeded();
							return;
						}
							
						// Codec-config packets always pass the filters below, so the decoder can
						// still be configured while frames are being dropped.
						inFrame = packetHolder.packet;
			
						boolean isCodecConfig = false;
						boolean isKeyFrame = false;
						if (inFrame != null)
						{
							isCodecConfig = FLVUtils.isVideoCodecConfig(inFrame);
							if (!isCodecConfig)
							{
								isKeyFrame = FLVUtils.isVideoKeyFrame(inFrame);
								boolean isLastKeyFrame = sessionVideo.isLastDecodeKeyFrame();
								int videoFilter = sessionVideo.getDecoderFilter();
	
								// Filter 255 drops every non-config frame; filter 1 keeps key
								// frames plus one frame after each, e.g. key K passes and sets
								// last-key true, P1 passes and clears it, P2 is dropped.
								if (videoFilter == 255 || (videoFilter == 1 && !isKeyFrame && !isLastKeyFrame))
								{
									processFrame = false;
								}
								else if (sessionVideo.isWaitForKeyFrame())
								{
									// While waiting for a key frame, non-key frames are dropped
									// and the first key frame ends the wait.
									if (isKeyFrame)
										sessionVideo.setWaitForKeyFrame(false);
									else
										processFrame = false;
								}
							}
						}
					}
					
					// Only frames that go on to decoding count toward maxCycleCount; a dropped
					// packet is discarded without being decoded.
					if (processFrame)
						executionCount++;
				}
	
				if (processFrame)
					decodePacket(inFrame, currentFrame);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.split("", 83 + 8) + e.toString());
			}
		}
	}
	
	/**
	 * Frame rate from the RTP video track's info string; returns 0.0 when there is no stream, RTP
	 * stream, video track or value, or when the value does not parse.
	 */
	private final double getStreamFrameRate()
	{
		double streamFrameRate = 0.0;
		
		IMediaStream stream = liveStreamTranscoder.getStream();
		if (stream != null)
		{
			RTPStream rtpStream = stream.getRTPStream();
			if (rtpStream != null)
			{
				RTPTrack rtpVideoTrack = rtpStream.getVideoTrack();
				if (rtpVideoTrack != null)
				{
					// A parse failure is swallowed, leaving 0.0 for the caller's fallbacks.
					String frameRateStr = rtpVideoTrack.getTrackInfo(JSON.split("", -2 - -28));
					if (frameRateStr != null)
					{
						try
						{
							streamFrameRate = Double.parseDouble(frameRateStr);
						}
						catch(Exception e) {}
					}
				}
			}
		}
		return streamFrameRate;
	}
	
	/**
	 * Sends one packet (or none, when inFrame is null) to the native decoder and then polls the
	 * decoder for output; the first five body bytes are the FLV video header, so native calls get
	 * the payload from offset 5.
	 */
	private final void decodePacket(AMFPacket
	inFrame, long currentFrame)
	{
		try
		{
			long retc = 0;
			
			// get the total number of frames
			long totalFrames = sessionVideo.getDecoderTotalFrames();
	
			if (inFrame != null)
			{
				// Only packets of type 9 are handled; any other type returns before polling the
				// decoder.
				if (inFrame.getType() != 9)
					return;
				
				boolean decodeFrame = true;
	
				// With pass-through outputs, each pass-through encoder gets the raw packet, config
				// packets included; when no encoder transcodes, the frame counts as sent and is
				// not decoded.
				if (sessionVideo.getPassThroughCount() > 0)
				{
					List<TranscoderWorkerVideoEncoder> videoEncoderWorkerList = this.transcodingSession.getVideoEncoderWorkers();
					Iterator<TranscoderWorkerVideoEncoder> videoEncoderWorkerIter = videoEncoderWorkerList.iterator();
					int checkTranscode = 0;
					while (videoEncoderWorkerIter.hasNext())
					{
						TranscoderWorkerVideoEncoder videoEncoderWorker = videoEncoderWorkerIter.next();
						if (videoEncoderWorker.isPassThrough())
						{
							videoEncoderWorker.addPassThroughPacket(inFrame);
						} else {
							checkTranscode++;
						}
					}
	
					if (checkTranscode == 0)
					{
						sessionVideo.incDecoderSentFrames();
						sessionVideo.markEncoderAllFramesDone();
						decodeFrame = false;
					}
				}
				
				boolean isCodecConfig = FLVUtils.isVideoCodecConfig(inFrame);
				boolean isKeyFrame = FLVUtils.isVideoKeyFrame(inFrame);
				
				// Config packets leave the last-key-frame flag untouched, so filter 1 in run sees
				// only real frames.
				if(!isCodecConfig)
					sessionVideo.setLastDecodeKeyFrame(isKeyFrame);
				
				byte[] bodyBytes = inFrame.getData();
				int bodySize = inFrame.getSize();
				// A body of five bytes or fewer has no payload after the header and is skipped
				// without polling the decoder.
				if (bodySize <= 5)
					return;
					
				// The composition offset from the header is added to the packet time, and the
				// result is the key used to match decoder output back to pendingFrames.
				long baseTimecode = inFrame.getAbsTimecode();
				long frameTimecodeOffset = FLVUtils.getVideoTimecodeOffset(inFrame);
				long frameType = FLVUtils.getFrameType(bodyBytes[0]);
				int codecId = FLVUtils.getVideoCodec(bodyBytes[0]);
				long currentTimecode = baseTimecode + frameTimecodeOffset;
	
				TranscoderDecodedFrame decodedFrame = null;
	
				if (isCodecConfig)
				{
					long sourceWidth = 0;
	
					int sourceDisplayWidth = 0;
					int sourceDisplayHeight = 0;
					double sourceFrameRate = 0.0;
	
					Object decoderConfigInfo = null;
					// Parses the config for codec ids 7, 10 and 11; any other id leaves display
					// size and frame rate at 0, so encoder buffers are not allocated and encoders
					// get zero sizes.
					switch(codecId)
					{
						case 7:
							H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(bodyBytes, 5);
							if (h264CodecConfigInfo != null)
							{
								decoderConfigInfo = h264CodecConfigInfo;
								sessionVideo.setDecoderConfigInfo(decoderConfigInfo);
	
								MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
								// The stored codec config excludes the five header bytes; the
								// session codec info is set and the transcoder notified only when
								// parsing succeeds.
								byte[] codecConfig = new byte[bodyBytes.length - 5];
								System.arraycopy(bodyBytes, 5, codecConfig, 0, codecConfig.length);
	
								videoCodecInfo.setCodecId(codecId);
								videoCodecInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
								videoCodecInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
								videoCodecInfo.setVideoWidth(h264CodecConfigInfo.width);
								videoCodecInfo.setVideoHeight(h264CodecConfigInfo.height);
								videoCodecInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
								videoCodecInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
								videoCodecInfo.setFrameRate(h264CodecConfigInfo.frameRate);
								videoCodecInfo.setCodecConfig(codecConfig);
	
								sourceDisplayWidth = h264CodecConfigInfo.displayWidth;
								sourceDisplayHeight = h264CodecConfigInfo.displayHeight;
								sourceFrameRate = h264CodecConfigInfo.frameRate;
								
								sessionVideo.setCodecInfo(videoCodecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
							}
							break;
						case 10:
							MPEG4CodecConfigInfo mpeg4CodecConfigInfo = MPEG4Utils.decodeConfigBytes(bodyBytes, 5, bodyBytes.length - 5);
							if (mpeg4CodecConfigInfo != null)
							{
								decoderConfigInfo = mpeg4CodecConfigInfo;
								sessionVideo.setDecoderConfigInfo(decoderConfigInfo);
	
								MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
								byte[] codecConfig = new byte[bodyBytes.length - 5];
								System.arraycopy(bodyBytes, 5, codecConfig, 0, codecConfig.length);
	
								videoCodecInfo.setCodecId(codecId);
								videoCodecInfo.setVideoLevel(mpeg4CodecConfigInfo.level);
								videoCodecInfo.setVideoProfile(mpeg4CodecConfigInfo.profile);
								videoCodecInfo.setVideoWidth(mpeg4CodecConfigInfo.frameWidth);
								videoCodecInfo.setVideoHeight(mpeg4CodecConfigInfo.frameHeight);
								videoCodecInfo.setDisplayWidth(mpeg4CodecConfigInfo.displayWidth);
								videoCodecInfo.setDisplayHeight(mpeg4CodecConfigInfo.displayHeight);
								videoCodecInfo.setFrameRate(mpeg4CodecConfigInfo.frameRate);
								videoCodecInfo.setCodecConfig(codecConfig);
	
								sourceDisplayWidth = mpeg4CodecConfigInfo.displayWidth;
								sourceDisplayHeight = mpeg4CodecConfigInfo.displayHeight;
								sourceFrameRate = mpeg4CodecConfigInfo.frameRate;
								
								sessionVideo.setCodecInfo(videoCodecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
							}
							break;
						case 11:
							MPEG2CodecConfigInfo mpeg2CodecConfigInfo = MPEG2Utils.decodeConfigBytes(bodyBytes, 5, bodyBytes.length - 5);
							if (mpeg2CodecConfigInfo != null)
							{
								decoderConfigInfo = mpeg2CodecConfigInfo;
								sessionVideo.setDecoderConfigInfo(decoderConfigInfo);
	
								MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
								byte[] codecConfig = new byte[bodyBytes.length - 5];
								System.arraycopy(bodyBytes, 5, codecConfig, 0, codecConfig.length);
	
								videoCodecInfo.setCodecId(codecId);
								videoCodecInfo.setVideoLevel(mpeg2CodecConfigInfo.level);
								videoCodecInfo.setVideoProfile(mpeg2CodecConfigInfo.profile);
								videoCodecInfo.setVideoWidth(mpeg2CodecConfigInfo.frameWidth);
								videoCodecInfo.setVideoHeight(mpeg2CodecConfigInfo.frameHeight);
								videoCodecInfo.setDisplayWidth(mpeg2CodecConfigInfo.displayWidth);
								videoCodecInfo.setDisplayHeight(mpeg2CodecConfigInfo.displayHeight);
								videoCodecInfo.setFrameRate(mpeg2CodecConfigInfo.frameRate);
								videoCodecInfo.setCodecConfig(codecConfig);
	
								sourceDisplayWidth = mpeg2CodecConfigInfo.displayWidth;
								sourceDisplayHeight = mpeg2CodecConfigInfo.displayHeight;
								sourceFrameRate = mpeg2CodecConfigInfo.frameRate;
								
								sessionVideo.setCodecInfo(videoCodecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
							}
							break;
						default:
							break;
					}
					
					// Frame-rate fallback order: value from the config, then the RTP track, then
					// the transcoder's configured source frame rate, logged as a warning.
					if (sourceFrameRate <= 0.0)
					{
						double streamFrameRate = getStreamFrameRate();
						if (streamFrameRate > 0.0)
						{
							sourceFrameRate = streamFrameRate;
						}
					}
					
					if (sourceFrameRate <= 0.0)
					{
						sourceFrameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(1371 / 215, "")+liveStreamTranscoder.getContextStr()+JSON.split("", 876 / 234)+sourceFrameRate);
					}
					
					double sourceStreamMaxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
					// A positive maximum caps the rate by replacing it with the configured source
					// rate, e.g. config 120, maximum 60, source rate 30 gives 30.
					if(sourceStreamMaxFrameRate > 0.0)
					{
						if(sourceFrameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
						{
							sourceFrameRate = liveStreamTranscoder.getSourceStreamFrameRate();
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(61 - 60, "")+liveStreamTranscoder.getContextStr()+JSON.split("", 87 + 105)+sourceStreamMaxFrameRate+Base64.indexOf(-1 - 53, "")+sourceFrameRate);
						}
					}
	
					// Kept so a purge can re-feed the same config to a recreated decoder.
					if (bodyBytes != null && bodyBytes.length > 5)
					{
						codecConfigData = new byte[bodyBytes.length];
						System.arraycopy(bodyBytes, 0, codecConfigData, 0, codecConfigData.length);
					}
	
					// The decoder is created only when the session has encoders; otherwise config
					// packets only drive encoder setup.
					if (sessionVideo.getEncoderCount() > 0)
					{
						// Decoder buffers must exist before encoder buffers are allocated, and
						// encoder buffers need a known display size.
						if (decoderInitPending)
						{
							// create and initialize decoder
							createDecoder(codecId, true /*decoderInit*/);
	
							// create the decoder buffers
							createDecoderBuffers();
							
							if (sourceDisplayWidth > 0 && sourceDisplayHeight > 0)
								allocateEncoderBuffers(sourceDisplayWidth, sourceDisplayHeight);
	
							decoderInitPending = false;
						}
	
						// process codec config
						retc = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, bodyBytes, 5L, bodySize-5);
						doNativeLogging();
						// A failed config decode returns before encoder setup, so
						// encoderSetupPending stays true and frames keep being skipped until a
						// config succeeds.
						if (retc != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 73 + 95) + retc);
							return;
						}
					}
	
					// Every encoder worker, pass-through or not, gets the source size and rate and
					// is set up here.
					if (encoderSetupPending)
					{
						List<TranscoderWorkerVideoEncoder> videoEncoderWorkerList = this.transcodingSession.getVideoEncoderWorkers();
						Iterator<TranscoderWorkerVideoEncoder> videoEncoderWorkerIter = videoEncoderWorkerList.iterator();
						
						while (videoEncoderWorkerIter.hasNext())
						{
							TranscoderWorkerVideoEncoder videoEncoderWorker = videoEncoderWorkerIter.next();
							videoEncoderWorker.setSourceVideoParams(sourceDisplayWidth, sourceDisplayHeight, sourceFrameRate);
							videoEncoderWorker.setupEncoder();
						}
						encoderSetupPending = false;
					}
				}
	
				// Config packets, pass-through-only frames and frames arriving before setup are
				// finished return here without polling the decoder.
				if (!decodeFrame || isCodecConfig || decoderInitPending || encoderSetupPending)
					return;
					
				// The purge runs only on a key frame, so the recreated decoder starts from a frame
				// it can decode alone; e.g. with a maximum of 150 and 150 frames pending, the next
				// key frame clears them.
				if (pendingFrameMax > 0 && isKeyFrame && pendingFrames.size() >= pendingFrameMax)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(484 / 129, "")+pendingFrames.size()+JSON.split("", 5 * 19)+pendingFrameMax+JSON.split("", 188 / 48));
					
					// purge the frame list - re-init the decoder
					pendingFrames.clear();
					// Recreating with decoderInit false skips the parameter dump and codec log.
					createDecoder(codecId, false /*decoderInit*/);
	
					// codecConfigData holds the full body, so offset 5 and length minus 5 select
					// the same payload as the original config call.
					if (this.codecConfigData != null)
					{
						retc = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, this.codecConfigData, 5L, this.codecConfigData.length-5);
						doNativeLogging();
						if (retc != 0)
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", -11 - -51) + retc);
					}
				}
	
				sessionVideo.notifyOnBeforeDecodeFrame(streamSourceVideo, frameCount);
				
				// create the decoded frame holder and add it to the pending frame list
				decodedFrame = new TranscoderDecodedFrame();
				decodedFrame.timecode = currentTimecode;
				decodedFrame.frameType = frameType;
				// The entry is added before the frame reaches the decoder, so output for this
				// timecode can always be matched.
				pendingFrames.put(new Long(currentTimecode), decodedFrame);
	
				// add the frame to the video decoder
				nativeSession.videoDecoderAddFrame(nativeObj, bodyBytes, 5L, bodySize - 5, currentTimecode, frameType);
				doNativeLogging();
				
				// Marked in process so run does not pop another packet until the decoder reports
				// it needs more input.
				sessionVideo.setPacketInProcess(true);
				sessionVideo.notifyOnAfterDecodeFrame(streamSourceVideo, frameCount);
				
				frameCount++;
			}
	
			// Polls the decoder into slot currentFrame modulo totalFrames (e.g. frame 9 with 4
			// slots uses slot 1); a total of zero makes the modulo throw, and the catch logs it.
			boolean done = false;
			TranscoderLongByReference resultCodeBR = new TranscoderLongByReference();
			TranscoderLongByReference decodedTimecodeBR = new TranscoderLongByReference();
			
			// Loops until the decoder either asks for input (bit 1) or reports an output frame
			// (bits 2 and 4); with neither bit set it polls again.
			do
			{
				resultCodeBR.value = 0;
				decodedTimecodeBR.value = -1;
				nativeSession.videoDecoderDecode(nativeObj, currentFrame % totalFrames, resultCodeBR, decodedTimecodeBR);
				doNativeLogging();
				TranscoderDecodedFrame decodedFrame = null;
	
				// check if more frames are needed by the decoder before processing
				if ((resultCodeBR.value & 1) == 1)
				{
					// Needing input ends the current packet, so run may pop the next one.
					sessionVideo.setPacketInProcess(false);
					done = true;
				}
				
				// Bits 2 and 4 together report an output; the frame is sent on only when its
				// timecode is known and still pending.
				if ((resultCodeBR.value & 2) == 2)
				{
					if ((resultCodeBR.value & 4) == 4)
					{
						if (decodedTimecodeBR.value != -1)
						{
							Long decodedTimecodeL = new Long(decodedTimecodeBR.value);
							
							// headMap is a view, so clearing it drops all pending frames with
							// earlier timecodes, which the decoder will not return.
							SortedMap<Long, TranscoderDecodedFrame> miniMap = pendingFrames.headMap(decodedTimecodeL);
							int miniMapCount = miniMap.size();
							if (!miniMap.isEmpty())
								miniMap.clear();
							
							// A timecode missing from the map yields null, and then nothing is
							// counted or passed on.
							decodedFrame = pendingFrames.remove(decodedTimecodeL);
						}
						
						boolean isKeyFrame = ((resultCodeBR.value & 8) == 8);
						
						synchronized (lock)
						{
							// The sent count and scaler handoff run under the shared lock so they
							// stay in step with the session state that run reads.
							if (decodedFrame != null)
							{
								sessionVideo.incDecoderSentFrames();
	
								// pass the decoded frame to the video scaler
								if (videoScalerWorker != null)
								{
									decodedFrame.decoderNextFrame = currentFrame;
									videoScalerWorker.addDecodedFrame(decodedFrame);
								}
							}
							// Any reported output ends the loop, even when no pending frame
							// matched it.
							done = true;
						}
					}
				}
			}
			while(!done);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(33 * 45, "") + e.toString());
			e.printStackTrace();
		}
	}
}
