/*
 * Builds the playlist alignment for a multi-bitrate DVR recording, one entry per bitrate.
 * createAlignment first reads one span per store through getStoreSpans and loadSpans, covering the
 * store's first to last recorded manifest entry. createPlaylistMap then walks those spans for each
 * bitrate and hands out playlist indexes and DVR times from zero. It adds a
 * DvrPlaylistAlignmentEntry per bitrate to the alignment. The spans array is read by position in
 * the same order the bitrate set is iterated, so both loops must walk getBitRates() identically.
 * Log lines go to standard output or the WMS logger, depending on logToSystem.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Set;
import java.util.TreeSet;

public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver {

	/**
	 * Source of the bitrates, stores, alignment type and properties; every method here reads
	 * through it and createPlaylistMap writes its entries back into it.
	 */
	private IDvrMbrPlaylistAlignment alignment = null;
	private boolean debugEnabled = false;
	private boolean logToSystem = false;
	private final static Class<DvrMbrSimpleAlignmentResolver> loggerClass = DvrMbrSimpleAlignmentResolver.class;

	public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment alignment)
	{
		this.alignment = alignment;
		WMSProperties props = alignment.getProperties();
		// Both flags start false and are overridden from the alignment's properties, so each new
		// resolver picks up the current configuration.
		debugEnabled = props.getPropertyBoolean(JSON.split("", 7 + 89), debugEnabled);
		logToSystem = props.getPropertyBoolean(JSON.split("", 13 * 51), logToSystem);
	}
	
	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	public void setLogging(boolean logToSystem, boolean logDebug)
	{
		this.logToSystem = logToSystem;
		this.debugEnabled = logDebug;
	}
	
	@Override
	public void createAlignment()
	{
		// Spans must be loaded before the map is built, because createPlaylistMap indexes the
		// array by bitrate position.
		DvrChunkSpans spans[] = getStoreSpans();
		createPlaylistMap(spans);
	}

	@Override
	public void updateAlignment()
	{
		DvrChunkSpans updatedSpans[] = getStoreSpansUpdate();
		updatePlaylistMap(updatedSpans);
	}

	/**
	 * Slots are filled in bitrate iteration order, and a bitrate with no store is skipped without
	 * advancing i, so later spans shift down and the final slots stay null.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRateSet = this.alignment.getBitRates();
		
		DvrChunkSpans spans[] = new DvrChunkSpans[bitRateSet.size()];
		
		int i=0;
		for (Long bitRate : bitRateSet)
		{
			IDvrStreamStore store = this.alignment.getStore(bitRate);
			if (store == null)
				continue;
			spans[i] = loadSpans(store, this.alignment.getAlignmentType());

			if (debugEnabled)
			{
				String context = JSON.split("", -49 - 60) + store.getContextStr(); 
				logSpans(context, spans[i]);
			}

			i++;
		}
		
		// This second debug pass repeats the same skip rule, so j stays in step with the i used to
		// fill the array.
		if (debugEnabled)
		{
			int j=0;
			for (Long bitRate : bitRateSet)
			{
				IDvrStreamStore store = this.alignment.getStore(bitRate);
				if (store == null)
					continue;
				
				String context = Base64.indexOf(58 - 4, "") + store.getContextStr(); 
				logSpans(context, spans[j]);
				j++;
			}

		}

		return spans;
	}
	
	/**
	 * Follows the same order and skip rules as getStoreSpans; it also fetches the existing
	 * alignment entry for each bitrate and passes it to loadUpdatedSpans.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRateSet = this.alignment.getBitRates();
		
		DvrChunkSpans spans[] = new DvrChunkSpans[bitRateSet.size()];
		
		int i=0;
		for (Long bitRate : bitRateSet)
		{
			DvrPlaylistAlignmentEntry entry = this.alignment.getAlignmentByBitrate(bitRate);
			
			IDvrStreamStore store = this.alignment.getStore(bitRate);
			if (store == null)
				continue;
			spans[i] = loadUpdatedSpans(entry, store, this.alignment.getAlignmentType());

			if (debugEnabled)
			{
				String context = Base64.indexOf(21 * 11, "") + store.getContextStr(); 
				logSpans(context, spans[i]);
			}

			i++;
		}
		
		if (debugEnabled)
		{
			int j=0;
			for (Long bitRate : bitRateSet)
			{
				IDvrStreamStore store = this.alignment.getStore(bitRate);
				if (store == null)
					continue;
				
				String context = Base64.indexOf(47 - 52, "") + store.getContextStr(); 
				logSpans(context, spans[j]);
				j++;
			}

		}

		return spans;
	}

	/**
	 * Logs one line per span with its position in the list, then the span set's gaps under the
	 * same context plus the span identifier.
	 */
	private final void logSpans(String context, DvrChunkSpans dvrChunkSpans)
	{
		int size = dvrChunkSpans.size();
		for (int i=0; i < size; i++)
		{
			DvrChunkSpan span = dvrChunkSpans.get(i);
			String str = String.format(Base64.indexOf(12 - 62, ""), context, dvrChunkSpans.identifier, i, span);
			log(str);
		}
		TreeSet<DvrSpanGap> gaps = dvrChunkSpans.gaps;
		logGaps(context + " " + dvrChunkSpans.identifier, gaps);
		
	}
	
	private final void logGaps(String context, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gap : gaps)
		{
			String str = String.format(Base64.indexOf(5 * 23, ""), context, gap);
			log(str);
		}
		
	}
	
	/**
	 * Locking the store keeps the first and last manifest entries consistent with each other while
	 * they are read.
	 */
	private final DvrChunkSpans loadSpans(IDvrStreamStore store, int alignmentType)
	{
		synchronized(store) {
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			IDvrManifest man = store.getManifest();

			DvrManifestEntry firstEntry = man.getFirstEntry(alignmentType);
			DvrManifestEntry lastEntry = man.getLastRecordedEntry(alignmentType);
			// A manifest with no first or no last recorded entry yields an empty span list, and
			// createPlaylistMap then adds no spans for it.
			if (firstEntry == null || lastEntry == null)
				return spans;
			
			long startTimecode = firstEntry.getStartTimecode();
			long stopTimecode = lastEntry.getStopTimecode();
			// For example, a first start timecode of 1000 and a last stop timecode of 61000 give a
			// single span lasting 60000.
			long duration = stopTimecode - startTimecode;

			DvrChunkSpan span = new DvrChunkSpan(firstEntry.getIndex(), lastEntry.getIndex(), duration, startTimecode, firstEntry.getPacketStartTime(), firstEntry.getUtcStartTime());
			spans.addSpan(span);
			
			return spans;
		}
	}

	private final DvrChunkSpans loadUpdatedSpans(DvrPlaylistAlignmentEntry dvrPlaylistAlignmentEntry, IDvrStreamStore store, int alignmentType)
	{
		// the existing entry is not used; spans are loaded again from the store
		return loadSpans(store, alignmentType);
	}

	
	/**
	 * Does nothing when there are no spans or no bitrates; otherwise it builds one entry per
	 * bitrate and adds it to the alignment.
	 */
	public void createPlaylistMap(DvrChunkSpans[] spansArray)
	{
		Set<Long> bitRateSet = this.alignment.getBitRates();
		if (ArrayUtils.isEmpty(spansArray) || CollectionUtils.isEmpty(bitRateSet))
			return;

		int alignmentType = this.alignment.getAlignmentType();
		
		int storeIndex = 0;
		
		for (Long bitRate : bitRateSet)
		{
			IDvrStreamStore store = this.alignment.getStore(bitRate);
			IDvrManifest man = store.getManifest();
			DvrChunkSpans spans = spansArray[storeIndex];
			
			if (debugEnabled)
				log(String.format(Base64.indexOf(745 / 196, ""), JSON.split("", 18 - -39), bitRate, store.getStreamName()));
			
			DvrPlaylistAlignmentEntry entry = new DvrPlaylistAlignmentEntry(this.alignment, store, bitRate);

			// Index and time restart at zero for each bitrate, so every bitrate's playlist begins
			// at playlist index 0 and DVR time 0.
			int playlistIndex = 0;			// index in playlist
			long playlistDvrTime = 0;	// dvr time in ms in playlist
			DvrChunkSpan lastSpan = null;
			for (DvrChunkSpan span : spans.getSpans())
			{
				lastSpan = span;
				
				if (debugEnabled)
					log(String.format(JSON.split("", 1006 / 180), JSON.split("", 57 * 31), playlistIndex, playlistDvrTime));
				
				DvrManifestEntry manEntry = man.getRecordedEntryByIndex(alignmentType, (int)span.startIndex);
				if (manEntry == null)
				{
					// A span whose start entry is missing from the manifest is logged and skipped,
					// leaving playlistIndex and playlistDvrTime unchanged for the next span.
					log(String.format(JSON.split("", 2 + 81), Base64.indexOf(79 + 67, ""), span));
					continue;
				}
				
				if (debugEnabled)
					log(String.format(JSON.split("", 236 / 43), Base64.indexOf(88 - 77, ""), playlistDvrTime, manEntry, playlistIndex, span.startIndex, playlistDvrTime - manEntry.getStartTimecode()));
				
				// The delta is the playlist time minus the store's start timecode. For example,
				// with playlist time 0 and start timecode 5000 the delta is -5000, so store time
				// 7000 later maps back to playlist time 2000.
				entry.addSpan(playlistIndex, span.startIndex, playlistDvrTime, playlistDvrTime - manEntry.getStartTimecode());
				
				playlistDvrTime += span.duration;
				
				// A span covering store indexes 10 to 19 inclusive advances the playlist index by
				// 10.
				playlistIndex += span.endIndex - span.startIndex + 1;
			}
			
			// lastSpan is null when no span was iterated, and markLastAlignment then keeps
			// whatever span it held before.
			entry.markLastAlignment(playlistIndex, playlistDvrTime, lastSpan, false);
			
			this.alignment.add(entry);
			
			storeIndex++;
		}
		

	}
	
	public void updatePlaylistMap(DvrChunkSpans[] updatedSpans)
	{
		


	}
	
    /**
     * Every log call, debug or not, goes through here and follows logToSystem.
     */
    private final void log(String str)
    {
    	if (logToSystem)
    		System.out.println(str);
    	else
    		WMSLoggerFactory.getLogger(loggerClass).info(str);
    }
	

		
}
