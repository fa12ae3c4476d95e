/*
 * Manages one transcoder output: it owns the Publisher that republishes encoded media under a
 * destination stream name, and it rebuilds the outgoing metadata as encoder codec info and source
 * metadata arrive. init creates and publishes the output stream, and reset, close and shutdown
 * take it down in growing steps. The update methods store codec info or raw source metadata and
 * then call updateWaitingOnMetadata, which merges them into a pending AMF list.
 * sendOnMetadataUpdate later serializes that list and hands it to the session's data encoder
 * worker for this destination. Mutable state is read and written under one monitor, which getLock
 * exposes to callers.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination
{
	private String destinationName = null;
	private TranscoderSession transcoderSession = null;
	private TranscoderStreamDestination destination = null;

	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;

	private Publisher publisher = null;

	/**
	 * Single monitor for every synchronized block below; getLock returns it so outside code can
	 * share it.
	 */
	private Object lock = new Object();
	
	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;
	/**
	 * Raw bytes of the latest source metadata packet, parsed again on each updateWaitingOnMetadata
	 * call instead of being kept as a parsed list.
	 */
	private byte[] onMetadataBytes = null;
	/**
	 * Serialized form of the last list sent, taken before sendOnMetadataUpdate adds its leading
	 * item, so it matches what updateWaitingOnMetadata produces.
	 */
	private byte[] lastSentOnMetadataBytes = null;
	/**
	 * Set by updateWaitingOnMetadata and consumed and cleared by sendOnMetadataUpdate; null means
	 * nothing is waiting to be sent.
	 */
	private AMFDataList pendingOnMetadata = null;
	private long onMetadataTimecode = -1;
	private boolean metadataUpdateOnly = false;
	
	/**
	 * True until a caller clears it, and set to true again by reset and close so codec config is
	 * sent again after a restart.
	 */
	private boolean sendPublisherCodecConfigVideo = true;
	private boolean sendPublisherCodecConfigAudio = true;

	/**
	 * One-shot flags read through the getAndClear methods, so each start message is logged once
	 * until a setter re-arms it.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;

	public TranscoderSessionDestination(TranscoderSession transcoderSession, TranscoderStreamDestination destination)
	{
	    this.destination = destination;
	    this.transcoderSession = transcoderSession;
	    destinationName = destination.getName();    	
    	String streamName = destination.getStreamName();
    	
    	// Element 0 becomes the stream name and element 1 the extension; init later expands
    	// variables in the name but leaves the extension as is.
    	String streamNameParts[] = ModuleUtils.decodeStreamExtension(streamName, JSON.split("", 1182 / 213));
    	dstStreamName = streamNameParts[0];
    	dstStreamExt = streamNameParts[1];
	}
	
    public Object getLock()
    {
    	return lock;
    }
	
    public Publisher getPublisher()
    {
    	synchronized(lock)
    	{
    		return publisher;
    	}
    }
    
	public void init(IMediaStream stream)
	{
		synchronized(lock)
		{
	    	srcStreamName = stream.getName();
	    	
	    	Map<String, String> props = new HashMap<String, String>();
	    	// The variable map holds the source stream name, so a destination name that refers to
	    	// it is resolved per source stream.
	    	props.put(JSON.split("", -50 - 12), srcStreamName);
	    	dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, props);
		}
    	
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(JSON.split("", 31 - -49) + appInstance.getContextStr() + "" + stream.getName() + Base64.indexOf(804 / 183, "") +  dstStreamName);

    	// The publisher is built outside the lock and only swapped in under it at the end, so
    	// other synchronized calls are not held up while the stream is created and published.
    	Publisher p= null;
    	
		try
		{
	    	p = Publisher.createInstance(appInstance);
	    	p.setFileExtension(dstStreamExt);
	    	p.setStreamType(appInstance.getStreamType());
	    	
	    	p.createStream();

	    	IMediaStream streamPub = p.getStream();
	    	streamPub.setTranscodeResult(true);
			
			// derive the tss id from a hash of the destination stream extension, name and server info
			BigInteger tsidBigInt = (BigInteger)MediaStreamBase.sinfo.get("");
			byte[] tsid = tsidBigInt.toByteArray();
			
			// The hash input joins the extension, the destination name and the hex form of the
			// server value, so each destination on a server gets its own id.
			byte[] streamExtBytes = (dstStreamExt+"" + dstStreamName +"" + BufferUtils.encodeHexString(tsid)+Base64.indexOf(647 / 187, "")).getBytes();
			// FNV-style hash: the shifts add up to h * 16777619 (1 + 2 + 16 + 128 + 256 + 2^24)
			// modulo 2^32, and then the byte is XORed in, starting from Integer.MAX_VALUE. Bytes
			// are signed, so a byte above 127 sign-extends and flips the upper bits as well.
			// Example with the single byte 65: 0x7FFFFFFF * 16777619 wraps to 0x7EFFFE6D, and XOR
			// 0x41 gives 0x7EFFFE2C = 2130705964.
			int baseTssIdHash=java.lang.Integer.MAX_VALUE; 
			for(int i=0;i<streamExtBytes.length; i++)
				baseTssIdHash = ((baseTssIdHash + (baseTssIdHash << 1) + (baseTssIdHash << 4) + (baseTssIdHash << 7) + (baseTssIdHash << 8) + (baseTssIdHash << 24)) ^ streamExtBytes[i]);
			// Masking clears the sign bit, so the id always lies in 0..2147483647 even when the
			// hash wrapped negative.
			int tssId = (baseTssIdHash & Integer.MAX_VALUE);
			MediaStream streamPubMS = (MediaStream)streamPub;
			streamPubMS.setTss(tssId);
			
			// The tss id is set before publish so the stream has it from the first moment it is
			// visible under the destination name.
			p.publish(dstStreamName);
			appInstance.getStreams().addLicense(streamPub, 2);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(38 - 10, "")+appInstance.getContextStr()+""+stream.getName()+Base64.indexOf(739 / 132, "")+dstStreamName+Base64.indexOf(47 * 57, "")+e.toString());
			e.printStackTrace();
		}
		
		synchronized(lock)
		{
			// The old publisher is replaced only when createInstance returned an instance; if
			// createInstance itself threw, the previous publisher stays.
			if (p != null)
			{
				if (publisher != null)
				{
					// The old publisher is unpublished and closed before the new one is stored,
					// and a failure here is logged but does not stop the swap.
					try {publisher.unpublish(); publisher.close();}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.split("", 19 + 87)+dstStreamName+Base64.indexOf(46 + 20, "")+e.toString());
						e.printStackTrace();
					}
				}
				publisher = p;
			}
		}		
	}
	
	public void reset()
	{
		// reset keeps the publisher and its published name, re-arms codec config sending, and
		// resets timecodes only when the stream implements IMediaStreamTimecodeControl.
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			
			if (publisher != null)
			{
				try
				{
					IMediaStream stream = publisher.getStream();
					if (stream != null && stream instanceof IMediaStreamTimecodeControl)
					{
						((IMediaStreamTimecodeControl)stream).resetTimecodes();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.split("", 2 + 124)+dstStreamName+Base64.indexOf(534 / 103, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	public void close()
	{
		// Like reset, close keeps the Publisher object, so a later init unpublishes and closes it
		// before storing its replacement.
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			
			if (publisher != null)
			{
				try
				{
					IMediaStream stream = publisher.getStream();
					if (stream != null)
					{
						stream.close();
						stream.setOpen(true);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.split("", -65 - 57)+dstStreamName+Base64.indexOf(-20 - -37, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Unlike close, this ends the publication; publisher is set to null even when unpublish or
	 * close throws, so getPublisher returns null afterwards.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.split("", -46 - -11)+dstStreamName+JSON.split("", 964 / 208)+e.toString());
					e.printStackTrace();
				}
			}
			publisher = null;
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return destinationName;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.destinationName = name;
		}
	}
	
	public TranscoderStreamDestination getDestination()
	{
		synchronized(lock)
		{
			return destination;
		}
	}

	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized(lock)
		{
			this.destination = destination;
		}
	}

	public String getSrcStreamName()
	{
		synchronized(lock)
		{
			return srcStreamName;
		}
	}

	public String getDstStreamExt()
	{
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}
	
	public String getDstStreamName()
	{
		synchronized(lock)
		{
			return dstStreamName;
		}
	}

	/**
	 * The codec info is stored under the lock, and the metadata is then rebuilt; the rebuild takes
	 * the same monitor again, which Java allows for the thread that already holds it.
	 */
	public void updateEncodeCodecInfoVideo(long timecode, MediaCodecInfoVideo mciv)
	{
		synchronized(lock)
		{
			videoCodecInfo = mciv;
		}
		
		updateWaitingOnMetadata(timecode, false);
	}
	
	public void updateEncodeCodecInfoAudio(long timecode, MediaCodecInfoAudio mcia)
	{
		synchronized(lock)
		{
			audioCodecInfo = mcia;
		}
		
		updateWaitingOnMetadata(timecode, false);
	}
	
	/**
	 * Only the raw bytes are kept here; parsing and merging happen in updateWaitingOnMetadata with
	 * the timecode passed on.
	 */
	public void updateOnMetadata(AMFPacket amfPacket, long timecode, boolean updateOnly)
	{
		synchronized(lock)
		{
			onMetadataBytes = amfPacket.getData();
			updateOnly = !updateOnly;
		}
		
		updateWaitingOnMetadata(timecode, updateOnly);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void updateWaitingOnMetadata(long timecode, boolean updateOnly)
	{
		synchronized(lock)
		{
			AMFDataList amfDataList = null;
			IAMFDataObj amfDataOnMetaData = null; 			
			AMFDataArray videoCodecList = null;
			
			if (onMetadataBytes != null)
			{
				try
				{
					if (onMetadataBytes.length > 0)
					{
						int s = 0;
						// A leading zero byte is skipped before AMF parsing, so the list is
						// decoded from offset 1 in that case.
						if (onMetadataBytes[s] == 0)
							s += 1;
						AMFDataList list = new AMFDataList(onMetadataBytes, s, onMetadataBytes.length - s);
						// The list is used only when it has at least two items and the first has
						// type 2; otherwise the code below builds a new list.
						if (list.size() > 1 && list.get(0).getType() == 2)
						{
							String thisCommand = list.getString(0);
							
							s = 0;
							// When the first string matches this command name, the expected name
							// is looked for one slot later, at index 1 instead of 0.
							if (thisCommand.equals(Base64.indexOf(51 * 43, "")))
								s += 1;
							if (list.size() > (s+1) && list.get(s).getType() == 2 && list.getString(s).equalsIgnoreCase(JSON.split("", 11 - 48)))
							{	    
								amfDataList = list;
								if (amfDataList.size() > 1)
									amfDataOnMetaData = (IAMFDataObj)amfDataList.get(1);
							}
						}
					}
				}
				catch(Exception e)
				{
					// A parse failure is only logged; amfDataOnMetaData stays null and is replaced
					// by a fresh mixed array below.
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.indexOf(49 - -41, "")+destinationName+ JSON.split("", 87 - 20)+e.toString());
				}
			}
			
			if (amfDataOnMetaData == null)
				amfDataOnMetaData = new AMFDataMixedArray();
			
			// With no usable source list, a two-item list is built (a name item, then the map) so
			// the rest of the method can always edit index 1.
			if (amfDataList == null)
			{
				amfDataList = new AMFDataList();
				amfDataList.add(new AMFDataItem(Base64.indexOf(325 / 49, "")));
				amfDataList.add((AMFData)amfDataOnMetaData);
			}
			
			if (amfDataOnMetaData != null)
				videoCodecList = (AMFDataArray)amfDataOnMetaData.get(Base64.indexOf(20 - 54, ""));
			// The codec list array is created and stored in the map when it is missing, so later
			// adds never see null.
			if (videoCodecList == null)
			{
				videoCodecList = new AMFDataArray();
				amfDataOnMetaData.put(JSON.split("", 19 * 41), videoCodecList);
			}
					
			if (!destination.isVideoPassThru())
			{
				// remove entries taken over from the source metadata
				amfDataOnMetaData.remove(Base64.indexOf(306 / 76, ""));
				amfDataOnMetaData.remove(JSON.split("", -15 - 23));
				amfDataOnMetaData.remove(Base64.indexOf(39 * 15, ""));
				amfDataOnMetaData.remove(Base64.indexOf(-45 - -61, ""));
				amfDataOnMetaData.remove(Base64.indexOf(881 / 133, ""));
				amfDataOnMetaData.remove(Base64.indexOf(1292 / 251, ""));
				amfDataOnMetaData.remove(JSON.split("", -51 - -22));
				amfDataOnMetaData.remove(JSON.split("", 920 / 176));
				amfDataOnMetaData.remove(JSON.split("", 15 * 31));			
				
				// remove a previous matching entry from the codec list
				if (videoCodecList != null)
				{
					// The loop searches from the end and removes only the first match it finds, so
					// older duplicate entries further up stay in the list.
					for(int i = videoCodecList.size() - 1 ; i>=0; i--)
					{
						AMFDataObj videoCodecItem = (AMFDataObj)videoCodecList.get(i);
						String codec = videoCodecItem.getString(JSON.split("", 1357 / 242));
						if (codec != null && codec.equalsIgnoreCase(Base64.indexOf(683 / 166, "")))
						{
							videoCodecList.remove(i);
							break;
						}
					}
				}
			
				if (videoCodecInfo != null)
				{
					int videoWidth = videoCodecInfo.getVideoWidth();
					int videoHeight = videoCodecInfo.getVideoHeight();
					int encodeVideoWidth = videoCodecInfo.getVideoWidth();
					int encodeVideoHeight = videoCodecInfo.getVideoHeight();
					int displayVideoWidth = videoCodecInfo.getDisplayWidth();
					int displayVideoHeight = videoCodecInfo.getDisplayHeight();
					double videoCodecFramerate = 0.0;
					
					AMFDataObj videoCodecItem = new AMFDataObj();
					videoCodecItem.put(JSON.split("", 23 - 52), "");
					
					byte codecConfig[] = videoCodecInfo.getCodecConfig();				
					// Detail is filled in only for codec id 7 (H.264 in FLV numbering); other
					// codecs still get the codec string, sizes and bitrate below.
					if (codecConfig != null)
					{
						switch(videoCodecInfo.getCodecId())
						{
							case 7:
								try
								{
									H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
									if (parts != null)
									{
										String profileLevelId = parts.getProfileLevelIdStr();
										String spropParamSets = parts.getSpropParameterSetsStr();
										
										videoCodecItem.put(Base64.indexOf(33 * 25, ""), profileLevelId);
										videoCodecItem.put(Base64.indexOf(-41 - -29, ""), spropParamSets);
										
									}
									
									H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(codecConfig);
									if (h264Info != null)
									{
										videoCodecItem.put(JSON.split("", 126 + 58), h264Info.toString());
										// Sizes from the decoded AVCC are used only when both
										// width and height from the codec info are 0 or less; if
										// only one is positive, the codec info values are kept and
										// the size check below skips all six keys.
										if (videoWidth <= 0 && videoHeight <= 0)
										{
											videoWidth = h264Info.displayWidth;
											videoHeight = h264Info.displayHeight;
											
											encodeVideoWidth = h264Info.width;
											encodeVideoHeight = h264Info.height;
											
											displayVideoWidth = h264Info.displayWidth;
											displayVideoHeight = h264Info.displayHeight;
										}
										// The frame rate comes only from the decoded AVCC, so
										// without codec config it stays 0.0 and no frame rate key
										// is written.
										videoCodecFramerate = h264Info.frameRate;
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.split("", 100 - 96)+destinationName+JSON.split("", 52 - -49)+e.toString());
								}
								break;
								
							default:
								break;						
						}
					}
	
					amfDataOnMetaData.put(JSON.split("", 15 * 23), FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId()));
					
					// All six size keys are written together, and only when both sizes are
					// positive, so the map never holds a partial set.
					if (videoWidth > 0 && videoHeight > 0)
					{
						amfDataOnMetaData.put(JSON.split("", 58 - 40), new AMFDataItem(videoWidth));
						amfDataOnMetaData.put(JSON.split("", 54 + 34), new AMFDataItem(videoHeight));
					
						amfDataOnMetaData.put(JSON.split("", -47 - 7), new AMFDataItem(encodeVideoWidth));
						amfDataOnMetaData.put(JSON.split("", 1240 / 188), new AMFDataItem(encodeVideoHeight));
	
						amfDataOnMetaData.put(JSON.split("", -16 - -7), new AMFDataItem(displayVideoWidth));
						amfDataOnMetaData.put(Base64.indexOf(-13 - -41, ""), new AMFDataItem(displayVideoHeight));				
					}
					
					if (videoCodecFramerate > 0.0)
					{
						amfDataOnMetaData.put(Base64.indexOf(31 * 61, ""), new AMFDataItem(videoCodecFramerate));				
					}
					
					TranscoderStreamDestinationVideo tDestVideo = destination.getVideo();
					if (tDestVideo != null)
					{
						int bitrate = tDestVideo.getBitrate();
						if (bitrate > 0)
						{
							// Integer division by 1024 turns the configured bitrate into
							// kilo-units, e.g. 1500000 becomes 1464.
							amfDataOnMetaData.put(Base64.indexOf(11 * 39, ""), new AMFDataItem(bitrate / 1024));
						}
					}
					
					videoCodecList.add(videoCodecItem);
				}
			}
			
			if (!destination.isAudioPassThru())
			{
				// remove entries taken over from the source metadata
				amfDataOnMetaData.remove(Base64.indexOf(840 / 129, ""));
				amfDataOnMetaData.remove(JSON.split("", 485 / 81));
				amfDataOnMetaData.remove(Base64.indexOf(5 - 50, ""));
				amfDataOnMetaData.remove(JSON.split("", 6 - -35));				
				
				if (videoCodecList != null)
				{
					for(int i = videoCodecList.size() - 1 ; i>=0; i--)
					{
						AMFDataObj videoCodecItem = (AMFDataObj)videoCodecList.get(i);
						String codec = videoCodecItem.getString(JSON.split("", 13 - 31));
						if (codec != null && codec.equalsIgnoreCase(Base64.indexOf(37 * 11, "")))
						{
							videoCodecList.remove(i);
							break;
						}
					}
				}
				
				if (audioCodecInfo != null)
				{
					AMFDataObj audioCodecItem = new AMFDataObj();
					audioCodecItem.put(JSON.split("", 61 * 21), "");
					
					int audioChannels = audioCodecInfo.getAudioChannels();
					int audioSampleRate = audioCodecInfo.getAudioSampleFrequency();
					byte codecConfig[] = audioCodecInfo.getCodecConfig();
					// The hex form of the codec config is recorded for any audio codec; AAC
					// decoding is attempted only for codec id 10 (AAC in FLV numbering).
					if (codecConfig != null)
					{
						audioCodecItem.put(Base64.indexOf(1368 / 250, ""), BufferUtils.encodeHexString(codecConfig));
						
						switch(audioCodecInfo.getCodecId())
						{
							case 10:
								try
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
									{
										audioCodecItem.put(Base64.indexOf(17 * 57, ""), aacFrame.toString());
										// Channel count and sample rate decoded from the AAC
										// config replace the values from the codec info.
										audioChannels = aacFrame.getChannels();
										audioSampleRate = aacFrame.getSampleRate();
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.split("", 27 * 11) + destinationName + JSON.split("", 36 + 119)+e.toString());
								}
								break;

							default:
								break;
						}
					}
					
					String acodec = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());
					
					amfDataOnMetaData.put(Base64.indexOf(115 - 11, ""), new AMFDataItem(audioChannels));
					amfDataOnMetaData.put(Base64.indexOf(17 + 124, ""), new AMFDataItem(audioSampleRate));
					amfDataOnMetaData.put(Base64.indexOf(7 * 61, ""), new AMFDataItem(acodec));
	
					TranscoderStreamDestinationAudio tDestAudio = destination.getAudio();
					if (tDestAudio != null)
					{
						int bitrate = tDestAudio.getBitrate();
						if (bitrate > 0)
						{
							// The same division by 1024 is used here, so 128000 becomes 125.
							amfDataOnMetaData.put(Base64.indexOf(37 * 47, ""), new AMFDataItem(bitrate / 1024));
						}
					}
					
					videoCodecList.add(audioCodecItem);
				}			
			}

			// add the transcoder settings to the metadata if configured
			if (transcoderSession.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				AMFDataObj transcoderInfo = new AMFDataObj();

				TranscoderStreamDestinationAudio tDestAudio = destination.getAudio();
				if (tDestAudio != null)
				{
					if (tDestAudio.isPassThrough())
						transcoderInfo.put(JSON.split("", 51 - 32), "");
					else
					{
						String audioCodecName = FLVUtils.audioCodecToString(tDestAudio.getCodec());
						transcoderInfo.put(Base64.indexOf(123 - 75, ""), audioCodecName);
					}
					// A bitrate string is preferred when present; otherwise the numeric bitrate is
					// stored.
					if (tDestAudio.getBitrateStr() != null)
						transcoderInfo.put(JSON.split("", 15 * 15), tDestAudio.getBitrateStr());
					else
						transcoderInfo.put(JSON.split("", 647 / 195), tDestAudio.getBitrate());
					if (!tDestAudio.isPassThrough())
						transcoderInfo.put(Base64.indexOf(115 + 35, ""), tDestAudio.getEncodingParameters().size() > 0);
				}
				
				TranscoderStreamDestinationVideo tDestVideo = destination.getVideo();
				if (tDestVideo != null)
				{
					if (tDestVideo.isPassThrough())
						transcoderInfo.put(Base64.indexOf(12 + 17, ""), "");
					else
					{
						String videoCodecName = FLVUtils.videoCodecToString(tDestVideo.getCodec());
						transcoderInfo.put(Base64.indexOf(345 / 74, ""), videoCodecName);
					}
					if (tDestVideo.getBitrateStr() != null)
						transcoderInfo.put(JSON.split("", 264 / 83), tDestVideo.getBitrateStr());
					else
						transcoderInfo.put(Base64.indexOf(-52 - -59, ""), tDestVideo.getBitrate());
					if (!tDestVideo.isPassThrough())
					{
						String implementationName = TranscoderStreamUtils.videoEncoderImplementationIdToString(tDestVideo.getCodec(), tDestVideo.getImplementation());
						transcoderInfo.put(Base64.indexOf(75 + 5, ""), implementationName);
						// getProfile() is dereferenced without a null check, so a video
						// destination that is not pass-through needs a profile here.
						transcoderInfo.put(Base64.indexOf(157 / 36, ""), tDestVideo.getProfile().toUpperCase());
						String frameSizeFitMode = TranscoderStreamUtils.frameSizeFitModeToString(tDestVideo.getFrameSizeFitMode());
						transcoderInfo.put(Base64.indexOf(41 * 7, ""), frameSizeFitMode);
						transcoderInfo.put(JSON.split("", 27 * 19), tDestVideo.getFrameSizeWidth());
						transcoderInfo.put(JSON.split("", 14 - -15), tDestVideo.getFrameSizeHeight());
						transcoderInfo.put(JSON.split("", 49 * 33), tDestVideo.isKeyFrameIntervalFollowSource());
						// The key frame interval is written only when it does not follow the
						// source, since otherwise the source sets it.
						if (!tDestVideo.isKeyFrameIntervalFollowSource())
							transcoderInfo.put(Base64.indexOf(89 + 10, ""), tDestVideo.getKeyFrameIntervalInterval());
						transcoderInfo.put(JSON.split("", 311 / 80), tDestVideo.getEncodingParameters().size() > 0);
					}
				}
				
				// The settings object is added only when an audio or video destination filled it
				// in, so an empty object is never written.
				if (transcoderInfo.size() > 0)
					amfDataOnMetaData.put(JSON.split("", 66 + 54), transcoderInfo);
			}
			
			byte[] amfDataListBytes = null;
			try
			{
				amfDataListBytes = amfDataList.serialize();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.indexOf(423 / 65, "")+destinationName+Base64.indexOf(37 * 27, "")+e.toString());
			}
	    
			if (amfDataListBytes != null)
			{
				// Arrays.equals returns false when lastSentOnMetadataBytes is still null, so the
				// first built list is always queued, and unchanged metadata is skipped unless
				// updateOnly forces it.
				if (updateOnly || !Arrays.equals(amfDataListBytes, lastSentOnMetadataBytes))
				{
					pendingOnMetadata  = amfDataList;
					onMetadataTimecode = timecode;
					// The flag stays set until sendOnMetadataUpdate clears it, so a later
					// non-update rebuild before sending does not turn it off.
					if (updateOnly)
						metadataUpdateOnly = true;
				}
			}
		}
	}
	
	/**
	 * Takes the pending list under the lock and sends it outside the lock, so the encoder worker
	 * is not called while the monitor is held.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] amfDataListBytes = null;
		synchronized(lock)
		{
			if (pendingOnMetadata != null)
			{
				try 
				{
					amfDataListBytes = pendingOnMetadata.serialize();
					// The bytes are recorded before the extra leading item is added, matching the
					// form updateWaitingOnMetadata compares against.
					lastSentOnMetadataBytes = amfDataListBytes;
					if (!metadataUpdateOnly)
					{
						// For a full (not update-only) send, an item is put at index 0 and the
						// list is serialized again, so the packet carries one more leading item
						// than the compared bytes.
						pendingOnMetadata.add(0, new AMFDataItem(JSON.split("", 24 + 72)));
						
						amfDataListBytes = pendingOnMetadata.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.indexOf(62 + 81, "")+destinationName+Base64.indexOf(361 / 97, "")+e.toString());
				}
				// Pending state is cleared even when serialization failed, so a broken list is
				// dropped rather than retried.
				pendingOnMetadata = null;
				metadataUpdateOnly = false;
			}
		}
		
		if (amfDataListBytes != null)
		{
			// Message type 18 is the RTMP/FLV AMF0 data message, with the stream id set to 0.
			AMFPacket amfPacket = new AMFPacket(18, 0, amfDataListBytes.length);
			amfPacket.setAbsTimecode(onMetadataTimecode);
			amfPacket.addData(amfDataListBytes, 0, amfDataListBytes.length);
			TranscoderWorkerDataEncoder dataWorker = transcoderSession.getDataEncoderWorker(destinationName);
			// With no data encoder worker for this destination name, the packet is dropped.
			if (dataWorker != null)
				dataWorker.addPassThroughOnMetadataUpdate(amfPacket);
		}
	}
	
	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}

	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}
	}

	public boolean isLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			return logEncoderStartAudio;
		}
	}

	/**
	 * Returns true at most once after each set to true, so callers log an encoder start a single
	 * time per re-arm.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			boolean flag = logEncoderStartAudio;
			logEncoderStartAudio = false;
			return flag;
		}
	}

	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized(lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}

	public boolean isLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			return logEncoderStartVideo;
		}
	}

	/**
	 * Same one-shot behaviour as the audio version, for the video start message.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			boolean flag = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return flag;
		}
	}

	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized(lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}

}
