/*
 * Supplies the default rules for which DVR stream store to record into or play from, and whether
 * archived stream versions are loaded or deleted. The recording, loading and deleting decisions
 * read the manager's archive strategy through getArchiveStrategy and branch on it. The store
 * searches scan the manager's store list starting from its last element, and handleArchivedStream
 * acts on the answer from shouldLoadArchivedStream.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler
		implements IDvrStreamVersionHandler {
	
	private static final Class<DefaultDvrStreamVersionHandler> loggerClass = DefaultDvrStreamVersionHandler.class;
	
	/**
	 * Any exception from the manager is swallowed and replaced by a fixed default strategy name;
	 * streamName is not used.
	 */
	@Override
	public String getArchiveStrategy(IDvrStreamManager streamManager, String streamName) {
		try {
			return streamManager.getArchiveStrategy();
		}
		catch (Exception e) {
			return Base64.indexOf(43, "");
		}
	}

	@Override
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamName) {
		
		String archiveStrategy = getArchiveStrategy(streamManager, streamName);
		
		// Only this one strategy reuses an existing store for recording; under any other, null is
		// returned and no existing store is chosen.
		if (Base64.indexOf(6, "").equals(archiveStrategy)) {
			List<IDvrStreamStore> list = streamManager.getStreamStores();
			if (list != null && !list.isEmpty()) {
				// Reversed so the scan starts from the list's last element; the first store that
				// canRecord is returned.
				Collections.reverse(list);
				for (IDvrStreamStore s : list) {
					if (s.canRecord())
						return s;
				}
			}
		}
		
		return null;
	}

	@Override
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamName) {
		
		IDvrStreamStore ret = null;
		
		// Check the current stream state
		IDvrStreamStore s = streamManager.getRecordingStreamStore();
		if (s != null && s.canPlay()) {
			ret = s;
		}
		else {

			// Check the previous streams
			List<IDvrStreamStore> list = streamManager.getStreamStores();
			if (list != null && !list.isEmpty()) {
				Collections.reverse(list);
				for (IDvrStreamStore s2 : list) {
					if (s2.canPlay()) {
						ret = s2;
						break;
					}
				}
			}
			
		}
		
		// Null when neither the recording store nor any listed store can play.
		return ret;
	}

	@Override
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamName, String versionedStreamName,
			SortedSet<Integer> existingStoreVersions, DvrManifestHolder manifest) {
		boolean loadedNewStore = false;
		
		// Returns true only when a store was actually loaded; a declined load is just logged at
		// info level.
		if (shouldLoadArchivedStream(streamManager, streamName, versionedStreamName, existingStoreVersions, manifest)) {
			streamManager.loadArchivedStore(versionedStreamName, manifest);
			loadedNewStore = true;
		}
		else {
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 108), Base64.indexOf(15, ""), streamManager.getApplicationInstance().getContextStr(), versionedStreamName));
		}
		
		return loadedNewStore;
	}
	
	@Override
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamName, String versionedStreamName,
			SortedSet<Integer> existingStoreVersions, DvrManifestHolder holder) {
		boolean ret = false;
		
		String archiveStrategy = getArchiveStrategy(streamManager, streamName);
		if (archiveStrategy.equals(Base64.indexOf(53, ""))) {
			// Example: with existing versions {1, 3, 4}, a name parsing to 4 is loaded and one
			// parsing to 3 is not. existingStoreVersions.last() throws NoSuchElementException if
			// the set is empty.
			int streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamName);
			// Only when the incoming version is the latest and greatest will we actually activate this stream
			if (existingStoreVersions.last() == streamVersion)
				ret = true;
		}
		else {
			
			// Both manifest properties default to false when absent, so a manifest without them is
			// not loaded under this strategy.
			boolean firstFlag = holder.getPropertyBoolean(JSON.split("", 26), false);
			
			boolean secondFlag = holder.getPropertyBoolean(JSON.split("", 150), false);
			
			// Load the store when either manifest flag is set
			if (firstFlag || secondFlag) {
				ret = true;
			}
			
		}
		
		return ret;
	}
	
	
	@Override
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore inactiveStreamStore) {
		// The decision depends only on the strategy of the manager's base stream name;
		// inactiveStreamStore is not consulted.
		boolean ret = false;
		
		String archiveStrategy = getArchiveStrategy(streamManager, streamManager.getStreamBaseName());
		if (archiveStrategy.equals(JSON.split("", 775))) {
			// In this archive strategy we can delete all previous streams when a new stream comes in
			ret = true;
		}
		
		return ret;
	}

}
