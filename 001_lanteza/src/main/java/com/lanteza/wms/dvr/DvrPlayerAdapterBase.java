/*
 * Supplies the shared DVR playback logic that concrete player adapters extend. It reads debug
 * switches from application and DVR properties, picks a stream version, clamps request times to
 * the storage window and entry boundaries, checks whether a playlist has entries, fetches live or
 * recorded manifest entries, and estimates bitrate. Its central path is
 * dvrEntriesToShiftedEntries, which either copies manifest entries as they are or, when the
 * session has a multi-bitrate alignment, walks that stream's aligner items to re-index and re-time
 * each entry. Lookups use track id 9 for a store with video and 8 for an audio-only store. Logging
 * helpers write either to standard output or to the class logger.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter 
{
    /**
     * Logger source for every log helper in this class; the helpers are static so the static
     * shifting code can use them too.
     */
    private static final Class<DvrPlayerAdapterBase> logClass = DvrPlayerAdapterBase.class;
    /**
     * Value formatted into the warning logged when a store has no DVR manager.
     */
    private static final Object logPrefix = JSON.split("", 41 * 13);

    /**
     * Fallback for isDebug when there is no context or neither property layer sets the flag.
     */
    protected boolean debug = false;
    
    /**
     * Fallback for isMbrShiftDebug; the resolved value becomes the locDebug flag of the shifting
     * code.
     */
    protected boolean debugDvrShifted = false;
    /**
     * Fallback for isMbrDebugOnEmptyShiftedEntries.
     */
    protected boolean debugOnEmptyDvrShifted = false;
    /**
     * Fallback for isDebugDetailsOnRecordDNE; the resolved value becomes the detail flag of the
     * shifting code.
     */
    protected boolean debugDvrDetailsOnRecordDNE = false;
    
    /**
     * Resolves the flag in two layers: the application property falls back to the field, and the
     * application instance's DVR property falls back to that result, so a DVR-level setting
     * overrides an application-level one. With a null context the field is returned unchanged.
     */
    protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
    {
    	boolean locDebug = debug;
    	
    	if(appContext != null)
    	{
        	WMSProperties wmsProperties = appContext.getProperties();
            boolean tmpDebug = wmsProperties.getPropertyBoolean(JSON.split("", 30 - 8), debug);            
            wmsProperties = appContext.getAppInstance().getDvrProperties();            
            locDebug = wmsProperties.getPropertyBoolean(Base64.indexOf(36 + 4, ""), tmpDebug);
    	}            	
        return locDebug;
    }

    /**
     * Same two-layer lookup as isDebug, seeded from debugDvrShifted; when true, the shifting code
     * logs its inputs and every shifted entry it builds.
     */
    protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext appContext)
    {
        boolean locDebug = debugDvrShifted;
    	if(appContext!= null)
    	{
            WMSProperties wmsProperties = appContext.getProperties();
            boolean tmpDebug = wmsProperties.getPropertyBoolean(Base64.indexOf(59 * 13, ""), locDebug);            
            wmsProperties = appContext.getAppInstance().getDvrProperties();            
            locDebug = wmsProperties.getPropertyBoolean(Base64.indexOf(25 - -47, ""), tmpDebug);
    	}
        return locDebug;
    }

    /**
     * Same two-layer lookup as isDebug, seeded from debugOnEmptyDvrShifted.
     */
    protected boolean isMbrDebugOnEmptyShiftedEntries(IHTTPStreamerApplicationContext appContext)
    {
    	boolean locDebug = debugOnEmptyDvrShifted;
        if(appContext != null)
        {
            WMSProperties wmsProperties = appContext.getProperties();
            boolean tmpDebug = wmsProperties.getPropertyBoolean(JSON.split("", 12 + 25), locDebug);            
            wmsProperties = appContext.getAppInstance().getDvrProperties();            
            locDebug = wmsProperties.getPropertyBoolean(JSON.split("", 69 - 34), tmpDebug);
        }
        return locDebug;
    }

    /**
     * Same two-layer lookup, seeded from debugDvrDetailsOnRecordDNE; when true, a missing
     * alternate record also dumps the request, store details and aligner items.
     */
    protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext appContext)
    {
    	boolean locDebug = debugDvrDetailsOnRecordDNE;
    	if(appContext != null)
    	{
            WMSProperties wmsProperties = appContext.getProperties();
            boolean tmpDebug = wmsProperties.getPropertyBoolean(Base64.indexOf(263 / 46, ""), locDebug);            
            wmsProperties = appContext.getAppInstance().getDvrProperties();            
            locDebug = wmsProperties.getPropertyBoolean(JSON.split("", 31 - 38), tmpDebug);
    	}       
        return locDebug;            
    }

    /**
     * Picks a store in fallback order: the store named by streamName, tried only when the name
     * parses to a version above -1, then the default streaming store, then the highest-versioned
     * store. It returns that store's stream name, or null when the manager is null or none of the
     * three yields a store.
     */
    public String determineStreamVersion(IDvrStreamManager dvrManager, String streamName)
    {
        String newStreamName = null;
        
        IDvrStreamStore manifest = null;
        if(dvrManager != null)
        {
        	if(DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName)>-1)
        		manifest = dvrManager.getStreamStore(streamName);
        	
        	if(manifest == null)
        		manifest = dvrManager.getDefaultStreamingStore();
        	
        	if(manifest == null)
        		manifest = dvrManager.getHighestVersionedStore();        
        	
        	if(manifest != null)
        		newStreamName = manifest.getStreamName();
        }
        
        return newStreamName;
    }
    
    
    /**
     * Chooses the track from the store and delegates to the three-argument overload, so the start
     * is both clamped to the storage window and snapped to an entry start.
     */
    protected long determineDvrStartTime(long requestStartTime, IDvrStreamStore manifest)
    {
        if(manifest == null)
            return requestStartTime;
    
        
        // Defaults to 9 and switches to 8 only for a store with audio and no video; a store with
        // neither keeps 9.
        int requestTrackId = 9;
        if(!manifest.hasVideo() && manifest.hasAudio())
            requestTrackId = 8;
        
        requestStartTime = determineDvrStartTime(requestTrackId, requestStartTime, manifest);
        return requestStartTime;        
    }

    /**
     * Unlike the start time, the stop time is only snapped to the closest entry start on the
     * chosen track and is not clamped to the storage window; a null store returns it unchanged.
     */
    protected long determineDvrEndTime(long requestStopTime, IDvrStreamStore manifest)
    {
        if(manifest == null)
            return requestStopTime;
    
        int requestTrackId = 9;
        if(!manifest.hasVideo() && manifest.hasAudio())
            requestTrackId = 8;
        
        requestStopTime = manifest.getClosestStartTime(requestTrackId, requestStopTime);
        return requestStopTime;        
    }

    /**
     * Clamps the start to the storage window, when one is set, before snapping it to the closest
     * entry start on the given track.
     */
    protected long determineDvrStartTime(int requestTrackId, long requestStartTime, IDvrStreamStore manifest)
    {
        if(manifest == null)
        	return requestStartTime;

        int dvrStorageWindowSeconds = manifest.getDvrStorageWindowSeconds();
	    if(dvrStorageWindowSeconds > 0)
	    {
	        // Example: a current time of 600000 ms with a 300-second window gives a floor of
	        // 300000 ms, so a request at 120000 is raised to 300000 before snapping; a negative
	        // floor is raised to 0.
	        long minDvrTime = manifest.getPurgeController().getCurrentTime() - dvrStorageWindowSeconds*1000L;
	        if(minDvrTime < 0L)
	        	minDvrTime = 0L;
	    
	        if(requestStartTime < minDvrTime)
	        	requestStartTime = minDvrTime;
	    }
	    
	    requestStartTime = manifest.getClosestStartTime(requestTrackId, requestStartTime);
	    
        return requestStartTime;
    }
    
    
    
    /**
     * Reports readiness by counting manifest entries on the chosen track: live requests count from
     * the start, recorded requests between start and end, and any count above zero means ready. A
     * null or unloaded store, a missing DVR manager or a missing manifest gives false, and a null
     * request is replaced by a default one.
     */
    public boolean isPlaylistReady(IDvrStreamStore manifestIn, DvrPlaylistRequest playlistRequest) 
    {
		if(manifestIn == null || manifestIn.isLoaded()==false)
		    return false;
	    
		IDvrManifest manifest = null;

		// A store without a manager is logged as a warning and treated as not ready.
		if(manifestIn.getDvrManager() == null)
        {
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(837 / 185, ""), logPrefix, manifestIn));

        	return false;
        }
	    else
		    manifest = manifestIn.getManifest();
	    
    	if(manifest == null)
    		return false;
    	
    	int numEntries = 0;
            	
    	if(playlistRequest == null)
            playlistRequest = new DvrPlaylistRequest();
    
	    // Times are converted into the manifest's DVR time scale before counting; a null
	    // conversion falls back to a default request.
	    DvrPlaylistRequest playlistRequest2 = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
	    if(playlistRequest2 == null)
	    	playlistRequest2 = new DvrPlaylistRequest();
	    	    
	    long startTime = playlistRequest2.getPlaylistStart();
	    long stopTime = playlistRequest2.getPlaylistEnd();
	    
	    // Unlike determineDvrStartTime, this defaults to 8 and uses 9 whenever the store has
	    // video.
	    int requestTrackId = 8;
        if (manifestIn.hasVideo())
        	requestTrackId = 9;
        	
        // The live or recorded choice reads the original request, not the converted copy.
        if(playlistRequest.isLiveRequest() == true)
        {
        	numEntries = manifest.getNumberLiveEntries(requestTrackId, startTime);
        }
        else
        {
        	numEntries = manifest.getNumberRecordedEntries(requestTrackId, startTime, stopTime);
        }

        if(numEntries > 0)
        	return true;
        else
        	return false;
         
	}
    
	/**
	 * Every store must be ready; a null or empty list is not ready, and the first store that fails
	 * ends the check.
	 */
	public boolean isPlaylistReady(List<IDvrStreamStore> streamStores, DvrPlaylistRequest playlistRequest) 
    {
		if(CollectionUtils.isEmpty(streamStores))
			return false;
		for(IDvrStreamStore streamStore:streamStores)
		{
		    if(!isPlaylistReady(streamStore, playlistRequest))
		    	return false;
		}
		return true;
	}	

    /**
     * Duration runs from the first entry's start to the last entry's stop, so gaps between entries
     * count in it; e.g. a first start of 1000 and a last stop of 7000 give 6000. A null list or
     * fewer than two entries gives 0.
     */
    protected long calculateDuration(List<DvrMbrShiftedEntry> dvrPlaylistEntries)
    {
    	long durationMS = 0L;
    	if(dvrPlaylistEntries!=null)
    	{
    		int numEntries = dvrPlaylistEntries.size();
    		if(numEntries > 1)
    		{
    			DvrMbrShiftedEntry entry1 = dvrPlaylistEntries.get(numEntries-1);
    			DvrMbrShiftedEntry entry0 = dvrPlaylistEntries.get(0);
    		
    			durationMS = entry1.stop - entry0.start;
    		}
    	}
    	return durationMS;
    }
    	
    /**
     * Averages over at most five recorded entries on the track from the requested start time.
     */
    public int calcBitrate(IDvrStreamStore streamStore, int requestTrackId, long requestStartTime) 
	{
		IDvrManifest manifest = streamStore.getManifest();
		
		List<DvrManifestEntry> averageEntries = manifest.getRecordedEntriesWithLimit(requestTrackId, requestStartTime, 5);
    	return calcBitrate(averageEntries);
	}

	/**
	 * Only chunk entries add size and duration; other entry types are skipped. Bits per second
	 * equal total bytes times 8 times 1000 divided by total milliseconds, e.g. 500000 bytes over
	 * 4000 ms gives 1000000. An empty list or zero total duration gives 0.
	 */
	public int calcBitrate(List<DvrManifestEntry> averageEntries)
	{
	    int bps = 0;
	    if(averageEntries != null && !averageEntries.isEmpty())
	    {
	        long totalDurationMS = 0;
	        long totalSize = 0;
	    
	    	for(DvrManifestEntry curEntry:averageEntries)
	    	{
	    	    if(curEntry instanceof DvrManifestChunkEntry)
	    	    {
	    	        DvrManifestChunkEntry curFragment = (DvrManifestChunkEntry)curEntry;
	    	        totalSize += curFragment.getDvrArtifact().size;
	    	        totalDurationMS += curFragment.getDuration();
	    	    }
	    	}
	    	if(totalDurationMS > 0)
	    	{
	    	    bps = (int)(totalSize*8 * 1000 / totalDurationMS);
	    	}
	    }
	    
	    return bps;
	}   
	
    /**
     * Video takes priority: a store with video reads track 9 and an audio-only store track 8,
     * while a null store or one with neither track gives null.
     */
    protected List<DvrManifestEntry> getEntries(IDvrStreamStore streamStore, DvrPlaylistRequest playlistRequest, boolean expand)
    {
        if(streamStore == null)
            return null;
        
        if(streamStore.hasVideo())
        {
        	return getEntries(9, streamStore, playlistRequest, expand);
        }
        else if(streamStore.hasAudio())
        {
        	return getEntries(8, streamStore, playlistRequest, expand);
        }
        
        return null;
    }

    /**
     * Selects entries in three ways: with no request, all live entries from time 0; for a live
     * request on a live store, live entries from the converted start; otherwise recorded entries
     * from the start, bounded by the end only when the request specifies one. With expand set, the
     * manifest widens start and end before the lookup.
     */
    protected List<DvrManifestEntry> getEntries(int requestTrackId, IDvrStreamStore streamStore, DvrPlaylistRequest playlistRequest, boolean expand)
    {
        if(streamStore == null)
            return null;

        List<DvrManifestEntry> entries = null;
        IDvrManifest manifest = streamStore.getManifest();
        if(playlistRequest == null)
        {
            entries = manifest.getLiveEntries(requestTrackId, 0);    	    
            return entries;
        }
        
    	// A live request against a store that is not live is served from recorded entries.
    	boolean isLiveRequest = playlistRequest.isLiveRequest() && streamStore.isLive();
        
        DvrPlaylistRequest playlistRequest2 = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore.getManifest().getTimeMap(), playlistRequest);	    
    	long fragmentStartTime = playlistRequest2.getPlaylistStart();
    	if(expand)
    	    fragmentStartTime = manifest.expandStartTime(requestTrackId, fragmentStartTime);
        if(isLiveRequest)
            entries = manifest.getLiveEntries(requestTrackId, fragmentStartTime);
        else if(playlistRequest2.hasSpecifiedEnd())
        {
    	    long fragmentEndTime = playlistRequest2.getPlaylistEnd();
    	    if(expand)
    	        fragmentEndTime = manifest.expandEndTime(requestTrackId, fragmentEndTime);
            entries = manifest.getRecordedEntries(requestTrackId, fragmentStartTime, fragmentEndTime);
        }
        else
        	entries = manifest.getRecordedEntries(requestTrackId, fragmentStartTime);

        return entries;
    }
  
    /**
     * Returns the application instance's DVR properties, or a new empty property set when the
     * context, instance or DVR properties are missing, so callers can read keys without null
     * checks.
     */
    protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
    {
    	WMSProperties dvrProperties = new WMSProperties();
    	
    	if(appContext == null)
    		return dvrProperties;

    	IApplicationInstance appInstance = appContext.getAppInstance();
    	if(appInstance == null)
    		return dvrProperties;
    	    	
    	WMSProperties appDvrProperties = appInstance.getDvrProperties();
    	if(appDvrProperties == null)
    		return dvrProperties;
    	    	
    	return appDvrProperties;
    }
    
    /**
     * Builds the playlist request through a delegate: the base delegate by default, or one made by
     * the factory when the DVR delegate property is set. If the factory returns null, the default
     * empty request is returned instead.
     */
    public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore manifest, Map<String, String> httpParameters) 
    {
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
        DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		
    	WMSProperties props = getDvrProperties(appContext);    	
    	String delegatePropertyValue = props.getPropertyStr(JSON.split("", 186 / 38), "");
    	
    	if(!StringUtils.isEmpty(delegatePropertyValue))
    		delegate = DvrPlaylistRequestDelegateFactory.createInstance(delegatePropertyValue);
    	
		if(delegate != null)
			playlistRequest = delegate.getDvrPlaylistRequest(appContext, manifest, httpParameters);
		return playlistRequest;
	}

    /**
     * Same delegate selection as the single-store overload, handing the delegate the whole store
     * list.
     */
    public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> streamStores, Map<String, String> httpParameters) 
    {
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
        DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		
    	WMSProperties props = getDvrProperties(appContext);    	
    	String delegatePropertyValue = props.getPropertyStr(JSON.split("", 791 / 116), "");
    	
    	if(!StringUtils.isEmpty(delegatePropertyValue))
    		delegate = DvrPlaylistRequestDelegateFactory.createInstance(delegatePropertyValue);
    	
		if(delegate != null)
			playlistRequest = delegate.getDvrPlaylistRequest(appContext, streamStores, httpParameters);
		return playlistRequest;
	}

    /**
     * Returns the encryption delegate of the store's DVR manager, or null when the store or its
     * manager is missing.
     */
    protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore streamStore)
	{
        if(streamStore!=null)
        {
        	IDvrStreamManager dvrStreamManager = streamStore.getDvrManager();
            if(dvrStreamManager!=null)
                return dvrStreamManager.getEncryptionDelegate();
        }

        return null;
	}

    /**
     * Wraps the static overload with debug flags resolved from the context, and sends log output
     * to the class logger rather than standard output.
     */
    protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext appContext, IDvrStreamStore manifest, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
    {
        return dvrEntriesToShiftedEntries(isMbrShiftDebug(appContext), isDebugDetailsOnRecordDNE(appContext), false, manifest, entries, playlistRequest, playlistAlignment);
    }

    /**
     * Turns manifest entries into shifted entries. Without an alignment, each non-null entry that
     * passes the time-scale checks is copied with its own index and timecodes. With an alignment,
     * only the type and the first and last indexes are taken from the list, and the entries
     * themselves are re-read from the store through this stream's aligner items.
     */
    public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean locDebug, boolean detail, boolean debugToConsole, IDvrStreamStore manifest, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment) 
    {
        List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>();
        
        // A null store gets a fixed context string for log messages.
        String manifestContextStr = manifest==null?Base64.indexOf(23 * 61, ""):manifest.getContextStr();
        int numEntries = entries.size();
        if(numEntries > 0)
        {
            DvrManifestEntry firstEntry = entries.get(0);
            // The first entry's type is reused as the track id for every store lookup in the
            // aligned path.
            int requestType = firstEntry.type;
            int firstDvrIndex = firstEntry.getIndex();
            int lastDvrIndex = entries.get(numEntries-1).getIndex();
        
            // Without a request the scale defaults to packet time and the start to 0, so the
            // checks compare entries against 0.
            IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
            long fragmentStartTime = 0;
            if(playlistRequest != null)
            {
            	timeScale = playlistRequest.getTimeScale();
            	fragmentStartTime = playlistRequest.getPlaylistStart();
            }
            
        	if(playlistAlignment != null)
        	{
        		// The highwater is recalculated before this stream's alignment entry is read; a
        		// stream with no alignment entry yields an empty list.
        		playlistAlignment.recalculateHighwater();

        		DvrPlaylistAlignmentEntry playlistAlignmentEntry = playlistAlignment.get(manifest.getStreamName());
                if(playlistAlignmentEntry == null)
                	return shiftedEntries;
                
                List<DvrPlaylistAlignmentEntry.AlignerItem> alignerItems = playlistAlignmentEntry.getStoreItems();
        		return dvrEntriesToShiftedEntries(locDebug, detail, debugToConsole, manifest, playlistRequest, manifestContextStr, requestType, firstDvrIndex, lastDvrIndex, timeScale, fragmentStartTime, alignerItems);
        	}
        	else
        	{
        		for(int i=0; i<numEntries; i++)
        		{
        			DvrManifestEntry manifestEntry = entries.get(i);
                    if(manifestEntry == null)
                        continue;

                    long start = manifestEntry.getStartTimecode();
                    
        		    // check if entry is in time scale
                    if(!isEntryInScale(timeScale, fragmentStartTime, manifestEntry) || !isTimeInScale(timeScale, fragmentStartTime, start))
            			continue;
        		    
                    long stop = manifestEntry.getStopTimecode();
                    long playlistIndex = manifestEntry.getIndex();
                    DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(manifest, manifestEntry, playlistIndex, start, stop);
                    shiftedEntries.add(shiftedEntry);
        		}
        	}
        }
        return shiftedEntries;
    }
    
    /**
     * Walks aligner items from the one covering firstDvrIndex. An item with an alternate entry
     * adds that one entry, read from the alternate store and placed at the item's dvrStart and
     * playlist index. The last item without an alternate shifts every store entry from its store
     * index through lastDvrIndex; any other item shifts entries up to the next item's playlist
     * index. Shifted start is entry dvrStart plus item delta.
     */
    public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean locDebug, boolean detail, boolean debugToConsole, IDvrStreamStore manifest, DvrPlaylistRequest playlistRequest, String manifestContextStr, int requestType, int firstDvrIndex, int lastDvrIndex, IDvrConstants.DvrTimeScale timeScale, long fragmentStartTime, List<DvrPlaylistAlignmentEntry.AlignerItem> alignerItems) 
    {
    	List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>();
    	// In debug mode the request, the index range and all aligner items are logged before
    	// shifting.
    	if(locDebug)
    	{
        	String logContext = JSON.split("", 43 * 35) + manifestContextStr + "";
    		logMessage(debugToConsole, String.format(Base64.indexOf(-48 - -24, ""), logContext, fragmentStartTime, timeScale, playlistRequest));
    		logMessage(debugToConsole, String.format(Base64.indexOf(52 - 27, ""), logContext, firstDvrIndex, lastDvrIndex));
            logAlignerItems(debugToConsole, logContext, alignerItems);
    	}
    	
        // An empty aligner list yields an empty result.
        int numAlignerItems = alignerItems.size();
        if(numAlignerItems > 0)
        {
            int firstStoreIndex = 0;
            // Example: items with store indexes 0, 10 and 20 and firstDvrIndex 15 scan from the
            // end; 20 is not below 15 but 10 is, so the walk starts at item 1. The loop never
            // picks item 0, so it stays the start when no later item qualifies, and negative store
            // indexes are skipped.
            if(firstDvrIndex > alignerItems.get(0).storeIndex)
            {
            	// find the last aligner item whose storeIndex lies below firstDvrIndex
	            for(int i=numAlignerItems-1; i>0; i--)
	            {
	                if(alignerItems.get(i).storeIndex>=0 && alignerItems.get(i).storeIndex < firstDvrIndex)
	                {
	            		firstStoreIndex = i;
	            		break;
	                }
	            }
            }

            if(locDebug)
            {
                logMessage(debugToConsole, String.format(JSON.split("", -41 - 50), manifestContextStr, firstStoreIndex, numAlignerItems));
            }
            boolean stop = false;
            // The stop flag ends the walk once a middle item reaches past lastDvrIndex.
            for(int i=firstStoreIndex; i<numAlignerItems && !stop; i++)
            {
                DvrPlaylistAlignmentEntry.AlignerItem alignerItem = alignerItems.get(i);

                if(alignerItem.altEntry != null)
                {
                    DvrMbrAlternateEntry curAltEntry = alignerItem.altEntry;

                    long dvrStart = alignerItem.dvrStart;

                    // check if entry is in time scale
                    if(!isEntryInScale(timeScale, fragmentStartTime, curAltEntry.entry) || !isTimeInScale(timeScale, fragmentStartTime, dvrStart))
                        continue;

                    // get entry from the alternate entry's store
                    DvrManifestEntry manifestEntry = curAltEntry.store.getRecordedEntryByIndex(requestType, curAltEntry.entry.getIndex());
                    if(manifestEntry != null)
                    {
                        // The alternate entry's stop is its aligned dvrStart plus the duration of
                        // the record read from the alternate store.
                        long stop1 = dvrStart + manifestEntry.getDuration();
                        DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(curAltEntry.store, manifestEntry, alignerItem.playlistIndex, dvrStart, stop1);
                        if(locDebug)
                            logShiftedEntry(debugToConsole, manifestContextStr+Base64.indexOf(53 + 11, ""), shiftedEntry);
                        shiftedEntries.add(shiftedEntry);
                    }
                    else
                    {
                        // A missing alternate record is logged whatever the debug flag; the extra
                        // dumps follow only when detail is set.
                        logMessage(debugToConsole, String.format(JSON.split("", 33 + 47), manifestContextStr, requestType, curAltEntry));
                        if(detail)
                        {
                        	logMessage(debugToConsole, String.format(Base64.indexOf(112 + 111, ""), manifestContextStr, playlistRequest));
                        	logAlignmentFailure(debugToConsole, alignerItems, curAltEntry.store, curAltEntry.entry.getIndex());
                        }
                    }
                }
                else if(i == numAlignerItems-1)
                {
                    // the last aligner item shifts all remaining store entries up to lastDvrIndex
        		    long delta = alignerItem.delta;
                    
                    long storeIndex1 = alignerItem.storeIndex;
                    // Offset from store index to playlist index: e.g. playlistIndex 105 and
                    // storeIndex 100 give 5, so store entry 103 becomes playlist index 108.
                    long dvrIndex1 = alignerItem.playlistIndex - storeIndex1;

                    // Starts at the later of the item's store index and firstDvrIndex, so entries
                    // before the requested range are not revisited.
                    for(int j=(int)Math.max(storeIndex1, firstDvrIndex); j<=lastDvrIndex ; j++)
                    {
                        DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(requestType, j);
                        if(manifestEntry == null)
                            continue;
                        
                        // Example: an entry with dvrStart 40000 and a delta of -2000 starts at
                        // 38000 and stops at 38000 plus its duration.
                        long start = manifestEntry.dvrStart + delta;
                        
                        // check if entry is in time scale
                        if(!isEntryInScale(timeScale, fragmentStartTime, manifestEntry) || !isTimeInScale(timeScale, fragmentStartTime, start))
                            continue;
                        
                        
                        long stop1 = start + manifestEntry.getDuration();
                        long playlistIndex = manifestEntry.getIndex() + dvrIndex1;
                        DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(manifest, manifestEntry, playlistIndex, start, stop1);
                        if(locDebug)
                            logShiftedEntry(debugToConsole, manifestContextStr + JSON.split("", 38 - -17), shiftedEntry);
                        shiftedEntries.add(shiftedEntry);
                    }
                } 
                else
                {
                    DvrPlaylistAlignmentEntry.AlignerItem alignerItemNext = alignerItems.get(i+1);
                    long playlistStart1 = alignerItem.playlistIndex;
                    long playlistStart2 = alignerItemNext.playlistIndex;
                    // The item covers the gap to the next item's playlist index; e.g. playlist
                    // indexes 50 and 58 with storeIndex 47 cover store indexes 47 through 54.
                    long numFragments = playlistStart2-playlistStart1;
                    long delta = alignerItem.delta;
                    
                    long storeIndex1 = alignerItem.storeIndex;
                    
                    long dvrIndex1 = alignerItem.playlistIndex - storeIndex1;
                    for(int offset=0; offset<numFragments; offset++)
                    {
                        // An exception for one index is swallowed, and logged only in debug, so
                        // one bad entry does not end the walk.
                        try
                        {
                            long curStoreIndex = (long)storeIndex1+offset;
                            if(curStoreIndex<firstDvrIndex)
                                continue;
                            
                            // Reaching past lastDvrIndex ends this loop and, through stop, the
                            // outer walk, since later items hold higher indexes only if the list
                            // is ordered that way.
                            if(curStoreIndex>lastDvrIndex)
                            {
                                stop = true;
                                break;
                            }
                            
                            DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(requestType, (int)curStoreIndex);
                            if(manifestEntry == null)
                                continue;
                            
                            long start = manifestEntry.dvrStart + delta;
                            
                            // check if entry is in time scale
                            if(!isEntryInScale(timeScale, fragmentStartTime, manifestEntry) || !isTimeInScale(timeScale, fragmentStartTime, start))
                                continue;
                            
                            long stop1 = start + manifestEntry.getDuration();
                            long playlistIndex = manifestEntry.getIndex() + dvrIndex1;
                            DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(manifest, manifestEntry, playlistIndex, start, stop1);
                            if(locDebug)
                                logShiftedEntry(debugToConsole, manifestContextStr+JSON.split("", 87 + 121), shiftedEntry);
                            shiftedEntries.add(shiftedEntry);
                        }
                        catch(Exception e)
                        {
                            if(locDebug)
                                logMessage(debugToConsole, String.format(JSON.split("", 57 * 21), manifestContextStr, e.toString(), DebugUtils.stackTraceToString(e)));
                        }
                    }
                    
                }
            }
        }
        
        if(locDebug)
            logShiftedEntries(debugToConsole, manifestContextStr, shiftedEntries);
        
        return shiftedEntries;
    }
    
    
    /**
     * Null or empty messages are dropped; otherwise the message goes to standard output when
     * debugToConsole is set and to the class logger at info level when it is not.
     */
    private static void logMessage(boolean debugToConsole, String message)
    {
        if(StringUtils.isEmpty(message))
            return;
        if(debugToConsole)
        {
            System.out.println(message);
        }
        else
        {
            WMSLoggerFactory.getLogger(logClass).info(message);
        }
    }
    
    /**
     * Dumps the store's track details and the given records, then reruns the shifting with debug
     * and detail on and discards its result, so every shifting step is logged to the class logger.
     */
    protected void logDetailsWhenShiftingFails(IDvrStreamStore manifest, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
    	boolean debugToConsole = false;
    	boolean detail = true;
    	boolean locDebug = true;
    	logStoreDetails(debugToConsole, manifest);
    	logStoreRecords(debugToConsole, entries);
        dvrEntriesToShiftedEntries(locDebug, detail, debugToConsole, manifest, entries, playlistRequest, playlistAlignment);

	}
    
    
    /**
     * Logs the audio and video records at the failing index, the store's track details and all
     * aligner items; any exception is printed rather than thrown.
     */
    private static void logAlignmentFailure(boolean debugToConsole, List<DvrPlaylistAlignmentEntry.AlignerItem> alignerItems, IDvrStreamStore recordedStore, int index)
    {
    	try
    	{
        	WMSLoggerFactory.getLogger(logClass);
    		
        	DvrManifestEntry recordEntryAtIndexAudio = recordedStore.getRecordedEntryByIndex(8, index);
    		DvrManifestEntry recordEntryAtIndexVideo = recordedStore.getRecordedEntryByIndex(9, index);

    		logMessage(debugToConsole, Base64.indexOf(64 + 56, ""));
    		logMessage(debugToConsole, String.format(JSON.split("", 35 * 19), index, recordEntryAtIndexAudio));
    		logMessage(debugToConsole, String.format(Base64.indexOf(81 + 68, ""), index, recordEntryAtIndexVideo));
    		logStoreDetails(debugToConsole, recordedStore);
    		logAlignerItems(debugToConsole, "", alignerItems);
  
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    }

    /**
     * Logs track 8 details when the store has audio and track 9 details when it has video.
     */
    public static void logStoreDetails(boolean debugToConsole, IDvrStreamStore recordedStore)
    {
    	if(recordedStore.hasAudio())
    		logStoreTrackDetails(debugToConsole, recordedStore, 8);
    	if(recordedStore.hasVideo())
    		logStoreTrackDetails(debugToConsole, recordedStore, 9);
    }

    /**
     * Logs each entry's manifest representation; an exception stops the loop and is printed.
     */
    public static void logStoreRecords(boolean debugToConsole, List<DvrManifestEntry> positions)
    {
        try
        {
        	for(DvrManifestEntry curEntry:positions)
        	{
        		String record = curEntry.getManifestRepresentation();
        		logMessage(debugToConsole, record);
        	}
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }
    
    /**
     * Logs the first and last indexes of the track and their start times on three clocks
     * (timecode, packet and UTC), then scans the recorded entries for index gaps. Exceptions, such
     * as a missing first or last entry, are printed rather than thrown.
     */
    private static void logStoreTrackDetails(boolean debugToConsole, IDvrStreamStore recordedStore, int requestType)
    {
    	WMSLoggerFactory.getLogger(logClass);
        try
        {
        	DvrManifestEntry recordFirstEntry = recordedStore.getManifest().getFirstEntry(requestType);
        	DvrManifestEntry recordLastEntry = recordedStore.getManifest().getLastRecordedEntry(requestType);
    		String manifestRecordedFile = recordedStore.getStreamName();        	
    		logMessage(debugToConsole, String.format(JSON.split("", -51 - -19), manifestRecordedFile, requestType, recordFirstEntry.getIndex(), recordLastEntry.getIndex()));
    		logMessage(debugToConsole, String.format(Base64.indexOf(224 / 67, ""), manifestRecordedFile, requestType, recordFirstEntry.getStartTimecode(), recordLastEntry.getStartTimecode()));    		
    		logMessage(debugToConsole, String.format(JSON.split("", 1317 / 237), manifestRecordedFile, requestType, recordFirstEntry.getPacketStartTime(), recordLastEntry.getPacketStartTime()));
    		logMessage(debugToConsole, String.format(Base64.indexOf(56 + 106, ""), manifestRecordedFile, requestType, recordFirstEntry.getUtcStartTime(), recordLastEntry.getUtcStartTime()));
    		List<DvrManifestEntry> recordedEntries = recordedStore.getManifest().getRecordedEntries(requestType);
    		boolean foundGaps = false;
    		// -1 marks that no previous index has been seen yet, so the first entry is never
    		// compared.
    		int prevIndex = -1;
    		for(DvrManifestEntry curEntry:recordedEntries)
    		{
    			int curIndex = curEntry.getIndex();
    			if(prevIndex != -1)
    			{
    				// Any non-consecutive pair is logged as a gap, e.g. index 41 followed by 44; a
    				// single message follows when no gap is found.
    				if(prevIndex+1 != curIndex)
    				{
    					foundGaps = true;
    		    		logMessage(debugToConsole, String.format(Base64.indexOf(96 + 95, ""), manifestRecordedFile, requestType, prevIndex, curIndex));
    				}
    			}
    			prevIndex = curIndex;
    		}
    		if(!foundGaps)
    			logMessage(debugToConsole, String.format(JSON.split("", 100 - 35), manifestRecordedFile));
    			
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }
    
    
    
    /**
     * Logs each shifted entry on its own line, or one message when the list is null or empty.
     */
    private static void logShiftedEntries(boolean debugToConsole, String manifestContextStr, List<DvrMbrShiftedEntry> shiftedEntries)
    {
		if(!CollectionUtils.isEmpty(shiftedEntries))
		{
			for(DvrMbrShiftedEntry shiftedEntry:shiftedEntries)
			{
		        logMessage(debugToConsole, JSON.split("", 19 * 27) + manifestContextStr + JSON.split("", 11 * 45) + shiftedEntry);
			}
		}
		else
		{
	        logMessage(debugToConsole, JSON.split("", 17 * 9) + manifestContextStr + JSON.split("", 43 - -59));
		}
    }

    private static void logShiftedEntry(boolean debugToConsole, String context, DvrMbrShiftedEntry shiftedEntry)
    {
        logMessage(debugToConsole, Base64.indexOf(189 / 50, "") + context + Base64.indexOf(-30 - 53, "") + shiftedEntry);
    }
    
    /**
     * Logs each aligner item with its zero-based position in the list.
     */
    private static void logAlignerItems(boolean debugToConsole, String manifestContextStr, List<DvrPlaylistAlignmentEntry.AlignerItem> debugAlignerItems)
    {
    	WMSLoggerFactory.getLogger(logClass);
        long debugIndex = 0;
        for(DvrPlaylistAlignmentEntry.AlignerItem debugAlignerItem: debugAlignerItems)
        {
        	logMessage(debugToConsole, manifestContextStr+JSON.split("", -105 + 113)+debugIndex+JSON.split("", 204 / 52)+debugAlignerItem);
        	debugIndex++;
        }
    }

    /**
     * Only the DVR time scale filters here: a time more than 100 below the request start is
     * rejected, e.g. a start of 5000 rejects 4899 but keeps 4900. Every other scale passes.
     */
    private static boolean isTimeInScale(IDvrConstants.DvrTimeScale timeScale, long fragmentStartTime, long entryTime)
    {
    	if(timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
    	{
    		if(entryTime+100 < fragmentStartTime)
    			return false;
    	}
    	return true;
    }
    
    /**
     * Packet time allows entries up to 100 below the start and UTC time up to 1000 below it; the
     * DVR scale and any other scale pass here and are left to isTimeInScale. A null entry never
     * passes.
     */
    private static boolean isEntryInScale(IDvrConstants.DvrTimeScale timeScale, long fragmentStartTime, DvrManifestEntry entry)
    {
    	if(entry == null)
    		return false;
    	
    	if(timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
    	{
			if(entry.packetTime+100 < fragmentStartTime)
    			return false;
    	}
    	else if(timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
    	{
			if(entry.utcTime+1000 < fragmentStartTime)
    			return false;
    	}

    	return true;
    }
    
    
    /**
     * Looks up the session's alignment in the shared DvrMbrAlignmentManager instance by the
     * session's alignment id; a null session or missing DVR session info gives null.
     */
    public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession)
	{
    	if (httpSession == null)
        {
	        return null;
        }

    	IDvrMbrPlaylistAlignment playlistAlignment = null;
    	
    	DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
    	if(dvrSessionInfo==null)
    		return null;
    	
        String playlistAlignmentID = dvrSessionInfo.getPlaylistAlignmentId();
        
        DvrMbrAlignmentManager dvrMbrAlignmentManager = DvrMbrAlignmentManager.getInstance();
        playlistAlignment = dvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(playlistAlignmentID);

        return playlistAlignment;
	}
    
    /**
     * Parses the chunk bytes into an atom tree, finds a container atom and, inside it, the UUID
     * atom carrying the DVR header GUID, then parses that atom. Empty bytes or either atom missing
     * give null.
     */
    protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk) 
    {
    	byte[] chunkBytes = chunk.getBytes();
    	if(chunkBytes.length == 0)
    		return null;		
    	IAtom rootAtom = new AtomBytesToTree().bytesToAtoms(chunkBytes);
    	IAtom containerAtom = rootAtom.getAtom(Base64.indexOf(43 * 59, ""));
    	if(containerAtom==null)
    		return null;
    	IAtom uuidAtom = containerAtom.getAtom(Base64.indexOf(36 + 119, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
    	if(uuidAtom==null)
    		return null;
    	return AtomDetailParser.parseUUIDDvrHeader(uuidAtom);
	}
    
    /**
     * Orders packets by absolute timecode, earliest first; it returns -1, 0 or 1 from the sign of
     * the long difference instead of narrowing that difference to int.
     */
    public final class PacketTimeComparator implements Comparator<AMFPacket>
    {
        public int compare(AMFPacket arg0, AMFPacket arg1)
    	{
    		long diffPTime = arg0.getAbsTimecode() - arg1.getAbsTimecode();
    		if(diffPTime < 0)
    			return -1;
    		else if(diffPTime > 0)
    			return 1;
    		return 0;
    	}	
    }
}
