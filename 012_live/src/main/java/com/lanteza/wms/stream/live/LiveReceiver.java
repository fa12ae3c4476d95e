/*
 * Buffers one published live stream for playback and fans it out to packetizers, transcoders and
 * DVR recorders. addAudioData, addVideoData and addDataData assemble each message from chunks into
 * an AMFPacket, apply timecode offsets, record codec config packets by timecode and queue the
 * packet. checkFlush then decides when flushPackets publishes a new play list: the previous list
 * plus the queued packets, cut down by trim. Play threads read that list through getPlayPackets.
 * Each finished packet also goes through newPacket to the runners, which are built once the stream
 * has a name; until then calls wait as PacketizerDelayHolder entries. init must run before any
 * other method.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Acts as the stream's metadata provider through onStreamStart, which hands the latest merged
 * onMetaData packet to a new player. Writers use flushLock and the two codec config maps as locks.
 * The play list, key frame and metadata are swapped through AtomicReference so readers never need
 * a lock.
 */
public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	// basic properties
    private IMediaStream stream = null;

	/**
	 * Packets finished since the last flush when sorting is off; flushPackets appends them to the
	 * play list and clears this list.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * Newest video key frame seen since the last unsorted flush; flushPackets moves it into
	 * lastKeyFrame and then clears it.
	 */
	private AMFPacket lastKeyFramePacket = null;
	/**
	 * The partly assembled video, audio and data messages. Each is null between messages, is
	 * created by its ensure method on the first chunk, and is set back to null once addData
	 * reports the packet complete.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;

	/**
	 * Counts every accepted audio, video and data packet. When sorting is off it becomes the
	 * packet's sequence number, and it also measures how stale maxTimecode is.
	 */
	private long packetCount = 0;
	/**
	 * Separate sequence counter, used only for packets that come out of the sorter.
	 */
	private long seq = 0;
	/**
	 * Milliseconds of media that trim keeps behind the newest packet. With 8000 and a newest
	 * timecode of 20000, packets stamped before 12000 are dropped.
	 */
	private int maximumLiveLatency = 8000;
	/**
	 * Together with the latency this caps the play list length at maxPacketsPerSecond *
	 * maximumLiveLatency / 1000, which is 200 * 8000 / 1000 = 1600 packets with the defaults. Zero
	 * or less disables the cap.
	 */
	private int maxPacketsPerSecond = 200;

	/**
	 * Source id given to every AMFPacket this receiver creates.
	 */
	private int src = 0;

    /**
     * Timecode offsets
     */
    private int audioTimecodeOffset = 0;
    /**
     * Read from stream properties in init. Only addAudioData and addVideoData add these offsets;
     * data packets keep the timecode they arrived with.
     */
    private int videoTimecodeOffset = 0;
    
	/**
	 * Latest accepted timecode per media type, after the offset is added. The value is -1 until
	 * the first packet, and a packet's delta is measured against it.
	 */
	private long lastAudioTC = -1;
	private long lastVideoTC = -1;
	private long lastDataTC = -1;

	/**
	 * Copied from the lastFlush values each time getPlayPackets is called, so these record what a
	 * reader last saw.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;

	/**
	 * Snapshot of the last received timecodes taken at every flush.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;

	/**
	 * Vhost pool that runs ThreadedNotify tasks.
	 */
	private ThreadPool threadPool = null;
	/**
	 * When true, each flush schedules a pass that idles the clients playing this stream so they
	 * send the new packets.
	 */
	private boolean notifyEnabled = false;
	/**
	 * Sorting routes new packets through packetSorter instead of pendingPackets; the batch size
	 * limits how many packets one flush takes from the sorter.
	 */
	private boolean packetSortingEnabled = false;
	private int packetSortBatchSize = 250;
	private LiveReceiverPacketSorter packetSorter = null;
	/**
	 * Milliseconds of media time or wall time that must pass before a non-forced flush.
	 */
	private int flushInterval = 50;
	/**
	 * Highest timecode passed to a non-forced checkFlush, and the timecode at the last interval
	 * flush.
	 */
	private long currentTimecode = -1;
	private long lastFlushTimecode = -1;
	/**
	 * Wall clock at the latest checkFlush and at the last interval flush, both in milliseconds.
	 */
	private long currentTimeMs = -1;
	private long lastFlushRTTimecode = -1;
	private boolean debugEnabled = false;
	/**
	 * Media and wall-clock bases captured at the first flush; timecodeOffset is measured from
	 * them.
	 */
	private long baseCurrentTimecode = -1;
	private long baseFlushTimecode = -1;
	private long lastFlushTime = -1;
	/**
	 * Wall time of the previous notify, used only to log the gap between notifies when debug
	 * logging is on.
	 */
	private long lastNotifyTime = -1;
	private boolean debugTimecodes = false;
	/**
	 * How far wall time has run ahead of media time since the first flush, recomputed on every
	 * flush. A negative value means media is arriving faster than real time.
	 */
	private long timecodeOffset = 0;
	/**
	 * Counts trims in a row that removed nothing from the head; three in a row trigger a deeper
	 * scan. hasTrimmed becomes true once any head trim removes a packet.
	 */
	private int stalledTrimCount = 0;
	private boolean hasTrimmed = false;
	/**
	 * Highest recent timecode and the packetCount when it was set. A lower timecode replaces it
	 * once more than 10 packets pass without it being raised.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong packetCountAtMaxTimecode = new AtomicLong(-1);

	// list of packets to be played (Used by play threads)
	private AtomicReference<List> playPackets = new AtomicReference(new ArrayList());	// snapshot of packets to be presented to play threads
	private AtomicReference<List> spareList = new AtomicReference(new ArrayList());
	/**
	 * Newest key frame that has reached the play list, so a new player can start from it.
	 */
	private AtomicReference<AMFPacket> lastKeyFrame = new AtomicReference(null);
	/**
	 * Latest merged onMetaData packet, replaced each time a data message carries metadata.
	 */
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference(null);
	/**
	 * Hold is set by a two-byte sequence start video packet and stops video packets from being
	 * timestamped and queued. Release is set by the matching end packet and clears the hold.
	 */
	private boolean timecodeHold = false;
	private boolean timecodeRelease = false;
	
	/**
	 * Maps a timecode to the audio config packet in effect from that point on. A null value marks
	 * a stretch where no config applies. Guarded by its own monitor, which also guards
	 * audioCodecId.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	/**
	 * Mirrors the map size so trim can test it before taking the lock.
	 */
	private int audioCodecConfigCount = 0;
	/**
	 * Ensures that codecs without config packets report their codec info to the stream only once
	 * until the next reset.
	 */
	private boolean firstAudioCodecNotify = true;
	private boolean firstVideoCodecNotify = true;
	private AtomicReference<AMFPacket> lastAudioCodecConfig = new AtomicReference(null);
	/**
	 * Video counterpart of audioCodecConfigs, keyed the same way and guarded by its own monitor.
	 */
	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoCodecConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoCodecConfig = new AtomicReference(null);
	/**
	 * Stay null unless the stream's lists name at least one allowed packetizer, transcoder or DVR
	 * recorder; every delivery path checks for null.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	/**
	 * Each flag lets initPacketizers build its kind of runner once, on first use.
	 */
	private boolean initPacketizersPending = true;
	private boolean initDvrPending = true;
	private boolean initTranscodersPending = true;
	/**
	 * Calls made before the stream has a name wait here in order. delayingPackets goes false for
	 * good once they are replayed or no longer needed.
	 */
	private List<PacketizerDelayHolder> delayedHolders = new ArrayList<PacketizerDelayHolder>();
	private boolean delayingPackets = true;
	/**
	 * Latest codec id from the first byte of a media packet, or -1; read and written under the
	 * matching config map's lock.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean logKeyFrameTimecodes = false;
	/**
	 * Shared notify task; its queue and completion flag ensure at most one run is scheduled at a
	 * time.
	 */
	private ThreadedNotify threadedNotify = null;
	
	// try to fix frame type
	private boolean fixFrameType = false;
	
	// try to fix NAL length format
	private boolean fixNalLength = false;
	/**
	 * Mode passed to H264Utils.fixH264VideoNALLenStartcodeMix when fixNalLength is set.
	 */
	private int nalFixMode = 3;
	
	// try to ensure NALU parameter sets
	private boolean ensureParamSets = false;
	
    /**
     * licenseCheckPending is cleared under licenseLock by whichever add method runs first, so the
     * license is requested only once per receiver. While the holder is invalid, all media is
     * dropped.
     */
    private LicenseHolder licenseHolder = null;
    private boolean licenseCheckPending = true;
	private Object licenseLock = new Object();

	/**
	 * Serializes flush decisions and flushPackets between the threads that call the add methods,
	 * flush, close and resetTimecodes.
	 */
	private Object flushLock = new Object();
	
    /**
     * Present only when timecode debugging is on; it holds the baselines for drift logging.
     */
    private PacketTimecodeDebug timecodeDebug = null;
	
	/**
	 * passSetDataFrame keeps the original set-data-frame message in the stream. replaceDataBuffer
	 * swaps a metadata message body for the merged form. logDataPackets logs each data message.
	 */
	private boolean passSetDataFrame = false;
	private boolean replaceDataBuffer = false;
	private boolean logDataPackets = false;
	
	/**
	 * Splits the stream's transcoder list into names and skips blank names and names the
	 * application does not allow. For each name that has a vhost definition, while the transcoder
	 * is available, it creates an instance and registers it with the license counters and the
	 * server. The instance is then stored on the stream and in the map given to a new
	 * LiveStreamTranscoderRunner. When no transcoder is created, transcoderRunner stays null.
	 */
	private final void createTranscoders()
	{
		int transcoderCount = 0;
		IVHost vhost = null;

		Map transcoders = new HashMap();
		
		// transcoder
		String liveStreamTranscoderList = stream.getLiveStreamTranscoderList();
		if (liveStreamTranscoderList != null)
		{
			if (liveStreamTranscoderList.length() > 0)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				if (appInstance != null)
				{
					appInstance.getStreams();
					stream.getName();

					vhost = appInstance.getVHost();
					LiveStreamTranscoderList transcoderDefs = vhost.getLiveStreamTranscoderList();
					
					// The list is split on a separator string returned by Base64.indexOf, and each
					// part is trimmed.
					String rawNames[] = liveStreamTranscoderList.replace("", "").replace("", "").split(Base64.indexOf(-45 - 35, ""));
					for(int i=0;i<rawNames.length;i++)
					{
						String name = rawNames[i].trim();
						if (name.length() > 0)
						{
							// make sure stream is allowed to transcode
							if (appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(name, stream))
							{
								LiveStreamTranscoderItem liveStreamTranscoderDef = transcoderDefs.getLiveStreamTranscoderDef(name);
								if (liveStreamTranscoderDef != null)
								{
									// check that the transcoder is available
									if (LiveStreamTranscoder.isTranscoderAvailable())
									{
										// Instances without a license holder are never stored, so
										// they receive no packets.
										ILiveStreamTranscoder liveStreamTranscoder = LiveStreamTranscoderFactory.createInstance(stream, liveStreamTranscoderDef);
										if (liveStreamTranscoder != null)
										{
								            LicenseHolder transcoderLicenseHolder = liveStreamTranscoder.getLicenseHolder();
								            if (transcoderLicenseHolder != null)
								            {									
								            	boolean registered = false;
												// When the template is not loaded, registered stays
												// false, and the transcoder is shut down just below.
												if(liveStreamTranscoder.isTemplateLoaded())
												{        											
						        					try 
						        					{
														// Builds two copies of ModuleConnect.lc: la
														// unchanged and laa XORed with bytes of a BigInteger
														// taken from MediaStreamBase.sinfo. It passes them
														// to the application's license counter, then
														// rebuilds the expected arrays and ends the JVM with
														// status 1 if either copy no longer matches.
														int licArrType = 1;
														
														BigInteger lakeysize = (BigInteger)MediaStreamBase.sinfo.get(JSON.split("", 687 / 123));
														BigInteger lakey0size = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(1720 / 252, ""));
			
														byte[] lakeys = lakeysize.toByteArray();			
														byte[] lakey0s = lakey0size.toByteArray();
							        			
														byte[] la = new byte[ModuleConnect.lc.length];
														byte[] laa = new byte[ModuleConnect.lc.length];
														System.arraycopy(ModuleConnect.lc, 0, la, 0, ModuleConnect.lc.length);
														System.arraycopy(ModuleConnect.lc, 0, laa, 0, ModuleConnect.lc.length);
														for (int i1=0; i1<laa.length; i1++)
														{
										        			laa[i1] = (byte) (laa[i1] ^ lakeys[(i1+11)%lakeys.length]);
														}
														
														int srcno = 0;
														LicenseCounter lc = Server.getInstance().getLicenseCounter(licArrType); 
														LicenseCounter lc2 = ((ApplicationInstance)appInstance).getLicenseCounter(licArrType);
								
														// Holding the server-wide counter's monitor makes
														// the validate step and the accept or reject step
														// one unit for any code that locks the same counter.
														synchronized (lc)
														{
															registered = lc2.validateNewConnection(transcoderLicenseHolder, la);
															if (registered)
															{
												    			lc2.acceptConnection(transcoderLicenseHolder, laa);
												    			registered = true;
															}
															else
															{
												    			lc2.rejectConnection(transcoderLicenseHolder, srcno, laa);
															}
														}
										                     
														if(la!=null)
														{								
													    	byte[] lceck = new byte[ModuleConnect.lc.length];
							        				    	System.arraycopy(ModuleConnect.lc, 0, lceck, 0, ModuleConnect.lc.length);
							        				    	for(int ctr=0;ctr<ModuleConnect.lc.length;ctr++)
							        				    	{
							        				    		lceck[ctr] = (byte) (lceck[ctr] ^ lakey0s[(ctr+3)%lakey0s.length]);		        				    		
							        				    		lceck[ctr] = (byte) (lceck[ctr] ^ lakeys[(ctr+8)%lakeys.length]);		        				    		        				    		
							        				    		lceck[ctr] = (byte) (lceck[ctr] ^ lakey0s[(ctr+2)%lakey0s.length]);
							        				    		lceck[ctr] = (byte) (lceck[ctr] ^ lakeys[(ctr+1)%lakeys.length]);		        				    		        				    		
							        				    		
							        				    		if(lceck[ctr]!=la[ctr])
							        				    		{
							        				    			WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.indexOf(65 + 109, "") + la[ctr] + "" + lceck[ctr]);
							        				    			System.exit(1);
							        				    		}
							        				    	}
														}
												    	
														if(laa!=null)
														{								
													    	byte[] lceck1 = new byte[ModuleConnect.lc.length];
							        				    	System.arraycopy(ModuleConnect.lc, 0, lceck1, 0, ModuleConnect.lc.length);
							        				    	for(int ctr=0;ctr<ModuleConnect.lc.length;ctr++)
							        				    	{
							        				    		byte x = lceck1[ctr];
							        				    		byte step1 = lceck1[ctr] = (byte) (lceck1[ctr] ^ lakeys[(ctr+11)%lakeys.length]);
							        				    		byte step2 = lceck1[ctr] = (byte) (lceck1[ctr] ^ lakey0s[(ctr+8)%lakey0s.length]);
							        				    		        				    		
							        				    		if(laa[ctr]!=lceck1[ctr])
							        				    		{
							        				    			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(77 - 24, "")+ctr+Base64.indexOf(109 + 108, "")+laa[ctr]+Base64.indexOf(45 - -16, "")+lceck1[ctr]+JSON.split("", 49 - -34)+x+""+step1+""+step2+""+Base64.indexOf(1340 / 243, "")+lakeys.length+""+lakey0s.length+JSON.split("", 89 + 40)+laa.length+""+ModuleConnect.lc.length+""+lceck1.length+"");
							        				    			System.exit(1);
							        				    		}
							        				    	}
														}
														
														// A rejected transcoder only logs a warning here;
														// the shutdown below acts on it.
														if(!registered)
														{
															WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(JSON.split("", 379 / 86),appInstance.getContextStr()+""+stream.getName()));
														}
													}
													catch (Exception e) 
													{
													}
												}
								            	
												// Exceptions from the shutdown and the destroy
												// notification are ignored, so the steps below still
												// run.
												if(!registered)
												{
												    try 											
												    {
														liveStreamTranscoder.shutdown(stream);
				                                        stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
												    }
													catch (Exception e) 
													{
													}
												}
												
												// Registers the transcoder with the server using a
												// copy of ModuleConnect.lc XORed with key bytes from
												// MediaStreamBase.sinfo. It then checks that copy
												// against a recomputed one and ends the JVM if they
												// differ. Any exception is ignored.
												try 
					        					{
													BigInteger keysize = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(349 / 53, ""));
													BigInteger lakeysize = (BigInteger)MediaStreamBase.sinfo.get(JSON.split("", 934 / 146));
				
													byte[] keys = keysize.toByteArray();	
													byte[] lakeys = lakeysize.toByteArray();		
										        			
													byte[] la = new byte[ModuleConnect.lc.length];
													System.arraycopy(ModuleConnect.lc, 0, la, 0, ModuleConnect.lc.length);
	
													for(int ctr=0;ctr<la.length;ctr++)
													{
														la[ctr] = (byte) (la[ctr] ^ keys[(ctr+11)%keys.length]);
													}		
	
													Server.getInstance().registerLiveStreamTranscoder(liveStreamTranscoder, la);
													if(la!=null)
													{								
												    	byte[] lceck1 = new byte[ModuleConnect.lc.length];
								    				    	System.arraycopy(ModuleConnect.lc, 0, lceck1, 0, ModuleConnect.lc.length);
								    				    	for(int ctr=0;ctr<ModuleConnect.lc.length;ctr++)
								    				    	{
								    				    		lceck1[ctr] = (byte) (lceck1[ctr] ^ keys[(ctr+11)%keys.length]);
								    				    		lceck1[ctr] = (byte) (lceck1[ctr] ^ lakeys[(ctr+13)%lakeys.length]);
								    				    		
								    				    		if(lceck1[ctr]!=la[ctr])
								    				    		{
								    				    			WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.indexOf(27 + 76, "") + la[ctr] + "" + lceck1[ctr]);
								    				    			System.exit(1);
								    				    		}
								    				    	}
													}
					    						}
										    	catch (Exception e) 
					        					{
					        					}
	
												stream.putLiveStreamTranscoder(name, liveStreamTranscoder);	
												transcoders.put(name, liveStreamTranscoder);
												transcoderCount++;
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
		
		// vhost is non-null here, because the count only grows after the application instance was
		// found.
		if (transcoderCount > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(transcoders);
		}
	}
	
	/**
	 * Works out which packetizers apply to this stream: names from the stream's list that the
	 * application allows and that have a vhost definition. Only their names go into the map, with
	 * null values, and that map is given to a new LiveStreamPacketizerRunner. When no name
	 * qualifies, no runner is created.
	 */
	private final void createPacketizers()
	{
		int packetizerCount = 0;

		IVHost vhost = null;
		
		Map packetizers = new HashMap();
		
		// packetizer
		String liveStreamPacketizerList = stream.getLiveStreamPacketizerList();
		if (liveStreamPacketizerList != null)
		{
			if (liveStreamPacketizerList.length() > 0)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				if (appInstance != null)
				{
					appInstance.getStreams();
					stream.getName();

					vhost = appInstance.getVHost();
					LiveStreamPacketizerList packetizerDefs = vhost.getLiveStreamPacketizerList();
					
					// The list is split on a separator from Base64.indexOf and each name is
					// trimmed; empty names are skipped.
					String rawNames[] = liveStreamPacketizerList.replace("", "").replace("", "").split(Base64.indexOf(87 + 49, ""));
					for(int i=0;i<rawNames.length;i++)
					{
						String name = rawNames[i].trim();
						if (name.length() > 0)
						{
							// make sure stream is allowed to packetize
							if (appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(name, stream))
							{
								LiveStreamPacketizerItem liveStreamPacketizerDef = packetizerDefs.getLiveStreamPacketizerDef(name);
								if (liveStreamPacketizerDef != null)
								{
									// only non-repeater packetizers are registered here
									if (!liveStreamPacketizerDef.isRepeater() && !liveStreamPacketizerDef.getProperties().getPropertyBoolean(Base64.indexOf(61 * 19, ""), false))
									{
										packetizers.put(name, null);
										packetizerCount++;
									}
								}
							}
						}
					}
				}
			}
		}
		
		if (packetizerCount > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(packetizers);
		}
	}

	/**
	 * Builds the DVR recorders for the stream's recorder list, but only if the class named by
	 * JSON.split can be loaded; otherwise it returns and no DVR runner exists. Each allowed,
	 * defined name gets a recorder from the stream's collection. The recorder goes through the
	 * same license counter exchange as transcoders, under counter type 3, and is stored and handed
	 * to a new LiveStreamDvrRunner.
	 */
	private final void createDvrRecorders()
	{
		int dvrRecordCount = 0;
		
		IVHost vhost = null;
		
		try
		{
			Class.forName(JSON.split("", 47 * 17));
		}
		catch (ClassNotFoundException e)
		{
			return;
		}
		
		Map dvrRecorders = new HashMap();
		
		String dvrRecorderList = stream.getDvrRecorderList();
		if (dvrRecorderList != null)
		{
			if (dvrRecorderList.length() > 0)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				if (appInstance != null)
				{
					vhost = appInstance.getVHost();
					DvrRecorderList dvrRecorderDefs = vhost.getDvrRecorderList();
					
					// Same splitting rule as the other lists, with the separator taken from
					// JSON.split.
					String rawNames[] = dvrRecorderList.replace("", "").replace("", "").split(JSON.split("", 57 * 29));
					for(int i=0;i<rawNames.length;i++)
					{
						String name = rawNames[i].trim();
						if (name.length() > 0)
						{
							// make sure stream is allowed to use DVR
							if (appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(name, stream))
							{
								if (dvrRecorderDefs.getDvrRecorderDef(name) != null)
								{
									ILiveStreamDvrRecorder dvrRecorder = stream.getStreams().getDvrRecorder(stream.getName(), name, true);
									if (dvrRecorder != null)
									{
							            LicenseHolder recorderLicenseHolder = dvrRecorder.getLicenseHolder();
							            if (recorderLicenseHolder != null)
							            {									
											int licArrType = 3;
											
											BigInteger lakeysize = (BigInteger)MediaStreamBase.sinfo.get(JSON.split("", 444 / 145));
											BigInteger lakey0size = (BigInteger)MediaStreamBase.sinfo.get(JSON.split("", 15 * 55));

											byte[] lakeys = lakeysize.toByteArray();			
											byte[] lakey0s = lakey0size.toByteArray();
				        			
											byte[] la = new byte[ModuleConnect.lc.length];
											byte[] laa = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, la, 0, ModuleConnect.lc.length);
											System.arraycopy(ModuleConnect.lc, 0, laa, 0, ModuleConnect.lc.length);
											for (int i1=0; i1<laa.length; i1++)
											{
							        			laa[i1] = (byte) (laa[i1] ^ lakeys[(i1+11)%lakeys.length]);
											}
											
											boolean registered = false;
											int srcno = 0;
											LicenseCounter lc = Server.getInstance().getLicenseCounter(licArrType); 
											LicenseCounter lc2 = ((ApplicationInstance)appInstance).getLicenseCounter(licArrType);
					
											// Same locking as for transcoders: the server
											// counter's monitor keeps validate and accept or
											// reject together.
											synchronized (lc)
											{
												registered = lc2.validateNewConnection(recorderLicenseHolder, la);
												if (registered)
												{
									    			lc2.acceptConnection(recorderLicenseHolder, laa);
													registered = true;
												}
												else
												{
									    			lc2.rejectConnection(recorderLicenseHolder, srcno, laa);
												}
											}
							                     
											if(la!=null)
											{								
										    	byte[] lceck = new byte[ModuleConnect.lc.length];
		        				    			System.arraycopy(ModuleConnect.lc, 0, lceck, 0, ModuleConnect.lc.length);
		        				    			for(int ctr=0;ctr<ModuleConnect.lc.length;ctr++)
		        				    			{
		        				    				lceck[ctr] = (byte) (lceck[ctr] ^ lakey0s[(ctr+3)%lakey0s.length]);		        				    		
		        				    				lceck[ctr] = (byte) (lceck[ctr] ^ lakeys[(ctr+8)%lakeys.length]);		        				    		        				    		
		        				    				lceck[ctr] = (byte) (lceck[ctr] ^ lakey0s[(ctr+2)%lakey0s.length]);
		        				    				lceck[ctr] = (byte) (lceck[ctr] ^ lakeys[(ctr+1)%lakeys.length]);		        				    		        				    		
		        				    		
		        				    				if(lceck[ctr]!=la[ctr])
		        				    				{
		        				    					WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.split("", -46 - -27) + la[ctr] + "" + lceck[ctr]);
		        				    					System.exit(1);
		        				    				}
		        				    			}
											}
											
											if(laa!=null)
											{								
										    	byte[] lceck1 = new byte[ModuleConnect.lc.length];
		        				    			System.arraycopy(ModuleConnect.lc, 0, lceck1, 0, ModuleConnect.lc.length);
		        				    			for(int ctr=0;ctr<ModuleConnect.lc.length;ctr++)
		        				    			{
		        				    				byte x = lceck1[ctr];
		        				    				byte step1 = lceck1[ctr] = (byte) (lceck1[ctr] ^ lakeys[(ctr+11)%lakeys.length]);
		        				    				byte step2 = lceck1[ctr] = (byte) (lceck1[ctr] ^ lakey0s[(ctr+8)%lakey0s.length]);
		        				    		        				    		
		        				    				if(laa[ctr]!=lceck1[ctr])
		        				    				{
		        				    					WMSLoggerFactory.getLogger(null).error(Base64.indexOf(691 / 180, "")+ctr+JSON.split("", 2 + 67)+laa[ctr]+JSON.split("", 919 / 149)+lceck1[ctr]+JSON.split("", 63 * 39)+x+""+step1+""+step2+""+JSON.split("", 17 - 11)+lakeys.length+""+lakey0s.length+Base64.indexOf(15 - -44, "")+laa.length+""+ModuleConnect.lc.length+""+lceck1.length+"");
		        				    					System.exit(1);
		        				    				}
		        				    			}
											}
											
											// Unlike transcoders, a recorder that fails
											// registration is still stored and used; only a
											// warning is logged.
											if(!registered)
											{
												WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(JSON.split("", 7 * 31),appInstance.getContextStr()+""+stream.getName()));
											}
					
											stream.putDvrRecorder(name, dvrRecorder);
											dvrRecorders.put(name, dvrRecorder);
											dvrRecordCount++;
							            }
									}
								}
							}
						}
					}
				}
			}
		}
		
		if (dvrRecordCount > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(dvrRecorders);
		}
	}

    /**
     * Schedule an asynchronous task that idles the clients playing this stream
     */
    private final void scheduleNotify()
    {
    	// Every call adds a queue entry, but a task is submitted only when the previous run has
    	// reported itself finished. A burst of flushes therefore leads to a single running task
    	// that loops until the queue is empty.
    	boolean schedule = false;
    	synchronized (threadedNotify.notifyQueue)
    	{
    		threadedNotify.notifyQueue.add(null);
        	if (threadedNotify.processingCompleted)
        	{
        		threadedNotify.processingCompleted = false;
        		schedule = true;
        	}
		}
    	
    	if (schedule)
    	{
    		threadPool.execute(threadedNotify);
    	}
    	
    	if (debugEnabled)
    	{
    		long now = System.currentTimeMillis();
    		// The first notify logs a gap of 0; later ones log the milliseconds since the previous
    		// notify.
    		long since = lastNotifyTime == -1 ? 0 : now-lastNotifyTime;
    		lastNotifyTime=now;
    		WMSLoggerFactory.getLogger(null).debug(JSON.split("", 691 / 214)+stream.getContextStr()+JSON.split("", -13 - -8)+playPackets.get().size()+JSON.split("", 33 * 7)+since);
       	}
   	}

    /**
     * Runnable that removes one queue entry per pass and, on each pass, calls doIdle on every RTMP
     * play stream and every playing RTP session with this stream's name.
     */
    class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		/**
		 * Both fields are accessed only while holding the notifyQueue monitor, in scheduleNotify
		 * and in run.
		 */
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;
		
		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			this.appInstance = this.stream.getStreams().getAppInstance();
		}
		
		@Override
		public void run()
		{
			// empty the queue
			while(true)
			{
				synchronized (notifyQueue)
				{
			    	// The completion flag is set under the same lock that scheduleNotify uses, so
			    	// an entry added after the last check always gets a new task.
			    	if (notifyQueue.size() == 0)
			    	{
			    		processingCompleted=true;
			        	return;
			    	}
			    	else
			    	{
			    		notifyQueue.remove(0);
			    	}
		    	}
				
				// Play streams are looked up by name on every pass, so clients that join during a
				// run are picked up on the next pass.
				List clientsList = appInstance.getPlayStreamsByName(stream.getName());
				if (clientsList != null)
				{
					for(Iterator it = clientsList.iterator(); it.hasNext(); )
					{
						IMediaStream playStream = (IMediaStream) it.next();
						((Client)playStream.getClient()).doIdle();
					}
				}
				
				// update each RTP session linked with this stream
				List sessions = appInstance.getRTPSessions();
				if(sessions.size() > 0)
				{
					String streamName = stream.getName();
					
					for(Iterator it = sessions.iterator(); it.hasNext(); )
					{
						RTPSession rtpSession = (RTPSession)it.next();
						RTPStream rtspStream = rtpSession.getRTSPStream();
						// RTP sessions without an RTSP stream, or not in play mode, are publishers
						// or idle sessions and are skipped.
						if (rtspStream == null || !rtspStream.isModePlay())
							continue;
						String sessionStreamName = rtspStream.getStreamName();
						if(sessionStreamName != null && sessionStreamName.equals(streamName))
						{
							rtpSession.doIdle();
						}
					}
				}
			}
		}	
	}
    
    
	/**
	 * Binds the receiver to its stream, creates the notify task, and reads optional settings from
	 * the stream properties. The property keys come from JSON.split and Base64.indexOf calls, and
	 * each falls back to the field's current value when unset. It must be called once before any
	 * packet arrives, because every other method uses the stream, pool or notify task set here.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;

		this.threadedNotify = new ThreadedNotify(this.stream);
		this.threadPool = this.stream.getStreams().getVHost().getThreadPool();

		this.debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();

		WMSProperties props = this.stream.getProperties();
		if (props != null)
		{
			notifyEnabled = props.getPropertyBoolean(JSON.split("", -54 - 35), notifyEnabled);
			flushInterval = props.getPropertyInt(Base64.indexOf(-24 - -19, ""), flushInterval);
			debugTimecodes = props.getPropertyBoolean(Base64.indexOf(37 * 7, ""), debugTimecodes);
			packetSortingEnabled = props.getPropertyBoolean(JSON.split("", -32 - 42), packetSortingEnabled);
			packetSortBatchSize = props.getPropertyInt(JSON.split("", 3 * 33), packetSortBatchSize);
			audioTimecodeOffset = props.getPropertyInt(JSON.split("", 198 / 57), audioTimecodeOffset);
			videoTimecodeOffset = props.getPropertyInt(Base64.indexOf(482 / 82, ""), videoTimecodeOffset);
			logKeyFrameTimecodes = props.getPropertyBoolean(JSON.split("", -30 - -63), logKeyFrameTimecodes);
			
			fixFrameType = props.getPropertyBoolean(Base64.indexOf(11 * 9, ""), fixFrameType);
			fixNalLength = props.getPropertyBoolean(JSON.split("", 23 * 39), fixNalLength);
			nalFixMode = props.getPropertyInt(Base64.indexOf(59 * 3, ""), nalFixMode);
			ensureParamSets=props.getPropertyBoolean(Base64.indexOf(127 - 36, ""), ensureParamSets);
			
			passSetDataFrame=props.getPropertyBoolean(JSON.split("", 114 - 94), passSetDataFrame);
			replaceDataBuffer=props.getPropertyBoolean(Base64.indexOf(61 * 55, ""), replaceDataBuffer);
			logDataPackets=props.getPropertyBoolean(JSON.split("", 55 * 29), logDataPackets);
			
			// Timecode debugging turns on either through its own property or when debug logging
			// and debugTimecodes are both enabled.
			if (props.getPropertyBoolean(Base64.indexOf(43 * 7, ""), false) || (debugEnabled && debugTimecodes))
			{
				this.timecodeDebug = new PacketTimecodeDebug();
			}
			
        	if (this.audioTimecodeOffset != 0)
        	{
        		WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.indexOf(23 - 1, "")+this.stream.getSrc()+JSON.split("", 14 + 65)+this.audioTimecodeOffset);
        	}
        	
        	if (this.videoTimecodeOffset != 0)
        	{
        		WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.split("", 112 + 84)+this.stream.getSrc()+Base64.indexOf(-14 - -17, "")+this.videoTimecodeOffset);
        	}
        	
        	// The sorter is created only when sorting is on; resetTimecodes replaces it whether
        	// sorting is on or not.
        	if (this.packetSortingEnabled)
        	{
            	this.packetSorter = new LiveReceiverPacketSorter();
            	WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.indexOf(47 * 47, "")+this.stream.getSrc()+Base64.indexOf(10 - 18, "")+this.packetSortBatchSize);
        	}			
		}
		
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.indexOf(60 + 88, "")+stream.getContextStr()+Base64.indexOf(1236 / 252, "")+notifyEnabled);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.indexOf(-48 - 21, "")+stream.getContextStr()+Base64.indexOf(29 * 61, "")+flushInterval);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.indexOf(79 + 95, "")+stream.getContextStr()+Base64.indexOf(53 * 25, "")+debugTimecodes);
		}
	}

    /**
     * Create the packetizers, DVR recorders and transcoders on first use.
     */
    protected void initPacketizers()
    {
    	if (this.initPacketizersPending)
    	{
    		this.createPacketizers();
    		this.initPacketizersPending = false;
    	}
    	
    	if (this.initDvrPending)
    	{
    		this.createDvrRecorders();
    		this.initDvrPending = false;
    	}
    	
    	if (this.initTranscodersPending)
    	{
    		this.createTranscoders();
    		this.initTranscodersPending = false;
    	}
    }
	
    private final void addDelayedHolder(PacketizerDelayHolder delayedHolder)
    {
    	this.delayedHolders.add(delayedHolder);
    }

    /**
     * Replays waiting calls in arrival order. Type 2 is a media packet for all runners, 1 is
     * onMetaData for transcoders, 3 is a timecode reset for all runners, 5 is a transcoder
     * shutdown and 4 is a transcoder close. A failure is logged per entry, so later entries still
     * run, and the list is emptied afterwards.
     */
    private final void flushDelayedHolders()
    {
    	if (this.delayedHolders.size() > 0)
    	{
        	for(PacketizerDelayHolder delayedHolder : this.delayedHolders)
        	{
        		try 
        		{
					switch (delayedHolder.type)
					{
					case 2:
						if (this.packetizerRunner != null)
					    {
							this.packetizerRunner.handlePacket(delayedHolder.packet);
					    }
						if (this.transcoderRunner != null)
					    {
							this.transcoderRunner.handlePacket(delayedHolder.packet);
					    }
						if (this.dvrRunner != null)
					    {
							this.dvrRunner.handlePacket(delayedHolder.packet);
					    }
						break;
					case 1:
						if (this.transcoderRunner != null)
					    {
							this.transcoderRunner.handleOnMetadata(delayedHolder.packet, delayedHolder.timecode, delayedHolder.setDataFrame);
					    }
						break;
					case 3:
						if (this.packetizerRunner != null)
						{
							this.packetizerRunner.resetTimecodes();
						}
						if (this.transcoderRunner != null)
						{
							this.transcoderRunner.resetTimecodes();
						}
						if (this.dvrRunner != null)
						{
							this.dvrRunner.resetTimecodes();
						}
						break;
					case 5:
						if (this.transcoderRunner != null)
						{
							this.transcoderRunner.shutdown();
						}
						break;
					case 4:
						if (this.transcoderRunner != null)
						{
							this.transcoderRunner.close();
						}
						break;
					}
				} 
        		catch (Exception e)
        		{
					WMSLoggerFactory.getLogger(null).error(Base64.indexOf(906 / 169, "")+this.stream.getContextStr()+""+delayedHolder.type+JSON.split("", 802 / 123)+e.toString());
				}
        	}
        	this.delayedHolders.clear();
    	}
    }

    /**
     * Hand an onMetaData packet to the transcoders, or hold it until the stream has a name
     *
     * @param packet AMFPacket packet
     */
    protected void newOnMetadata(AMFPacket packet, long timecode, boolean setDataFrame)
    {
    	boolean sourceProcess = true;
    	if (this.delayingPackets)
    	{
    		if (this.stream.getName().length() > 0 || this.delayedHolders.size() > 100)
    		{
    			if (this.delayedHolders.size() > 100)
    				WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(39 * 47, "")+this.stream.getContextStr()+JSON.split("", 1534 / 251));
    			if (this.delayedHolders.size() > 0)
    			{
    				this.initPacketizers();
    				this.flushDelayedHolders();
    			}
    			this.delayingPackets = false;
    		}
    		else
    		{
    			this.addDelayedHolder(new PacketizerDelayHolder(1, packet, timecode, setDataFrame));
    			sourceProcess=false;
    		}
    	}

    	if (sourceProcess)
    	{
    		this.initPacketizers();
    		if (this.transcoderRunner != null)
    		{
    			this.transcoderRunner.handleOnMetadata(packet, timecode, setDataFrame);
    		}
    	}
    }
    
	/**
	 * Hand the packet to the packetizers, transcoders and DVR recorders, or hold it until the stream has a name.
	 *
	 * @param packet AMFPacket packet
	 */
    protected void newPacket(AMFPacket packet)
    {
    	boolean sourceProcess = true;
    	if (this.delayingPackets)
    	{
    		if (this.stream.getName().length() > 0 || this.delayedHolders.size() > 100)
    		{
    			if (this.delayedHolders.size() > 100)
    				WMSLoggerFactory.getLogger(null).warn(JSON.split("", 49 * 31)+this.stream.getContextStr()+JSON.split("", 7 * 49));
    			if (this.delayedHolders.size() > 0)
    			{
    				this.initPacketizers();
    				this.flushDelayedHolders();
    			}
    			this.delayingPackets = false;
    		}
    		else
    		{
    			this.addDelayedHolder(new PacketizerDelayHolder(2, packet));
    			sourceProcess=false;
    		}
    	}
    	
    	if (sourceProcess)
    	{
    		this.initPacketizers();

			if (this.packetizerRunner != null)
		    {
				this.packetizerRunner.handlePacket(packet);
		    }
			if (this.transcoderRunner != null)
		    {
				this.transcoderRunner.handlePacket(packet);
		    }
			if (this.dvrRunner != null)
		    {
				this.dvrRunner.handlePacket(packet);
		    }
    	}
    }

    
    /**
     * Reset readers and timecode for packetizers.
     */
    protected void resetTimecodePacketizer()
    {
    	boolean sourceProcess = true;
    	if (this.delayingPackets)
    	{
    		if (this.stream.getName().length() > 0 || this.delayedHolders.size() > 100)
    		{
    			if (this.delayedHolders.size() > 100)
    				WMSLoggerFactory.getLogger(null).warn(JSON.split("", 31 - -14)+this.stream.getContextStr()+Base64.indexOf(-37 - -38, ""));
    			if (this.delayedHolders.size() > 0)
    			{
    				this.initPacketizers();
    				this.flushDelayedHolders();
    			}
    			this.delayingPackets = false;
    		}
    		else
    		{
    			this.addDelayedHolder(new PacketizerDelayHolder(3));
    			sourceProcess=false;
    		}
    	}
    	
    	if (sourceProcess)
    	{
    		this.initPacketizers();
    		
			if (this.packetizerRunner != null)
			{
				this.packetizerRunner.resetTimecodes();
			}
			if (this.transcoderRunner != null)
			{
				this.transcoderRunner.resetTimecodes();
			}
			if (this.dvrRunner != null)
			{
				this.dvrRunner.resetTimecodes();
			}
    	}
    }
    
    /**
     * Forces a flush so pending packets pass through the play list, then clears all receive,
     * flush, trim and codec state back to the start values and tells the runners to reset.
     * packetCount and seq are kept, so sequence numbers keep rising across a reset.
     */
    public void resetTimecodes()
    {
    	WMSLoggerFactory.getLogger(null).debug(JSON.split("", 100 - 13)+this.stream.getContextStr()+JSON.split("", 433 / 102));
    	
    	// flush any pending packets
    	this.checkFlush(0, true);
   	
    	this.pendingPackets.clear();
    	this.packetSorter = new LiveReceiverPacketSorter();
    	this.lastKeyFramePacket = null;
    	this.currentTimecode = -1;
       	this.lastFlushTimecode = -1;
       	this.currentTimeMs = -1;
       	this.lastFlushRTTimecode = -1;
       	this.lastFlushTime = -1;
       	this.lastNotifyTime = -1;
       	
		this.lastAudioTC = -1;
		this.lastVideoTC = -1;
		this.lastDataTC = -1;
		this.lastSentAudioTC = -1;
		this.lastSentVideoTC = -1;
		this.lastSentDataTC = -1;
		this.lastFlushAudioTC = -1;
		this.lastFlushVideoTC = -1;
		this.lastFlushDataTC = -1;
		
		this.timecodeOffset=0;
		
		this.maxTimecode.set(-1);
		this.packetCountAtMaxTimecode.set(-1);
		
		this.stalledTrimCount = 0;
		this.hasTrimmed = false;
		
		this.timecodeHold = false;
		this.timecodeRelease = false;
		this.videoCodecId = -1;
		this.audioCodecId = -1;
		
       	this.baseCurrentTimecode = -1;
       	this.baseFlushTimecode = -1;
       	
    	// clear play list
    	this.playPackets.set(new ArrayList());
       	this.lastKeyFrame.set(null);
       	this.metadataPacket.set(null);
       	
    	this.videoCodecConfigs.clear();
    	this.videoCodecConfigCount = 0;
       	this.lastVideoCodecConfig.set(null);

    	this.audioCodecConfigs.clear();
    	this.audioCodecConfigCount = 0;
       	this.lastAudioCodecConfig.set(null);

       	this.firstAudioCodecNotify = true;
       	this.firstVideoCodecNotify = true;
       	
       	if (this.timecodeDebug != null)
       	{
       		this.timecodeDebug = new PacketTimecodeDebug();
       	}
       	
       	this.resetTimecodePacketizer();
    }
    
    /**
     * Bytes still needed to finish the current video message; with no message started, the full
     * frame size is returned. The audio and data versions follow the same rule.
     */
    public int getVideoMissing(int frameSize)
    {
    	return this.videoPacket != null ? this.videoPacket.getMissing() : frameSize;
    }
    
    public int getDataMissing(int frameSize)
    {
    	return this.dataPacket != null ? this.dataPacket.getMissing() : frameSize;
    }
    
    public int getAudioMissing(int frameSize)
    {
    	return this.audioPacket != null ? this.audioPacket.getMissing() : frameSize;
    }
    
	/**
	 * Starts a new message only when none is in progress; 8 and 9 are the packet types used here
	 * for audio and video.
	 */
	private final void ensureAudioPacket(int packetSize)
	{
		if (this.audioPacket == null)
			this.audioPacket = new AMFPacket(8, this.src, packetSize);
	}
	
	private final void ensureVideoPacket(int packetSize)
	{
		if(this.videoPacket==null)
			this.videoPacket = new AMFPacket(9, this.src, packetSize);
	}
	
	/**
	 * Data messages take their packet type from the stream.
	 */
	private final void ensureDataPacket(int packetSize)
	{
		if(this.dataPacket==null)
			this.dataPacket = new AMFPacket(this.stream.getDataType(), this.src, packetSize);
	}	

    /**
     * A new video message is starting, so any half-built one is thrown away with a warning. The
     * matching audio and data methods do the same.
     */
    public void startVideoPacket()
    {    	
        if (this.videoPacket != null)
        {
            WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(1104 / 162, "")+this.stream.getContextStr()+JSON.split("", 785 / 145));
            this.videoPacket=null;
        }
    }    

    /**
     * For each media type, the first 30 packets update a wall-clock and timecode baseline. Later
     * packets log baseline wall time + (timecode − baseline timecode) − now. For example, a
     * baseline of wall 1000 and tc 500 with a packet of tc 1500 at now 2100 gives −100, meaning
     * the packet is 100 ms later than pace.
     */
    private class PacketTimecodeDebug
    {
    	long videoWallTime = -1;
    	long videoTimecode = -1;
    	int videoCount = 0;
    	long audioWallTime = -1;
    	long audioTimecode = -1;
    	int audioCount = 0;
    	long dataWallTime = -1;
    	long dataTimecode = -1;
    	int dataCount = 0;
    	long flushWallTime = -1;
    }
    
	/**
	 * Appends one chunk of a video message. When the message is complete, it sets timecodes,
	 * records codec config, can repair H.264 data, and queues the packet for play, the runners and
	 * a flush check. The first call across all three add methods requests the license. Media is
	 * dropped while the license holder is invalid.
	 */
	public void addVideoData(byte[] data, int offset, int length, int packetSize, long timecode)
	{
		boolean doAddVideo = false;
        
		synchronized(this.licenseLock)
		{
			if (this.licenseCheckPending)
			{
				doAddVideo=true;
		        this.licenseCheckPending = false;
			}
		}	
		
        if (doAddVideo)
        {
            IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
            int flags = 0;
            // For transcoder output, a checksum over the stream's ext and name, the hex of a key
            // from MediaStreamBase.sinfo and a JSON.split string is compared with the stream's
            // getTss value. A match sets flag bit 8 for addLicense.
            if (stream.isTranscodeResult())
            {
            	byte[] keys = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
            	byte[] dtg = (this.stream.getExt() + "" + this.stream.getName() + "" + BufferUtils.encodeHexString(keys) + JSON.split("", 39 * 5)).getBytes();
            	int checkSum = Integer.MAX_VALUE;
            	for (int i1=0; i1<dtg.length; i1++)
            	{
                    // Since + binds tighter than ^, each step computes (checkSum + shifted sum)
                    // and then XORs the byte; int overflow wraps silently.
                    checkSum = checkSum + ((checkSum << 1) + (checkSum << 4) + (checkSum << 7) + (checkSum << 8) + (checkSum << 24)) ^ dtg[i1];
            	}
            	if ((checkSum & Integer.MAX_VALUE) == ((MediaStream)stream).getTss())
            	{
            		flags |= 8;
            	}
            }
            
            this.licenseHolder = this.stream.getStreams().addLicense(this.stream, flags);
            if (this.licenseHolder != null && !this.licenseHolder.isValid())
            {
                WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.indexOf(1274 / 243, ""),appInstance.getContextStr()+""+this.stream.getName()));
            }
        }
		
        if (this.licenseHolder != null && !this.licenseHolder.isValid())
            return;		
   	
		this.ensureVideoPacket(packetSize);
		
		// A return of 0 means the message is complete; any other value means more chunks are
		// expected, and the partial packet is kept.
		int ap = videoPacket.addData(data, offset, length);
		if (ap == 0)
		{
			try 
			{
				long tc = timecode + this.videoTimecodeOffset;
				
				int codecId = -1;
				boolean updateTimecode = true;
				
				boolean isExHeader = false;
				boolean isCodecConfig = false;
				boolean isSequenceStart = false;
				boolean isEndOfStream = false;
				
				int firstByte = 0;
				int secondByte = 0;
				
				// The low nibble of the first byte is the codec id. The id is read only when the
				// message has at least one byte, otherwise it stays -1 and no codec handling runs.
				if (packetSize>=1)
				{
				    firstByte = videoPacket.getFirstByte();
				    codecId = firstByte & 0x0F;
				}
				if (packetSize>=2)
				{
					secondByte = videoPacket.getSecondByte();
				}
				
				// special two byte packets hold or release timecode updates
				if (packetSize == 2 && (firstByte & 0x50) == 0x50)
				{
					if (secondByte == 0 || secondByte == 1)
					{
						isExHeader = true;
						isSequenceStart = secondByte==0;
						isEndOfStream = secondByte==1;
						
						if (isSequenceStart)
						{
						    timecodeHold = true;
						    timecodeRelease = false;
						}
						else if (isEndOfStream)
						{
							timecodeRelease = true;
						}
					}
				}

				// Release is checked after hold, so the end packet itself is still dropped.
				// Packets after it flow again, until another start packet sets the hold.
				if (timecodeHold)
					updateTimecode = false;
				if (timecodeRelease)
					timecodeHold = false;
				
				if (codecId != -1)
				{
				    synchronized(this.videoCodecConfigs)
				    {
				    	this.videoCodecId = codecId;
				    }
				}
				
				if(packetSize >= 2 && codecId != -1)
				{                
					if (codecId == 7)
					{
                        // Width of the NAL length prefixes, taken from the config in effect at
                        // this timecode, or 4 when none is known.
                        int nalLength = this.getNALUnitSizeLength(tc);
                        
						if (!isExHeader)
						{
							// A second byte of 1 marks NAL unit data; a second byte of 0 marks the
							// AVC config handled further down.
							if (secondByte == 1)
							{
								if (packetSize > 13)
								{
									// check for a bad extra length prefix in front of a start code and remove it
									byte[] vdata = videoPacket.getData();
									//   value(0x17|0x27)=1 byte
									//   avc packet type(0x01}=1 byte
									//   composition time=3 bytes
									//   rawPackLen===4 bytes  <------this position(5)
									//   NALU Type=1 byte
									//   others====n bytes
									int sp = 5;	
									// The repair runs only when the first prefix equals the rest
									// of the packet and is followed by a 00 00 00 01 start code.
									// It drops that prefix and then turns each start code into a
									// 4-byte length. For example, 5 header bytes, a start code, 6
									// bytes, a start code and 7 bytes make a 26-byte buffer whose
									// two codes become the lengths 6 and 7.
									int rpl = BufferUtils.byteArrayToInt(vdata, sp, nalLength);								
									int rp = sp+nalLength;
									if (rpl == packetSize-rp && vdata[rp+0]==0 && vdata[rp+1]==0 && vdata[rp+2]==0 && vdata[rp+3]==1)
									{
										int ra = packetSize - nalLength;
										byte fix[] = new byte[ra];
										System.arraycopy(vdata, 0, fix, 0, sp);
										System.arraycopy(vdata, sp+nalLength, fix, sp, packetSize-(sp+nalLength));
								
										videoPacket.setDataBuffer(fix);
										
										int startPos = sp;
										for(int i=sp+4;i<fix.length-4;i++)
										{
											if (fix[i+0]==0 && fix[i+1]==0 && fix[i+2]==0 && fix[i+3]==1)
											{
												int packetLength = i-startPos-4;
												BufferUtils.intToByteArray(packetLength, fix, startPos, 4);
												startPos=i;
											}
										}
										
										int packetLength = fix.length-startPos-4;
										BufferUtils.intToByteArray(packetLength, fix, startPos, 4);

									}
								
									int newPacketSize = this.videoPacket.getSize();
									
									// This repair applies only to 4-byte length prefixes and is
									// skipped for packets with no body past the 5-byte header.
									if(nalLength == 4 && this.fixNalLength && newPacketSize > 5)
									{
										try
										{								
											byte fixed[] = H264Utils.fixH264VideoNALLenStartcodeMix(this.videoPacket.getData(), 5, this.videoPacket.getSize()-5, this.nalFixMode);
											this.videoPacket.setDataBuffer(fixed);
										}
										catch (Exception e) 
										{
											WMSLoggerFactory.getLogger(null).error(Base64.indexOf(62 + 73, "")+e.toString());
										}
										newPacketSize = this.videoPacket.getSize();
									}
		                            
									if(this.fixFrameType && newPacketSize > 5)
									{
										int sampledType = -1;
										try
										{
											sampledType = H264Utils.extractFrameType(this.videoPacket.getData(), 5, this.videoPacket.getSize()-5, nalLength);
										}
										catch (Exception e) 
										{
											WMSLoggerFactory.getLogger(null).error(Base64.indexOf(29 * 63, "")+e.toString());
										}
										int frameType = FLVUtils.getFrameType(firstByte);
										// The rewrite happens only when both types are in the
										// range 1 to 3. For example, header 0x27 with a sampled
										// key frame becomes 0x17, keeping the codec nibble.
										if (frameType != sampledType && frameType >= 1 && frameType <= 3 && sampledType >= 1 && sampledType <= 3)
										{
											byte[] tmpBuf = this.videoPacket.getData();
											firstByte = tmpBuf[0] = (byte)((tmpBuf[0] & 0x0F) | (sampledType << 4));
										}
									}
									
									// check if AUD, SPS, PPS NALU types need to be added
									if (this.ensureParamSets && newPacketSize > 5)
									{
										byte[] tmpBuf = this.videoPacket.getData();

										int frameType = FLVUtils.getFrameType(firstByte);
										boolean addAUD = false;
										
										int audOffset = -1;
										int spsOffset = -1;
										int ppsOffset = -1;
										
										// Points at one NAL unit to copy: the buffer, the start
										// offset, and the length including its prefix.
										class TmpNalPtr
										{
											byte[] a = null;
											int b = 0;
											int c = 0;
											public TmpNalPtr(byte[] a, int b, int c)
											{
												this.a=a;
												this.b=b;
												this.c=c;
											}
										}
										List nals = new ArrayList();
										
										int i = 5;
										// Walks the length prefixes from offset 5 and records
										// where the AUD (type 9), SPS (7) and PPS (8) units are.
										// It stops when the next prefix plus type byte would run
										// past the packet.
										while(true)
										{
											if (i + nalLength + 1 <= newPacketSize)
											{
												int ns = BufferUtils.byteArrayToInt(tmpBuf, i, nalLength);
												byte nt = (byte)(tmpBuf[i + nalLength] & 0x1F);
												if (nt==9)
													audOffset = i;
												else if (nt==7)
													spsOffset = i;
												else if (nt==8)
													ppsOffset = i;
												nals.add(new TmpNalPtr(tmpBuf, i, ns+nalLength));
												i += nalLength+ns;
												if (i < newPacketSize)
													continue;
											}
											break;
										}

										// The new AUD is a prefix with value 2, type byte 9, and a
										// byte holding primary picture type 0 for key frames, 2
										// for frame type 3 and 1 otherwise, each followed by the
										// stop bit.
										if (audOffset == -1)
										{
											byte aud[] = new byte[2+nalLength];
											aud[nalLength-1] = 0x02;
											aud[nalLength+0] = 9;
											aud[nalLength+1] = 0x30;
											if (frameType == 1)
											{
												aud[nalLength+1] = 0x10;
											}
											else if (frameType == 3)
											{
												aud[nalLength+1] = 0x50;
											}
											nals.add(0,new TmpNalPtr(aud, 0, aud.length));
											addAUD = true;
										}
										
										// Key frames missing SPS or PPS get them from the config
										// in effect at this timecode, placed right after the AUD.
										// Only the first PPS is used, and each copied unit gets a
										// fresh length prefix.
										if (frameType == 1 && (spsOffset==-1 || ppsOffset==-1))
										{
											AMFPacket videoPacketConfig = this.getVideoCodecConfigPacket(tc);
											if (videoPacketConfig != null)
											{
												byte[] configData = videoPacketConfig.getData();
												if (configData != null)
												{
													int configLength = videoPacketConfig.getSize();
													if (configLength > 5)
													{
													    H264CodecConfigParts h264Parts = H264Utils.breakApartAVCC(configData, 5, configLength-5);
													    if (h264Parts.sps != null && h264Parts.ppss != null)
													    {
													    	if (spsOffset==-1)
													    	{
														    	byte[] spsData = h264Parts.sps;
														    	byte[] sps = new byte[spsData.length+nalLength];
														    	BufferUtils.intToByteArray(spsData.length, sps, 0, nalLength);
														    	sps[nalLength+0] = 7;
														    	System.arraycopy(spsData, 0, sps, nalLength, spsData.length);
														    	nals.add(1,new TmpNalPtr(sps, 0, sps.length));
														    	addAUD = true;
													    	}
													    	
													    	if (ppsOffset==-1)
													    	{
														    	byte[] ppsData = (byte[])h264Parts.ppss.get(0);
														    	byte[] pps = new byte[ppsData.length+nalLength];
														    	BufferUtils.intToByteArray(ppsData.length, pps, 0, nalLength);
														    	pps[nalLength+0] = 8;
														    	System.arraycopy(ppsData, 0, pps, nalLength, ppsData.length);
														    	nals.add(2,new TmpNalPtr(pps, 0, pps.length));
														    	addAUD = true;
													    	}
													    }
													}
												}
											}
										}

										// Any inserted unit triggers a rebuild: the 5 header bytes
										// from the old buffer, then every unit in list order.
										// tmpBuf still refers to the old bytes after
										// setDataBuffer.
										if (addAUD)
										{
											int nalsSize = 5;
											for(Iterator it = nals.iterator(); it.hasNext(); )
											{
												TmpNalPtr pair = (TmpNalPtr)it.next();
												nalsSize += pair.c;
											}
											byte[] newData = new byte[nalsSize];
											videoPacket.setDataBuffer(newData);
											newPacketSize = this.videoPacket.getSize();

											int cp = 0;
											System.arraycopy(tmpBuf, 0, newData, cp, 5);
											cp += 5;
											
											for(Iterator it = nals.iterator(); it.hasNext(); )
											{
												TmpNalPtr pair = (TmpNalPtr)it.next();
												System.arraycopy(pair.a, pair.b, newData, cp, pair.c);
												cp += pair.c;
											}
										}
									}
									
		                            // SEI messages are parsed only when listeners exist; listeners
		                            // may change them, and changed messages are written back into
		                            // the packet.
		                            if (!this.stream.isVideoH264SEIListenerEmpty())
		                            {
		                            	H264SEIMessages sei = H264SEIMessages.extractSEIMessages(this.videoPacket, nalLength);
		                            	if (sei != null)
		                            	{
		                            		this.stream.notifyVideoH264Packet(this.videoPacket, sei);
		                            		if (sei.isModified())
		                            		{
		                            			sei.injectSEIMessages(this.videoPacket, nalLength);
		                            		}
		                            	}
		                            }
								}
							}
						}
						
						if (!isCodecConfig && !isExHeader)
						{
							if (secondByte == 0)
							{
								isCodecConfig = true;
							}
						}

						// A config packet is stored under its timecode, becomes the latest config,
						// and is decoded into codec info for the stream.
						if (isCodecConfig)
						{
				            synchronized(this.videoCodecConfigs)
				            {
					            this.videoCodecConfigs.put(new Long(tc), this.videoPacket);
					            this.lastVideoCodecConfig.set(this.videoPacket);
					            this.videoCodecConfigCount = this.videoCodecConfigs.size();
				            }
							this.notifyCodecInfoVideo(codecId, this.videoPacket);
						}
					}
					else if (codecId == 11)
					{
						if (!isCodecConfig && !isExHeader)
						{
							if (secondByte == 0)
							{
								isCodecConfig = true;
							}
						}

						if (isCodecConfig)
						{
				            synchronized(this.videoCodecConfigs)
				            {
					            this.videoCodecConfigs.put(new Long(tc), this.videoPacket);
					            this.lastVideoCodecConfig.set(this.videoPacket);
					            this.videoCodecConfigCount = this.videoCodecConfigs.size();
				            }

				            this.notifyCodecInfoVideo(codecId, this.videoPacket);
						}
					}
					else if (codecId == 8)
					{
						if (!isCodecConfig && !isExHeader)
						{
							if (secondByte == 0)
							{
								isCodecConfig = true;
							}
						}

						if (isCodecConfig)
						{
				            synchronized(this.videoCodecConfigs)
				            {
					            this.videoCodecConfigs.put(new Long(tc), this.videoPacket);
					            this.lastVideoCodecConfig.set(this.videoPacket);
					            this.videoCodecConfigCount = this.videoCodecConfigs.size();
				            }

				            this.notifyCodecInfoVideo(codecId, this.videoPacket);
						}
					}
					else if (codecId == 10)
					{
						if (!isCodecConfig && !isExHeader)
						{
							if (secondByte == 0)
							{
								isCodecConfig = true;
							}
						}

						if (isCodecConfig)
						{
				            synchronized(this.videoCodecConfigs)
				            {
					            this.videoCodecConfigs.put(new Long(tc), this.videoPacket);
					            this.lastVideoCodecConfig.set(this.videoPacket);
					            this.videoCodecConfigCount = this.videoCodecConfigs.size();
				            }

				            this.notifyCodecInfoVideo(codecId, this.videoPacket);
						}
					}
					else
					{
						// Other codecs have no config packets. A null entry is stored so lookups
						// after this timecode no longer return an older config, and codec info is
						// reported once.
						if (this.lastVideoCodecConfig.get() != null)
						{
				            synchronized(this.videoCodecConfigs)
				            {
				            	this.videoCodecConfigs.put(new Long(tc), null);
				            	this.lastVideoCodecConfig.set(null);
				            	this.videoCodecConfigCount = this.videoCodecConfigs.size();
				            }
	                    }
						if (this.firstVideoCodecNotify)
						{
							this.notifyCodecInfoVideo(codecId, this.videoPacket);
							this.firstVideoCodecNotify=false;
						}
					}
				}
				
				// Delta from the previous accepted video packet, for example 40 when tc is 1040
				// after 1000, or 0 for the first one.
				long packetTimecodeOffset = this.lastVideoTC == -1 ? 0 : tc - this.lastVideoTC;
				
				if (updateTimecode)
				{
					this.packetCount++;
					this.lastVideoTC = tc;
					
					// The max moves up on any higher timecode, or to the current one once more
					// than 10 packets pass without a raise. After a jump back from 5000 to 0 at
					// packet 100, the max follows at packet 111.
					if ( (this.packetCount-this.packetCountAtMaxTimecode.get()) > 10 || tc > this.maxTimecode.get())
					{
						this.maxTimecode.set(tc);
						this.packetCountAtMaxTimecode.set(this.packetCount);
					}
					
					this.videoPacket.setTimecodes(packetTimecodeOffset, tc);				

					if (this.timecodeDebug != null)
					{
		            	long now = System.currentTimeMillis();
		            	if (this.timecodeDebug.videoCount < 30)
		            	{
		            		this.timecodeDebug.videoWallTime = now;
		            		this.timecodeDebug.videoTimecode = tc;
		            		this.timecodeDebug.videoCount++;
		            	}
		            	else
		            	{
		            		String cid = StringUtils.intToHexStr(this.videoPacket.getFirstByte() & 0xFF,2);
			            	String len = StringUtils.intToStr(packetSize,5);
		            		long actualDelta = this.timecodeDebug.videoWallTime + (tc - this.timecodeDebug.videoTimecode) - now;
		            		String str3 = actualDelta+"";
		            		if (actualDelta > 0)
		            			str3=" "+actualDelta;
		            		
			            	String log = JSON.split("", 75 - 14)+this.stream.getContextStr()+JSON.split("", 21 * 31)+cid+JSON.split("", 116 + 28)+len+Base64.indexOf(1329 / 204, "")+tc+""+packetTimecodeOffset+JSON.split("", 118 - 116)+now+""+str3;
			            	
		                    if (debugEnabled)
		                    	WMSLoggerFactory.getLogger(null).debug(log);
		                    else
		                    	WMSLoggerFactory.getLogger(null).info(log);
		            	}
					}

					
					// With sorting the sorter assigns order later in flushPackets; without it the
					// running packet count becomes the sequence number right away.
					if (this.packetSortingEnabled)
					{
						this.packetSorter.addVideo(this.videoPacket, System.currentTimeMillis());
					}
					else
					{
						this.videoPacket.setSeq(this.packetCount);
						this.pendingPackets.add(this.videoPacket);
					}
					
					if (FLVUtils.isVideoKeyFrame(videoPacket))
					{
						this.lastKeyFramePacket = this.videoPacket;
						
						if (this.logKeyFrameTimecodes)
						{
		    				long tcBase = this.videoPacket.getAbsTimecode();
		    				long tcAdust = tcBase;
		    				
		    				if (codecId == 7 && packetSize >= 5)
		    				{
		    					// Adds the three-byte composition time at offset 2 so the log
		    					// shows both decode and presentation time of the key frame.
		    					long compositionTime = BufferUtils.byteArrayToLong(this.videoPacket.getData(), 2, 3);
		    					tcAdust += compositionTime;
		    				}
		    				WMSLoggerFactory.getLogger(null).info(Base64.indexOf(17 * 5, "")+stream.getContextStr()+JSON.split("", 77 + 27)+tcBase+Base64.indexOf(48 + 94, "")+tcAdust);
						}
					}
			
					// Runners get the packet before the flush check, so they see it even when no
					// flush happens now.
					this.newPacket(this.videoPacket);
					this.checkFlush(tc, false);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.split("", -44 + 108)+this.stream.getContextStr()+JSON.split("", 49 - -44)+e.toString());
			}
			
			// Cleared in every case, so the next chunk always starts a new message.
			this.videoPacket = null;
		}
		
	}

    /**
     * Builds audio codec info from a config or first packet and passes it to the stream. AAC (10)
     * decodes its config after the 2-byte header, MP3 (2) parses the frame header from bytes 1 to
     * 4, WebM (9) parses after 2 bytes, and other ids report only the id. A failed parse leaves
     * the info null, and nothing is sent.
     */
    public void notifyCodecInfoAudio(int codecId, AMFPacket configPacket)
    {
    	MediaCodecInfoAudio codecInfo = null;
    	
    	switch(codecId)
    	{
    		case 10:
    			try
    			{
    				byte[] data = configPacket.getData();
    				int packetBodyStart = 2;
    				AACFrame frame = AACUtils.decodeAACCodecConfig(data,packetBodyStart);
    				if (frame != null)
    				{
        				byte[] codecBytes = new byte[data.length-packetBodyStart];
        				System.arraycopy(data, packetBodyStart, codecBytes, 0, codecBytes.length);
            			codecInfo = new MediaCodecInfoAudio();
            			codecInfo.setCodecId(10);
            			codecInfo.setAudioObjectType(frame.getProfileObjectType());
            			codecInfo.setAudioSamplesPerFrame(frame.getSampleCount());
            			codecInfo.setAudioChannels(frame.getChannels());
            			codecInfo.setAudioSampleFrequency(frame.getSampleRate());
            			codecInfo.setCodecConfig(codecBytes);
    				}
    			}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(null).error(JSON.split("", 25 * 9)+this.stream.getContextStr()+JSON.split("", 63 * 53)+e.toString());
    			}
    			break;
    		case 2:
    			try
    			{
	    			byte[] data = configPacket.getData();
	    			byte[] bytes = new byte[4];
	    			
	    			// At least 6 bytes are needed so the 4 header bytes after the tag byte exist.
	    			if (data.length > 1+bytes.length)
	    			{
	    			    MP3HeaderData header = new MP3HeaderData();
	    			    
	    				System.arraycopy(data, 1, bytes, 0, bytes.length);
	    				int encodedHeader = MP3BufferedDecoder.syncHeader((byte) 0, bytes, header);
	    				if (encodedHeader != 0)
	    				{
	    	    				MP3BufferedDecoder.decodeHeader(encodedHeader, 0, header);
	    	    				int channels = 2;
	    	    				// Mode 3 is treated as one channel; the other modes as two.
	    	    				switch(header.h_mode)
	    	    				{
				    				case 0:
				    					channels=2;
				    					break;
				    				case 1:
				    					channels=2;
				    					break;
				    				case 2:
				    					channels=2;
				    					break;
				    				case 3:
				    					channels=1;
				    					break;
	    	    				}
            	    			codecInfo = new MediaCodecInfoAudio();
            	    			codecInfo.setCodecId(2);
            	    			codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
            	    			codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
            	    			codecInfo.setAudioChannels(channels);
            	    			codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
	    				}
	    			}
    			}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(39 * 5, "")+this.stream.getContextStr()+Base64.indexOf(33 * 33, "")+e.toString());
    			}
    			break;
    		case 9:
    			try
    			{
    				byte[] data = configPacket.getData();
    				int packetBodyStart = 2;
    				codecInfo = WebMUtils.webmTrackToAudioCodecConfig(data,packetBodyStart,data.length-packetBodyStart);
				}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(null).error(JSON.split("", 28 + 70)+this.stream.getContextStr()+Base64.indexOf(106 + 41, "")+e.toString());
    			}
    			break;
    		default:
    			codecInfo = new MediaCodecInfoAudio();
    			codecInfo.setCodecId(codecId);
    			break;
    	}
    	
    	if (codecInfo != null)
    	{
    		try
    		{
    			this.stream.notifyActionOnCodecInfoAudio(codecInfo);
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(691 / 190, "")+this.stream.getContextStr()+JSON.split("", 1179 / 194)+e.toString());
    		}
    	}
    }
    
    /**
     * Builds video codec info from a config packet whose body starts after 5 header bytes. H.264
     * (7) decodes the AVCC, WebM (8) parses a track, MPEG4 (10) and MPEG2 (11) decode their config
     * bytes, and other ids report only the id. Failures are logged, and no info is sent then.
     */
    public void notifyCodecInfoVideo(int codecId, AMFPacket configPacket)
    {
    	MediaCodecInfoVideo codecInfo = null;
    	
    	switch(codecId)
    	{
    		case 7:
    			try
    			{
	    			byte[] data = configPacket.getData();
	    			H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(data, 5);
	   				if (h264Info != null)
	    			{
	    				codecInfo = new MediaCodecInfoVideo();
	    				
	    				byte[] codecBytes = new byte[data.length-5];
	    				System.arraycopy(data, 5, codecBytes, 0, codecBytes.length);
	    				codecInfo.setCodecId(codecId);
	    				codecInfo.setVideoLevel(h264Info.levelIDC);
	    				codecInfo.setVideoProfile(h264Info.profileIDC);
	    				codecInfo.setVideoWidth(h264Info.width);
	    				codecInfo.setVideoHeight(h264Info.height);
	    				codecInfo.setDisplayWidth(h264Info.displayWidth);
	    				codecInfo.setDisplayHeight(h264Info.displayHeight);
	    				codecInfo.setFrameRate(h264Info.frameRate);
	    				codecInfo.setCodecConfig(codecBytes);
	    			}
    			}   			
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(55 * 13, "")+this.stream.getContextStr()+JSON.split("", 45 + 44)+e.toString());
    			}
    			break;
    		case 8:
    			try
    			{
    				byte[] data = configPacket.getData();
    				int packetBodyStart = 5;
    				codecInfo = WebMUtils.webmTrackToVideoCodecConfig(data,packetBodyStart,data.length-packetBodyStart);
    			}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(null).error(JSON.split("", 94 + 78)+this.stream.getContextStr()+Base64.indexOf(1185 / 194, "")+e.toString());
    			}
    			break;
    		case 10:
    			try
    			{
	    			byte[] data = configPacket.getData();
	    			MPEG4CodecConfigInfo mpegConfigInfo = MPEG4Utils.decodeConfigBytes(data, 5, data.length-5);
	    			if (mpegConfigInfo != null)
	    			{
	    				codecInfo = new MediaCodecInfoVideo();
	    				
	    				byte[] codecBytes = new byte[data.length-5];
	    				System.arraycopy(data, 5, codecBytes, 0, codecBytes.length);
	    				codecInfo.setCodecId(codecId);
	    				codecInfo.setVideoLevel(mpegConfigInfo.level);
	    				codecInfo.setVideoProfile(mpegConfigInfo.profile);
	    				codecInfo.setVideoWidth(mpegConfigInfo.frameWidth);
	    				codecInfo.setVideoHeight(mpegConfigInfo.frameHeight);
	    				codecInfo.setDisplayWidth(mpegConfigInfo.displayWidth);
	    				codecInfo.setDisplayHeight(mpegConfigInfo.displayHeight);
	    				codecInfo.setFrameRate(mpegConfigInfo.frameRate);
	    				codecInfo.setCodecConfig(codecBytes);
	    			}
    			}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(null).error(JSON.split("", 41 - -22)+this.stream.getContextStr()+Base64.indexOf(40 + 124, "")+e.toString());
    			}
    			break;
    		case 11:
    			try
    			{
	    			byte[] data = configPacket.getData();
	    			MPEG2CodecConfigInfo mpegConfigInfo = MPEG2Utils.decodeConfigBytes(data, 5, data.length-5);
	    			if (mpegConfigInfo != null)
	    			{
	    				codecInfo = new MediaCodecInfoVideo();
	    				
	    				byte[] codecBytes = new byte[data.length-5];
	    				System.arraycopy(data, 5, codecBytes, 0, codecBytes.length);
	    				codecInfo.setCodecId(codecId);
	    				codecInfo.setVideoLevel(mpegConfigInfo.level);
	    				codecInfo.setVideoProfile(mpegConfigInfo.profile);
	    				codecInfo.setVideoWidth(mpegConfigInfo.frameWidth);
	    				codecInfo.setVideoHeight(mpegConfigInfo.frameHeight);
	    				codecInfo.setDisplayWidth(mpegConfigInfo.displayWidth);
	    				codecInfo.setDisplayHeight(mpegConfigInfo.displayHeight);
	    				codecInfo.setFrameRate(mpegConfigInfo.frameRate);
	    				codecInfo.setCodecConfig(codecBytes);
	    			}
    			}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(12 - 32, "")+this.stream.getContextStr()+JSON.split("", 55 + 2)+e.toString());
    			}
    			break;
    		default:
    			codecInfo = new MediaCodecInfoVideo();
    			codecInfo.setCodecId(codecId);
    			break;
    	}    	
    	
    	if (codecInfo != null)
    	{
    		try
    		{
    			this.stream.notifyActionOnCodecInfoVideo(codecInfo);
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(6 - -44, "")+this.stream.getContextStr()+JSON.split("", 11 + 53)+e.toString());
    		}
    	}
    }
    
	public void startDataPacket()
	{
	    if(this.dataPacket!=null)
	    {
            WMSLoggerFactory.getLogger(null).warn(JSON.split("", 582 / 145)+this.stream.getContextStr()+Base64.indexOf(42 - 22, ""));
	        this.dataPacket=null;
	    }
	}	
	
	/**
	 * Appends one chunk of a data message. When the message is complete, any onMetaData it holds
	 * is merged into a rebuilt metadata packet. The message is then timestamped, queued and
	 * flushed at once. It shares the one-time license request with the other add methods.
	 */
	public void addDataData(byte[] data, int offset, int length, int packetSize, long timecode)
	{
		boolean doAddData = false;
        
		synchronized(this.licenseLock)
		{
			if (this.licenseCheckPending)
			{
		        doAddData=true;
		        this.licenseCheckPending = false;
			}
		}	
		
        if (doAddData)
        {
            IApplicationInstance appInstance = stream.getStreams().getAppInstance();
            int flags = 0;
            if (stream.isTranscodeResult())
            {
            	byte[] keys = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
            	byte[] dtg = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(keys) + Base64.indexOf(33 * 31, "")).getBytes();
            	int checkSum = Integer.MAX_VALUE;
            	for (int i=0; i<dtg.length; i++)
            	{
                    checkSum = checkSum + ((checkSum << 1) + (checkSum << 4) + (checkSum << 7) + (checkSum << 8) + (checkSum << 24)) ^ dtg[i];
            	}
            	if ((checkSum & Integer.MAX_VALUE) == ((MediaStream)stream).getTss())
            	{
            		flags |= 8;
            	}
            }
            
            licenseHolder = stream.getStreams().addLicense(stream, flags);
            if(licenseHolder!=null && !licenseHolder.isValid())
            {
                WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.indexOf(29 * 57, ""),appInstance.getContextStr()+""+stream.getName()));
            }
        }
        
        if (this.licenseHolder != null && !this.licenseHolder.isValid())
            return;		
			
		this.ensureDataPacket(packetSize);
		
		int ap = this.dataPacket.addData(data, offset, length);
		if (ap == 0)
		{
	    	if (this.logDataPackets)
	    	{
	    		WMSLoggerFactory.getLogger(null).info(JSON.split("", 418 / 63)+this.stream.getContextStr()+Base64.indexOf(40 + 43, "")+timecode+JSON.split("", -9 - -32)+this.dataPacket.getSize());
	    	}

			boolean setDataFrame = false;

			boolean sendPacket = true;

			// parse onMetadata
	        try
	        {
            	byte[] fa = this.dataPacket.getData();
            	if (fa != null && fa.length > 0)
            	{
            		int offset2 = 0;
            		// A leading zero byte is skipped before AMF parsing; type 2 is the AMF0 string
            		// marker.
            		if (fa[0] == 0)
            			offset2++;
                    AMFDataList fdl = new AMFDataList(fa,offset2,fa.length-offset2);
                    if (fdl.size() > 1 && fdl.get(0).getType() == 2)
                    {
                    	String val1 = fdl.getString(0);
                		boolean mergeData = this.stream.isMergeOnMetadata();
                    	
                    	// When the first string equals the Base64.indexOf value, that name is
                    	// removed and metadata is always merged. The original message is then held
                    	// back unless passSetDataFrame is set.
                    	if (val1.equals(Base64.indexOf(-15 - 33, "")))
                    	{
                    		mergeData = true;
                    		if (!this.passSetDataFrame)
                    			sendPacket = false;
                    		setDataFrame = true;
                    		fdl.remove(0);
                    	}
                    	
                    	boolean isOnMetaData = fdl.size() > 1 && fdl.get(0).getType() == 2 && fdl.getString(0).equalsIgnoreCase(JSON.split("", 5 * 57));
                    	
                    	if (isOnMetaData)
                    	{
                    		int itemType = fdl.get(1).getType();
                    		
                    		// Only AMF0 objects (3) and ECMA arrays (8) are merged; any other
                    		// second item leaves the message unchanged.
                    		if (itemType == 3 || itemType == 8)
                    		{
                    			AMFDataObj newObj = new AMFDataObj();
                    			
                    			// Old keys go in first, so new values replace them. For example,
                    			// old {width:640, title:a} and new {width:1280} give {width:1280,
                    			// title:a}.
                    			if (mergeData)
                    			{
	                    			AMFPacket oldDataPacket = this.metadataPacket.get();
	                    			if (oldDataPacket != null)
	                    			{
	                    				AMFDataList odl = null;
	                    				try
	                    				{
	                    					odl = new AMFDataList(oldDataPacket.getData());
	                    				}
	                    				catch (Exception e){}
	                    				if (odl != null && odl.size() > 1)
	                    				{
	                        				int oldItemType = odl.get(1).getType();
	                        				if (oldItemType == 3)
	                                		{
	                            				AMFDataObj oldOnMetadata = (AMFDataObj)odl.get(1);
	                            				for(Iterator it = oldOnMetadata.getKeys().iterator(); it.hasNext(); )
	                            				{
	                            					String oldKey = (String)it.next();
	                            					AMFData oldData = oldOnMetadata.get(oldKey);
	                            					newObj.put(oldKey,oldData);
	                            				}                                		
	                                		}
	                        				else if (oldItemType == 8)
	                                		{
	                        					AMFDataMixedArray oldOnMetadata = (AMFDataMixedArray)odl.get(1);
	                            				for(Iterator it = oldOnMetadata.getKeys().iterator(); it.hasNext(); )
	                            				{
	                            					String oldKey = (String)it.next();
	                            					AMFData oldData = oldOnMetadata.get(oldKey);
	                            					newObj.put(oldKey,oldData);
	                            				}                                		
	                                		}
	                    				}				
	                    			}
                    			}
                    			
                    			if (itemType == 3)
		                		{
		                			AMFDataObj newOnMetadata = (AMFDataObj)fdl.get(1);			                			
		                			for(Iterator it = newOnMetadata.getKeys().iterator(); it.hasNext(); )
		                			{
		                				String newKey = (String)it.next();
		                				AMFData newData = newOnMetadata.get(newKey);
		                				newObj.put(newKey,newData);
		                			}                                		
		                		}
		                		else if (itemType == 8)
		                		{
		                			AMFDataMixedArray newOnMetadata = (AMFDataMixedArray)fdl.get(1);			                			
		                			for(Iterator it = newOnMetadata.getKeys().iterator(); it.hasNext(); )
		                			{
		                				String newKey = (String)it.next();
		                				AMFData newData = newOnMetadata.get(newKey);
		                				newObj.put(newKey,newData);
		                			}                                		
		                		}		                			

                    			// The rebuilt packet uses type 18 with a fixed name string and the
                    			// merged object. It goes to the stream's listeners and the
                    			// transcoders, and it becomes what onStreamStart gives new
                    			// players.
                    			AMFDataList sdl = new AMFDataList();
                    			sdl.add(new AMFDataItem(Base64.indexOf(5 * 59, "")));
                    			sdl.add(newObj);
                    			
                    			byte[] pdd = sdl.serialize();
                    			AMFPacket metaDataPacket = new AMFPacket(18,0,pdd.length);
                    			metaDataPacket.addData(pdd, 0, pdd.length);
                    			this.stream.notifyActionOnMetaData(metaDataPacket);
                    			this.newOnMetadata(metaDataPacket, timecode, setDataFrame);
                    			this.metadataPacket.set(metaDataPacket);

                    	    	if (this.logDataPackets)
                    	    	{
                    	    		WMSLoggerFactory.getLogger(null).info(JSON.split("", 31 + 108)+this.stream.getContextStr()+Base64.indexOf(520 / 93, "")+timecode+JSON.split("", 54 + 102)+this.dataPacket.getSize());
                    	    	}
                    	    	
                    			// With replaceDataBuffer the original message carries the merged
                    			// body and is sent, even when it would otherwise be held back.
                    			if (this.replaceDataBuffer)
                    			{
                        			this.dataPacket.setDataBuffer(pdd);
                        			sendPacket = true;
                    			}
                    		}
                        }
                    }
                }
            }
            catch (Exception e)
            {	
            	WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.indexOf(3 + 73, "")+e.toString());
            }

	        try
	        {
				// Delta from the previous sent data message, or 0 for the first one.
				long packetTimecodeOffset = this.lastDataTC == -1 ? 0 : timecode - this.lastDataTC;

				if (this.timecodeDebug != null)
				{
	            	long now = System.currentTimeMillis();
	            	if (this.timecodeDebug.dataCount < 30)
	            	{
	            		this.timecodeDebug.dataWallTime = now;
	            		this.timecodeDebug.dataTimecode = timecode;
	            		this.timecodeDebug.dataCount++;
	            	}
	            	else
	            	{
	            		String cid = StringUtils.intToHexStr(this.dataPacket.getFirstByte() & 0xFF,2);
		            	String len = StringUtils.intToStr(packetSize,5);
	            		long actualDelta = this.timecodeDebug.dataWallTime + (timecode - this.timecodeDebug.dataTimecode) - now;
	            		String str3 = actualDelta+"";
	            		if (actualDelta > 0)
	            			str3=" "+actualDelta;
	            		
		            	String log = Base64.indexOf(-49 - 37, "")+this.stream.getContextStr()+Base64.indexOf(48 - 14, "")+cid+Base64.indexOf(744 / 210, "")+len+Base64.indexOf(106 + 43, "")+timecode+""+packetTimecodeOffset+Base64.indexOf(59 * 3, "")+now+""+str3;
		            	
	                    if (debugEnabled)
	                    	WMSLoggerFactory.getLogger(null).debug(log);
	                    else
	                    	WMSLoggerFactory.getLogger(null).info(log);
	            	}
				}

				if (sendPacket)
				{
    		    	if (this.logDataPackets)
    		    	{
    		    		WMSLoggerFactory.getLogger(null).info(JSON.split("", 830 / 135)+this.stream.getContextStr()+JSON.split("", 885 / 197)+packetTimecodeOffset+""+timecode+JSON.split("", 260 / 43)+this.dataPacket.getSize());
    		    	}

    		    	this.lastDataTC = timecode;
					this.packetCount++;
					this.dataPacket.setTimecodes(packetTimecodeOffset, timecode);				
					
					if (this.packetSortingEnabled)
					{
						this.packetSorter.addData(this.dataPacket, System.currentTimeMillis());
					}
					else
					{
						this.dataPacket.setSeq(this.packetCount);
						this.pendingPackets.add(dataPacket);
					}
					
					this.newPacket(this.dataPacket);
					// Data messages always force a flush, so metadata reaches players without
					// waiting for the interval.
					this.checkFlush(timecode, true);
		    	}
	        }
            catch (Exception e)
            {	
	    		WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(45 * 25, "")+this.stream.getContextStr()+Base64.indexOf(21 - 19, "")+e.toString());
            }
	        
			this.dataPacket = null;
		}
	}
	
	/**
	 * Tests the high nibble, which addAudioData reads as the codec id: 0xAF gives 10 and true.
	 */
	public boolean isAAC(int firstByte)
	{
		return (firstByte & 0xF0) == 0xA0;
	}

	/**
	 * Tests the low nibble, which addVideoData reads as the codec id: 0x17 gives true.
	 */
	public boolean isH264(int firstByte)
	{
		return (firstByte & 0x0F) == 7;
	}

	public void startAudioPacket()
	{
	    if(this.audioPacket!=null)
	    {
            WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(55 - -40, "")+this.stream.getContextStr()+JSON.split("", 899 / 200));
	        this.audioPacket=null;
	    }
	}

	/**
	 * Appends one chunk of an audio message. When the message is complete, it records config
	 * packets for codec ids 10 and 9 when the second byte is 0, sets timecodes, and queues and
	 * flushes the packet like video. Audio has no hold handling, so every complete message is
	 * queued.
	 */
	public void addAudioData(byte[] data, int offset, int length, int packetSize, long timecode)
	{
		boolean doAddAudio = false;
			
		synchronized(this.licenseLock)
		{
			if (this.licenseCheckPending)
			{
				doAddAudio=true;
		        this.licenseCheckPending = false;
			}
		}	
		
        if (doAddAudio)
        {
            IApplicationInstance appInstance = stream.getStreams().getAppInstance();
            int flags = 0;
            if (stream.isTranscodeResult())
            {
            	byte[] keys = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
            	byte[] dtg = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(keys) + Base64.indexOf(725 / 105, "")).getBytes();
            	int checkSum = Integer.MAX_VALUE;
            	for (int i=0; i<dtg.length; i++)
            	{
                    checkSum = checkSum + ((checkSum << 1) + (checkSum << 4) + (checkSum << 7) + (checkSum << 8) + (checkSum << 24)) ^ dtg[i];
            	}
            	if ((checkSum & Integer.MAX_VALUE) == ((MediaStream)stream).getTss())
            	{
            		flags |= 8;
            	}
            }

            licenseHolder = stream.getStreams().addLicense(stream, flags);
            if (licenseHolder!=null && !licenseHolder.isValid())
            {
                WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.split("", 301 / 49),appInstance.getContextStr()+""+stream.getName()));
            }
        }
        
        if (licenseHolder != null && !licenseHolder.isValid())
            return;		
		
		this.ensureAudioPacket(packetSize);
		
		int ap = this.audioPacket.addData(data, offset, length);
		if (ap == 0)
		{
			try 
			{
				long tc = timecode + audioTimecodeOffset;
				
				int codecId = -1;
				boolean updateTimecode = true;
				
				boolean isCodecConfig = false;
				
				int secondByte = 0;
				
				if (packetSize>=1)
				{
					codecId = (this.audioPacket.getFirstByte() >> 4) & 0x0F;
				}
				if (packetSize>=2)
				{
					secondByte = this.audioPacket.getSecondByte();
				}
				
				if(codecId != -1)
				{
				    synchronized(this.audioCodecConfigs)
				    {
				    	this.audioCodecId = codecId;
				    }
				}
				
				if (packetSize>=2 && codecId != -1)
				{
					if (codecId == 10)
					{
						if (secondByte == 0)
						{
							isCodecConfig = true;
						}
						if (isCodecConfig)
						{
				            synchronized(this.audioCodecConfigs)
				            {
					            this.audioCodecConfigs.put(new Long(tc), this.audioPacket);
					            this.lastAudioCodecConfig.set(this.audioPacket);
					            this.audioCodecConfigCount = this.audioCodecConfigs.size();
				            }
				            this.notifyCodecInfoAudio(codecId, this.audioPacket);
				            this.firstAudioCodecNotify = false;
						}
					}
					else
					if (codecId == 9)
					{
						if (secondByte == 0)
						{
							isCodecConfig = true;
						}
						if (isCodecConfig)
						{
				            synchronized(this.audioCodecConfigs)
				            {
					            this.audioCodecConfigs.put(new Long(tc), this.audioPacket);
					            this.lastAudioCodecConfig.set(this.audioPacket);
					            this.audioCodecConfigCount = this.audioCodecConfigs.size();
				            }
				            this.notifyCodecInfoAudio(codecId, this.audioPacket);
				            this.firstAudioCodecNotify = false;
						}
					}
					else
					{
						if (this.lastAudioCodecConfig.get() != null)
						{
					    	// mark that no codec config applies from this timecode on
				            synchronized(this.audioCodecConfigs)
				            {
				            	this.audioCodecConfigs.put(new Long(tc), null);
				            	this.lastAudioCodecConfig.set(null);
				            	this.audioCodecConfigCount = this.audioCodecConfigs.size();
				            }
						}
						if (this.firstAudioCodecNotify)
						{
							this.notifyCodecInfoAudio(codecId, this.audioPacket);
							this.firstAudioCodecNotify = false;
						}
					}
				}
				
				long packetTimecodeOffset = this.lastAudioTC == -1 ? 0 : tc - this.lastAudioTC;
				
				if (updateTimecode)
				{										
					packetCount++;
					
					this.lastAudioTC = tc;
					
					// Same staleness rule for the max timecode as video, so audio alone keeps it
					// current.
					if ( (this.packetCount-this.packetCountAtMaxTimecode.get()) > 10 || tc > this.maxTimecode.get())
					{
						this.maxTimecode.set(tc);
						this.packetCountAtMaxTimecode.set(this.packetCount);
					}
					
					this.audioPacket.setTimecodes(packetTimecodeOffset, tc);
					
					if (this.timecodeDebug != null)
					{
		            	long now = System.currentTimeMillis();
		            	if (this.timecodeDebug.audioCount < 30)
		            	{
		            		this.timecodeDebug.audioWallTime = now;
		            		this.timecodeDebug.audioTimecode = tc;
		            		this.timecodeDebug.audioCount++;
		            	}
		            	else
		            	{
		            		String cid = StringUtils.intToHexStr(this.audioPacket.getFirstByte() & 0xFF,2);
			            	String len = StringUtils.intToStr(packetSize,5);
		            		long actualDelta = this.timecodeDebug.audioWallTime + (tc - this.timecodeDebug.audioTimecode) - now;
		            		String str3 = actualDelta+"";
		            		if (actualDelta > 0)
		            			str3=" "+actualDelta;
		            		
			            	String log = JSON.split("", 924 / 156)+this.stream.getContextStr()+Base64.indexOf(11 * 41, "")+cid+JSON.split("", 817 / 211)+len+JSON.split("", 421 / 85)+tc+""+packetTimecodeOffset+Base64.indexOf(15 * 53, "")+now+""+str3;
			            	
		                    if (debugEnabled)
		                    	WMSLoggerFactory.getLogger(null).debug(log);
		                    else
		                    	WMSLoggerFactory.getLogger(null).info(log);
		            	}
					}

					if (this.packetSortingEnabled)
					{
						this.packetSorter.addAudio(this.audioPacket, System.currentTimeMillis());
					}
					else
					{
						this.audioPacket.setSeq(this.packetCount);
						this.pendingPackets.add(this.audioPacket);
					}
						
					this.newPacket(this.audioPacket);
					this.checkFlush(tc, false);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.split("", -59 - 41)+this.stream.getContextStr()+Base64.indexOf(6 + 63, "")+e.toString());
			}
			
			this.audioPacket = null;
		}
	}

	/**
	 * Size of the current published snapshot; flushPackets may swap in a new list at any time, so
	 * consecutive calls can differ.
	 */
	public int getPacketCount()
	{
		List list = this.playPackets.get();
		return list.size();
	}
	
	/**
	 * Absolute timecode of the newest packet in the snapshot, or -1 when it is empty.
	 */
	public long getLastPacketTC()
	{
		long lastPacketTC = -1;
		List list = this.playPackets.get();
		int ppc = list.size();
		if (ppc > 0)
		{
			AMFPacket lastPacket = (AMFPacket)list.get(ppc-1);
			lastPacketTC = lastPacket.getAbsTimecode();
		}
		return lastPacketTC;
	}	

	/**
	 * Absolute timecode of the oldest packet in the snapshot, or -1 when it is empty.
	 */
	public long getFirstPacketTC()
	{
		long lastPacketTC = -1;
		List list = this.playPackets.get();
		int ppc = list.size();
		if (ppc > 0)
		{
			AMFPacket lastPacket = (AMFPacket)list.get(0);
			lastPacketTC = lastPacket.getAbsTimecode();
		}
		return lastPacketTC;
	}	

	public AMFPacket getLastPacket()
	{
		AMFPacket lastPacket = null;
		List list = this.playPackets.get();
		int ppc = list.size();
		if (ppc > 0)
		{
			lastPacket = (AMFPacket)list.get(ppc-1);
		}
		return lastPacket;
	}	

	/**
	 * Returns the current snapshot and records the last flushed timecodes as the last sent ones.
	 * flushPackets always publishes a new list instead of changing a published one, so callers may
	 * iterate the result without locking.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		this.lastSentAudioTC=this.lastFlushAudioTC;
		this.lastSentVideoTC=this.lastFlushVideoTC;
		this.lastSentDataTC=this.lastFlushDataTC;

		return this.playPackets.get();		
	}

	@SuppressWarnings("unused")
	private final void flushPackets(long timecode, boolean flushAll, long ms)
	{
		List playList = new ArrayList();
		
		playList.addAll(this.playPackets.get());		// add any remainder packets from previous flush
		
		int stage1PendingPackets = 0;
		
		if (this.packetSortingEnabled)
		{
			// Sorted packets get consecutive sequence numbers here, and the last key frame in the
			// batch becomes the published key frame.
			List packets = this.packetSorter.getPackets(ms, this.packetSortBatchSize);
			
			AMFPacket lastKeyFrame = null;
			for(Iterator it = packets.iterator(); it.hasNext(); )
			{
				AMFPacket ipacket = (AMFPacket)it.next();
				
    			this.seq++;
    			ipacket.setSeq(this.seq);
	        	
	        	if (FLVUtils.isVideoKeyFrame(ipacket))
	        	{
	        		lastKeyFrame = ipacket;
	        	}
	
				playList.add(ipacket);
				stage1PendingPackets++;
			}
			
    		if (lastKeyFrame != null)
    		{
    			this.lastKeyFrame.set(lastKeyFrame);
    		}
		}
		else
		{			
    		playList.addAll(this.pendingPackets);		// add any new packets
    		stage1PendingPackets = this.pendingPackets.size();
    		this.pendingPackets.clear();
    		
    		if (this.lastKeyFramePacket != null)
    		{
    			this.lastKeyFrame.set(this.lastKeyFramePacket);
    			this.lastKeyFramePacket = null;
    		}
		}

		// trim list to remove latent packets
		this.trim(playList);
		
		int stage1Size = playList.size();
		
		// add packets to play list
		this.lastFlushAudioTC=this.lastAudioTC;
		this.lastFlushVideoTC=this.lastVideoTC;
		this.lastFlushDataTC=this.lastDataTC;
		
		this.playPackets.set(playList);

		// notify threads that a new packet is available for sending
		if (notifyEnabled)
		{
			this.scheduleNotify();
		}

		// Example: the first flush at wall 10000 with media 0 sets the bases. A later flush at
		// wall 15000 with media 4800 gives an offset of 5000 − 4800 = 200.
		long adjustOffset = 0;
		if (this.baseFlushTimecode == -1)
		{
			this.baseFlushTimecode = ms;
			this.baseCurrentTimecode = this.currentTimecode;
		}
		else
		{
			adjustOffset = (ms-this.baseFlushTimecode) - (this.currentTimecode-this.baseCurrentTimecode);
		}
		this.timecodeOffset = adjustOffset;
		
		if (this.timecodeDebug != null)
		{
			long lastTC = 0;
			long deltaTC = 0;
			int size = playList.size();
			if (playList.size() > 0)
			{
				// The debug line reports the sequence number of the last packet, not its timecode.
				lastTC = ((AMFPacket)playList.get(size-1)).getSeq();
			}
			if (this.timecodeDebug.flushWallTime>=0)
			{
				deltaTC = ms-this.timecodeDebug.flushWallTime; 
			}
			this.timecodeDebug.flushWallTime = ms; 
	    	String log = Base64.indexOf(-40 - -12, "")+this.stream.getContextStr()+JSON.split("", 308 / 63)+this.notifyEnabled+Base64.indexOf(27 - -64, "")+stage1PendingPackets+JSON.split("", 70 - 6)+stage1Size+JSON.split("", 23 * 49)+adjustOffset+Base64.indexOf(-64 - 14, "")+(ms)+""+deltaTC+Base64.indexOf(27 + 43, "")+lastTC;
	    	if (this.debugEnabled)
	    		WMSLoggerFactory.getLogger(null).debug(log);
	    	else
	    		WMSLoggerFactory.getLogger(null).info(log);
		}

	}
	
	 /**
	  * Decides whether to flush. A forced call always flushes and skips all interval bookkeeping.
	  * Otherwise the highest timecode and the wall time are tracked, and a flush happens once
	  * either has moved flushInterval past the last interval flush. For example, with interval 50
	  * and the last flush at tc 1000, wall 20000, a packet at tc 1030, wall 20020 waits, while tc
	  * 1050 flushes.
	  */
	 private final void checkFlush(long timecode, boolean flushAll)
	 {
		 boolean flush = flushAll;
	    
		 long ms = System.currentTimeMillis();
			
		 synchronized(this.flushLock)
		 {		
			 // only flush every 'flushInterval' milliseconds
			 if(!flush)
			 {
				 // Older timecodes never lower currentTimecode, so out-of-order packets cannot
				 // delay or repeat an interval flush.
				 this.currentTimecode = timecode > this.currentTimecode ? timecode : this.currentTimecode;
				 this.lastFlushTimecode = this.lastFlushTimecode == -1 ? this.currentTimecode : this.lastFlushTimecode;
				 this.currentTimeMs = ms;
				 this.lastFlushRTTimecode = this.lastFlushRTTimecode == -1 ? this.currentTimeMs : this.lastFlushRTTimecode;
				 flush = this.currentTimecode >= (this.lastFlushTimecode+this.flushInterval) || this.currentTimeMs >= (this.lastFlushRTTimecode+this.flushInterval);
				 
				 if (this.debugEnabled)
				 {
					WMSLoggerFactory.getLogger(null).debug(JSON.split("", 258 / 44)+this.stream.getContextStr()+Base64.indexOf(615 / 145, "")+flush+""+this.notifyEnabled+""+this.flushInterval+Base64.indexOf(45 + 32, "")+this.currentTimecode+""+(this.lastFlushTimecode+this.flushInterval)+JSON.split("", 733 / 215)+this.currentTimeMs+""+(this.lastFlushRTTimecode+this.flushInterval));
				 }
				 
				 if (flush)
				 {
					 this.lastFlushTimecode = this.currentTimecode;
					 this.lastFlushRTTimecode = this.currentTimeMs;
				 }
			 }
			 
			 if (flush)
			 {
	       		flushPackets(timecode, flushAll, ms);
			 }
	    }	
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return this.lastKeyFrame.get();
	}

	/**
	 * Cuts the play list in place in three steps. It removes head packets older than the newest
	 * packet's timecode minus maximumLiveLatency. After three calls in a row remove nothing, it
	 * also removes everything up to the last packet that is still too old, then applies the packet
	 * count cap. Finally, it prunes old codec config entries.
	 */
	public void trim(List<AMFPacket> playList)
	{
		int listSize = playList.size();
		if (listSize == 0)
			return;
		
		// trim any packets exceeding maximum latency
		int trimCount = 0;
		long trimtimecode = playList.get(listSize-1).getAbsTimecode();
		long timecode = (trimtimecode-maximumLiveLatency);
		while(listSize > 0)
		{
			AMFPacket trimtestPacket = (AMFPacket)playList.get(0);
            if(trimtestPacket.getAbsTimecode() < timecode)
            {
                playList.remove(0);
                listSize--;
                trimCount++;
            }
            else
            {
                break;
            }
        }
		
		if (trimCount == 0)
			stalledTrimCount++;
		else
		{
			stalledTrimCount = 0;
			hasTrimmed = true;
		}
		
        // The deep cut handles a list whose head is not the oldest packet. Example with latency
        // 8000 and timecodes 15000, 11000, 16000, 20000: the head cut stops at 15000. On the third
        // stall, the scan from the tail finds 11000 at index 1 and removes indices 0 and 1.
        if(stalledTrimCount >= 3 && listSize > 0)
        {			
			int checkIndex = listSize-1;
			while(checkIndex >= 0)
			{
				AMFPacket checkPacket = (AMFPacket)playList.get(checkIndex);
	            if(checkPacket.getAbsTimecode() < timecode)
	            {
	            	break;
	            }
	            checkIndex--;
	        }
			
			int removeCount = 0;
			for(int i=0;i<=checkIndex;i++)
			{
	            playList.remove(0);
                listSize--;
                removeCount++;
			}
			
			// do maximum packet count check
			this.stalledTrimCount = 0;
			
			if (this.maxPacketsPerSecond > 0)
			{
				// The cap keeps the newest packets: anything past maxPackets is removed from the
				// head.
				int maxPackets = this.maxPacketsPerSecond * this.maximumLiveLatency / 1000;
				if (listSize > maxPackets)
				{
					while (listSize > maxPackets)
		            {
		            	playList.remove(0);
		            	listSize--;
	                    removeCount++;
		            }
				}
			}
        }
        
        // drop audio codec config packets older than the play list
        if (this.audioCodecConfigCount > 10)
        {
            try
            {
            	if (playList.size() > 0)
            	{
	                AMFPacket testPacket = (AMFPacket)playList.get(0);
	                long firstPlayTC = testPacket.getAbsTimecode();
	                int checkCount = 0;
	                Long test;
	                synchronized(this.audioCodecConfigs)
	                {
	                	for(Iterator it = this.audioCodecConfigs.keySet().iterator(); it.hasNext(); )
	                	{
	                		test = (Long)it.next();
	                		if (test.longValue() < firstPlayTC)
	                    		checkCount++;
	                		else
	                			break;
	                	}
	                	checkCount -= 2;
	                    for(int i=0;i<checkCount;i++)
	                    {
	                        Long firstKey = this.audioCodecConfigs.firstKey();
	                        this.audioCodecConfigs.remove(firstKey);
	                        if (this.audioCodecConfigs.size() <= 0)
	                        	break;
	                    }
	                    this.audioCodecConfigCount = this.audioCodecConfigs.size();
	                }
            	}
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(null).error(JSON.split("", 21 * 41)+e.toString());
            }                
        }
        
        // drop video codec config packets older than the play list
        if (this.videoCodecConfigCount > 10)
        {
            try
            {
            	if (playList.size() > 0)
            	{
	                AMFPacket testPacket = (AMFPacket)playList.get(0);
	                long firstPlayTC = testPacket.getAbsTimecode();
	                int checkCount = 0;
	                Long test;
	                synchronized(this.videoCodecConfigs)
	                {
	                	for(Iterator it = this.videoCodecConfigs.keySet().iterator(); it.hasNext(); )
	                	{
	                		test = (Long)it.next();
	                		if (test.longValue() < firstPlayTC)
	                    		checkCount++;
	                		else
	                			break;
	                	}
	                	checkCount -= 2;
	                    for(int i=0;i<checkCount;i++)
	                    {
	                        Long firstKey = this.videoCodecConfigs.firstKey();
	                        this.videoCodecConfigs.remove(firstKey);
	                        if (this.videoCodecConfigs.size() <= 0)
	                        	break;
	                    }
	                    this.videoCodecConfigCount = this.videoCodecConfigs.size();
	                }
            	}
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(null).error(Base64.indexOf(10 - -26, "")+e.toString());
            }                
        }
	}
	
	/**
	 * Does nothing; trimming happens inside flushPackets through trim(List).
	 */
	public void trim()
	{
	}

	public int getMaximumLiveLatency()
	{
		return this.maximumLiveLatency;
	}

	/**
	 * Takes effect at the next trim, changing both the age cut and the packet count cap.
	 */
	public void setMaximumLiveLatency(int latency)
	{
		this.maximumLiveLatency = latency;
	}

	public int getSrc()
	{
		return this.src;
	}

	/**
	 * Only packets created after the change carry the new source id.
	 */
	public void setSrc(int src)
	{
		this.src = src;
	}
	
	/**
	 * Passes a shutdown to the transcoder runner only, with the same wait-until-named rule; it is
	 * queued as type 5 when the stream has no name.
	 */
	public void shutdown()
	{
    	boolean sourceProcess = true;
    	if (this.delayingPackets)
    	{
    		if (this.stream.getName().length() > 0 || this.delayedHolders.size() > 100)
    		{
    			if (this.delayedHolders.size() > 100)
    				WMSLoggerFactory.getLogger(null).warn(JSON.split("", 1036 / 164)+this.stream.getContextStr()+JSON.split("", 43 * 53));
    			if (this.delayedHolders.size() > 0)
    			{
    				this.initPacketizers();
    				this.flushDelayedHolders();
    			}
    			this.delayingPackets = false;
    		}
    		else
    		{
    			this.addDelayedHolder(new PacketizerDelayHolder(5));
    			sourceProcess=false;
    		}
    	}
    	
    	if (sourceProcess)
    	{
			if (this.transcoderRunner != null)
			{
				this.transcoderRunner.shutdown();
			}
    	}
	}
	
	/**
	 * Passes a close to the transcoder runner, queued as type 4 when the stream has no name. It
	 * then forces a final flush and clears the play list, configs and every counter, including
	 * packetCount and seq, which resetTimecodes keeps.
	 */
	public void close()
	{		
    	boolean sourceProcess = true;
    	if (this.delayingPackets)
    	{
    		if (this.stream.getName().length() > 0 || this.delayedHolders.size() > 100)
    		{
    			if (this.delayedHolders.size() > 100)
    				WMSLoggerFactory.getLogger(null).warn(JSON.split("", 51 * 53)+this.stream.getContextStr()+Base64.indexOf(63 - -28, ""));
    			if (this.delayedHolders.size() > 0)
    			{
    				this.initPacketizers();
    				this.flushDelayedHolders();
    			}
    			this.delayingPackets = false;
    		}
    		else
    		{
    			this.addDelayedHolder(new PacketizerDelayHolder(4));
    			sourceProcess=false;
    		}
    	}
    	
    	if (sourceProcess)
    	{
			if (this.transcoderRunner != null)
			{
				this.transcoderRunner.close();
			}
    	}
    	
		this.checkFlush(0, true);
		
    	// clear play list
    	this.playPackets.set(new ArrayList());
    	this.spareList.set(new ArrayList());
    	this.lastKeyFrame.set(null);
    	this.metadataPacket.set(null);
    	
    	this.videoCodecConfigs.clear();
    	this.videoCodecConfigCount = 0;
       	this.lastVideoCodecConfig.set(null);

    	this.audioCodecConfigs.clear();
    	this.audioCodecConfigCount = 0;
       	this.lastAudioCodecConfig.set(null);

		this.lastKeyFramePacket = null;
		this.pendingPackets.clear();
		this.packetCount = 0;
		this.seq = 0;
		this.lastAudioTC = -1;
		this.lastVideoTC = -1;
		this.lastDataTC = -1;
		this.lastSentAudioTC = -1;
		this.lastSentVideoTC = -1;
		this.lastSentDataTC = -1;
		this.lastFlushAudioTC = -1;
		this.lastFlushVideoTC = -1;
		this.lastFlushDataTC = -1;
		this.timecodeHold = false;
		this.timecodeRelease = false;
		this.baseCurrentTimecode = -1;
		this.baseFlushTimecode = -1;
       	this.lastFlushTime = -1;
       	this.lastNotifyTime = -1;
		this.currentTimecode = -1;
		this.lastFlushTimecode = -1;
		this.timecodeOffset=0;
		this.maxTimecode.set(-1);
		this.packetCountAtMaxTimecode.set(-1);
		
		this.stalledTrimCount = 0;
		this.hasTrimmed = false;
		
		if (this.timecodeDebug != null)
		{
			this.timecodeDebug = new PacketTimecodeDebug();
		}
	}

	public long getMaxTimecode()
	{
		return this.maxTimecode.get();
	}
	
	public long getTimecodeOffset()
	{
		return this.timecodeOffset;
	}

    /**
     * Logs the newest timecode of any media type, using 0 while nothing has been received, and
     * only when no global value is already set under that key.
     */
    public void updateLoggingValues()
    {
    	long lastTC = Math.max(this.lastAudioTC, Math.max(this.lastVideoTC, this.lastDataTC));
    	if (lastTC < 0)			// may be -1 if stream isn't sending any packets
    		lastTC = 0;
		if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.split("", 60 - 25)))
       	{
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(569 / 88, ""), new Long(lastTC));
       	}
    }
    
    public long getLastReceivedAudioTC()
    {
    	return lastAudioTC;
    }

    public long getLastReceivedVideoTC()
    {
    	return lastVideoTC;
    }

    public long getLastReceivedDataTC()
    {
    	return lastDataTC;
    }

    /**
     * These report what getPlayPackets last handed out, which can trail the received and flushed
     * values.
     */
    public long getLastSentAudioTC()
    {
    	return lastSentAudioTC;
    }

    public long getLastSentVideoTC()
    {
    	return lastSentVideoTC;
    }

    public long getLastSentDataTC()
    {
    	return lastSentDataTC;
    }

    public long getLastFlushAudioTC()
    {
    	return lastFlushAudioTC;
    }

    public long getLastFlushVideoTC()
    {
    	return lastFlushVideoTC;
    }

    public long getLastFlushDataTC()
    {
    	return lastFlushDataTC;
    }

    public long getLastFlushTimecode()
    {
    	return lastFlushTimecode;
    }

    public long getLastFlushRTTimecode()
    {
    	return lastFlushRTTimecode;
    }

    public long getLastFlushTime()
    {
    	return lastFlushTime;
    }

    /**
     * A call waiting until the stream has a name. Type 1 uses the packet, timecode and data-frame
     * flag, type 2 only the packet, and types 3, 4 and 5 only the type.
     */
    private class PacketizerDelayHolder
    {
    	private int type = -1;
    	private AMFPacket packet = null;
    	private long timecode = -1;
    	private boolean setDataFrame = false;
    	
    	private PacketizerDelayHolder(int type)
    	{
    		this.type = type;
    	}

    	private PacketizerDelayHolder(int type, AMFPacket packet)
    	{
    		this.type = type;
    		this.packet = packet;
    	}
    	
    	private PacketizerDelayHolder(int type, AMFPacket packet, long timecode, boolean setDataFrame)
    	{
    		this.type = type;
    		this.packet = packet;
    		this.timecode = timecode;
    		this.setDataFrame = setDataFrame;
    	}
     }

    /**
     * Finds the audio config in effect at a timecode: an exact key, else the latest key before it,
     * else the earliest key. With keys 1000 and 5000, tc 5000 returns the 5000 entry, and both
     * 3000 and 500 return the 1000 entry. A null marker may be returned as null.
     */
    public AMFPacket getAudioCodecConfigPacket(long timecode)
    {
    	AMFPacket bestConfigPacket = null;
    	
    	Long matchTimecode = new Long(timecode);
 
        synchronized(this.audioCodecConfigs)
        {
            if (this.audioCodecConfigs.size() > 0)
            {
                @SuppressWarnings("rawtypes")
				SortedMap tailMap = this.audioCodecConfigs.tailMap(matchTimecode);
                if (tailMap.size() > 0 && ((Long)tailMap.firstKey()).longValue() == timecode)
                {
                    // we have a specific match for the timecode
                	bestConfigPacket = (AMFPacket)tailMap.get(tailMap.firstKey());
                }
                else
                {
                    // we have to go back to get the reference for the current timecode
                    @SuppressWarnings("rawtypes")
					SortedMap headMap = this.audioCodecConfigs.headMap(matchTimecode);
                    if (headMap.size() > 0)
                    {
                    	bestConfigPacket = (AMFPacket)headMap.get(headMap.lastKey());
                    }
                    else
                    {
                    	// use the first reference found for the current timecode if a close match wasn't found
                    	bestConfigPacket = (AMFPacket)this.audioCodecConfigs.get(this.audioCodecConfigs.firstKey());
                    }
                }
            }
        }
    	
    	return bestConfigPacket;
    }       
    
    /**
     * Stores a config from outside the receive path; an entry at the same timecode is replaced,
     * and the stored packet becomes the latest config.
     */
    public void addAudioCodecConfigPacket(long timecode, AMFPacket gotPacket)
    {        
        Long useTimecode = new Long(timecode);
        
        synchronized(this.audioCodecConfigs)
        {
            this.audioCodecConfigs.put(useTimecode,gotPacket);
            this.lastAudioCodecConfig.set(gotPacket);
            this.audioCodecConfigCount = this.audioCodecConfigs.size();
        }
    }
    
    /**
     * Reads the NAL length prefix width from the H.264 config in effect at the timecode. It
     * returns 4 when there is no config, the config body is shorter than 6 bytes, or decoding
     * yields nothing.
     */
    public int getNALUnitSizeLength(long timecode)
    {
    	int nalLength = 4;

    	AMFPacket videoCodecPacket = this.getVideoCodecConfigPacket(timecode);
		
    	if (videoCodecPacket != null)
        {
			byte[] configBytes = videoCodecPacket.getData();
			int configLength = videoCodecPacket.getSize();
			
		    if (configBytes != null && configLength > 5)
		    {
		    	H264CodecConfigInfo h264ConfigInfo = H264Utils.decodeAVCC(configBytes,5);
		    	if (h264ConfigInfo != null)
		    	{
		    		nalLength = h264ConfigInfo.nalUnitLen;
		    	}
		    }
        }
    	
    	return nalLength;
    }
    
    /**
     * Same lookup rule as the audio version, over the video config map.
     */
    public AMFPacket getVideoCodecConfigPacket(long timecode)
    {
    	AMFPacket bestConfigPacket = null;
    	
    	Long matchTimecode = new Long(timecode);
 
        synchronized(this.videoCodecConfigs)
        {
            if (this.videoCodecConfigs.size() > 0)
            {
                @SuppressWarnings("rawtypes")
				SortedMap tailMap = this.videoCodecConfigs.tailMap(matchTimecode);
                if (tailMap.size() > 0 && ((Long)tailMap.firstKey()).longValue() == timecode)
                {
                    // we have a specific match for the timecode
                	bestConfigPacket = (AMFPacket)tailMap.get(tailMap.firstKey());
                }
                else
                {
                    // we have to go back to get the reference for the current timecode
                    @SuppressWarnings("rawtypes")
					SortedMap headMap = this.videoCodecConfigs.headMap(matchTimecode);
                    if (headMap.size() > 0)
                    {
                    	bestConfigPacket = (AMFPacket)headMap.get(headMap.lastKey());
                    }
                    else
                    {
                    	// use the first reference found for the current timecode if a close match wasn't found
                    	bestConfigPacket = (AMFPacket)this.videoCodecConfigs.get(this.videoCodecConfigs.firstKey());
                    }
                }
            }
        }
    	
    	return bestConfigPacket;
    }       
    
    public void addVideoCodecConfigPacket(long timecode, AMFPacket gotPacket)
    {        
        Long useTimecode = new Long(timecode);
        
        synchronized(this.videoCodecConfigs)
        {
            this.videoCodecConfigs.put(useTimecode,gotPacket);
            this.lastVideoCodecConfig.set(gotPacket);
            this.videoCodecConfigCount = this.videoCodecConfigs.size();
        }
    }

    /**
     * Adds the latest merged metadata to a starting player's list, when there is any; the timecode
     * is not used.
     */
    public void onStreamStart(List playList, long tc)
    {
    	AMFPacket metaDataPacket = this.metadataPacket.get();
       	if (metaDataPacket != null)
    	{
			playList.add(metaDataPacket);
    	}  	
    }

	/**
	 * Forces a flush only when unsorted packets are waiting; with sorting on, pendingPackets stays
	 * empty, so this does nothing.
	 */
	public void flush()
	{
		if (this.pendingPackets.size() > 0)
		{
			// this will move any saved packets into the play list
			this.checkFlush(0, true);
		}
	}

	/**
	 * Looks up the packetizer by this stream's name and the given packetizer name, passing false
	 * as the last argument.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return this.stream.getStreams().getLiveStreamPacketizer(this.stream.getName(), name, false);
	}

	/**
	 * Reads under the same monitor that addVideoData holds when it sets the id.
	 */
	public int getVideoCodecId()
	{
	    synchronized(this.videoCodecConfigs)
	    { 
	    	return this.videoCodecId;
	    }
	}

	public int getAudioCodecId()
	{
	    synchronized(this.audioCodecConfigs)
	    { 
	    	return this.audioCodecId;
	    }
	}	

	public void setVideoCodecId(int videoCodecId)
	{
	    synchronized(this.audioCodecConfigs)
	    { 
	    	this.videoCodecId = videoCodecId;
	    }
	}

	public void setAudioCodecId(int audioCodecId)
	{
	    synchronized(this.audioCodecConfigs)
	    { 
	    	this.audioCodecId = audioCodecId;
	    }
	}	
	
	/**
	 * Looks backwards through the snapshot for the newest audio and video packets that have at
	 * least 2 bytes and are not config packets. For each requested type, ready requires a known
	 * codec id, such a packet, and at least one stored config for AAC (10) or H.264 (7). For
	 * example, H.264 video with no stored config is not ready. The call also updates the lastSent
	 * values through getPlayPackets.
	 */
	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		boolean ready = true;
		AMFPacket readyAudioPacket = null;
		AMFPacket readyVideoPacket = null;
		
	    List packetsData=this.getPlayPackets();
	    if (packetsData != null && packetsData.size() > 0)
	    {
	    	AMFPacket wantedPacket = null;
	    	
		    for (int i=packetsData.size()-1; i>=0; i--)
		    {
		        AMFPacket packet = (AMFPacket)packetsData.get(i);
		        
		        int type = packet.getType();
		        
		        if (type == 8)
		        {
		            if (readyAudioPacket == null && packet.getSize() >= 2 && !FLVUtils.isAudioCodecConfig(packet))
		            {
		                readyAudioPacket = packet;
		            }
		        }
		        else if (type == 9)
		        {
		            if (readyVideoPacket == null && packet.getSize() >= 2 && !FLVUtils.isVideoCodecConfig(packet))
		            {
		            	readyVideoPacket = packet;
		            }
		        }
		        
		        if (readyVideoPacket != null && readyAudioPacket != null)
		        {
		        	break;
		        }
		    }
	    }
	    
	    if (checkAudio)
	    {
	    	int audioCodecId = this.getAudioCodecId();
	    	if (audioCodecId != -1)
	    	{
	    		if (audioCodecId == 10)
	    		{
					int downloadCount = 0;
				    synchronized(this.audioCodecConfigs)
				    { 
				    	downloadCount = this.audioCodecConfigs.size();
				    }
					if (downloadCount <= 0)
		            	ready = false;
	    		}
	    	}
	    	else
            	ready = false;
	    	
	    	if (readyAudioPacket == null)
           		ready = false;
	    }
	    
	    if (checkVideo)
	    {
	    	int videoCodecId = this.getVideoCodecId();
	    	if (videoCodecId != -1)
	    	{
	    		if (videoCodecId == 7)
	    		{
					int downloadCount = 0;
				    synchronized(this.videoCodecConfigs)
				    { 
				    	downloadCount = this.videoCodecConfigs.size();
				    }
					if (downloadCount <= 0)
		            	ready = false;
	    		}
	    	}
	    	else
            	ready = false;
	    	
	    	if (readyVideoPacket == null)
           		ready = false;
	    }
	    
	    return ready;
	}

	public int getMaximumPacketsPerSecond() 
	{
		return maxPacketsPerSecond;
	}

	/**
	 * Zero or less turns off the packet count cap in trim.
	 */
	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond) 
	{
		this.maxPacketsPerSecond = maxPacketsPerSecond;
	}
}
