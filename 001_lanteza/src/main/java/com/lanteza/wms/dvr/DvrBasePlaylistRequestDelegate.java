/*
 * Builds default DVR playlist requests from one stream store or from a list of them. A request is
 * live, with a start only, or recorded, with a start and an end, depending on whether the stores
 * report themselves live. The start comes from the manifest's first entry and the end from its
 * last recorded entry, read in the chosen time scale, with -1 meaning no value. For a single store
 * the time scale is always DVR_TIME; for a list it is PACKET_TIME unless some store's packet times
 * are not increasing, which selects UTC_TIME. Both public entry points log the store contexts and
 * the result only when a boolean DVR property, default false, is set.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrBasePlaylistRequestDelegate
{

	private static final Class<DvrBasePlaylistRequestDelegate> logClass = DvrBasePlaylistRequestDelegate.class;
	
	/**
	 * Get a default Dvr request for a DvrStreamStore
	 * 
	 * @param context
	 * @param dataStore
	 * @param	queryParams
	 * 
	 * @return default request, null if there is no store or manifest
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context, IDvrStreamStore dataStore, Map<String, String> queryParams)
	{
		// The single-store path hard-codes DVR_TIME, whatever the store's packet times are; a
		// store with no manifest yields a null request.
		DvrPlaylistRequest playlistRequest = getDefaultPlaylistRequest(DvrTimeScale.DVR_TIME, dataStore);
		// The store context is read and the message built only when isDvrLogEnabled finds the flag
		// set.
		if (isDvrLogEnabled(context))
		{
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(Base64.indexOf(58 - 56, ""),
							Base64.indexOf(856 / 187, ""),
							dataStore.getContextStr(),
							playlistRequest));
		}
		return playlistRequest;
	}
	
	
	/**
	 * Reads a boolean from the application's DVR properties with false as the default;
	 * getDvrProperties never returns null, so this also works with no context or application.
	 */
	private final boolean isDvrLogEnabled(IHTTPStreamerApplicationContext context)
	{
		WMSProperties dvrProperties = getDvrProperties(context);
		return dvrProperties.getPropertyBoolean(JSON.split("", 43 * 15), false);
	}


	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context, List<IDvrStreamStore> dataStores,
			Map<String, String> queryParams)
	{
		// Unlike the single-store overload, the time scale is chosen from the stores, so the same
		// code path can produce PACKET_TIME or UTC_TIME requests.
		DvrTimeScale timeScale = chooseTimeScale(dataStores);
		DvrPlaylistRequest playlistRequest = getDefaultPlaylistRequest(timeScale, dataStores);
		if (isDvrLogEnabled(context))
		{
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(Base64.indexOf(11 - 60, ""),
							JSON.split("", 669 / 214),
							joinStoreContexts(dataStores),
							playlistRequest));
		}
		return playlistRequest;
	}



	/**
	 * Appends each store's context string followed by the same separator, so the separator also
	 * trails the last one; an empty list gives an empty string.
	 */
	private final Object joinStoreContexts(List<IDvrStreamStore> dataStores)
	{
		String storeContexts = "";
		for (IDvrStreamStore dataStore : dataStores)
		{
			storeContexts += dataStore.getContextStr() + JSON.split("", 1074 / 177);
		}
		storeContexts += "";
		return storeContexts;
	}


	/**
	 * Tries to choose sane defaults based on whether the store is "live" or "vod"
	 * 
	 * @param dataStore
	 * @return live or recorded default request, null if there is no store
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore dataStore)
	{
		// A null store gives null here before the live check, even though isStoreLive on its own
		// would treat null as live.
		if (dataStore == null)
		{
			return null;
		}
		DvrPlaylistRequest playlistRequest = null;
		if (isStoreLive(dataStore))
		{
			playlistRequest = getDefaultLivePlaylistRequest(timeScale, dataStore);
		}
		else
		{
			playlistRequest = getDefaultRecordedPlaylistRequest(timeScale, dataStore);
		}
		return playlistRequest;
	}

	/**
	 * "live" default uses start = oldest content available
	 * 
	 * @return a reasonable default
	 */
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore dataStore)
	{
		if (dataStore == null)
		{
			return null;
		}
		// The manifest type selects which manifest entries are read: 8 for an audio-only store, 9
		// otherwise.
		int manifestType = chooseManifestType(dataStore);
		IDvrManifest manifest = dataStore.getManifest();

		if (manifest == null)
		{
			return null;
		}
		// A result of -1 means there is no first entry, so setPlaylistStart is skipped and the
		// request keeps the start its constructor gave it.
		long start = getStartTime(timeScale, manifestType, manifest);
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest(timeScale);
		if(start != -1){
			playlistRequest.setPlaylistStart(start);
		}
		return playlistRequest;
	}

	/**
	 * "vod" uses start = first content and end = last content
	 * 
	 * @return a reasonable default
	 */
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore dataStore)
	{
		if (dataStore == null)
		{
			return null;
		}
		int manifestType = chooseManifestType(dataStore);
		IDvrManifest manifest = dataStore.getManifest();
		
		if (manifest == null)
		{
			return null;
		}
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest(timeScale);
		long start = getStartTime(timeScale, manifestType, manifest);
		// The end is taken from the last recorded entry, not the last entry, so the request spans
		// from the first entry to the end of the last recorded one.
		long end = getEndTime(timeScale, manifestType, manifest);
		if(start != -1){
			playlistRequest.setPlaylistStart(start);
		}
		if(end != -1){
			playlistRequest.setPlaylistEnd(end);
		}
		
		return playlistRequest;
	}

	protected int chooseManifestType(IDvrStreamStore dataStore)
	{
		// 9 is the default, and only a store that has audio but no video switches to 8; a store
		// with neither keeps 9.
		int manifestType = 9;
		if (dataStore != null)
		{
			// audio-only store
			if (!dataStore.hasVideo() && dataStore.hasAudio())
			{
				manifestType = 8;
			}
		}
		return manifestType;
	}

	protected boolean isStoreLive(IDvrStreamStore dataStore)
	{
		// A null store counts as live, which lets areStoresLive treat a list containing nulls as
		// live.
		if(dataStore == null){
			return true;
		}
		
		return dataStore.isLive();
	}


	protected DvrPlaylistRequest getDefaultPlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> dataStores)
	{
		if (CollectionUtils.isEmpty(dataStores))
		{
			return null;
		}
		DvrPlaylistRequest playlistRequest = null;
		// A list in which every store is live gets a start-only request; any other non-empty list
		// goes to the recorded path, which can still return null.
		if (areStoresLive(dataStores))
		{
			playlistRequest = getDefaultLivePlaylistRequest(timeScale, dataStores);
		}
		else
		{
			playlistRequest = getDefaultRecordedPlaylistRequest(timeScale, dataStores);
		}
		return playlistRequest;
	}


	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> dataStores)
	{
		if (CollectionUtils.isEmpty(dataStores))
		{
			return null;
		}
		// The manifest type comes from the last store in the list, and the start is the earliest
		// one found across all stores.
		int manifestType = chooseManifestType(dataStores);
		long start = getEarliestStart(timeScale, dataStores, manifestType);
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		playlistRequest.setTimeScale(timeScale);
		if(start != -1){
			playlistRequest.setPlaylistStart(start);
		}
		return playlistRequest;
	}


	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> dataStores)
	{
		if (CollectionUtils.isEmpty(dataStores))
		{
			return null;
		}
		// Returns null unless every store is non-null and has a manifest with live entries.
		// Because getDefaultPlaylistRequest sends only lists that are not all live here, a mix of
		// stores with and without live entries ends with a null request.
		if(!areStoresRecorded(dataStores))
		{
			return null;
		}
		int manifestType = chooseManifestType(dataStores);
		long start = getEarliestStart(timeScale, dataStores, manifestType);
		long end = getLatestEnd(timeScale, dataStores, manifestType);
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		if(start != -1){
			playlistRequest.setPlaylistStart(start);
		}
		if(end != -1){
			playlistRequest.setPlaylistEnd(end);
		}
		playlistRequest.setTimeScale(timeScale);
		return playlistRequest;
	}

	protected DvrTimeScale chooseTimeScale(List<IDvrStreamStore> dataStores){

		// Starts at PACKET_TIME and switches to UTC_TIME for good once any non-null store's packet
		// times are not increasing; for example, [increasing, not increasing, increasing] gives
		// UTC_TIME, and an empty list keeps PACKET_TIME.
		DvrTimeScale timeScale = DvrTimeScale.PACKET_TIME;
		for (IDvrStreamStore iDvrStreamStore : dataStores)
		{
			if(iDvrStreamStore == null){
				continue;
			}
			if(!DvrMbrUtils.arePacketTimesIncreasing(iDvrStreamStore )){
				timeScale = DvrTimeScale.UTC_TIME;
			}
		}
		return timeScale;
	}
	
	/**
	 * @param dataStores
	 * @return true when every store is non-null and has one or more live entries, false for an empty list
	 */
	private final boolean areStoresRecorded(List<IDvrStreamStore> dataStores)
	{
		if (CollectionUtils.isEmpty(dataStores))
		{
			return false;
		}
		for (IDvrStreamStore iDvrStreamStore : dataStores)
		{
			if(!hasLiveEntries(iDvrStreamStore))
			{
				return false;
			}
		}
		return true;
	}


	/**
	 * @param iDvrStreamStore
	 * @return true means there is 1 or more entries that are considered "live"
	 */
	private final boolean hasLiveEntries(IDvrStreamStore iDvrStreamStore)
	{
		IDvrManifest manifest = null;
		if(iDvrStreamStore == null)
		{
			return false;
		}
		manifest = iDvrStreamStore.getManifest();
		if (manifest == null)
		{
			return false;
		}
		// Counts entries of the store's own manifest type, so an audio-only store is checked for
		// type 8 entries.
		int numberLiveEntries = manifest.getNumberLiveEntries(chooseManifestType(iDvrStreamStore), 0);
		return numberLiveEntries > 0;
	}


	/**
	 * @param dataStores
	 * @return true means all are live (null stores count as live), false for an empty list
	 */
	protected boolean areStoresLive(List<IDvrStreamStore> dataStores)
	{
		if (CollectionUtils.isEmpty(dataStores))
		{
			return false;
		}
		// Stops at the first store that is not live; because nulls count as live through
		// isStoreLive, a list such as [null, live store] counts as all live.
		boolean allLive = true;
		for (IDvrStreamStore iDvrStreamStore : dataStores)
		{
			boolean storeLive = isStoreLive(iDvrStreamStore);
			if (!storeLive)
			{
				allLive = false;
				break;
			}
		}
		return allLive;
	}

	protected int chooseManifestType(List<IDvrStreamStore> dataStores)
	{
		int manifestType = 9;
		if (CollectionUtils.isEmpty(dataStores))
		{
			return manifestType;
		}
		for (IDvrStreamStore iDvrStreamStore : dataStores)
		{
			// Each iteration overwrites the type, so only the last store decides: [audio-only,
			// audio-and-video] gives 9, and the reverse order gives 8.
			manifestType = chooseManifestType(iDvrStreamStore);
			if (!iDvrStreamStore.hasVideo() && iDvrStreamStore.hasAudio())
			{
				manifestType = 8;
			}
		}
		return manifestType;
	}

	/**
	 * Gets the current application's DVR properties
	 * 
	 * @param context
	 * @return empty properties if there is no application in the context, the application's dvr properties
	 *         otherwise
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext context)
	{
		// Never returns null. With no context, no application or no DVR properties it returns a
		// new empty WMSProperties, so callers can read defaults at once.
		WMSProperties dvrProperties = new WMSProperties();
		if (context == null)
		{
			return dvrProperties;
		}
		IApplicationInstance appInstance = context.getAppInstance();
		if (appInstance == null)
		{
			return dvrProperties;
		}
		dvrProperties = appInstance.getDvrProperties();
		if (dvrProperties == null)
		{
			return dvrProperties = new WMSProperties();
		}
		return dvrProperties;
	}
	
	
	private final long getStartTime(DvrTimeScale timeScale, int manifestType, IDvrManifest manifest)
	{
		// Stays -1 when there is no manifest or no first entry, or when the time scale matches
		// none of the cases; otherwise the field read matches the time scale.
		long value = -1;
		if(manifest != null)
		{
			DvrManifestEntry firstEntry = manifest.getFirstEntry(manifestType);
			if(firstEntry != null)
			{
				switch (timeScale)
				{
					case DVR_TIME:{
						value = firstEntry.getStartTimecode();
						break;
					}
					case PACKET_TIME:{
						value = firstEntry.getPacketStartTime();
						break;
					}
					case UTC_TIME:{
						value = firstEntry.getUtcStartTime();
						break;
					}
					default:
						break;
				}
			}
		}
		return value;
	}
	
	
	private final long getEndTime(DvrTimeScale timeScale, int manifestType, IDvrManifest manifest)
	{
		long value = -1;
		if(manifest != null)
		{
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(manifestType);
			if(lastEntry != null)
			{
				// DVR_TIME uses the stored stop timecode, while the packet and UTC ends add the
				// entry duration to its start; for example, a packet start of 10000 with duration
				// 4000 ends at 14000.
				switch (timeScale)
				{
					case DVR_TIME:{
						value = lastEntry.getStopTimecode();
						break;
					}
					case PACKET_TIME:{
						value = lastEntry.getPacketStartTime() + lastEntry.getDuration() ;
						break;
					}
					case UTC_TIME:{
						value = lastEntry.getUtcStartTime() + lastEntry.getDuration();
						break;
					}
					default:
						break;
				}
			}
		}
		return value;
	}
	
	
	private final long getEarliestStart(DvrTimeScale timeScale, List<IDvrStreamStore> dataStores, int manifestType)
	{
		// Keeps the smallest start among stores that have one, skipping stores with no manifest or
		// a start of -1; for example, starts -1, 5000 and 3000 give 3000, and if all are -1 the
		// result is -1.
		long earliestStart = -1;
		for (IDvrStreamStore iDvrStreamStore : dataStores)
		{
			IDvrManifest manifest = iDvrStreamStore.getManifest();
			if (manifest == null)
			{
				continue;
			}
			long start = getStartTime(timeScale, manifestType, manifest);
			if(start == -1)
			{
				continue;
			}
			if(earliestStart == -1)
			{
				earliestStart = start;
			}
			else
			{
				earliestStart = Math.min(earliestStart, start);
			}
		}
		return earliestStart;
	}
	
	
	private final long getLatestEnd(DvrTimeScale timeScale, List<IDvrStreamStore> dataStores, int manifestType)
	{
		// Works like getEarliestStart but takes Math.max over end times, so ends of 14000 and 9000
		// give 14000; the local variable named start actually holds an end time.
		long latestEnd = -1;
		for (IDvrStreamStore iDvrStreamStore : dataStores)
		{
			IDvrManifest manifest = iDvrStreamStore.getManifest();
			if (manifest == null)
			{
				continue;
			}
			long start = getEndTime(timeScale, manifestType, manifest);
			if(start == -1)
			{
				continue;
			}
			if(latestEnd == -1)
			{
				latestEnd = start;
			}
			else
			{
				latestEnd = Math.max(latestEnd, start);
			}
		}
		return latestEnd;
	}
	
 
}
