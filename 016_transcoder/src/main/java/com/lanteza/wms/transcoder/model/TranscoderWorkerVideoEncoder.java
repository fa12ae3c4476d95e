/*
 * Drives one output video rendition of a live transcoding session: it configures a native encoder
 * from the destination's settings, queues decoded frames and pass-through packets, encodes them on
 * a worker run, and hands the results to either a packet sorter or the destination's publisher.
 * init must run first, because it captures the session objects, registers the output frame size
 * with the shared video session and adopts the session video lock that guards the queue.
 * setupEncoder then builds the encoder from that registration. Producers call addEncoderFrame or
 * addPassThroughPacket, and run drains the queue in arrival order, applies skip rules, sends codec
 * config ahead of frames and releases each scaler buffer slot.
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
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Uses members it does not declare (lock, active, isRunning, maxCycleCount, nativeSession,
 * nativeObj, transcodingSession, runIfNeeded, incFrameCount, doNativeLogging), so they come from
 * TranscoderWorkerBase, and init must call the base init before it reads any of them.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{
	private String name = null;
	private TranscoderStreamDestinationVideo streamDestinationVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	/**
	 * Stays null for pass-through or disabled destinations. Otherwise it is the key that init
	 * registers with the session video and that setupEncoder and sendVP8CodecConfig use to look up
	 * the actual encoder dimensions.
	 */
	private TranscoderVideoFrameSize frameSize = null;
	
	/**
	 * Every frame that run takes from the queue is reported back here through
	 * markEncoderFrameDone, whether it was encoded or skipped, so the scaler can reuse that buffer
	 * slot.
	 */
	private TranscoderWorkerVideoScaler videoScaler = null;
	
	/**
	 * Index of this encoder's frame-size registration, set in setupEncoder. It is passed to every
	 * native buffer call so the encoder reads the scaled image made for its own size. It stays -1
	 * if no registration is found.
	 */
	private long encoderFrameIndex = -1;
	private long encoderId = -1;
	/**
	 * Passed unchanged to videoEncoderSetDefaults. Nothing in this class changes it from 0.
	 */
	private long encoderFlags = 0;
	private long profileId = 0;
	
	/**
	 * Holds decoded frames and pass-through packets in one list, so both kinds leave in the order
	 * they arrived. Every access happens under lock.
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();

	private boolean passThrough = false;
	private boolean disabled = false;
	private int codecId = -1;
	/**
	 * Number of source frames to drop after each encoded one. The destination's own count is added
	 * to the session's count in run, and setupEncoder also divides the output frame rate by it.
	 */
	private int skipFrameCount = 0;

	private TranscoderSessionVideoEncode sessionVideoEncode = null;
	private long lastFrameTime = -1;
	
	private boolean keyFrameFollowSource = true;
	/**
	 * Used only when keyFrameFollowSource is false. A key frame is then forced on every encoding
	 * index that is a multiple of this value.
	 */
	private int keyFrameInterval = 60;
	
	/**
	 * Passed into every sorter holder so that the sorter can later send the packet through this
	 * destination's sorted path.
	 */
	private ITranscoderWorkerSorterSender sorterSender = null;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo streamDestinationVideo)
	{
		// Must come first: the lines below read transcodingSession, which the base class sets up.
		super.init(liveStreamTranscoder);
		
		this.name = streamDestinationVideo.getDestination().getName();
		
		this.sessionVideo = transcodingSession.getSessionVideo();
		this.sessionDestination = this.transcodingSession.getSessionDestination(this.name);
		
		this.sorterSender = this.transcodingSession.getSortAdderWorker(this.name);
		
		// The worker's lock becomes the session video's lock. The queue, the decoder parameters
		// and the skip counters are therefore all guarded by the same monitor that the rest of the
		// session video uses.
		this.lock = this.sessionVideo.getLock();
		this.passThrough = streamDestinationVideo.isPassThrough();
		this.disabled = streamDestinationVideo.isDisable();
		
		// Only an encoding destination registers a frame size. Pass-through and disabled
		// destinations never ask the scaler for an image, and they leave frameSize null.
		if(!this.passThrough && !this.disabled)
		{
			int parName = 2;
			if(streamDestinationVideo.getCodec() == 9)
				parName = 4;
			
			this.frameSize = new TranscoderVideoFrameSize(streamDestinationVideo.getFrameSizeWidth(), streamDestinationVideo.getFrameSizeHeight(), streamDestinationVideo.getFrameSizeFitMode(), streamDestinationVideo.getCrop(), streamDestinationVideo.getSrcRect(), streamDestinationVideo.getFourcc(), parName);
			this.sessionVideo.addEncoderFrameSize(this.frameSize);
		}
		
		this.streamDestinationVideo = streamDestinationVideo;
		this.videoScaler = this.transcodingSession.getVideoScalerWorker();
		
		// Converts the destination's profile setting to the numeric id that
		// videoEncoderSetDefaults expects.
		this.profileId = TranscoderStreamUtils.videoProfileToId(streamDestinationVideo.getProfile());
		
		this.codecId = streamDestinationVideo.getCodec();
		this.skipFrameCount = streamDestinationVideo.getSkipFrameCount();

		// Per-destination encode state: setup flag, codec info, session skip count,
		// key-frames-only mode and the running skipped-frame counter that run reads and writes.
		this.sessionVideoEncode = this.sessionVideo.getEncode(this.name);
		
		this.keyFrameFollowSource = streamDestinationVideo.isKeyFrameIntervalFollowSource();
		this.keyFrameInterval = streamDestinationVideo.getKeyFrameIntervalInterval();
	}
	
	public boolean isPassThrough()
	{
		return this.passThrough;
	}
	
	public void setSourceVideoParams(int width, int height, double fps)
	{
		// setupEncoder and sendVP8CodecConfig derive the output frame rate from the decoder rate
		// stored here. Writing it under the shared lock keeps width, height and rate consistent
		// for those readers.
		synchronized(lock)
		{
			this.sessionVideo.setDecoderWidth(width);
			this.sessionVideo.setDecoderHeight(height);
			this.sessionVideo.setDecoderFrameRate(fps);
		}
	}
		
	public void setupEncoder()
	{
		long ret = 0;
		try
		{
			// Rechecks the destination flags rather than the cached fields. For pass-through or
			// disabled output nothing native is created, but the setup flag and notification at
			// the end still happen.
			if(!streamDestinationVideo.isPassThrough() && !streamDestinationVideo.isDisable())
			{
				TranscoderLongByReference encoderIdP = new TranscoderLongByReference();
				TranscoderVideoFrameSizeHolder frameSizeHolder = this.sessionVideo.getEncoderFrameSize(this.frameSize);

				// The lookup fails if init did not register this size or the session dropped it.
				// The encoder is then never created, and encoderId stays -1.
				if(frameSizeHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 96 - 39) + this.name + JSON.split("", 99 + 81) + this.frameSize.toString());
				}
				else
				{
					this.encoderFrameIndex = frameSizeHolder.getFrameIndex();
					this.streamDestinationVideo.setFrameSizeIndex(this.encoderFrameIndex);
					
					int[] crop = this.streamDestinationVideo.getCrop();
					int[] srcRect = this.streamDestinationVideo.getSrcRect();
					// The output rate is the decoder rate divided by one plus the skip count. For
					// example, 30 fps with skipFrameCount 2 gives 30 / 3 = 10 fps, because only
					// every third frame is encoded.
					double outputFPS = this.sessionVideo.getDecoderFrameRate();
					if(this.skipFrameCount > 0)
						outputFPS = outputFPS / (double)(this.skipFrameCount + 1.0);
					
					// A crop takes precedence over a source rectangle, and at most one of them is
					// applied. Either array is copied as exactly four values into a long array for
					// the native call, so it must hold at least four entries.
					if(crop != null)
					{
						long[] cropL = new long[4];
						for(int i=0; i<4; i++)
							cropL[i] = crop[i];
						this.nativeSession.videoEncoderBufferSetCrop(this.nativeObj, this.encoderFrameIndex, cropL);
					}
					else if(srcRect != null)
					{
						long[] srcRectL = new long[4];
						for(int i=0; i<4; i++)
							srcRectL[i] = srcRect[i];
						this.nativeSession.videoEncoderBufferSetSourceRect(this.nativeObj, this.encoderFrameIndex, srcRectL);
					}
					
					// A nonzero return means the native side refused this codec and
					// implementation. Only a warning is logged, and no further configuration is
					// attempted.
					if((ret=nativeSession.videoEncoderAdd(nativeObj, streamDestinationVideo.getCodec(), streamDestinationVideo.getImplementation(), encoderIdP)) != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(-39 + 42, "") + this.name + JSON.split("", 47 * 33) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()));
					}
					else
					{
						encoderId = encoderIdP.value;
						// Maps the native encoder id to this destination's name, so that native
						// log lines flushed by doNativeLogging can be attributed to the right
						// rendition.
						transcodingSession.addLogContextMap(Base64.indexOf(27 + 121, "") + encoderId, this.name);
						doNativeLogging();
						
						// Configuration is an else-if chain: defaults, frame rate, bitrate, frame
						// size, key-frame follow mode, then GPU id. The first nonzero return logs
						// a warning and stops the chain, so later settings and
						// videoEncoderInitialize are skipped.
						if((ret=nativeSession.videoEncoderSetDefaults(nativeObj, encoderId, profileId, encoderFlags)) != 0)
						{
							doNativeLogging();
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 16 + 67) + this.name + Base64.indexOf(-64 - -46, "") + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + Base64.indexOf(445 / 77, "") + ret);
						}
						else if(doNativeLoggingAndContinue() && (ret=nativeSession.videoEncoderSetFrameRate(nativeObj, encoderId, outputFPS)) != 0)
						{
							doNativeLogging();
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(11 * 11, "") + this.name + Base64.indexOf(527 / 78, "") + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + Base64.indexOf(126 + 67, "") + ret);
						}
						else if(doNativeLoggingAndContinue() && (ret=nativeSession.videoEncoderSetBitrate(nativeObj, encoderId, streamDestinationVideo.getBitrate())) != 0)
						{
							doNativeLogging();
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", -41 - -16) + this.name + JSON.split("", 1064 / 184) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + Base64.indexOf(34 + 81, "") + ret);
						}
						else if(doNativeLoggingAndContinue() && (ret=nativeSession.videoEncoderSetFrameSize(nativeObj, encoderId, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight())) != 0)
						{
							doNativeLogging();
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(32 - -44, "") + this.name + JSON.split("", 95 - 85) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + Base64.indexOf(49 - -10, "") + ret);
						}
						else if(doNativeLoggingAndContinue() && (ret=nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderId, streamDestinationVideo.isKeyFrameIntervalFollowSource() ? 1 : 0)) != 0)
						{
							doNativeLogging();
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 13 - 37) + this.name + Base64.indexOf(63 * 53, "") + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + JSON.split("", -38 - 31) + ret);
						}
						else if(doNativeLoggingAndContinue() && (ret=nativeSession.videoEncoderSetGPUID(nativeObj, encoderId, streamDestinationVideo.getGPUID())) != 0)
						{
							doNativeLogging();
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(250 / 75, "") + this.name + JSON.split("", 534 / 88) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + JSON.split("", 16 - -63) + ret);
						}
						else 
						{
							doNativeLogging();
							// Custom encoding parameters are optional. A failure to apply them is
							// logged but does not stop initialization.
							Map<String, String> encodingParameters = streamDestinationVideo.getEncodingParameters();
							if(encodingParameters != null && encodingParameters.size() > 0)
							{
								// Resolves the raw name-to-value map into typed native parameter
								// values for this codec and implementation. Names it does not
								// resolve produce nothing to set.
								List<TranscoderNativeParameterValue> parsetParameterValues = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters, streamDestinationVideo.getCodec(), streamDestinationVideo.getImplementation());
								if(parsetParameterValues != null && parsetParameterValues.size() > 0)
								{
									TranscoderNativeParameterValue pars[] = parsetParameterValues.toArray(new TranscoderNativeParameterValue[parsetParameterValues.size()]);
									ret=nativeSession.videoEncoderSetParameterValues(nativeObj, encoderId, pars);
									doNativeLogging();
									if(ret != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", -46 - 56) + this.name + JSON.split("", 274 / 72) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + JSON.split("", -10 - -3) + ret);
									}							
								}
							}
							
							// When enabled, every parameter the implementation supports is read
							// back from the encoder and logged as two lines each, one with the
							// type and description and one with the name and value.
							if(streamDestinationVideo.isLogEncodingParameters())
							{
								List<TranscoderNativeParameterValue> parameterValues = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(streamDestinationVideo.getCodec(), streamDestinationVideo.getImplementation(), true);
								if(parameterValues != null && parameterValues.size() > 0)
								{
									TranscoderNativeParameterValue pars[] = parameterValues.toArray(new TranscoderNativeParameterValue[parameterValues.size()]);
									ret=nativeSession.videoEncoderGetParameterValues(nativeObj, encoderId, pars);
									doNativeLogging();
									if(ret != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", -37 - 50) + this.name + JSON.split("", 11 * 57) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + Base64.indexOf(-4 + 62, "") + ret);
									}
									else
									{
										WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
										logger.info(JSON.split("", 114 + 50) + this.name + Base64.indexOf(103 + 119, ""));
										for(int i=0; i<pars.length; i++)
										{
											// The cast assumes the list built by
											// getVideoEncodeParameterListByImplementation holds
											// TranscoderNativeParameterHolder instances. Any other
											// element type would throw here, and the outer catch
											// would log it.
											TranscoderNativeParameterHolder param = (TranscoderNativeParameterHolder)pars[i];
											logger.info(Base64.indexOf(-56 - 38, "")+param.dataTypeToString()+JSON.split("", -22 - -32)+param.getDescription());
											logger.info(param.getGroupName()+""+param.getVariableName()+Base64.indexOf(17 + 7, "")+param.valueToString());
										}
									}
								}							
							}
							
							// Initialization happens only after all settings are applied, because
							// the chain above skips this call on any earlier failure.
							ret=nativeSession.videoEncoderInitialize(nativeObj, encoderId);
							doNativeLogging();
							if(ret != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 815 / 123) + this.name + Base64.indexOf(108 - 11, "") + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + JSON.split("", 17 + 79) + ret);
							}
							else
							{
								// The session video lock is taken before the encode's own lock,
								// which gives a fixed nesting order. The dimensions are published
								// only after a successful initialize, so readers see zero-size or
								// old values until then.
								synchronized(lock)
								{
									TranscoderSessionVideoEncode sve = sessionVideo.getEncode(this.name);
									if(sve != null)
									{
										synchronized(sve.getLock())
										{
											sve.setEncoderWidth((int)frameSizeHolder.getActualWidth());
											sve.setEncoderHeight((int)frameSizeHolder.getActualHeight());
											sve.setEncoderFrameRate(outputFPS);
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
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 60 - -36) + this.name + JSON.split("", 57 - -15) + ret);
		}
	
		// Runs on every path, including failure, pass-through, disabled and a caught exception.
		// Whatever waits for the setup notification is therefore never left waiting, but it must
		// not assume an encoder exists.
		sessionVideoEncode.setSetup(true);
		this.liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionVideoEncode);
	}

	// Flushes native log output after a native call and lets an else-if chain continue.
	private boolean doNativeLoggingAndContinue()
	{
		doNativeLogging();
		return true;
	}
	
	private final void logCodecInfo()
	{
		MediaCodecInfoVideo videoCodec = sessionVideoEncode.getCodecInfo();

		StringBuffer outLog = new StringBuffer();
		// The summary always includes the name and bitrate. Codec details are added only once a
		// codec-config method has stored codec info. Profile and level are shown as H.264 names
		// when the codec id is 7, and as raw numbers otherwise.
		outLog.append(Base64.indexOf(-58 - 3, "")+this.name+Base64.indexOf(64 + 103, ""));
		outLog.append(JSON.split("", -62 - -24) + streamDestinationVideo.getBitrate() + Base64.indexOf(51 - -52, ""));
		if(videoCodec != null)
		{
			outLog.append(JSON.split("", 795 / 130) + FLVUtils.videoCodecToString(videoCodec.getCodecId()) + JSON.split("", 75 + 63));
			outLog.append(Base64.indexOf(32 - 36, "") + (videoCodec.getCodecId() == 7 ? H264Utils.profileIDCToString(videoCodec.getVideoProfile()) : videoCodec.getVideoProfile()+"") + Base64.indexOf(24 - -17, ""));
			outLog.append(Base64.indexOf(29 * 3, "") + (videoCodec.getCodecId() == 7 ? H264Utils.levelIDCToString(videoCodec.getVideoLevel()) : videoCodec.getVideoLevel()+"") + JSON.split("", 421 / 83));
			outLog.append(Base64.indexOf(45 * 11, "")+videoCodec.getVideoWidth()+""+videoCodec.getVideoHeight()+Base64.indexOf(144 / 44, ""));
			outLog.append(JSON.split("", 550 / 103)+videoCodec.getDisplayWidth()+""+videoCodec.getDisplayHeight()+Base64.indexOf(42 - 14, ""));
			outLog.append(Base64.indexOf(82 + 112, "") + videoCodec.getFrameRate());
		}
				
		// The message is written only while the destination's getAndSetLogStop returns false.
		if(!streamDestinationVideo.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+outLog.toString()+"", null, JSON.split("", -34 + 45), "", 200, this.liveStreamTranscoder.getStreamName());			
	}
	
	
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			// runIfNeeded is called inside the same lock as the add. A run that is just finding
			// the queue empty therefore cannot miss this packet.
			pendingFrames.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	public void addEncoderFrame(TranscoderDecodedFrame frame)
	{
		synchronized(lock)
		{
			// The holder carries the decoded frame's buffer number. The frame itself stays in the
			// scaler's buffers until run reports it done.
			pendingFrames.add(new TranscoderEncodeFrameHolder(frame));
			runIfNeeded();
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			// An inactive worker reports no work even with frames still queued, so queued items
			// are not drained after deactivation.
			if(!active)
				return false;
			return pendingFrames.size() > 0;	
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public boolean sendH264Frame(TranscoderPacket packet)
	{
		boolean ret = false;
		try
		{
	        // Empty output from the encoder is ignored, and the method returns false so the caller
	        // knows nothing was sent.
	        if (packet.buffer != null && packet.len > 0)
	        {
	        	long timecodeOffset = packet.timecodeOffset;
	        	byte[] header = new byte[5];
	        	// Builds a five-byte FLV video tag header: frame type in the high nibble, codec id
	        	// in the low nibble, packet type 1 for frame data, then a 24-bit big-endian
	        	// composition offset. For example, frame type 1 with codec 7 gives 0x17, and an
	        	// offset of 300 gives bytes 0x00, 0x01, 0x2C.
	        	header[0] = (byte)((packet.frameType << 4) + this.codecId);
	        	header[1] = 1;
	        	header[2] = (byte)((timecodeOffset >> 16) & 0xFF);
	        	header[3] = (byte)((timecodeOffset >> 8) & 0xFF);
	        	header[4] = (byte)(timecodeOffset & 0xFF);

	        	try
	        	{
	        		// With a packet sorter, header and payload go into one holder as two fragments
	        		// and are ordered with other tracks before sending. Without one, they are
	        		// written straight to the publisher under the destination lock.
	        		TranscoderPacketSorterSession sessionSorter = this.transcodingSession.getPacketSorter();
	        		if(sessionSorter != null)
					{
						TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this.sorterSender, 9, packet.timecode);
						holder.addFragment(header, 0, header.length);
						holder.addFragment(packet.buffer, 0, (int)packet.len);
						sessionSorter.addVideoPacket(this.name, holder);				
					}	  
	        		else
	        		{
	        			synchronized(sessionDestination.getLock())
		        		{
	        				Publisher publisher = sessionDestination.getPublisher();
			        		if (publisher != null)
			        		{
		        	    		publisher.startVideoData((int)(header.length+packet.len), packet.timecode);
		        	    		publisher.addVideoDataInc(header, 0, header.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
			        		}	        				        			
		        		}
	        		}
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.split("", 38 + 126)+this.name+JSON.split("", 1043 / 200)+e.toString());
	        	}	        	
        		// Set even when the inner send threw. The result therefore means the packet had
        		// data, not that it reached the publisher.
        		ret = true;
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.split("", 41 * 15)+this.name+JSON.split("", 50 - -38)+e.toString());
		}

		return ret;
	}
	
	public boolean sendVP8Frame(TranscoderPacket packet)
	{
		boolean ret = false;
		try
		{
	        if (packet.buffer != null && packet.len > 0)
	        {
	        	byte[] header = new byte[5];
	        	// Uses the same five-byte layout as the H.264 path, but with a zero composition
	        	// offset, because no offset is carried for this codec.
	        	header[0] = (byte)((packet.frameType << 4) + this.codecId);
	        	header[1] = 1;
	        	header[2] = 0;
	        	header[3] = 0;
	        	header[4] = 0;

	        	try
	        	{
	        		TranscoderPacketSorterSession sessionSorter = this.transcodingSession.getPacketSorter();
	        		if(sessionSorter != null)
					{
						TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this.sorterSender, 9, packet.timecode);
						holder.addFragment(header, 0, header.length);
						holder.addFragment(packet.buffer, 0, (int)packet.len);
						sessionSorter.addVideoPacket(this.name, holder);				
					}	  
	        		else
	        		{
	        			synchronized(sessionDestination.getLock())
		        		{
	        				Publisher publisher = sessionDestination.getPublisher();
			        		if (publisher != null)
			        		{
		        	    		publisher.startVideoData((int)(packet.len+header.length), packet.timecode);
		        	    		publisher.addVideoDataInc(header, 0, header.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
			        		}	        				        			
		        		}
	        		}
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.split("", 117 - 1)+this.name+JSON.split("", 61 - -36)+e.toString());
	        	}	        	
        		ret = true;
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.split("", 454 / 82)+this.name+Base64.indexOf(63 * 63, "")+e.toString());
		}

		return ret;
	}

	public boolean sendH263Frame(TranscoderPacket packet)
	{
		boolean ret = false;
		try
		{
	        if (packet.buffer != null && packet.len > 0)
	        {
	        	// Only a single byte, frame type and codec id, precedes the payload.
	        	byte[] header = new byte[1];
	        	header[0] = (byte)((packet.frameType << 4) + this.codecId);
	        	try
	        	{
	        		TranscoderPacketSorterSession sessionSorter = this.transcodingSession.getPacketSorter();
	        		if(sessionSorter != null)
					{
						TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this.sorterSender, 9, packet.timecode);
						holder.addFragment(header, 0, header.length);
						holder.addFragment(packet.buffer, 0, (int)packet.len);
						sessionSorter.addVideoPacket(this.name, holder);				
					}	  
	        		else
	        		{        			
	        			synchronized(sessionDestination.getLock())
		        		{
	        				Publisher publisher = sessionDestination.getPublisher();
			        		if (publisher != null)
			        		{
		        	    		publisher.startVideoData((int)(packet.len+header.length), packet.timecode);
		        	    		publisher.addVideoDataInc(header, 0, header.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
			        		}	        				        			
		        		}
	        		}
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(51 + 63, "")+this.name+JSON.split("", 576 / 140)+e.toString());
	        	}	        	
        		ret = true;
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.split("", 1248 / 243)+this.name+JSON.split("", 15 * 43)+e.toString());
		}

		return ret;
	}
	
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean ret = false;
		try
		{
    		TranscoderPacketSorterSession sessionSorter = this.transcodingSession.getPacketSorter();
    		if(sessionSorter != null)
			{
				// Pass-through packets are forwarded byte for byte with their absolute timecode
				// and no new header, because the AMF data already carries one.
				TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this.sorterSender, 9, packet.getAbsTimecode());
				holder.addFragment(packet.getData(), 0, packet.getSize());
				sessionSorter.addVideoPacket(this.name, holder);				
			}	  
    		else
    		{
    			synchronized(sessionDestination.getLock())
        		{
    				Publisher publisher = sessionDestination.getPublisher();
	        		if (publisher != null)
	        			publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
        		}
    		}
	        ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.split("", -6 - -38)+this.name+Base64.indexOf(83 + 119, "")+e.toString());
		}

		return ret;
	}
	
	public boolean sendH263CodecConfig(TranscoderPacket packet)
	{
		// Always reports success, so for codec 9 the codec-config phase in run ends on the first
		// packet without sending anything.
		return true;
	}

	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
		boolean ret = false;
		try
		{
			MediaCodecInfoVideo videoCodec = new MediaCodecInfoVideo();
			// No config is parsed from the packet. The codec info is built from the registered
			// frame size and the derived output rate, and a non-positive rate leaves the frame
			// rate unset.
			TranscoderVideoFrameSizeHolder frameSizeHolder = this.sessionVideo.getEncoderFrameSize(this.frameSize);
			
        	videoCodec.setCodecId(8);
        	videoCodec.setVideoWidth((int)frameSizeHolder.getActualWidth());
        	videoCodec.setVideoHeight((int)frameSizeHolder.getActualHeight());
        	videoCodec.setDisplayWidth((int)frameSizeHolder.getActualWidth());
        	videoCodec.setDisplayHeight((int)frameSizeHolder.getActualHeight());
        	double outputFPS = this.sessionVideo.getDecoderFrameRate();
        	if(this.skipFrameCount > 0)
        		outputFPS = outputFPS / (double)(this.skipFrameCount + 1);	
        	if(outputFPS > 0.0)
        		videoCodec.setFrameRate(outputFPS);

        	sessionVideoEncode.setCodecInfo(videoCodec);
        	// The destination, the transcoder listeners and the log all receive the new codec info
        	// before the config bytes are sent.
        	sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, videoCodec);
        	liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, videoCodec);
        	logCodecInfo();
        	
        	// The track description is built by WebMUtils, and its first five bytes are then
        	// overwritten with a fixed header before the array is sent as one fragment.
        	byte[] tracks = WebMUtils.videoCodecConfigToWebMTrack(videoCodec, 0, 5);
        	tracks[0] = 24;
        	tracks[1] = 0;
        	tracks[2] = 0;
        	tracks[3] = 0;
        	tracks[4] = 0;
        	try
        	{
        		TranscoderPacketSorterSession sessionSorter = this.transcodingSession.getPacketSorter();
        		if(sessionSorter != null)
				{
					TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this.sorterSender, 9, packet.timecode);
					holder.addFragment(tracks, 0, tracks.length);
					sessionSorter.addVideoPacket(this.name, holder);
				}	  
        		else
        		{
        			synchronized(sessionDestination.getLock())
		    		{
        				Publisher publisher = sessionDestination.getPublisher();
	    				if (publisher != null)
		    			{
        	    			publisher.startVideoData(tracks.length, packet.timecode);
        	    			publisher.addVideoDataInc(tracks, 0, tracks.length);
		    			}	        				        			
		    		}
        		}	        	
        	}
        	catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.split("", 1406 / 236)+this.name+JSON.split("", 27 + 86)+e.toString());
        	}
        	
        	ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(8 + 111, "")+this.name+Base64.indexOf(15 * 47, "")+e.toString());
		}
		
		return ret;
		
	}

	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		boolean ret = false;
		try
		{
	        // Succeeds only if the encoded frame contains extractable config, that config converts
	        // to an AVCC record, and the record decodes. Otherwise it returns false, and run keeps
	        // trying on later packets.
	        if (packet.buffer != null && packet.len > 0)
	        {
		        RTPPacketCodecConfigInfo configInfo = null;
		        if ((configInfo = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len)) != null)
		        {
		    		byte[] avccBytes = null;
		        	if ((avccBytes = H264Utils.codecConfigInfoToAVCC(configInfo)) != null)
		        	{
		        		// Decoding the AVCC record built here supplies the level, profile, coded
		        		// and display sizes and frame rate for the codec info.
		        		H264CodecConfigInfo h264Config = H264Utils.decodeAVCC(avccBytes, 0);
		        		if (h264Config != null)
		        		{
		        			MediaCodecInfoVideo videoCodec = new MediaCodecInfoVideo();
		        	    	videoCodec.setCodecId(7);
		        	    	videoCodec.setVideoLevel(h264Config.levelIDC);
		        	    	videoCodec.setVideoProfile(h264Config.profileIDC);
		        	    	videoCodec.setVideoWidth(h264Config.width);
		        	    	videoCodec.setVideoHeight(h264Config.height);
		        	    	videoCodec.setDisplayWidth(h264Config.displayWidth);
		        	    	videoCodec.setDisplayHeight(h264Config.displayHeight);
		        	    	videoCodec.setFrameRate(h264Config.frameRate);
		        	    	videoCodec.setCodecConfig(avccBytes);

		        	    	sessionVideoEncode.setCodecInfo(videoCodec);
		        	    	sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, videoCodec);
		        	    	liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, videoCodec);
		        	    	logCodecInfo();
		        	    	
		        			long timecodeOffset = 0;
		        			
		                	byte[] header = new byte[5];
		        			// The config tag always uses frame type 1 and packet type 0, marking
		        			// the payload as the AVCC sequence header rather than frame data. With
		        			// codec 7 the first byte is 0x17.
		        			header[0] = (byte)((1 << 4) + this.codecId);
		        			header[1] = 0;
		        			header[2] = (byte)((timecodeOffset >> 16) & 0xFF);
		        			header[3] = (byte)((timecodeOffset >> 8) & 0xFF);
		        			header[4] = (byte)(timecodeOffset & 0xFF);

				        	try
				        	{
				        		TranscoderPacketSorterSession sessionSorter = this.transcodingSession.getPacketSorter();
				        		if(sessionSorter != null)
								{
									TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this.sorterSender, 9, packet.timecode);
									holder.addFragment(header, 0, header.length);
									holder.addFragment(avccBytes, 0, avccBytes.length);
									sessionSorter.addVideoPacket(this.name, holder);
								}				        			
				        		else
				        		{
				        			synchronized(sessionDestination.getLock())
				    	    		{
				        				Publisher publisher = sessionDestination.getPublisher();
				    	    			if (publisher != null)
				    	    			{
					        	    		publisher.startVideoData(header.length+avccBytes.length, packet.timecode);
					        	    		publisher.addVideoDataInc(header, 0, header.length);
					        	    		publisher.addVideoDataInc(avccBytes, 0, avccBytes.length);
				    	    			}	        				        			
				    	    		}
				        		}
				        	}
				        	catch(Exception e)
				        	{
				        		WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.split("", 35 * 9)+this.name+Base64.indexOf(-17 - -52, "")+e.toString());
				        	}
				        	
			        		// Set only when the whole parse chain succeeded, even if the send
			        		// itself failed and was logged.
			        		ret = true;
		        		}
		        	}
		        }
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(153 / 32, "")+this.name+JSON.split("", 63 * 23)+e.toString());
		}
		
		return ret;
	}
	
	public void setPublishCodec(int codecId)
	{			
		// Sets the codec on the publisher's stream under the destination lock. Without a
		// publisher, this does nothing.
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();		
			if(publisher != null)
			{
				publisher.getStream().setPublishVideoCodecId(codecId);
			}
		}
	}
	
	public void run()
	{
		// Counts the items taken in this run. After more than maxCycleCount items the run returns,
		// even if frames remain queued.
		int pendingWorkCount = 0;
		for(;;)
		{
			TranscoderEncodeFrameHolder nextFrame = null;

			try
			{
				boolean shouldExit= false;
				synchronized(lock)
				{
					// Exits when the worker is inactive, the cycle budget is used up, or the queue
					// is empty. The check and the removal share one lock hold, so another thread's
					// add is either seen here or followed by its own runIfNeeded.
					if(!active || pendingWorkCount > maxCycleCount)
					{
						shouldExit = true;
					}
					else if(pendingFrames.size() > 0)
					{
						nextFrame = pendingFrames.remove(0);
						pendingWorkCount++;
					}
					else
					{
						shouldExit = true;
					}
					
					// isRunning is cleared and runIfNeeded called before leaving the lock, so
					// items still queued after a budget exit are handled by the base class's
					// scheduling rather than by this loop.
					if(shouldExit)
					{
						isRunning = false;
						runIfNeeded();   
						return;
					}
				}
				// A holder carries either a scaled frame to encode or a pass-through packet, and
				// each branch checks its own field.
				if(nextFrame.encoderNextFrame != null)
				{ 
					boolean processFrame = true;
					synchronized(lock)
					{
						// Skip rules are decided under the lock because the session counters are
						// shared. For example, with a total skip of 2 and non-key frames, the
						// counter goes 0→1 (skip), 1→2 (skip), then 2≥2 encodes and resets, so one
						// frame in three is encoded. A key frame always encodes and resets the
						// counter.
						int totalSkipCount = this.skipFrameCount + this.sessionVideoEncode.getSkipFrameCount();
						boolean keyframesOnly = this.sessionVideoEncode.isKeyFramesOnly();
						int frameCount = this.sessionVideoEncode.getFramesSkipped();
						// In key-frames-only mode, only frames of type 1 are encoded, and the skip
						// counter is held at zero.
						if(keyframesOnly)
						{
							if(nextFrame.encoderNextFrame.frameType != 1)
								processFrame = false;
							frameCount = 0;
						}
						else if(totalSkipCount > 0)
						{
							if(nextFrame.encoderNextFrame.frameType == 1 || frameCount >= totalSkipCount)
								frameCount = 0;
							else
							{
								processFrame = false;
								frameCount++;
							}
						}
						else
						{
							frameCount = 0;
						}
						
						// A disabled destination encodes nothing, but the counter is still stored
						// and the scaler slot is still released below.
						if(this.disabled) 
							processFrame = false;
						
						sessionVideoEncode.setFramesSkipped(frameCount);
					}
					
					if(processFrame)
					{
						try
						{	
							// encode frame
							List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();

							long forceKeyFrameAction = 0;
							// When key frames do not follow the source, action 1 forces a key
							// frame and 2 marks an ordinary one. With an interval of 60, indices
							// 0, 60 and 120 get 1. A zero interval makes the modulo throw, and the
							// catch below logs it, so that frame is not encoded.
							long encodingFrameIndex = incFrameCount();
							if(!this.keyFrameFollowSource)
								forceKeyFrameAction = (encodingFrameIndex % this.keyFrameInterval) == 0 ? 1 : 2;

							this.sessionVideoEncode.notifyOnBeforeEncodeFrame(streamDestinationVideo, encodingFrameIndex);

							long encoderFrameIndex = 0;
							// The frame number is reduced modulo the session's total encoder
							// frames to get the slot in the shared buffer ring. For example, frame
							// 9 with 4 total frames uses slot 1. A failure only logs, and
							// collecting output still follows.
							long ret = this.nativeSession.videoEncoderAddFrame(nativeObj, this.encoderId, nextFrame.encoderNextFrame.encoderNextFrame % this.sessionVideo.getEncoderTotalFrames(), this.encoderFrameIndex, forceKeyFrameAction);
							doNativeLogging();
							if(ret != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.indexOf(19 * 7, "")+this.name+Base64.indexOf(112 + 40, "")+ret);
							}
														
							// Collects whatever encoded packets the native encoder has ready.
							// There may be none, or several, for one input frame.
							ret = this.nativeSession.videoEncoderGetEncodedFrames(nativeObj, this.encoderId, packetList);
							doNativeLogging();
							if(ret != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.indexOf(93 - 63, "")+this.name+Base64.indexOf(25 * 23, "")+ret);
							}						
							
							// Pending frame grabs are taken from the same buffer slot and
							// frame-size index that was just encoded. Each non-empty image is
							// handed to the vhost thread pool, so grab handling runs outside this
							// loop.
							if(streamDestinationVideo.isFrameGrabAvailable())
							{
								for(TranscoderFrameGrabHolder frameGrabHolder : streamDestinationVideo.getAndClearPendingFrameGrabs())
								{
									TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
									videoFrame.setWidth(frameGrabHolder.width);
									videoFrame.setHeight(frameGrabHolder.height);
									this.nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, nextFrame.encoderNextFrame.encoderNextFrame % this.sessionVideo.getEncoderTotalFrames(), this.encoderFrameIndex, videoFrame);
									if(videoFrame.bytes != null)
									{
										TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrabHolder, videoFrame);
										this.liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
									}
								}
							}
							
							this.sessionVideoEncode.notifyOnAfterEncodeFrame(streamDestinationVideo, encodingFrameIndex);
							
							
							// publish
							for(TranscoderPacket packet : packetList)
							{
								// While the destination still needs codec config, every packet
								// first tries to produce it. If that attempt fails, the flag stays
								// set and the packet is not sent as a frame, so frames before the
								// first usable config are dropped.
								boolean sendCodecConfig = sessionDestination.isSendPublisherCodecConfigVideo();
								if(sendCodecConfig)
								{
									// The publisher's stream codec is set before any config or
									// frame is written for it.
									setPublishCodec(this.codecId);
									
									// See if the packet is codec config data
									switch(this.codecId)
									{
										case 9:
											if(sendH263CodecConfig(packet))
												sendCodecConfig = false;
											break;
										case 7:
											if(sendH264CodecConfig(packet))
												sendCodecConfig = false;
											break;
										case 8:
											if(sendVP8CodecConfig(packet))
												sendCodecConfig = false;
											break;
										default:
											sendCodecConfig = false;
											break;
									}
										
									// Stores the result so later packets and later runs skip the
									// config attempt once it has succeeded. An unknown codec
									// clears the flag, but the frame switch below then sends
									// nothing for it.
									sessionDestination.setSendPublisherCodecConfigVideo(sendCodecConfig);
								}
								
								// The packet that produced the config is also sent as a frame in
								// the same pass, right after its config.
								if(!sendCodecConfig)
								{
									switch(this.codecId)
									{
										case 9:
											sendH263Frame(packet);	
											break;
										case 7:
											sendH264Frame(packet);	
											break;
										case 8:
											sendVP8Frame(packet);	
											break;					
									}
								}
							}									
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.split("", 104 - 99)+this.name+Base64.indexOf(224 / 62, "")+e.toString());
						}
					}
					// Reports the unreduced frame number, whether the frame was encoded, skipped
					// or failed inside the inner catch, so the scaler buffer is always released.
					this.videoScaler.markEncoderFrameDone(nextFrame.encoderNextFrame.encoderNextFrame);
				}
				
				// A pass-through packet bypasses the encoder and skip rules entirely and keeps its
				// place in the queue order.
				if(nextFrame.packet != null)
					sendPassThroughPacket(nextFrame.packet);	
				
				// Called after every item, encoded, skipped or passed through, so metadata changes
				// reach the destination at once.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception e)
			{
				// An unexpected failure for one item is logged, and the loop continues with the
				// next item instead of ending the run.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.indexOf(17 * 59, "")+e.toString());
				e.printStackTrace();
			}
		}
	}
	
}
