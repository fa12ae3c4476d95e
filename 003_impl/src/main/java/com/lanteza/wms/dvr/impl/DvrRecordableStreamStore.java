/*
 * Sets up recording storage for one stream and works through the DvrStreamStoreBase fields.
 * initializeStorageSystem creates fileSystem and manifestWriter, and createManifest then attaches
 * that writer as the manifest's persister, so it must run after initializeStorageSystem for the
 * manifest to get one. Chunk reads rebuild a DvrChunk from its artifact file and take timing from
 * the manifest entry. Purges delete artifact files first and then trim the container manifests of
 * the containers they touched.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * A DVR store that records a live stream: chunks go to files of its own DVR file system, the manifest
 * to the container manifests beside them, and entries older than the DVR window are purged with their files.
 */
public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRecordableStreamStore> CLASS = DvrRecordableStreamStore.class;

	public DvrRecordableStreamStore(IDvrStreamManager streamManager, String streamName)
	{
		super(streamManager, streamName);
	}

	// the store's file system: <dvr storage dir>/<application context>/<store name>
	protected void initializeStorageSystem()
	{
		IApplicationInstance appInstance = getAppInstance();
		// Without an application instance, or with an empty context string, the container is the
		// bare stream name; otherwise context "live" and stream "cam1" give "live" + separator +
		// "cam1".
		String appName = appInstance == null ? "" : appInstance.getContextStr();
		String containerName = StringUtils.isEmpty(appName) ? streamName : appName + IDvrFileSystem.separator + streamName;
		fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrManager.getDvrFileSystemClass(), dvrManager.getDvrStorageDir(), containerName);
		// With no file system, manifestWriter is never set, and retrieveChunkFromDvrStore and
		// removeArtifacts both return early.
		if (fileSystem == null)
		{
			WMSLoggerFactory.getLogger(CLASS).error("DvrRecordableStreamStore.initializeStorageSystem[" + getContextStr() + "]: no file system");
			return;
		}
		// Creation is only tried when the file system is absent; a failed creation is logged, but
		// setup still goes on to build the manifest writer.
		if (!fileSystem.doesFileSystemExist() && !fileSystem.createFileSystem())
			WMSLoggerFactory.getLogger(CLASS).error("DvrRecordableStreamStore.initializeStorageSystem[" + getContextStr() + "]: cannot create " + fileSystem.getBasePath());

		// A null or empty manifestPersisterClass falls back to DvrManifestPersister.
		String persisterClass = StringUtils.isEmpty(manifestPersisterClass) ? DvrManifestPersister.class.getName() : manifestPersisterClass;
		manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, persisterClass, fileSystem, this);
	}

	protected void initPurgeController()
	{
		// The controller keeps this store so it can read its window and manifest and call
		// purgeEntries as DVR time advances.
		purgeController = new DvrWindowPurgeController();
		purgeController.init(this);
	}

	public void createManifest()
	{
		// The manifest field is set before initialize() runs, so the store already exposes this
		// manifest during initialization.
		DvrManifestBase dvrManifest = new DvrManifestBase(this);
		dvrManifest.setPersister(manifestWriter);
		manifest = dvrManifest;
		dvrManifest.initialize();
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry manifestChunkEntry)
	{
		// Gives null for a missing entry, an entry without an artifact, or a store without a file
		// system.
		if (manifestChunkEntry == null || fileSystem == null)
			return null;
		DvrChunkArtifact artifact = manifestChunkEntry.getDvrArtifact();
		if (artifact == null)
			return null;
		DvrChunk chunk = DvrChunkReaderUtils.retrieveChunk(this, getAppInstance(), artifact.getPath());
		// The chunk's DVR start and duration come from the manifest entry, not from the file; the
		// long duration is narrowed to int.
		if (chunk != null)
		{
			chunk.setDvrStart(manifestChunkEntry.getStartTimecode());
			chunk.setDuration((int)manifestChunkEntry.getDuration());
		}
		return chunk;
	}

	// delete the files of purged entries, then the container manifests left alone in their containers
	protected void removeArtifacts(Collection<DvrManifestEntry> artifactsToRemove)
	{
		if (artifactsToRemove == null || fileSystem == null)
			return;
		// The TreeSet keeps each container once, in sorted order, however many of its artifacts
		// are removed.
		SortedSet<String> containers = new TreeSet<String>();
		for (DvrManifestEntry entry : artifactsToRemove)
		{
			DvrChunkArtifact artifact = null;
			// Only chunk and onMetadata entries carry artifacts; any other entry type, or one with
			// a null artifact, is skipped.
			if (entry instanceof DvrManifestChunkEntry)
				artifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
			else if (entry instanceof DvrManifestOnMetadataEntry)
				artifact = ((DvrManifestOnMetadataEntry)entry).getDvrArtifact();
			if (artifact == null)
				continue;
			fileSystem.delete(artifact.container, artifact.artifact);
			containers.add(artifact.container);
		}
		// Container manifests are trimmed only when the writer is a DvrManifestPersister, and only
		// after all files have been deleted.
		if (manifestWriter instanceof DvrManifestPersister && !containers.isEmpty())
			((DvrManifestPersister)manifestWriter).purgeIndividualManifests(containers);
	}
}
