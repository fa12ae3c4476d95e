/*
 * Runs one live transcoding session for a source stream. It reads tuning properties, creates a
 * native transcoder instance, and builds video, audio and data encoder workers for each
 * destination, plus shared decoder and scaler workers. Packets arrive through handlePacket and
 * handleOnMetadata. The first of these calls initialises the destinations; each call also tracks
 * the source codecs and bitrate, then routes audio and video to the decoder workers and data to
 * the data encoders. A lag filter, re-evaluated about once a second from the oldest queued packet,
 * first drops video frames and then audio when the pipeline falls behind. Source facts and
 * counters share one lock object, the accessors lock each map on itself, and shutdown tears down
 * the sorter, then the workers, then the native instance, then the destinations.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * init must run before any packet is handled, because handlePacket relies on the workers and
 * native handle it creates; after shutdown the native handle is back to zero.
 */
public class TranscoderSession 
{
	//-------------------------------------------------------------------------
	// Class Variables and Methods
	//-------------------------------------------------------------------------
    public static final int BEHINDFILTER_VIDEO_ALL				= 0;		
	/**
	 * Video lag levels, from passing every frame up to dropping video at the decoder.
	 * updateBehindFilter picks one level from the averaged lag and turns it into a decoder filter
	 * value plus a per-encode skip count.
	 */
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME		= 1;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME		= 2;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME		= 3;
	public static final int BEHINDFILTER_VIDEO_KEYONLY			= 4;
	public static final int BEHINDFILTER_VIDEO_OFF				= 255;

	/**
	 * Audio has only two lag levels: pass everything, or filter audio at the decoder.
	 */
	public static final int BEHINDFILTER_AUDIO_ALL				= 0;
	public static final int BEHINDFILTER_AUDIO_OFF				= 255;
    
	/**
	 * Slot indexes into the array returned by getEncoderCounts; TRANSCODERCOUNT_TOTAL is that
	 * array's length.
	 */
	public static final int TRANSCODERCOUNT_AUDIO				= 0;
	public static final int TRANSCODERCOUNT_VIDEO				= 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO			= 2;
	public static final int TRANSCODERCOUNT_TOTAL				= 3;

	//-------------------------------------------------------------------------
	// Variables
	//-------------------------------------------------------------------------

	private Object lock = new Object();
	/**
	 * Milliseconds shutdownWorkers keeps polling for workers to stop; a property read in init can
	 * override it.
	 */
	private int waitForShutdownTimeout = 3000;

	/**
	 * Wrapper for native calls; every call on it takes nativeObj as the instance handle.
	 */
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();

	private LiveStreamTranscoder liveStreamTranscoder = null;
	
	/**
	 * Handle of the native instance. Zero means none exists, either because creation returned zero
	 * or because shutdown destroyed it.
	 */
	private long nativeObj = 0;
	
	private TranscoderStream transcoderStream = null;

	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	
	/**
	 * All five maps are keyed by destination name. A destination appears in the video, audio or
	 * data map only if it has that kind of track; every enabled destination gets a sort adder.
	 */
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkers = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkers = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderWorkerSortAdder> sortAdderWorkers = new HashMap<String, TranscoderWorkerSortAdder>();
	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();
	
	/**
	 * Per-media session state. Encode sessions are added to it in init, and its queue head is
	 * peeked to measure lag.
	 */
	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio();
	private TranscoderSessionData sessionData = new TranscoderSessionData();

	/**
	 * Stays true until the first packet or metadata call, which then initialises the destinations
	 * exactly once.
	 */
	private boolean pendingDestinationInit = true;
	
	/**
	 * Stays null unless the transcoder asks for packet sorting; every use checks for null first.
	 */
	private TranscoderPacketSorterSession packetSorter = null;
	/**
	 * -1 means the lag filter has never run, so the first packet evaluates it at once; after that
	 * it runs only when more than behindFilterIntervalMs has passed.
	 */
	private long lastBehindFilterTime = -1;
	private long behindFilterIntervalMs = 1000L;
	
	/**
	 * Ring of five lag samples in milliseconds, used for the moving average. bitrateSampleSum is
	 * their running total and sampleCount is the number of samples ever taken.
	 */
	private long bitrateSamples[] = new long[5];
	private long bitrateSampleSum = 0L;
	private long sampleCount = 0L;	
	
	/**
	 * Exposed through a getter for other session parts; init can override it from a property.
	 */
	private int decoderVideoPendingFrameMax = 150;
	
	private boolean behindFilterOff = false;
	/**
	 * Averaged lag thresholds in milliseconds, checked from the highest down. A threshold of zero
	 * or less disables that step.
	 */
	private int videoFilterThreshold1 = 1500;
	private int videoFilterThreshold2 = 2500;
	private int videoFilterThreshold3 = 3500;
	private int videoFilterThreshold4 = 4000;
	private int videoFilterThreshold5 = 6000;
	private int audioFilterThreshold = 12000;
	
	/**
	 * Minimum milliseconds between two overlay update checks; -1 in lastOverlayCheckTime means no
	 * check has happened yet.
	 */
	private int overlayCheckFrequency = 750;
	private long lastOverlayCheckTime = -1;
	
	/**
	 * When adaptiveEnabled is true, the measured lag is replaced by a fixed cycle of threshold
	 * values that advances one step every adaptiveIntervalMs.
	 */
	private int adaptiveIntervalMs = 20000;
	private long adaptiveLastTime = -1;
	private int adaptiveStep = 0;
	private boolean adaptiveEnabled = false;
	
	private boolean logBehindFilter = false;
	
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	
	/**
	 * Levels last applied. Filters and skip counts are pushed to the session only when a newly
	 * computed level differs from these.
	 */
	private int videoFilterLevel = 0;
	private int audioFilterLevel = 0;
	
	private boolean enabledFlag = true;
	
	/**
	 * Stay -1 until metadata, an RTP track or the bitrate calculator supplies a value. The
	 * Available flags record that a value was set, so later sources do not overwrite it.
	 */
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	/**
	 * -1 until handlePacket learns the codec; once set, the value is kept for the life of the
	 * session.
	 */
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;

	/**
	 * True means a warning about an unsupported codec may still be logged; the flag is cleared
	 * after the first warning for that media type.
	 */
	private boolean audioCodecWarned = true;
	private boolean videoCodecWarned = true;
	
	/**
	 * Keyed by a native context type followed by its index as text; the value is appended to the
	 * log prefix of matching native statements.
	 */
	private Map<String, String> logContextMap = new HashMap<String, String>();
	
	private long mediaPacketsAudioProcessed = 0;
	private long mediaPacketsVideoProcessed = 0;
	/**
	 * Wall-clock time of the last audio or video packet handed to a decoder; -1 until one arrives.
	 */
	private long lastMediaPacketTime = -1;
	
	/**
	 * Milliseconds after the last decoded packet during which isSessionActive still reports true.
	 */
	private long sessionActiveTimeout = 500;
	private boolean overlayLogging = false;
	
	//-------------------------------------------------------------------------
	// Methods
	//-------------------------------------------------------------------------
	
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// The transcoder and stream profile stay referenced for the whole session; most later
		// steps read settings or send notifications through them.
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
		
		bitrateCalculator.init(liveStreamTranscoder, transcoderStream);
		
		// Every property read below passes the current field value as its default, so a missing
		// property keeps the initial value declared above.
		WMSProperties wowzaProps = liveStreamTranscoder.getProperties();
		
		// The property keys are produced at run time by string helpers.
		behindFilterOff = wowzaProps.getPropertyBoolean(JSON.split("", 42 - -50), behindFilterOff);
		videoFilterThreshold1 = wowzaProps.getPropertyInt(JSON.split("", -38 - 8), videoFilterThreshold1);
		videoFilterThreshold2 = wowzaProps.getPropertyInt(JSON.split("", 46 - 35), videoFilterThreshold2);
		videoFilterThreshold3 = wowzaProps.getPropertyInt(Base64.indexOf(232 / 52, ""), videoFilterThreshold3);
		videoFilterThreshold4 = wowzaProps.getPropertyInt(JSON.split("", 25 * 45), videoFilterThreshold4);
		videoFilterThreshold5 = wowzaProps.getPropertyInt(JSON.split("", 5 * 23), videoFilterThreshold5);
		audioFilterThreshold = wowzaProps.getPropertyInt(Base64.indexOf(13 * 17, ""), audioFilterThreshold);
		
		logBehindFilter = wowzaProps.getPropertyBoolean(JSON.split("", 61 * 49), logBehindFilter);
		
		waitForShutdownTimeout = wowzaProps.getPropertyInt(JSON.split("", 110 + 34), waitForShutdownTimeout);
		
		overlayCheckFrequency = wowzaProps.getPropertyInt(Base64.indexOf(35 * 49, ""), overlayCheckFrequency);
		overlayLogging = wowzaProps.getPropertyBoolean(Base64.indexOf(894 / 139, ""), overlayLogging);
						
		decoderVideoPendingFrameMax = wowzaProps.getPropertyInt(JSON.split("", -45 - 47), 
																decoderVideoPendingFrameMax);
		
		try
		{
			// A returned handle of zero is treated as failure further down.
			nativeObj = nativeSession.createInstance();
			
			// Drains native log output right after creation, so messages about a failed creation
			// still reach the Java log.
			doNativeLogging();
			
			// With no native handle, the setup steps below are skipped, but the Java-side workers
			// are still built afterwards.
			if (nativeObj == 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(-25 - 12, ""));				
			}
			else
			{
				// The challenge and response step runs only when a string derived from the shared
				// stream info contains a marker built from sep2 and another derived value.
				String sep1 = (String)MediaStreamBase.sinfo.get("");
				String licenseStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sep1);
				String sep2 = (String)MediaStreamBase.sinfo.get(Base64.indexOf(12 + 48, ""));
				int length = licenseStr.indexOf("" 	+ 
													sep2 	+
													"" 	+ 
													RTMPRequestAdapter.fN(ModuleConnect.getN(147)));				
				if (length >= 0)
				{
					// answer the native licence challenge
					TranscoderLongByReference outVal = new TranscoderLongByReference();
					// The native side hands out its challenge through an out-parameter holder.
					nativeSession.getLicenseChallenge(nativeObj, outVal);

					// The response is computed from the challenge's 8 bytes. Bytes 3 and 5 give
					// two offsets, then 16 rounds XOR a key byte into byte (i + j) % 8, so each
					// challenge byte is changed twice. With j = 2 and end = 5, round 0 XORs K[5]
					// into p[2].
					byte K[] = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					byte p[] = BufferUtils.longToByteArray(outVal.value);
					int j = (int)(p[3] & 0xFF);
					int end = (int)(p[5] & 0xFF);
					
					for (int i = 0; i < 16; i++)
						p[(i + j) % (int)8] ^= K[(i + end) % 16];
					
					long convData = BufferUtils.byteArrayToLong(p);
					
					nativeSession.setLicenseResponse(nativeObj, convData);
				}
				
				// The native library path is set on the instance before initInstance runs.
				nativeSession.setNativeLibPath(nativeObj, Bootstrap.getNativeLibPath());
				
				nativeSession.initInstance(nativeObj);
			}			
		}
		catch(Exception exc)
		{
			// Any failure during native setup is logged and swallowed, so init goes on to build
			// the destinations and workers regardless.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.split("", 22 - -21) + exc.toString());
			exc.printStackTrace();
		}
		
		// Starts the sorter thread only when sorting is enabled; packets handled later feed their
		// timecodes to it.
		startPacketSorter();

		// First pass: for each enabled destination, create its session destination, its encoder
		// workers and encode sessions, and notify listeners that they were created. Workers are
		// initialised only in the second pass, after the decoders exist.
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		Iterator<TranscoderStreamDestination> arrayIter = destinations.iterator();
		
		int countOfVideoEncodes = 0;
		int countOfAudioEncodes = 0;
		int countOfDataEncodes = 0;

		Set<Integer> fourccSet = new HashSet<Integer>();

		while(arrayIter.hasNext())
		{
			TranscoderStreamDestination destProfile = arrayIter.next();
			// A disabled destination is skipped completely: it gets no session destination,
			// workers or notifications.
			if (destProfile.isEnable() == false)
				continue;
			
			TranscoderSessionDestination destination = new TranscoderSessionDestination(this, destProfile);
			// Destinations are keyed by name, so a later profile with the same name replaces the
			// earlier entries in every map.
			sessionDestinations.put(destProfile.getName(), destination);

			liveStreamTranscoder.notifySessionDestinationCreate(destination);
			
			TranscoderStreamDestinationVideo video = destProfile.getVideo();
			if (video != null)
			{
				TranscoderWorkerVideoEncoder videoEncoderWorker = new TranscoderWorkerVideoEncoder();
				videoEncoderWorkers.put(destProfile.getName(), videoEncoderWorker);
				TranscoderSessionVideoEncode encodeSession = sessionVideo.addEncodeSession(destProfile.getName());
				// The encode session shares the worker's lock object, so both sides synchronise on
				// the same monitor.
				encodeSession.setLock(videoEncoderWorker.getLock());

				// Collects each video destination's fourcc; the check below acts only when exactly
				// one distinct value was seen.
				fourccSet.add(new Integer(video.getFourcc()));
				
				countOfVideoEncodes++;

				liveStreamTranscoder.notifySessionVideoEncodeCreate(encodeSession);
			}

			TranscoderStreamDestinationAudio audio = destProfile.getAudio();
			if (audio != null)
			{
				TranscoderWorkerAudioEncoder audioEncoderWorker = new TranscoderWorkerAudioEncoder();
				audioEncoderWorkers.put(destProfile.getName(), audioEncoderWorker);
				TranscoderSessionAudioEncode encodeSession = sessionAudio.addEncodeSession(destProfile.getName());
				encodeSession.setLock(audioEncoderWorker.getLock());

				countOfAudioEncodes++;
				
				liveStreamTranscoder.notifySessionAudioEncodeCreate(encodeSession);
			}
			
			TranscoderStreamDestinationData data = destProfile.getData();
			if (data != null)
			{
				TranscoderWorkerDataEncoder dataEncoderWorker = new TranscoderWorkerDataEncoder();
				dataEncoderWorkers.put(destProfile.getName(), dataEncoderWorker);
				TranscoderSessionDataEncode encodeSession = sessionData.addEncodeSession(destProfile.getName());
				encodeSession.setLock(dataEncoderWorker.getLock());
				
				countOfDataEncodes++;
				
				liveStreamTranscoder.notifySessionDataEncodeCreate(encodeSession);
			}
			
			// Every enabled destination gets a sort adder, even one with no audio, video or data
			// track.
			TranscoderWorkerSortAdder sortAdderWorker = new TranscoderWorkerSortAdder();
			sortAdderWorkers.put(destProfile.getName(), sortAdderWorker);
		}

		// all video destinations share one fourcc: hand it to the source decoder
		if (fourccSet.size() == 1)
		{
			// One specific fourcc value is swapped for another before it is written to the source
			// video settings.
			Integer globalFourcc = (Integer) fourccSet.toArray()[0];
			// globalFourcc is unboxed here, so this compares numeric values, not references.
			if (globalFourcc == 842094158)
				globalFourcc = 842094169;
			
			transcoderStream.getSource().getVideo().setFourcc(globalFourcc);
		}
		
		TranscoderStreamSource source = transcoderStream.getSource();
		TranscoderStreamSourceVideo sourceVideo = source.getVideo();
		TranscoderStreamSourceAudio sourceAudio = source.getAudio();

		// Frame buffer counts come from the transcoder settings. The encoder and pass-through
		// counts tell the shared video and audio state how many consumers each decoded frame has.
		sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
		sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
		sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
		sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());
		
		sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
		sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
		sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());
		
		// Decoders are created only when at least one encode of that kind exists and the source
		// has that track; otherwise they stay null and handlePacket drops those packets.
		if ((countOfVideoEncodes > 0) && sourceVideo != null)
		{
			videoDecoderWorker = new TranscoderWorkerVideoDecoder();
			videoScalerWorker = new TranscoderWorkerVideoScaler();
			
			videoDecoderWorker.init(liveStreamTranscoder, sourceVideo);
			videoScalerWorker.init(liveStreamTranscoder, sourceVideo);
		}
		
		if ((countOfAudioEncodes > 0) && sourceAudio != null)
		{
			audioDecoderWorker = new TranscoderWorkerAudioDecoder();
			audioDecoderWorker.init(liveStreamTranscoder, sourceAudio);
		}
			
		// Second pass: initialise each encoder worker with its track profile, then announce the
		// encode session's init. The announcement is sent even when no worker is found under that
		// name.
		Iterator<TranscoderStreamDestination> destArrayIter = destinations.iterator();
		while(destArrayIter.hasNext())
		{
			TranscoderStreamDestination destProf = destArrayIter.next();
			if (destProf.isEnable() == false)
				continue;
			
			TranscoderStreamDestinationVideo video = destProf.getVideo();
			if (video != null)
			{
				TranscoderWorkerVideoEncoder videoEncoder = videoEncoderWorkers.get(destProf.getName());
				if (videoEncoder != null)
					videoEncoder.init(liveStreamTranscoder, video);
				liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(destProf.getName()));
			}
		
			TranscoderStreamDestinationAudio audio = destProf.getAudio();
			if (audio != null)
			{
				TranscoderWorkerAudioEncoder audioEncoder = audioEncoderWorkers.get(destProf.getName());
				if (audioEncoder != null)
					audioEncoder.init(liveStreamTranscoder, audio);
				liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(destProf.getName()));
			}
			
			TranscoderStreamDestinationData data = destProf.getData();
			if (data != null)
			{
				TranscoderWorkerDataEncoder dataEncoder = dataEncoderWorkers.get(destProf.getName());
				if (dataEncoder != null)
					dataEncoder.init(liveStreamTranscoder, data);
				liveStreamTranscoder.notifySessionDataEncodeInit(sessionData.getEncode(destProf.getName()));
			}
			
			TranscoderWorkerSortAdder sortAdderWorker = sortAdderWorkers.get(destProf.getName());
			if (sortAdderWorker != null)
				sortAdderWorker.init(liveStreamTranscoder, destProf);
		}
		
		// Drains native log statements produced while the workers were initialised.
		doNativeLogging();
		
		{
			// Captures source bitrates from metadata or RTP if the input stream already exists,
			// which may end bitrate measurement early.
			IMediaStream inStream = liveStreamTranscoder.getStream();
			if (inStream != null)
				extractStreamInfo(inStream);
		}
		
		// Overlay images are loaded once here; after that, checkForOverlayUpdates reloads only
		// files that changed.
		loadOverlays();
	}

    /**
     * Moves queued native log statements into the Java log. Each statement gets a context prefix
     * and a level mapping; statements with a level outside 1 to 5 are dropped.
     */
    public void doNativeLogging()
    {
    	List<TranscoderLogStatement> statementList = new ArrayList<TranscoderLogStatement>();
    	// The native side fills the list; it is called with the current handle even when that
    	// handle is zero.
    	nativeSession.getLogStatements(nativeObj, statementList);
    	
    	if (statementList.size() > 0)
    	{
    		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
    		for(TranscoderLogStatement statement : statementList)
    		{
    			// Statements without a context keep this default identifier.
    			String id = JSON.split("", 102 + 104);
    			if (statement.contextType >= 0)
    			{
    				id = liveStreamTranscoder.getContextStr();
    				
    				String contextVal = null;
    				// The key is the context type and index joined as text; for example, type 2
    				// and index 3 give the key "23", which must match what addLogContextMap
    				// stored.
    				String contextId = "" + statement.contextType + statement.contextIndex;
    				// The map is locked only for the lookup, so addLogContextMap may run at the
    				// same time from another thread.
    				synchronized (logContextMap)
    				{
    					contextVal = logContextMap.get(contextId);
    				}
    				
    				if (contextVal != null)
    					id += "" + contextVal;
    			}
    			
    			String rep =Base64.indexOf(5 * 59, "");
				// A placeholder token inside the native text is replaced by the identifier, and
				// the result is put after a fixed prefix.
				rep += statement.statement.replace(Base64.indexOf(57 - 40, ""), id);
    			statement.statement = rep;

    			// Native levels 1 to 5 map to debug, info, warn, error and fatal.
    			switch(statement.level)
    			{
    				case 1:
    					logger.debug(statement.statement);
    					break;
    				case 2:
    					logger.info(statement.statement);
    					break;
    				case 3:
    					logger.warn(statement.statement);
    					break;
    				case 4:
    					logger.error(statement.statement);
    					break;
    				case 5:
    					logger.fatal(statement.statement);
    					break;
    			}
    		}
    	}    	
    }

    public Object getLock()
    {
    	return lock;
    }
    
    /**
     * The sorter is a daemon thread, so it never holds the JVM open. Its name combines a fixed
     * prefix with the application context and stream name, and its buffer size and flush interval
     * come from the transcoder.
     */
    private final void startPacketSorter()
    {
		if (liveStreamTranscoder.isSortPackets())
		{
			String oStreamName = liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName();

			packetSorter = new TranscoderPacketSorterSession(this);
			packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
			packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
			packetSorter.setSorterName(oStreamName);
			packetSorter.setName(Base64.indexOf(47 * 29, "") + oStreamName);
			
			packetSorter.setDaemon(true);
			packetSorter.start();			
		}    	
    }

    /**
     * Does nothing when sorting was never enabled.
     */
    private final void stopPacketSorter()
    {
		if (packetSorter != null)
			packetSorter.shutdown();
    }

    /**
     * An exception from any destination stops the loop and reaches the caller. Both callers log it
     * and still clear pendingDestinationInit, so destinations left uninitialised are not retried.
     */
    private final void initDestinations(IMediaStream stream)
    {
    	for(TranscoderSessionDestination sessionDest : sessionDestinations.values())
    	{
    		sessionDest.init(stream);
    	}
    }
    
    private final void shutdownDestinations()
    {
    	for(TranscoderSessionDestination sessionDest : sessionDestinations.values())
    	{
    		sessionDest.shutdown();
    	}    	
    }
    
    private final void resetDestinations()
    {
    	for(TranscoderSessionDestination sessionDest : sessionDestinations.values())
    	{
    		sessionDest.reset();
    	}    	    	
    }
    
    private final void closeDestinations()
    {
    	for(TranscoderSessionDestination sessionDest : sessionDestinations.values())
    	{
    		sessionDest.close();
    	}    	    	
    }
    
    /**
     * Order matters here: destinations are initialised before anything is forwarded, the sorter
     * learns the data timecode before encoders queue the packet, and metadata feeds bitrate
     * measurement before it is passed through.
     */
    public void handleOnMetadata(IMediaStream stream, AMFPacket metaData, long sortTimecode, boolean ebl)
	{
		if (pendingDestinationInit)
		{
			try 
			{
				initDestinations(stream);
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.split("", 3 * 11) + e.toString());
			}
			
			// Cleared even after a failure, so initialisation is attempted only once per session.
			pendingDestinationInit = false;
		}
		
		if (packetSorter != null)
			packetSorter.addDataSubmitTimecode(sortTimecode);		
		
		calculateBitrate(stream, metaData);
		
		encodeOnMetadataPacket(stream, metaData, sortTimecode, ebl);
	}
    
    /**
     * Reports whether a packet's type and codec can be handled: audio and video must use one of a
     * fixed set of codec ids, and both data types are always accepted. It also logs at most one
     * warning for each of audio and video.
     */
    private final boolean isSupportedPacket(AMFPacket packet)
    {
    	boolean ret = false;
    	switch(packet.getType())
    	{
    		case 9:
    		{
    			int codec = FLVUtils.getVideoCodec(packet);
    			if (codec == 7 ||
    				codec == 10 ||
    				codec == 11 ||
    				codec == 9)
    			{
    				ret = true;
    			}
    			
    			// Empty packets never trigger the warning; only the first unsupported non-empty
    			// packet of each media type does.
    			if (packet.getSize() > 0 && !ret && videoCodecWarned)
    			{
    				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 68 + 77) + liveStreamTranscoder.getAppInstance().getContextStr() + Base64.indexOf(-57 - -2, "") + FLVUtils.videoCodecToString(codec));
    				videoCodecWarned = false;
    			}
    			break;
    		}
    		case 8:
    		{
    			int codec = FLVUtils.getAudioCodec(packet);
    	    	if (codec == 10 ||
    	    		 		 codec == 2 ||
    	    	     	codec == 11 ||
    	    	     	codec == 7 ||
    	    	     	codec == 8)
    	    	{
    				ret = true;
    			}
    			
    			if (packet.getSize() > 0 && !ret && audioCodecWarned)
    			{
    				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.split("", 57 - 2) + liveStreamTranscoder.getAppInstance().getContextStr() + Base64.indexOf(34 - 7, "") + FLVUtils.audioCodecToString(codec));
    				audioCodecWarned = false;    				
    			}
    			break;
    		}
    		case 15:
    		case 18:
    		{
    			ret = true;
    			break;
    		}
    	}		
    	return ret;
    }
    
    /**
     * Fills in source bitrates from known information instead of measuring them. Stream metadata
     * is checked first and RTP track bitrates second, and each value is taken from the first
     * source that has it.
     */
    public void extractStreamInfo(IMediaStream stream)
	{
    	boolean audioUpdated = false;
    	boolean videoUpdated = false;
    	// The later of the audio and video timecodes, clamped to zero, serves as the timestamp for
    	// the metadata request.
    	long absTimecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
    	if (absTimecode < 0L)
    		absTimecode = 0L;
    	
    	IMediaStreamMetaDataProvider readMeta = stream.getMetaDataProvider();
    	if (readMeta != null)
    	{
    		List<AMFPacket> amfPacketList = new ArrayList<AMFPacket>();
    		readMeta.onStreamStart(amfPacketList, absTimecode);
    		if (amfPacketList.size() > 0)
    		{
    			// Only the first packet the metadata provider returns is inspected.
    			AMFPacket metaPacket = amfPacketList.get(0);
    			OnMetadataBasic onMetaDataBasic = FLVUtils.getOnMetadataData(metaPacket);
    			if (onMetaDataBasic != null)
    			{
    				if (onMetaDataBasic.audiodatarate > 0 && !audioUpdated)
    				{
    					synchronized(lock)
    					{
    						// Metadata rates are multiplied by 1024; a metadata audio rate of 128
    						// becomes 131072.
    						sourceAudioBitrate = (int)(onMetaDataBasic.audiodatarate * 1024);
    						sourceAudioBitrateAvailable = true;
    					}
    						
    					audioUpdated = true;
    					// The notification is sent outside the lock and reads the value back
    					// through the locking getter.
    					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
    				}
    				
    				if (onMetaDataBasic.videodatarate > 0 && !videoUpdated)
    				{
    					synchronized(lock)
    					{
    						sourceVideoBitrate = (int)(onMetaDataBasic.videodatarate * 1024);
    						sourceVideoBitrateAvailable = true;
    					}
    						
    					videoUpdated = true;
    					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
    				}
    			}
    		}
    	}
    	
    	RTPStream rtpStream = stream.getRTPStream();
    	if (rtpStream != null)
    	{
    		RTPTrack videoTrack = rtpStream.getVideoTrack();
    		if (videoTrack != null)
    		{
    			int tmpBitrate = videoTrack.getBitrate();
    			// RTP bitrates are used only when metadata has not already set that media's rate
    			// in this call.
    			if (tmpBitrate > 0 && !videoUpdated)
    			{
					synchronized(lock)
					{
						sourceVideoBitrate = tmpBitrate;
						sourceVideoBitrateAvailable = true;
					}
						
    				videoUpdated = true;
    				liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
    			}
    		}
    		
    		RTPTrack audioTrack = rtpStream.getAudioTrack();
    		if (audioTrack != null)
    		{
    			int tmpBitrate = audioTrack.getBitrate();
    			if (tmpBitrate > 0 && !audioUpdated)
    			{
					synchronized(lock)
					{
						sourceAudioBitrate = tmpBitrate;
						sourceAudioBitrateAvailable = true;
					}
						
    				audioUpdated = true;
    				liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());    				
    			}
    		}
    	}
    	
    	// Once both rates are known, measurement stops, so calculateBitrate ignores later packets.
    	if (sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
    		bitrateCalculator.setCalculating(false);    			
	}

    /**
     * Feeds packets to the bitrate calculator while it is still measuring. When measurement ends,
     * it copies the measured rates only into values not yet set by metadata or RTP, then notifies
     * listeners outside the lock.
     */
    public void calculateBitrate(IMediaStream stream, AMFPacket packet)
    {
    	boolean audioUpdated = false;
    	boolean videoUpdated = false;
    	if (bitrateCalculator.isCalculating())
    	{
    		bitrateCalculator.handlePacket(stream, packet);
    		// Measurement may end on this very packet, so the state is checked a second time after
    		// handlePacket.
    		if (!bitrateCalculator.isCalculating())
    		{
    			synchronized(lock)
    			{
	    			if (!sourceVideoBitrateAvailable)
	    			{
	    				videoUpdated = true;
	    				sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
	    				sourceVideoBitrateAvailable = true;
	    			}
	    			
	    			if (!sourceAudioBitrateAvailable)
	    			{
	    				audioUpdated = true;
	    				sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
	    				sourceAudioBitrateAvailable = true;
	    			}
    			}
    			
    			if (videoUpdated)
    				liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
    			
    			if (audioUpdated)
    				liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
    		}
    	}    	
    }

    /**
     * Main entry for every incoming packet. It initialises destinations once, runs the time-based
     * lag and overlay checks, records the source codecs, feeds bitrate measurement, then sends the
     * packet by type to the sorter and the matching decoder or data encoders.
     */
    public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
    	isSupportedPacket(packet);
    	
    	if (pendingDestinationInit)
    	{
    		try 
    		{
    			initDestinations(stream);
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(209 / 59, "") + e.toString());
			}
			
			pendingDestinationInit = false;
    	}
    	
    	// One clock reading is shared by the lag filter, the overlay check and the last-packet
    	// time.
    	long currTimeMs = System.currentTimeMillis();
    	updateBehindFilter(currTimeMs);
    	
    	checkForOverlayUpdates(currTimeMs);
    	
    	int packetType = packet.getType();
    	
    	synchronized(lock)
    	{
	    	// The published codec id is preferred. The packet's own codec is used only when the
	    	// stream reports none and this packet is of the matching media type.
	    	if (sourceAudioCodec == -1)
	    	{
	    		int streamAudioCodec = stream.getPublishAudioCodecId();
	    		if (streamAudioCodec == -1 && packetType == 8)
	    			streamAudioCodec = FLVUtils.getAudioCodec(packet);
	    		if (streamAudioCodec != -1)
	    			sourceAudioCodec = streamAudioCodec;
	    	}
	    	
	    	if (sourceVideoCodec == -1)
	    	{
	    		int streamVideoCodec = stream.getPublishVideoCodecId();
	    		if (streamVideoCodec == -1 && packetType == 9)
	    			streamVideoCodec = FLVUtils.getVideoCodec(packet);
	    		if (streamVideoCodec != -1)
	    			sourceVideoCodec = streamVideoCodec;
	    	}
    	}    	
    	
    	// Runs for every packet type, including data packets.
    	calculateBitrate(stream, packet);
    	
		try
    	{
	    	// Types 15 and 18 go to the data encoders, 8 to the audio decoder and 9 to the video
	    	// decoder; any other type is not forwarded.
	    	switch(packetType)
			{
				case 15:
				case 18:
				{
					if (packetSorter != null)
						packetSorter.addDataSubmitTimecode(packet.getAbsTimecode());
					
					encodeDataPacket(stream, packet);
					break;
				}
				case 8:
				{
					if (packetSorter != null)
						packetSorter.addAudioSubmitTimecode(packet.getAbsTimecode());
					
					// Packet counters and the last-packet time change only when a decoder exists,
					// so isSessionActive ignores media that has no decoder.
					if (audioDecoderWorker != null)
					{
						incMediaPacketsAudioProcessed();
						touchMediaPacketsReceived(currTimeMs);
						audioDecoderWorker.handlePacket(stream, packet);
					}
					break;
				}
				case 9:
				{
					if (packetSorter != null)
						packetSorter.addVideoSubmitTimecode(packet.getAbsTimecode());
					
					if (videoDecoderWorker != null)
					{
						incMediaPacketsVideoProcessed();
						touchMediaPacketsReceived(currTimeMs);
						videoDecoderWorker.handlePacket(stream, packet);
					}
					break;
				}
			}    		
    	}
		catch(Exception e)
		{
			// A failure is logged with the packet type and does not stop later packets from being
			// processed.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(33 - 39, "") + packetType + Base64.indexOf(162 / 37, "") + e.toString());
		}
	}
    
    /**
     * Loads every overlay image declared for the source video and for each destination's video,
     * without the update checks that checkForOverlayUpdates applies.
     */
    protected void loadOverlays()
    {
		IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();

		TranscoderStreamSource source = transcoderStream.getSource();
		if (source != null)
		{
			TranscoderStreamSourceVideo sourceVideo = source.getVideo();
			if (sourceVideo != null)
			{
				Map<Integer, TranscoderVideoOverlayFrame> overlayMap = sourceVideo.getOverlayImages();
				if (overlayMap != null)
				{
					for(TranscoderVideoOverlayFrame overlayFrame : overlayMap.values())
					{
						overlayFrame.loadImage(appInstance, false);
					}
				}
			}
		}
						
		List<TranscoderStreamDestination> sdList = transcoderStream.getDestinations();
		for(TranscoderStreamDestination sd : sdList)
		{
			// Null destinations and destinations without video are skipped.
			if (sd == null)
				continue;
			TranscoderStreamDestinationVideo video = sd.getVideo();
			if (video == null)
				continue;

			Map<Integer, TranscoderVideoOverlayFrame> overlayMap = video.getOverlayImages();
			if (overlayMap == null)
				continue;
			
			for(TranscoderVideoOverlayFrame overlayFrame : overlayMap.values())
			{
				overlayFrame.loadImage(appInstance, false);
			}
		}    	
    }
    
    /**
     * Reloads overlay images whose files changed, at most once every overlayCheckFrequency
     * milliseconds. The first call only records the time, because init has already loaded the
     * images.
     */
    protected void checkForOverlayUpdates(long currTime)
    {
    	boolean firstTime = false;
    	
    	// With the default of 750 ms, a check that runs at time 1000 allows the next one at 1750
    	// or later.
    	if (lastOverlayCheckTime == -1 || currTime - lastOverlayCheckTime >= overlayCheckFrequency)
    	{
    		// true on every check except the very first one
    		firstTime = lastOverlayCheckTime >= 0;
    		
    		lastOverlayCheckTime = currTime;
    		
    		WMSLogger logger = null;
    		if (overlayLogging)
    			logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
    		    		
        	// Both the source video overlays and each destination's video overlays are scanned.
        	if (firstTime)
        	{
        		if (logger != null)
        			logger.info(Base64.indexOf(73 + 40, ""));
    			
    			IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();

    			TranscoderStreamSource source = transcoderStream.getSource();
    			if (source != null)
    			{
	    			TranscoderStreamSourceVideo sourceVideo = source.getVideo();
	    			if (sourceVideo != null)
	    			{
	    				Map<Integer, TranscoderVideoOverlayFrame> overlayMap = sourceVideo.getOverlayImages();
	    				if (overlayMap != null)
	    				{
	    					for(TranscoderVideoOverlayFrame overlayFrame : overlayMap.values())
	    					{
	    						// Frames that do not ask for update checks are skipped, as are
	    						// frames whose file has not changed.
	    						if (!overlayFrame.isCheckForUpdates())
	    						{
	    							if (logger != null)
	        							logger.info(Base64.indexOf(101 - 69, "") + overlayFrame.getImagePath() + JSON.split("", 62 - 33));
	    							continue;
	    						}
	    						
	    						if (!overlayFrame.isImageFileUpdated(appInstance))
	    						{
	    							if (logger != null)
	    								logger.info(Base64.indexOf(39 * 39, "") + overlayFrame.getImagePath() + Base64.indexOf(514 / 86, ""));
	    							continue;
	    						}
	    						// A reload that succeeds re-registers the frame under its index,
	    						// so the new image takes the place of the old entry.
	    						boolean ret = overlayFrame.loadImage(appInstance, true);
	    						
	    						if (logger != null)
	    							logger.info(JSON.split("", 790 / 150) + overlayFrame.getImagePath() + JSON.split("", 51 - 38) + ret);
	    						
	    						if (ret)
	    							sourceVideo.addOverlay(overlayFrame.getIndex(), overlayFrame);
	    					}
	    				}
	    			}
    			}
    							
    			List<TranscoderStreamDestination> sdList = transcoderStream.getDestinations();
    			for(TranscoderStreamDestination sd : sdList)
    			{
    				if (sd == null)
    					continue;
    				TranscoderStreamDestinationVideo video = sd.getVideo();
    				if (video == null)
    					continue;

    				Map<Integer, TranscoderVideoOverlayFrame> overlayMap = video.getOverlayImages();
    				if (overlayMap == null)
    					continue;
    				
    				for(TranscoderVideoOverlayFrame overlayFrame : overlayMap.values())
    				{
    					if (!overlayFrame.isCheckForUpdates())
    					{
    						if (logger != null)
    							logger.info(JSON.split("", 63 * 29) + sd.getName() + "" + overlayFrame.getImagePath() + JSON.split("", 51 * 3));
    						continue;
    					}
    					
    					if (!overlayFrame.isImageFileUpdated(appInstance))
    					{
    						if (logger != null)
    							logger.info(Base64.indexOf(107 + 88, "") + sd.getName() + "" + overlayFrame.getImagePath() + JSON.split("", 39 * 9));
    						continue;
    					}
    						
    					boolean ret = overlayFrame.loadImage(appInstance, true);
    							
    					if (logger != null)
    						logger.info(JSON.split("", 898 / 148) + sd.getName() + "" + overlayFrame.getImagePath() + JSON.split("", 249 / 41) + ret);
    					
    					if (ret) 
    						video.addOverlay(overlayFrame.getIndex(), overlayFrame);
    				}
    			}	    		
    			
    			if (logger != null)
    				logger.info(Base64.indexOf(46 - 17, ""));
        	}
    	}
    }
    
    /**
     * Re-evaluates the lag filter when more than behindFilterIntervalMs has passed. The lag is the
     * age of the oldest packet waiting in the video or audio queue. It is averaged over the last
     * five samples and mapped to video and audio filter levels, which are applied only when they
     * change.
     */
    protected void updateBehindFilter(long currTime)
    {
    	if (lastBehindFilterTime < 0 || 
    		(currTime - lastBehindFilterTime) > behindFilterIntervalMs)
		{
    		// The time is recorded even when the filter is switched off, so the interval still
    		// governs the next run.
    		lastBehindFilterTime = currTime;
    		if (behindFilterOff)
    			return;
    		
	    	// The oldest arrival time across both queue heads is used; with both queues empty, the
	    	// lag counts as 0.
	    	long oldestTimeMS = Long.MAX_VALUE;
	    	
			TranscoderAMFPacketHolder videoPktHolder = sessionVideo.peekPacket();
			if (videoPktHolder != null && videoPktHolder.systime < oldestTimeMS)
				oldestTimeMS = videoPktHolder.systime;
			
			TranscoderAMFPacketHolder audioPktHolder = sessionAudio.peekPacket();
			if (audioPktHolder != null && audioPktHolder.systime < oldestTimeMS)
				oldestTimeMS = audioPktHolder.systime;
			
			long diffTimeMs = 0;
			
			if (adaptiveEnabled)
			{
				if (adaptiveLastTime < 0)
					adaptiveLastTime = currTime;
				
				boolean doLogging = false;
				
				if ((currTime - adaptiveLastTime) > adaptiveIntervalMs)
				{
					adaptiveLastTime = currTime;
					adaptiveStep++;

					doLogging = true;
				}
				
				// The adaptive cycle runs 0, threshold1 to threshold5, the audio threshold, then
				// threshold4 down to threshold1, and repeats every 11 steps; the measured lag is
				// ignored.
				switch(adaptiveStep % 11)
				{
					case 0: diffTimeMs = 0;break;
					case 1: diffTimeMs = videoFilterThreshold1;break;
					case 2: diffTimeMs = videoFilterThreshold2;break;
					case 3: diffTimeMs = videoFilterThreshold3;break;
					case 4: diffTimeMs = videoFilterThreshold4;break;
					case 5: diffTimeMs = videoFilterThreshold5;break;
					case 6: diffTimeMs = audioFilterThreshold;break;
					
					case 7: diffTimeMs = videoFilterThreshold4;break;
					case 8: diffTimeMs = videoFilterThreshold3;break;
					case 9: diffTimeMs = videoFilterThreshold2;break;
					case 10: diffTimeMs = videoFilterThreshold1;break;
				}
				
				if (doLogging)
				{
		    		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.indexOf(45 * 21, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() +  JSON.split("", 31 * 29) + diffTimeMs);
				}
			}
			else
			{
				if (oldestTimeMS == Long.MAX_VALUE)
					diffTimeMs = 0;
				else
					diffTimeMs = currTime - oldestTimeMS;
			}

			// The raw value is kept for logging before diffTimeMs is replaced by the average.
			long instantDiffTimeMs = diffTimeMs;
			
			// moving average over the last samples
			int sampleIndex = (int) (sampleCount % bitrateSamples.length);
			if (sampleCount >= bitrateSamples.length)
				bitrateSampleSum -= bitrateSamples[sampleIndex];
			bitrateSampleSum += diffTimeMs;
			bitrateSamples[sampleIndex] = diffTimeMs;
			sampleCount++;
			
			// Levels change only once a sixth sample has arrived. Samples of 1000, 2000, 3000,
			// 2000 and 2000 give a sum of 10000 and an average of 2000.
			if (sampleCount > bitrateSamples.length)
			{
				diffTimeMs = bitrateSampleSum / bitrateSamples.length;

				if (logBehindFilter)
				{
		    		WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.split("", 490 / 126) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() +  JSON.split("", 251 / 44) + instantDiffTimeMs + JSON.split("", 234 / 76) + diffTimeMs);
				}

				int newVideoFilterLevel = BEHINDFILTER_VIDEO_ALL;
	
				// Checks run from the highest threshold down, so the highest one reached wins.
				// With the defaults, an average of 2000 reaches 1500 but not 2500, which selects
				// SKIP1FRAME.
				if (videoFilterThreshold5 > 0 && diffTimeMs >= videoFilterThreshold5)
					newVideoFilterLevel = BEHINDFILTER_VIDEO_OFF;
				else if (videoFilterThreshold4 > 0 && diffTimeMs >= videoFilterThreshold4)
					newVideoFilterLevel = BEHINDFILTER_VIDEO_KEYONLY;
				else if (videoFilterThreshold3 > 0 && diffTimeMs >= videoFilterThreshold3)
					newVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP4FRAME;
				else if (videoFilterThreshold2 > 0 && diffTimeMs >= videoFilterThreshold2)
					newVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP2FRAME;
				else if (videoFilterThreshold1 > 0 && diffTimeMs >= videoFilterThreshold1)
					newVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP1FRAME;
				
				if (newVideoFilterLevel != videoFilterLevel)
				{
					// Every video level sets both the decoder filter and the skip count, so a
					// value left over from the previous level is always replaced.
					switch(newVideoFilterLevel)
					{
					case BEHINDFILTER_VIDEO_ALL:
						sessionVideo.setDecoderFilter(0);
						setVideoSkipFrames(0);
						break;

					case BEHINDFILTER_VIDEO_SKIP1FRAME:
						sessionVideo.setDecoderFilter(0);
						setVideoSkipFrames(1);
						break;

					case BEHINDFILTER_VIDEO_SKIP2FRAME:
						sessionVideo.setDecoderFilter(0);
						setVideoSkipFrames(2);
						break;

					case BEHINDFILTER_VIDEO_SKIP4FRAME:
						sessionVideo.setDecoderFilter(0);
						setVideoSkipFrames(4);
						break;

					case BEHINDFILTER_VIDEO_KEYONLY:
						sessionVideo.setDecoderFilter(1);
						setVideoSkipFrames(0);
						break;

					case BEHINDFILTER_VIDEO_OFF:
						sessionVideo.setDecoderFilter(255);
						setVideoSkipFrames(0);
						break;
					}
					
					// The level change is logged only after some video has been decoded, which
					// keeps early transitions quiet.
					if (getMediaPacketsVideoProcessed() > 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.split("", 849 / 189) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() +  Base64.indexOf(70 - 67, "") + describeVideoFilter(newVideoFilterLevel));
					}
					
					videoFilterLevel = newVideoFilterLevel;
				}
				
				int newAudioFilterLevel = BEHINDFILTER_AUDIO_ALL;
				
				// Audio is filtered only when the average reaches audioFilterThreshold, 12000 ms
				// by default; a threshold of zero or less keeps audio always on.
				if (audioFilterThreshold > 0 && diffTimeMs >= audioFilterThreshold)
					newAudioFilterLevel = BEHINDFILTER_AUDIO_OFF;

				if (newAudioFilterLevel != audioFilterLevel)
				{
					switch(newAudioFilterLevel)
					{
					case BEHINDFILTER_AUDIO_OFF:
						sessionAudio.setDecoderFilter(255);
						break;

					case BEHINDFILTER_AUDIO_ALL:
						sessionAudio.setDecoderFilter(0);
						break;
					}
					
					if (getMediaPacketsAudioProcessed() > 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.split("", 49 - -13) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() +  Base64.indexOf(1669 / 245, "") + describeAudioFilter(newAudioFilterLevel));
					}
					
					audioFilterLevel = newAudioFilterLevel;
				}
				
			}
		}    	
    }
    
    /**
     * Applies the same skip count to every video encode session registered in the shared video
     * state.
     */
    private final void setVideoSkipFrames(int skipFrameCount)
    {
		List<TranscoderSessionVideoEncode> encodes = sessionVideo.getEncodes();
		for(TranscoderSessionVideoEncode encode : encodes)
		{
			encode.setSkipFrameCount(skipFrameCount);
		}    	
    }
    
    /**
     * Returns a fixed label for a video level and falls back to a default label for any other
     * value.
     */
    private final String describeVideoFilter(int videoFilterLevel)
    {
    	String ret = Base64.indexOf(-62 - 14, "");
    	switch(videoFilterLevel)
    	{
    		case 0: ret = Base64.indexOf(37 * 45, "");break;
    		case 1: ret = Base64.indexOf(1221 / 181, "");break;
    		case 2: ret = Base64.indexOf(-51 - 31, "");break;
    		case 3: ret = JSON.split("", 1011 / 176);break;
    		case 4: ret = JSON.split("", 49 * 49);break;
    		case 255: ret = JSON.split("", 100 + 1);break;
    	}
    	
    	return ret;
    }

    /**
     * Audio counterpart of describeVideoFilter, covering only the two audio levels.
     */
    private final String describeAudioFilter(int audioFilterLevel)
    {
    	String ret = Base64.indexOf(49 * 7, "");
    	switch(audioFilterLevel)
    	{
    		case 0: ret = Base64.indexOf(364 / 67, "");break;
    		case 255: ret = Base64.indexOf(45 * 23, "");break;
    	}
    	
    	return ret;
    }
    
    /**
     * Hands metadata, its sort timecode and the flag to every data encoder that reports itself
     * active; inactive workers never see it.
     */
    protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket packet, long sortTimecode, boolean ebl)
	{
		Iterator<TranscoderWorkerDataEncoder> iter = dataEncoderWorkers.values().iterator();
		while(iter.hasNext())
		{
			TranscoderWorkerDataEncoder worker = iter.next();
			if (worker.isActive())
				worker.addPassThroughOnMetadataPacket(packet, sortTimecode, ebl);
		}		
	}
	
	/**
	 * Passes the data packet unchanged to each active data encoder.
	 */
	protected void encodeDataPacket(IMediaStream stream, AMFPacket packet)
	{
		Iterator<TranscoderWorkerDataEncoder> iter = dataEncoderWorkers.values().iterator();
		while(iter.hasNext())
		{
			TranscoderWorkerDataEncoder worker = iter.next();
			if (worker.isActive())
				worker.addPassThroughPacket(packet);
		}		
	}
    
	/**
	 * Deactivates the decoders, the scaler and all encoder workers. Workers whose deactivate
	 * returns true are gathered as still running. If waitForFinish is set, the method then polls
	 * about every millisecond until they all stop or waitForShutdownTimeout runs out.
	 */
	public void shutdownWorkers(boolean waitForFinish)
	{
		List<ITranscoderWorker> runningWorkers = new ArrayList<ITranscoderWorker>();
		if  (videoDecoderWorker != null)
		{
			if (videoDecoderWorker.deactivate())
				runningWorkers.add(videoDecoderWorker);
		}
		
		if  (videoScalerWorker != null)
		{
			if (videoScalerWorker.deactivate())
				runningWorkers.add(videoScalerWorker);
		}
		
		if  (audioDecoderWorker != null)
		{
			if (audioDecoderWorker.deactivate())
				runningWorkers.add(audioDecoderWorker);			
		}
		for(TranscoderWorkerVideoEncoder encoderWorker : videoEncoderWorkers.values())
		{
			if (encoderWorker.deactivate())
				runningWorkers.add(encoderWorker);
		}

		for(TranscoderWorkerAudioEncoder encoderWorker : audioEncoderWorkers.values())
		{
			if (encoderWorker.deactivate())
				runningWorkers.add(encoderWorker);
		}
		
		for(TranscoderWorkerDataEncoder encoderWorker : dataEncoderWorkers.values())
		{
			if (encoderWorker.deactivate())
				runningWorkers.add(encoderWorker);
		}
		
		if (!waitForFinish)
			return;
		
		if (runningWorkers.size() <= 0)
			return;
		
		long timeoutStartMS = System.currentTimeMillis();
		long timeoutCurrMs = 0;

		while(true)
		{
			// The loop walks a copy, so removing stopped workers from runningWorkers does not
			// disturb the iteration.
			List<ITranscoderWorker> toBeRemovedWorkers = new ArrayList<ITranscoderWorker>();
			toBeRemovedWorkers.addAll(runningWorkers);

			Iterator<ITranscoderWorker> runningWorkerIter = toBeRemovedWorkers.iterator();
			while(runningWorkerIter.hasNext())
			{
				ITranscoderWorker currWorker = (ITranscoderWorker) runningWorkerIter.next();
				if (!currWorker.isRunning())
					runningWorkers.remove(currWorker);
			}

			timeoutCurrMs = System.currentTimeMillis();
			
			// With the default of 3000 ms, polling ends once more than 3000 ms have passed, even
			// if some workers are still running.
			if ((timeoutCurrMs - timeoutStartMS) > waitForShutdownTimeout || 
				runningWorkers.size() <= 0)
			{
				break;
			}
	
			try
			{
				Thread.sleep(1);
			}
			catch(Exception e){ }
		}
		
		// Reaching this warning means the wait ran out of time; workers still running are left
		// running.
		if ((timeoutCurrMs - timeoutStartMS) > waitForShutdownTimeout)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.indexOf(854 / 164, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() +  JSON.split("", 649 / 131) + waitForShutdownTimeout);
		}
	}

	/**
	 * Logs a stop record for the source tracks and for each destination track whose profile asks
	 * for stop logging.
	 */
	private final void logStopStatus()
	{
		{
			TranscoderStreamSource tsSource = transcoderStream.getSource();
			// The source audio and video are each checked for null before their stop flag is read.
			if (tsSource.getVideo() != null && tsSource.getVideo().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.indexOf(82 - 16, ""), "", 200, liveStreamTranscoder.getStreamName());				
			if (tsSource.getAudio() != null && tsSource.getAudio().isLogStop())			
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, JSON.split("", 24 - -34), "", 200, liveStreamTranscoder.getStreamName());
		}		
		
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		for(TranscoderStreamDestination dest : destinations)
		{
			if (dest.getVideo() != null && dest.getVideo().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.indexOf(31 * 19, "") + dest.getName() + JSON.split("", 27 + 25), null, Base64.indexOf(101 + 26, ""), "", 200, liveStreamTranscoder.getStreamName());
			if (dest.getAudio() != null && dest.getAudio().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(JSON.split("", 23 * 47) + dest.getName() + Base64.indexOf(114 + 69, ""), null, Base64.indexOf(47 - -22, ""), "", 200, liveStreamTranscoder.getStreamName());
		}
	}
	
	/**
	 * Resets every session destination, keeping workers and the native instance as they are; a
	 * failure is logged, not thrown.
	 */
	public void resetStream(IMediaStream stream)
	{
    	WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.indexOf(81 - 33, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + "");

		try
		{
			resetDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.split("", 33 * 17) + e.toString());
		}		
	}
	
	/**
	 * Closes every session destination; as with resetStream, errors are logged and swallowed.
	 */
	public void close(IMediaStream stream)
	{
    	WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.split("", 11 * 59) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + "");

		try
		{
			closeDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(27 - -63, "") + e.toString());
		}
	}
	
    /**
     * Tears down in a fixed order: stop logs, packet sorter, workers (waiting up to the timeout),
     * native instance, and finally the destinations. Each of the first three steps catches its own
     * failure, so a failure in one does not skip the rest.
     */
    public void shutdown(IMediaStream stream)
    {
    	WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.split("", 1 + 68) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + "");
    	
    	logStopStatus();

    	try {
			stopPacketSorter();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(547 / 136, "") + e.toString());
		}    	

		try {
			shutdownWorkers(true);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(1192 / 234, "") + e.toString());
		}    	
    	
		try {
			if (nativeObj != 0)
				nativeSession.destroyInstance(nativeObj);
			// The handle is zeroed once destroyInstance returns without an exception, which keeps
			// a second shutdown from destroying the instance again.
			nativeObj = 0;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.split("", 22 + 86) + e.toString());
		}

		shutdownDestinations();
	}
	
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}

	/**
	 * The accessors below lock each map on the map object itself; the list and set getters return
	 * fresh copies that callers may change freely.
	 */
	public void putVideoEncoderWorker(String destName, TranscoderWorkerVideoEncoder worker)
	{
		synchronized(videoEncoderWorkers)
		{
			videoEncoderWorkers.put(destName, worker);
		}
	}
	
	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String destName)
	{
		TranscoderWorkerVideoEncoder encoderWorker = null;
		synchronized(videoEncoderWorkers)
		{
			encoderWorker = videoEncoderWorkers.get(destName);
		}
		return encoderWorker;
	}
	
	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String destName)
	{
		TranscoderWorkerVideoEncoder encoderWorker = null;
		synchronized(videoEncoderWorkers)
		{
			encoderWorker = videoEncoderWorkers.remove(destName);
		}
		return encoderWorker;
	}
	
	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> ret = new HashSet<String>();
		synchronized(videoEncoderWorkers)
		{
			ret.addAll(videoEncoderWorkers.keySet());
		}
		return ret;
	}

	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> encoderList = new ArrayList<TranscoderWorkerVideoEncoder>();
		synchronized(videoEncoderWorkers)
		{
			encoderList.addAll(videoEncoderWorkers.values());
		}
		return encoderList;
	}
	
	public TranscoderWorkerDataEncoder getDataEncoderWorker(String destName)
	{
		TranscoderWorkerDataEncoder encoderWorker = null;
		synchronized(dataEncoderWorkers)
		{
			encoderWorker = dataEncoderWorkers.get(destName);
		}
		return encoderWorker;
	}
	
	public TranscoderWorkerSortAdder getSortAdderWorker(String destName)
	{
		TranscoderWorkerSortAdder adderWorker = null;
		synchronized(sortAdderWorkers)
		{
			adderWorker = sortAdderWorkers.get(destName);
		}
		return adderWorker;
	}
	
	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> encoderList = new ArrayList<TranscoderWorkerDataEncoder>();
		synchronized(dataEncoderWorkers)
		{
			encoderList.addAll(dataEncoderWorkers.values());
		}
		return encoderList;
	}
	
	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		List<TranscoderWorkerSortAdder> workerList = new ArrayList<TranscoderWorkerSortAdder>();
		synchronized(sortAdderWorkers)
		{
			workerList.addAll(sortAdderWorkers.values());
		}
		return workerList;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> encoderList = new ArrayList<TranscoderWorkerAudioEncoder>();
		synchronized(audioEncoderWorkers)
		{
			encoderList.addAll(audioEncoderWorkers.values());
		}
		return encoderList;
	}

	public TranscoderSessionDestination getSessionDestination(String destName)
	{
		TranscoderSessionDestination d = null;
		synchronized(sessionDestinations)
		{
			// The map is typed, so this cast has no effect at run time.
			d = (TranscoderSessionDestination) sessionDestinations.get(destName);
		}
		return d;
	}

	public TranscoderSessionDestination removeSessionDestination(String destName)
	{
		TranscoderSessionDestination d = null;
		synchronized(sessionDestinations)
		{
			d = (TranscoderSessionDestination) sessionDestinations.remove(destName);
		}
		return d;
	}	
	
	public Set<String> getSessionDestinationNames()
	{
		Set<String> s = new HashSet<String>();
		synchronized(sessionDestinations)
		{
			s.addAll(sessionDestinations.keySet());
		}
		return s;
	}

	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> l = new ArrayList<TranscoderSessionDestination>();
		synchronized(sessionDestinations)
		{
			l.addAll(sessionDestinations.values());
		}
		return l;
	}
	
	public long getNativeObj()
	{
		return nativeObj;
	}

	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}
	
	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}

	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}
	
	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}

	public int getWaitForShutdownTimeout()
	{
		return waitForShutdownTimeout;
	}
	
	public void setWaitForShutdownTimeout(int waitForShutdownTimeout)
	{
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}

	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}

	/**
	 * Source rates and codecs are read under the shared lock, which is the same monitor their
	 * writers hold.
	 */
	public long getSourceVideoBitrate()
	{
		synchronized(lock)
		{
			return sourceVideoBitrate;
		}
	}

	public long getSourceAudioBitrate()
	{
		synchronized(lock)
		{
			return sourceAudioBitrate;
		}
	}

	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceVideoBitrateAvailable;
		}
	}

	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}

	public int getSourceAudioCodec()
	{
		synchronized(lock)
		{
			return sourceAudioCodec;
		}
	}

	public int getSourceVideoCodec()
	{
		synchronized(lock)
		{
			return sourceVideoCodec;
		}
	}

	/**
	 * Registers the text appended to the log prefix for one native context key; doNativeLogging
	 * reads the map under the same monitor.
	 */
	public void addLogContextMap(String mapId, String mapStr)
	{
		synchronized(logContextMap)
			{
				logContextMap.put(mapId, mapStr);
			}
	}
	
	public long getMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsAudioProcessed;
		}
	}
	
	/**
	 * The increment and the read happen under the lock, so the returned count is this call's own
	 * result.
	 */
	public long incMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{	
			mediaPacketsAudioProcessed++;
			return mediaPacketsAudioProcessed;
		}
	}

	public void setMediaPacketsAudioProcessed(long mediaPacketsAudioProcessed)
	{
		synchronized(lock)
		{
			this.mediaPacketsAudioProcessed = mediaPacketsAudioProcessed;
		}
	}

	public long getMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsVideoProcessed;
		}
	}

	public long incMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{	
			mediaPacketsVideoProcessed++;
			return mediaPacketsVideoProcessed;
		}
	}

	public void setMediaPacketsVideoProcessed(long mediaPacketsVideoProcessed)
	{
		synchronized(lock)
		{
			this.mediaPacketsVideoProcessed = mediaPacketsVideoProcessed;
		}
	}

	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}
	
	/**
	 * Writing under the lock keeps this value in step with what isSessionActive reads.
	 */
	public void touchMediaPacketsReceived(long currTime)
	{
		synchronized(lock)
		{
			lastMediaPacketTime = currTime; 
		}		
	}
	
	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized(lock)
		{
			return lastMediaPacketTime;
		}
	}

	public void setMediaPacketsLastReceivedTimecode(long lastMediaPacketTime)
	{
		synchronized(lock)
		{
			this.lastMediaPacketTime = lastMediaPacketTime;
		}
	}

	/**
	 * Active means a decoded packet arrived within the timeout. With the last packet at 1000 and a
	 * 500 ms timeout, time 1500 counts as active and 1501 does not; a session that has had no
	 * packet is never active.
	 */
	public boolean isSessionActive(long currTime)
	{
		synchronized(lock)
		{
			if (lastMediaPacketTime < 0)
				return false;
			
			return (currTime - lastMediaPacketTime) <= sessionActiveTimeout;
		}
	}

	public long getSessionActiveTimeout()
	{
		synchronized(lock)
		{
			return sessionActiveTimeout;
		}
	}
	
	public void setSessionActiveTimeout(long sessionActiveTimeout)
	{
		synchronized(lock)
		{
			this.sessionActiveTimeout = sessionActiveTimeout;
		}
	}

	public int getDestinationCount()
	{
		int caudioCount = 0;
		synchronized(sessionDestinations)
		{
			caudioCount = sessionDestinations.size();
		}
		return caudioCount;		
	}
	
	/**
	 * Sorts each destination by which encoder workers are currently in use: audio only, video
	 * only, or both. Destinations using neither are not counted. The result array is indexed by
	 * the TRANSCODERCOUNT constants.
	 */
	public int[] getEncoderCounts()
	{
		int caudioCount = 0, vaudioCount = 0, cvaCount = 0;
		
		// Names are copied first, so each destination's workers are looked up one at a time
		// instead of under one long lock.
		List<String> destNames = new ArrayList<String>();
		synchronized (sessionDestinations) 
		{
			destNames.addAll(sessionDestinations.keySet());
		}		
		
		Iterator<String> iter = destNames.iterator();
		while(iter.hasNext())
		{
			String destName = iter.next();
			
			ITranscoderWorker aWorker = null;
			ITranscoderWorker vWorker = null;
			
			synchronized (sessionDestinations)
			{
				aWorker = audioEncoderWorkers.get(destName);
				vWorker = videoEncoderWorkers.get(destName);
			}
			
			boolean isAudioInUse = false;
			if (aWorker != null)
				isAudioInUse = aWorker.isEncoderInUse();
			boolean isVideoInUse = false;
			if (vWorker != null)
				isVideoInUse = vWorker.isEncoderInUse();
			
			if (isAudioInUse && isVideoInUse)
				cvaCount++;
			else if (isAudioInUse)
				caudioCount++;
			else if (isVideoInUse)
				vaudioCount++;
		}
		
		int[] counts = new int[TRANSCODERCOUNT_TOTAL];
		counts[TRANSCODERCOUNT_AUDIO] = caudioCount;
		counts[TRANSCODERCOUNT_VIDEO] = vaudioCount;
		counts[TRANSCODERCOUNT_AUDIOVIDEO] = cvaCount;
		
		return counts;
	}
	
	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	/**
	 * The value read in init can be changed here; checkForOverlayUpdates uses it on its next call.
	 */
	public int getOverlayCheckFrequency()
	{
		return overlayCheckFrequency;
	}
	
	public void setOverlayCheckFrequency(int overlayCheckFrequency)
	{
		this.overlayCheckFrequency = overlayCheckFrequency;
	}

	/**
	 * Set from a property in init and read through this getter by other parts of the session.
	 */
	public int getDecoderVideoPendingFrameMax()
	{
		return decoderVideoPendingFrameMax;
	}

	public void setDecoderVideoPendingFrameMax(int decoderVideoPendingFrameMax)
	{
		this.decoderVideoPendingFrameMax = decoderVideoPendingFrameMax;
	}

}
