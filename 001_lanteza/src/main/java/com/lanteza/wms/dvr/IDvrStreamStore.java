/*
 * Declares one stream's DVR store: its lifecycle, capability and permission flags, recording
 * controls, storage of chunks and onMetadata packets, and chunk and entry lookup by type, index or
 * time. It also covers purging and gives access to the store's manifest, chunker, purge
 * controller, file system, properties and owning manager. DvrTimeScaleUtils reads getManifest and
 * leaves a request unconverted when the store or its manifest is null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import java.util.List;

public interface IDvrStreamStore
{
	public void init();
	public void shutdown();
	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();
	public boolean canRecord();
	public void setCanRecord(boolean value);
	public boolean canPlay();
	public void setCanPlay(boolean value);
	public boolean hasEncryption();
	public void setHasEncryption(boolean value);
	public boolean isRecordingPaused();
	public boolean isRecording();
	public boolean isLive();
	public boolean isLoaded();
	/**
	 * The four recording controls each report their outcome as a boolean.
	 */
	public boolean startRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public boolean stopRecording();
	public void reset();
	/**
	 * storeChunks takes a duration and packet holder for each of video, audio and data, in that
	 * order, and returns a DvrChunkStorageInfo.
	 */
	public DvrChunkStorageInfo storeChunks(int vDuration, DvrPacketHolder vPackets, int aDuration, DvrPacketHolder aPackets, int dDuration, DvrPacketHolder dPackets);
	public boolean storeOnMetadata(long packetTimecode, long utcTimecode, AMFPacket onMetadataPacket);
	public DvrChunk getDvrChunkAtTime(int type, long dvrTime);
	/**
	 * getDvrChunkNearTime adds a maximum time difference from the target, unlike
	 * getDvrChunkAtTime.
	 */
	public DvrChunk getDvrChunkNearTime(int type, long targetTime, long maxTimeDiff);
	public DvrChunk getDvrChunkByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTime(int type, long time);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long minStartDvrTime, int whenFull);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long minStartDvrTime, int whenFull);
	public long getClosestStartTime(int type, long startTime);
	/**
	 * purgeEntries takes the DvrManifestEntryRangeGroup type that IDvrStoreChunkListener receives
	 * before and after a purge.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup purgeTarget);
	public String getStreamName();
	public String getContextStr();
	public IDvrPurgeController getPurgeController();
	public int getDvrStorageWindowSeconds();
	public void setDvrStorageWindowSeconds(int dvrWindowSeconds);
	public IDvrChunker getChunker();
	public IDvrFileSystem getFileSystem();
	public WMSProperties getProperties();
	public IApplicationInstance getAppInstance();
	public IDvrManifest getManifest();
	public IDvrStreamManager getDvrManager();
	public void addManifestEntries(List<DvrManifestEntry> entries);
	public void addDvrChunkListener(IDvrStoreChunkListener chunkListener);
	public void removeDvrChunkListener(IDvrStoreChunkListener chunkListener);
}
