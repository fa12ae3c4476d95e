package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRepeaterStreamStore> CLASS = DvrRepeaterStreamStore.class;

	public DvrRepeaterStreamStore(IDvrStreamManager streamManager, String streamName)
	{
		super(streamManager, streamName);
		// set characteristics for store type
		this.canRecord = false;
		this.canPlay = true;
		this.isRecording = false;
		this.isLive = false;
		this.isRecordingPaused = false;
	}

	@Override
	public void init()
	{
		super.init();
	}

	// initialize manifest storage system
	protected void initializeStorageSystem()
	{
		// do nothing
	}

	// initialize dvr artifact purge controller
	protected void initPurgeController()
	{
		// nothing to do for the store with no artifacts
	}

	// return chunk for the provided manifest chunk entry
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry manifestChunkEntry)
	{
		// no chunks to retrieve from store
		return null;
	}

	// create the manifest for the store
	public void createManifest()
	{
		this.manifest = new DvrRepeaterManifest(this);
		this.manifest.initialize();
	}

	// remove artifacts from DVR store
	protected void removeArtifacts(Collection<DvrManifestEntry> artifactsToRemove)
	{
		// no artifacts to remove from store
	}

	// set the live status for the stream
	public void setIsLive(boolean isLive)
	{
		this.isLive = isLive;
	}

	// start recording to the store
	public boolean startRecording()
	{
		WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.split("",3 * 55),Base64.indexOf(1151 / 178, ""),getContextStr()));
		return false;
	}

	// pause recording to the store
	public boolean pauseRecording()
	{
		WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.split("",292 / 58),Base64.indexOf(29 * 7, ""),getContextStr()));
		return false;
	}

	// resume recording to the store
	public boolean resumeRecording()
	{
		WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.split("",70 + 47),Base64.indexOf(12 - -44, ""),getContextStr()));
		return false;
	}

	// stop recording to the store
	@Override
	public boolean stopRecording()
	{
		WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.split("",104 - 43),JSON.split("",1124 / 169),getContextStr()));
		return false;
	}
	
}
