/*
 * Declares the policy for versioned streams: the archive strategy for a name, whether an archived
 * version is loaded, handled or deleted, and which existing store a stream records into or plays
 * from.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import java.util.SortedSet;

public interface IDvrStreamVersionHandler
{
	public String getArchiveStrategy(IDvrStreamManager streamManager, String streamName);
	/**
	 * Loading and handling each get the versioned name, the sorted existing store versions and the
	 * manifest holder.
	 */
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamName, String versionedStreamName, SortedSet<Integer> existingStoreVersions, DvrManifestHolder holder);
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamName);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamName);
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamName, String versionedStreamName, SortedSet<Integer> existingStoreVersions, DvrManifestHolder manifest);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore inactiveStreamStore);
}
