/*
 * Holds per-session DVR state. This is the application instance and DVR manager id used to find
 * stream managers, a private copy of base-to-version stream name mappings, an optional playlist
 * request and alignment id, and the chunk index the session starts from. getStreamVersionName
 * reads the mapping first and, when asked, falls back to the default streaming store of the stream
 * manager found through DvrStreamManagerUtils. It caches that store name in the mapping so later
 * lookups skip the manager. No method is synchronized, so the map and fields depend on callers for
 * any cross-thread use.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
	protected IApplicationInstance appInstance;
	private String dvrManagerId;
	// base stream name -> stream version name
	protected Map<String,String> baseToVersionMapping;
	protected DvrPlaylistRequest playlistRequest;
	protected String playlistAlignmentId;
	
	/**
	 * The chunk index within the dvr recording that the session starts from.
	 */
	private long firstChunkIndex;
	
	
	public void setPlaylistAlignmentId(String playlistAlignmentId)
	{
		this.playlistAlignmentId = playlistAlignmentId;
	}
	
	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}
	
	public String getPlaylistAlignmentId()
	{
		return playlistAlignmentId;
	}
	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this(appInstance, dvrManagerId, null);
	}
	
	/**
	 * @param baseToStreamVersionMapping Can be null
	 */
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToStreamVersionMapping)
	{
		this(appInstance, dvrManagerId, baseToStreamVersionMapping, null, null);
	}
	
	/**
	 * Copies the given mapping into a new HashMap, so later changes to the caller's map do not
	 * show here and putStreamVersionMapping never touches it; a null mapping leaves the map empty.
	 * The playlist request and alignment id may be null, as the shorter constructors pass.
	 */
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToStreamVersionMapping, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this.baseToVersionMapping = new HashMap<String,String>();
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		if (baseToStreamVersionMapping != null)
		{
			this.baseToVersionMapping.putAll(baseToStreamVersionMapping);
		}
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Searches values rather than keys, so the cost grows with the number of mappings; true if any
	 * base name maps to this version.
	 */
	public boolean hasStreamVersion(String streamVersion)
	{
		return baseToVersionMapping.containsValue(streamVersion);
	}
	
	public String getDvrManagerId()
	{
		return dvrManagerId;
	}
	
	/**
	 * Replaces any version already stored for the same base name.
	 */
	public void putStreamVersionMapping(String base, String version)
	{
		baseToVersionMapping.put(base, version);
	}
	
	/**
	 * @return The stream version name mapped to the base name by {@link #putStreamVersionMapping(String, String)},
	 * or, if fallbackToStore is set and no mapping exists, the name of the default streaming store.
	 * Return null otherwise.
	 */
	public String getStreamVersionName(String base, boolean fallbackToStore)
	{
		String version = baseToVersionMapping.get(base);
		// The store is consulted only when no mapping exists; an existing mapping always wins over
		// the store.
		if (fallbackToStore && version == null)
		{
			IDvrStreamStore defaultStore = findStreamStore(base);
			if (defaultStore != null)
			{
				version = defaultStore.getStreamName();
				// Once cached, this name is returned on later calls even if the manager's default
				// store changes afterwards.
				putStreamVersionMapping(base, version);
			}
		}
		return version;
	}
	
	/**
	 * Returns null when DvrStreamManagerUtils finds no stream manager for this application,
	 * manager id and base name, and then getStreamVersionName also returns null.
	 */
	private final IDvrStreamStore findStreamStore(String baseStreamName)
	{
		IDvrStreamManager streamManager;
		streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, baseStreamName, false);
		if (streamManager == null)
		{
			return null;
		}

		return streamManager.getDefaultStreamingStore();
	}
	
	public void setFirstChunkIndex(long firstChunkIndex)
	{
		this.firstChunkIndex = firstChunkIndex;
	}
	
	public long getFirstChunkIndex()
	{
		return this.firstChunkIndex;
	}

	@Override
	public String toString()
	{
		// The format pattern receives, in order, the manager id, playlist request, alignment id,
		// mapping and first chunk index.
		return String.format(JSON.split("", 14 + 50), dvrManagerId, playlistRequest, playlistAlignmentId, baseToVersionMapping, firstChunkIndex);
	}
}
