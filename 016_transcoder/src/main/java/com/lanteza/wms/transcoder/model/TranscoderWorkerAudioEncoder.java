/*
 * Runs one audio output of a live transcoding session: frames from the audio decoder worker and
 * untouched pass-through packets are queued under the shared session-audio lock and drained by
 * run(), which feeds decoded frames to a native encoder and forwards the resulting AAC or Vorbis
 * packets. setupEncoder must come first to obtain the native encoder handle; initializeEncoder
 * then configures and starts it and gathers its header bytes as private data. Each outgoing packet
 * goes to the session's packet sorter when one exists, otherwise straight to the destination's
 * publisher under the destination lock. Before the first encoded frame reaches a destination, a
 * codec-config packet is sent and the new codec info is pushed to the session, destination and
 * transcoder.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	private String name=null;
	
	private TranscoderStreamDestinationAudio audioDestination=null;
	private TranscoderSessionAudio sessionAudio=null;
	private TranscoderSessionDestination sessionDestination=null;
	
	private TranscoderVideoFrameSize frameSize=null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker=null;
	
	/**
	 * Stays -1 until setupEncoder gets a handle from audioEncoderAdd; every later native encoder
	 * call passes this value.
	 */
	private long encoderHandle=-1;
	
	/**
	 * Guarded by lock; both encoder frames and pass-through packets share this one queue, so run()
	 * handles them in arrival order.
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	
	private boolean passThrough=false;
	private boolean disabled=false;

	/**
	 * Destination codec id; run() and the config path treat 10 as AAC and 9 as Vorbis, and any
	 * other id is sent without a codec-config packet.
	 */
	private int codecId=-1;
	private byte privateData[]=null;
	private int channels=0;
	private int sampleRate=0;
	
	private TranscoderSessionAudioEncode encodeSession=null;
	
	/**
	 * Cleared after the first pass-through packet that is not a codec config, so the MP3 layer
	 * check runs once.
	 */
	private boolean firstPacket=true;
	
	private ITranscoderWorkerSorterSender sortAdder=null;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStreamDestinationAudio audioDestination)
	{
		// The base init must run first because transcodingSession, read on the next lines, is set
		// there.
		super.init(liveStreamTranscoder);
		name = audioDestination.getDestination().getName();
		sessionAudio = transcodingSession.getSessionAudio();
		sessionDestination = transcodingSession.getSessionDestination(name);
	
		sortAdder=transcodingSession.getSortAdderWorker(name);
		// The worker locks on the session-audio lock rather than its own object, so queue access
		// is serialized with other users of that lock.
		lock = sessionAudio.getLock();
		
		passThrough=audioDestination.isPassThrough();
		disabled=audioDestination.isDisable();
		this.audioDestination=audioDestination;
		
		audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		codecId=this.audioDestination.getCodec();
		
		encodeSession=this.sessionAudio.getEncode(name);
	}
	
	public void initializeEncoder(int channels, int sampleRate)
	{
		long result=0;
		try
		{
			// Channels and sample rate are stored before the pass-through check, because the
			// codec-config and timecode code reads them even when no native encoder is configured.
			this.channels = channels;
			this.sampleRate = sampleRate;
			
			if (audioDestination.isPassThrough() || audioDestination.isDisable())
				return;
			
			// Each native setter below is checked in turn; a non-zero result logs and returns,
			// leaving the encoder uninitialized and later steps skipped.
			result = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleRate);
            doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("",40 - 30)+ name + Base64.indexOf(-28 - -51, "") + result);
				return;
			}

			result = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, (int) channels);
            doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("",43*11)+ name + JSON.split("",37*29) + result);
				return;
			}

			// Quality is fixed at 1.0 here; only bitrate and the optional parameter map come from
			// the destination.
			result = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
            doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("",107)+ name + JSON.split("",59*45) + result);
				return;
			}
			
			result = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, this.audioDestination.getBitrate());
            doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(9*63, "") + name + JSON.split("",21 - -13) + result);
				return;
			}

			Map encodingParameters = this.audioDestination.getEncodingParameters();
			
			if (encodingParameters != null && encodingParameters.size() > 0)
			{
				// Free-form encoding parameters are mapped to native parameter values for this
				// codec and implementation; unlike the setters above, a failure here is only
				// logged and initialization continues.
				List<TranscoderNativeParameterValue> parameterList = TranscoderNativeParameterInfo
						.resolveAudioEncodeParameters(encodingParameters, this.audioDestination.getCodec(),this.audioDestination.getImplementation());
	
				if (parameterList != null && parameterList.size() > 0)
				{
					TranscoderNativeParameterValue[] paramArray = (TranscoderNativeParameterValue[]) parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
	
					result = nativeSession.audioEncoderSetParameterValues(nativeObj, encoderHandle, paramArray);
		            doNativeLogging();
					if (result != 0)
					{
						WMSLoggerFactory	.getLogger(TranscoderSession.class)
											.warn(JSON.split("",23*61)+ name + Base64.indexOf(19*51, "") + FLVUtils.audioCodecToString(this.audioDestination.getCodec())
												+ JSON.split("",21*15) + result);
					}
				}
			}
			
			// When enabled, the current native parameter values are read back and each is logged
			// with its type, description, group and variable name, then its value.
			if(audioDestination.isLogEncodingParameters())
			{
				List<TranscoderNativeParameterValue> parameterList = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(this.audioDestination.getCodec(), this.audioDestination.getImplementation(), true);
				if(parameterList!=null && parameterList.size()>0)
				{
					TranscoderNativeParameterValue[] paramArray = (TranscoderNativeParameterValue[])parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
					result = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderHandle, paramArray);
		            doNativeLogging();
					if (result != 0)
					{
						WMSLoggerFactory	.getLogger(TranscoderSession.class)
											.warn(Base64.indexOf(67 + 40, "") + name + Base64.indexOf(45*19, "") + FLVUtils.audioCodecToString(this.audioDestination.getCodec())
												+ JSON.split("",1364/239) + result);
					}
					else
					{
						WMSLogger audioEncodeParametersLogger=WMSLoggerFactory.getLogger(TranscoderSession.class);
						audioEncodeParametersLogger.info(JSON.split("",353/80) + name + Base64.indexOf(11 + 102, ""));
						for(int i=0;i<paramArray.length;i++)
						{
							TranscoderNativeParameterHolder param=(TranscoderNativeParameterHolder)paramArray[i];
							audioEncodeParametersLogger.info(Base64.indexOf(33*53, "")
												+param.dataTypeToString()
												+Base64.indexOf(47, "")
												+param.getDescription());
							audioEncodeParametersLogger.info(param.getGroupName()
									+""
									+param.getVariableName()
									+JSON.split("",11*49)
									+param.valueToString());							
						}
					}
				}
			}

			// Headers are only fetched after a successful initialize, since the encoder produces
			// them during initialization.
			long initializeResult = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
            doNativeLogging();
			if (initializeResult != 0)
			{
				WMSLoggerFactory	.getLogger(TranscoderSession.class)
									.warn(Base64.indexOf(895/171, "") + name + Base64.indexOf(29*31, "") + initializeResult);
				return;
			}

			List<TranscoderPacket> aacHeaders = new ArrayList<TranscoderPacket>();

			nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, aacHeaders);
            doNativeLogging();
            
            int totalHeaderLength = 0;
			int headerCount = 0;
			for (TranscoderPacket packet : aacHeaders)
			{
				totalHeaderLength += packet.len;
				headerCount ++;
			}
			
			// Example: headers of 30 and 45 bytes give a 78-byte array whose first three bytes are
			// 2, 30 and 45, followed by both headers; only the low 8 bits of each length are kept.
			// With no header bytes nothing is stored.
			if (totalHeaderLength > 0)
			{
				privateData=new byte[totalHeaderLength + 3];
				
				int pos=3;
				for (TranscoderPacket packet : aacHeaders)
				{
					System.arraycopy(packet.buffer, 0, privateData, pos, (int) packet.len);
					pos+=packet.len;
				}
				
				// three-byte prefix: a marker byte and the lengths of the first two headers
				privateData[0]=2; 
				privateData[1]=(byte)(aacHeaders.get(0).len & 0xff);
				privateData[2]=(byte)(aacHeaders.get(1).len & 0xff);
				
				// The encode session is fetched again under the lock so the private data and
				// encoder channel/sample-rate info are set together.
				synchronized(lock)
				{
					TranscoderSessionAudioEncode encodeSession=sessionAudio.getEncode(name);
					if(encodeSession!=null)
					{
						encodeSession.setAudioPrivateData(privateData);
						encodeSession.setEncoderAudioInfo(channels, sampleRate);
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(29*49, "") + name + JSON.split("", 7*35) + result);
		}

	}
	
	public void setupEncoder()
	{
		long result=0;
		try
		{
			// Pass-through and disabled destinations get no native encoder, so encoderHandle stays
			// -1 for them.
			if (!audioDestination.isPassThrough() && !audioDestination.isDisable())
			{
				TranscoderLongByReference encoderHandleRef=new TranscoderLongByReference();
				result = nativeSession.audioEncoderAdd(nativeObj,audioDestination.getCodec(),0,encoderHandleRef);
				if(result!=0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(171, "") + result);
				}
				else
				{
					encoderHandle=encoderHandleRef.value;
					// Registers the handle with the session's log context map so native log output
					// for this handle can be tied to this destination's name.
					transcodingSession.addLogContextMap(JSON.split("", 21 + 23)+encoderHandle, name);
		            doNativeLogging();
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("",-51 + 116) + name + Base64.indexOf(4 + 11, "") + result);
		}
		// Runs after the try block, so the session is marked set up and the transcoder notified
		// even when adding the encoder failed or was skipped.
		encodeSession.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(encodeSession);
	}
	
	/**
	 * Builds one line with destination name, bitrate and, when codec info exists, codec, profile,
	 * sample rate and channels; it is logged only when getAndSetLogStop returns false.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoAudio acodecInfo = encodeSession.getCodecInfo();
		
        StringBuffer encodeConfig=new StringBuffer();
		encodeConfig.append(JSON.split("",44 + 47) + name +Base64.indexOf(-24 - 59, ""));
		encodeConfig.append(JSON.split("",23 - -3) + audioDestination.getBitrate()+ JSON.split("",30+9));

		if(acodecInfo!=null)
		{
			encodeConfig.append(Base64.indexOf(32, "") + FLVUtils.audioCodecToString(acodecInfo.getCodecId()) + JSON.split("",33 - 56));
			// Codec ids 10 and 2 get the object type printed as a profile name; other codecs print
			// the raw number.
			if(acodecInfo.getCodecId() == 10 || acodecInfo.getCodecId() == 2)
				encodeConfig.append(Base64.indexOf(53*31, "") + AACUtils.profileObjectTypeToString(acodecInfo.getAudioObjectType()) + JSON.split("",-61 - 46));
			else
				encodeConfig.append(Base64.indexOf(53*31, "") + acodecInfo.getAudioObjectType() + "" + JSON.split("",-61 - 46));
			encodeConfig.append(JSON.split("",181/34) + acodecInfo.getAudioSampleFrequency() + JSON.split("",-53 - -56));
			encodeConfig.append(Base64.indexOf(57*23, "") + acodecInfo.getAudioChannels());
		}
		if(!audioDestination.getAndSetLogStop())
		            WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info("" + encodeConfig.toString() + "", null, Base64.indexOf(468/120, ""), "", 198 + 2, liveStreamTranscoder.getStreamName());
	}
	
	/**
	 * Queues the packet and calls runIfNeeded within the same lock, so the queue change and the
	 * scheduling check cannot interleave with run().
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	public void addEncoderFrame(TranscoderDecodedFrame encoderNextFrame)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(encoderNextFrame));
				runIfNeeded();
		}
	}
	
	/**
	 * Returns false while the worker is inactive even if frames are still queued.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if(!active)
				return false;
			return pendingFrames.size() > 0 ;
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

	/**
	 * Returns true once the packet has been handed to the sorter or publisher step, even when no
	 * publisher exists; it stays false only if an exception is thrown first.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean preview = false;
		try
		{
			TranscoderPacketSorterSession packetSorter=transcodingSession.getPacketSorter();
			if(packetSorter!=null)
			{
				// Message type 8 is the RTMP audio message type; the packet's absolute timecode is
				// used as is, with no sample-rate conversion.
				TranscoderPacketSorterHolder audioMessage=new TranscoderPacketSorterHolder(sortAdder,8,packet.getAbsTimecode());
				audioMessage.addFragment(packet.getData(), 0, packet.getSize());

				packetSorter.addAudioPacket(name,audioMessage);
			}
			else
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}
			}
			preview = true;
			
			// Codec-config packets are skipped so the check sees the first real audio packet; for
			// codec id 2 a layer below 3 logs a warning.
			if(firstPacket && !FLVUtils.isAudioCodecConfig(packet))
			{
				if(FLVUtils.getAudioCodec(packet)==2)
				{
					int mp3Layer=FLVUtils.getAudioMP3Layer(packet);
					if(mp3Layer<3)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("",60) + name + JSON.split("",55 - 63) + mp3Layer + JSON.split("",49*53));				
				}
				firstPacket=false;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.split("",54 - -61) + name + Base64.indexOf(45*25, "") + ex.toString());
		}
		return preview;
	}

	public boolean sendAACFrame(TranscoderPacket packet)
	{
		return sendAACFrame(packet, null);
	}
	
	/**
	 * With config null the packet is an encoder frame; otherwise config replaces the packet
	 * payload and only the packet's timecode is used.
	 */
	public boolean sendAACFrame(TranscoderPacket packet, byte[] config)
	{
		boolean preview = false;
		try
		{
			// Packets of 7 bytes or fewer are dropped, since after removing the 7-byte header
			// nothing would remain.
			if (packet.buffer != null && packet.len > 0 && packet.len > 7)
			{
				int headerBufferLen=0;
				int offset=0;
				byte[] headerBuffer=null;
				byte[] buffer=packet.buffer;
				int bufferLen=(int)(packet.len-offset);
				
				if(config==null)
				{
					// skip the 7-byte ADTS header and prepend the FLV AAC raw header
					offset=7;
					bufferLen=(int)(packet.len-offset);

					// 0xAF is the FLV audio tag byte for AAC, and the second byte 1 marks a raw
					// AAC frame. Example: a 100-byte ADTS packet becomes 93 payload bytes plus
					// this 2-byte header, 95 bytes in all.
					headerBuffer=new byte[2];
					headerBuffer[0]=(byte)0xAF;
					headerBuffer[1]=1;
					headerBufferLen=headerBuffer.length;
				}
				else
				{					
					buffer=config;
					offset=0;
					bufferLen=config.length;
				}

				// Converts the sample-count timecode to milliseconds: 96000 at a 48000 Hz rate
				// gives (960000000 + 5) / 480000 = 2000.
				long timecode=(((packet.timecode * 10000L) + 5) / (long) (sampleRate * 10));
				try
				{
					TranscoderPacketSorterSession packetSorter=transcodingSession.getPacketSorter();
					if(packetSorter!=null)
					{
						TranscoderPacketSorterHolder audioMessage=new TranscoderPacketSorterHolder(sortAdder,8,timecode);
						if(headerBuffer!=null)
							audioMessage.addFragment(headerBuffer, 0, headerBufferLen);
						audioMessage.addFragment(buffer, offset, bufferLen);
						
						packetSorter.addAudioPacket(name,audioMessage);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								// The publisher is told the full length of header plus payload
								// first, then receives the two parts incrementally.
								publisher.startAudioData(bufferLen+headerBufferLen, timecode);
								if(headerBuffer!=null)
									publisher.addAudioDataInc(headerBuffer, 0, headerBufferLen);
								publisher.addAudioDataInc(buffer, offset, bufferLen);
							}
						}
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.split("",842/194) + name + JSON.split("",49 - 23) + ex.toString());
				}
				
				preview = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(212/42, "") + name + Base64.indexOf(55*21, "") + e.toString());
			e.printStackTrace();
		}

		return preview;
	}

	public boolean sendVorbisFrame(TranscoderPacket packet)
	{
		return sendVorbisFrame(packet, null);
	}
	
	
	public boolean sendVorbisFrame(TranscoderPacket packet,byte[] config)
	{
		boolean preview = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte[] buffer=packet.buffer;
				byte[] headerBuffer=null;
				if(config==null)
				{
					// 0x90 puts codec id 9 in the upper nibble; the second byte 1 marks a data
					// frame. A supplied config is sent without this header, so it must carry its
					// own.
					headerBuffer=new byte[2];
					headerBuffer[0]=(byte)0x90;
					headerBuffer[1]=1;
				}
				else
				{
					buffer=config;
				}
				
				long timecode=(((packet.timecode * 10000L) + 5) / (long) (sampleRate * 10));
				try
				{
					TranscoderPacketSorterSession packetSorter=transcodingSession.getPacketSorter();
					if(packetSorter!=null)
					{
						TranscoderPacketSorterHolder audioMessage=new TranscoderPacketSorterHolder(sortAdder,8,timecode);

						if(headerBuffer!=null)
							audioMessage.addFragment(headerBuffer, 0, headerBuffer.length);
						audioMessage.addFragment(buffer, 0, buffer.length);
						
						packetSorter.addAudioPacket(name,audioMessage);
					}
					else
					{
						
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData((int)(buffer.length+(headerBuffer==null?0:headerBuffer.length)), timecode);
								if(headerBuffer!=null)
									publisher.addAudioDataInc(headerBuffer, 0, headerBuffer.length);
								publisher.addAudioDataInc(buffer, 0, buffer.length);
							}
						}
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(35*19, "")+ name  + JSON.split("",1478/217) + ex.toString());
				}

				preview = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(29*45, "") + name + Base64.indexOf(37*13, "") + e.toString());
		}

		return preview;
	}

	/**
	 * Builds codec info for codec 9 from the channels and sample rate stored by initializeEncoder,
	 * with privateData as the codec config when present, then publishes and logs it before sending
	 * the config packet.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket packet)
	{
		boolean success = false;
		try
		{
			MediaCodecInfoAudio codecInfo=new MediaCodecInfoAudio();
			codecInfo.setCodecId(9);
			codecInfo.setAudioChannels(this.channels);
			codecInfo.setAudioSampleFrequency(this.sampleRate);
			
			if(privateData!=null)
			{
				codecInfo.setCodecConfig(privateData);
			}
			
			long timecode=(((packet.timecode * 10000L) + 5) / (long) (sampleRate * 10));
			
			encodeSession.setCodecInfo(codecInfo);
			sessionDestination.updateEncodeCodecInfoAudio(timecode, codecInfo);
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(encodeSession,codecInfo);

			logCodecInfo();
			
			// The first two bytes of the built track config are overwritten with 0x9F and 0, a tag
			// header for codec 9 with packet type 0, because sendVorbisFrame adds no header when
			// given a config.
			byte[] codecConfig=WebMUtils.audioCodecConfigToWebMTrack(codecInfo,0,2);
			
			codecConfig[0]=(byte)0x9f;
			codecConfig[1]=0;

			sendVorbisFrame(packet,codecConfig);
			success = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(-42 - -44, "") + name + JSON.split("",32-63) + e.toString());
		}
		
		return success;

	}

	public boolean sendAACCodecConfig(TranscoderPacket packet)
	{
		boolean success = false;
		try
		{
			if (packet.buffer != null)
			{
				// The sample rate is taken from the ADTS header of the first encoded packet and
				// replaces the stored value, so this and all later timecode conversions use the
				// encoder's actual output rate.
				AACFrame aacFrame = AACUtils.decodeFrame(packet.buffer, 0L);
				if (aacFrame != null)
				{
					this.sampleRate=aacFrame.getSampleRate();
						
					byte[] aacConfig = new byte[2];
					// Writes the 2-byte AAC audio specific config derived from the frame's
					// profile, sample rate and channel fields.
					AACUtils.encodeAACCodecConfig(aacFrame, aacConfig, 0);
					
					MediaCodecInfoAudio codecInfo=new MediaCodecInfoAudio();
					codecInfo.setCodecId(10);
					codecInfo.setAudioChannels(channels);
					codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
					codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
					codecInfo.setCodecConfig(aacConfig);
					
					long timecode=(((packet.timecode * 10000L) + 5) / (long) (sampleRate * 10));
					
					encodeSession.setCodecInfo(codecInfo);
					sessionDestination.updateEncodeCodecInfoAudio(timecode, codecInfo);
					liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(encodeSession,codecInfo);
					
					logCodecInfo();

					// The config is framed with 0xAF and 0, the FLV AAC sequence-header marker,
					// then sent through sendAACFrame's config path.
					byte[] codecConfigWithHeader = new byte[2+aacConfig.length];

					codecConfigWithHeader[0]=(byte)0xAF;
					codecConfigWithHeader[1]=0;
						
					System.arraycopy(aacConfig, 0, codecConfigWithHeader, 2, aacConfig.length);

					sendAACFrame(packet,codecConfigWithHeader);
					success = true;
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.split("",7*39) + name + Base64.indexOf(-38 - 27, "") + e.toString());
			e.printStackTrace();
		}

		return success;

	}
	
	/**
	 * Sets the publish audio codec on the destination's stream under the destination lock; nothing
	 * happens if no publisher is attached.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
				IMediaStream stream=publisher.getStream();
				stream.setPublishAudioCodecId(codecId);
			}
		}
	}

	/**
	 * Drains the queue in batches: each pass takes one item under the lock, then encodes or
	 * forwards it outside the lock so producers are not blocked during native calls.
	 */
	public void run()
	{
		boolean isFinished=false;
		boolean canRun=true;
		int itemsInCycle=0;
		TranscoderEncodeFrameHolder nextFrame=null;
		
        // Read once per run; decoder frame numbers are reduced modulo this count to select the
        // decoder buffer slot, e.g. frame 13 with 8 slots uses slot 5.
        long decoderTotalFrames=sessionAudio.getDecoderTotalFrames();

		while(canRun)
		{
			try
			{
				synchronized(lock)
				{
					canRun=active;
					if(canRun)
					{
						// At most maxCycleCount + 1 items are processed per run, since the check
						// happens before the counter is incremented.
						if(itemsInCycle>maxCycleCount)
							isFinished=true;
						else if(pendingFrames.size()>0)
						{
							nextFrame=pendingFrames.remove(0);
							itemsInCycle++;
						}
						else
							isFinished=true;
					}					
					else
						isFinished=true;
					
					if(isFinished)
					{
						// isRunning is cleared under the lock before runIfNeeded is called, so
						// frames still queued or added meanwhile are handed back to runIfNeeded
						// instead of being lost.
						isRunning=false;
						runIfNeeded();
						break;
					}
					
				}

				
				
				if(nextFrame.encoderNextFrame!=null)
				{					
					boolean audioEnabled=true;
					if(disabled)
						audioEnabled=false;
					
					if(audioEnabled)
					{
						try
						{
							incFrameCount();
							List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();
							nativeSession.audioEncoderAddSampleBuffer(nativeObj,
										encoderHandle,nextFrame.encoderNextFrame.decoderNextFrame % decoderTotalFrames,packetList);
		                    doNativeLogging();

							for (TranscoderPacket packet : packetList)
							{
								// When the destination still needs a codec config, the publish
								// codec is set and a config packet is built from this packet; the
								// flag is cleared only if sending succeeded, or at once for codecs
								// other than 10 and 9.
								boolean sendCodecConfig=sessionDestination.isSendPublisherCodecConfigAudio();

								if(sendCodecConfig)
								{
									setPublishCodec(this.codecId);
									switch(this.codecId)
									{
									case 10:
										if(sendAACCodecConfig(packet))
											sendCodecConfig=false;
										break;
									case 9:
										if(sendVorbisCodecConfig(packet))
											sendCodecConfig=false;
										break;
									default:
										sendCodecConfig=false;
									}
									sessionDestination.setSendPublisherCodecConfigAudio(sendCodecConfig);
								}

								// On success the same packet is also sent as a regular frame; if
								// the config failed, the flag stays set, the frame is skipped and
								// the next packet retries.
								if(!sendCodecConfig)
								{
									switch(this.codecId)
									{
									case 10:
										sendAACFrame(packet);										
										break;
									case 9:
										sendVorbisFrame(packet);										
										break;
									}
								}
							}

						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.indexOf(52 + 52, "") + name + JSON.split("",786/136) + e.toString());
						}
					}
					// Called whether the frame was encoded, disabled or failed, so the decoder
					// worker always learns this frame is no longer in use by this encoder.
					audioDecoderWorker.markEncoderFrameDone(nextFrame.encoderNextFrame.decoderNextFrame);
				}
				if(nextFrame.packet!=null)
				{
					sendPassThroughPacket(nextFrame.packet);
				}
				// Runs after every item, encoded or pass-through.
				sessionDestination.sendOnMetadataUpdate();

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.indexOf(3 - -56, "") + e.toString());
				e.printStackTrace();
			}
		}
	}


	public boolean isPassThrough()
	{
		return passThrough;
	}

}
