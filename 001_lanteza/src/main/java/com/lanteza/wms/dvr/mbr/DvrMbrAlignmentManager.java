/*
 * Caches one playlist alignment per set of DVR stores, in a lazily created singleton, keyed by the
 * sorted context strings of those stores. The first request for a set builds the alignment, simple
 * or full as an application property chooses, and runs its resolver once. It then caches the
 * alignment and adds a listener to each store's manager. When any of those stores is destroyed,
 * the listener drops the cached entry, so the next request rebuilds it. Every access to the map
 * holds the manager's monitor.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrStoreListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class DvrMbrAlignmentManager
{

	/**
	 * Volatile lets the double-checked locking in getInstance hand other threads a fully built
	 * instance.
	 */
	private static volatile DvrMbrAlignmentManager instance = null;

	// alignments keyed by the combination of the context strings of the streams
	private final HashMap<String, IDvrMbrPlaylistAlignment> alignments = new HashMap<String, IDvrMbrPlaylistAlignment>();

	private DvrMbrAlignmentManager()
	{}

	public static DvrMbrAlignmentManager getInstance()
	{
		if (instance == null)
		{
			synchronized (DvrMbrAlignmentManager.class)
			{
				if (instance == null)
				{
					instance = new DvrMbrAlignmentManager();
				}
			}
		}

		return instance;
	}

	/**
	 * Returns null when nothing is cached; the selector must be built the way determineId builds
	 * it.
	 */
	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String selector)
	{
		return alignments.get(selector);
	}

	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext appCxt,
			List<Long> chunkSizes, List<IDvrStreamStore> dvrStores)
	{
		// With no stores, nothing is built or cached.
		if (CollectionUtils.isEmpty(dvrStores))
			return null;

		String selector = determineId(dvrStores);
		if (!alignments.containsKey(selector))
		{
			IDvrMbrPlaylistAlignment alignment = createPlaylistAlignment(appCxt, selector, chunkSizes, dvrStores);
			alignments.put(selector, alignment);

			// register a listener to remove this mapping when the store is destroyed
			for (IDvrStreamStore dvrStore : dvrStores)
			{
				dvrStore.getDvrManager().addDvrStoreListener(new AlignmentStoreListener(selector));
			}

			return alignment;
		}

		return alignments.get(selector);
	}

	private IDvrMbrPlaylistAlignment createPlaylistAlignment(IHTTPStreamerApplicationContext appCxt, String selector,
			List<Long> chunkSizes, List<IDvrStreamStore> dvrStores)
	{
		IDvrMbrPlaylistAlignment alignment = null;
		IDvrMbrAlignmentResolver alignmentResolver = null;
		boolean doSimpleAlignment = false;

		if (appCxt != null)
		{
			WMSProperties props = appCxt.getProperties();
			// The property defaults to false, and without an application context the full
			// alignment is always used.
			doSimpleAlignment = props.getPropertyBoolean(JSON.split("",-55-47), doSimpleAlignment);
		}

		if (doSimpleAlignment)
		{
			alignment = new DvrMbrSimplePlaylistAlignment(chunkSizes, dvrStores);
			// Each cast matches the class built on the line above, and the resolver fills in that
			// same alignment object.
			alignmentResolver = new DvrMbrSimpleAlignmentResolver((DvrMbrSimplePlaylistAlignment) alignment);
		}
		else
		{
			alignment = new DvrMbrPlaylistAlignment(chunkSizes, dvrStores);
			alignmentResolver = new DvrMbrAlignmentResolver((DvrMbrPlaylistAlignment) alignment);
		}

		// calculate all the alignment data
		alignmentResolver.createAlignment();

		return alignment;
	}

	/**
	 * Sorting makes the key independent of list order, for example contexts "b" and "a" both give
	 * "ab". Names are joined with no separator, and duplicates collapse into one.
	 */
	public String determineId(Collection<IDvrStreamStore> dvrStores)
	{
		// sort the names since there is no guarantee on the order of the streams
		TreeSet<String> storeNames = new TreeSet<String>();
		for (IDvrStreamStore dvrStore : dvrStores)
		{
			storeNames.add(dvrStore.getContextStr());
		}
		
		String name="";
		for(String storeName : storeNames)
			name+=storeName+"";
		
		return name;
	}

	/**
	 * Removes the alignment from the manager when a stream store is destroyed, so that the manager can rebuild it
	 * when it is requested again
	 */
	public class AlignmentStoreListener implements IDvrStoreListener
	{
		/**
		 * The selector key from determineId whose cache entry this listener removes.
		 */
		private String alignmentId;

		public AlignmentStoreListener(String alignmentId)
		{
			this.alignmentId = alignmentId;
		}

		public void dvrStreamStoreDestroy(IDvrStreamStore dvrStore)
		{
			synchronized (DvrMbrAlignmentManager.this)
			{
				// This locks the outer manager, matching its synchronized getters; removing a key
				// that is already gone does nothing.
				alignments.remove(alignmentId);
			}
		}

		public void dvrStreamStoreCreate(IDvrStreamStore dvrStore)
		{}

		public void dvrStreamStoreInit(IDvrStreamStore dvrStore)
		{}

		public void dvrStreamStorageLoaded(IDvrStreamManager manager, IDvrStreamStore dvrStore)
		{}

		public void dvrStreamStorageDeleted(IDvrStreamStore dvrStore, IDvrFileSystem fileSystem, boolean bDeleteData)
		{}

	}

}
