/*
 * Tracks one client's segmented HTTP streaming session. It caches one index per content name,
 * creates live or file indexes on first request, closes them all on shutdown, and moves the stream
 * position as chunks are served. Each shared collection and the inherited lock guard their own
 * state with separate synchronized blocks. Session create and destroy events are forwarded to the
 * application's module functions.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Keyed by wrapped content name; every access is synchronized on the map itself.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * -1 means no VOD chunk has been logged yet, so the first chunk is never treated as a seek.
	 */
	private long lastChunkIndex = -1;	
	/**
	 * Content names for which addFirstABSTRequest has been called.
	 */
	private Set<String> firstABSTRequests = new HashSet<String>();
	
	public HTTPStreamerSessionSanJose()
	{
		super();
		connectionHolder.setConnectionType(4);
		setSessionProtocol(2);
		setSessionTimeout(20000); 
	}
	
	private final void closeIndexes()
	{
		// The map is copied and cleared under its lock, and the indexes are closed outside it, so
		// close calls do not hold the lock and later lookups see an empty map.
		List<IHTTPStreamerSanJoseIndex> indexList = new ArrayList<IHTTPStreamerSanJoseIndex>();
		synchronized(indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}
		
		for(IHTTPStreamerSanJoseIndex index : indexList)
			index.close();
	}
	
	@Override
	public void shutdown()
	{
		closeIndexes();
		// Indexes are closed before the base shutdown runs. The disconnect entry is logged only
		// for validated sessions.
		super.shutdown();
		
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null,JSON.split("", 469 / 130),"disconnect",200,getSessionId());
			clearLoggingValues();
		}		
	}
	
	public boolean containsIndex(String streamName)
	{
		boolean contains = false;
		
		synchronized(indexes)
		{
			contains = indexes.containsKey(streamName);
		}
		
		return contains;
	}
	
	/**
	 * Returns a live index that has been opened and indexed, or null if any step failed; a partly
	 * built index is closed first.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession session,String baseMountPath, String wrappedContentPath, String wrappedContentName)
	{
		IHTTPStreamerSanJoseIndex newIndex = null;
		boolean bIndexCreated = false;
		try
		{
			newIndex = new HTTPStreamerSanJoseLiveIndex();
			newIndex.init(appCtx, session,baseMountPath, wrappedContentPath, wrappedContentName, 0,-1, null);
			
			newIndex.open();
			
			newIndex.indexFile(session);
			
			bIndexCreated = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.split("", -53 - -4) + e.toString()); 
		}
		
		if (!bIndexCreated)
		{
			try
			{
				// Close errors are ignored because the result is null either way.
				if (newIndex != null)
					newIndex.close();
			}
			catch (Exception e)
			{
				// NOOP we just want to fail creation
			}
			newIndex = null;
		}
		
		return newIndex;
	}
	
 	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession session,String baseMountPath, String wrappedContentPath, String wrappedContentName)
	{
 		IHTTPStreamerSanJoseIndex index = null;
 		synchronized(indexes)
 		{
 			index = indexes.get(wrappedContentName);
 			
 			if (index != null)
 			{
 				// Only HTTP origin sessions drop a cached index that reports isReloadMediaList;
 				// other sessions keep reusing it.
 				if ((session != null) && session.isHTTPOrigin())
				{
					if (index.isReloadMediaList())
					{
 	 					// index is outdated, drop it from the cache
						index = null;
	 					indexes.remove(wrappedContentName);
	 				}
	 			}
 			}
 			
 			// Creation runs inside the map lock, so concurrent requests for the same name in this
 			// session build at most one index.
 			if (index == null)
 			{
 				index = createIndexLive(appCtx, session, baseMountPath, wrappedContentPath, wrappedContentName);
				// A failed creation is not cached, so the next call tries again.
				if (index != null)
				{
					indexes.put(wrappedContentName, index);
				}
 			}
 		}
 		
 		return index; 	
	}
	
	/**
	 * Unlike getIndexLive, this returns a cached index regardless of reload state. The play
	 * offsets and timed text only take effect when the index is first created.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession session,String baseMountPath, String wrappedContentPath, String wrappedContentName, long playStartOffset, long playDuration, TimedTextRequest timedText)
	{
		IHTTPStreamerSanJoseIndex index = null;
		appCtx.getAppInstance();		
	
		synchronized(indexes)
		{
			index = indexes.get(wrappedContentName);
			if (index == null)
			{
				boolean bIndexCreated = false;
				try
				{
					index = new HTTPStreamerSanJoseIndex();
					index.init(appCtx, session, baseMountPath, wrappedContentPath, wrappedContentName, playStartOffset, playDuration, timedText);
					
					index.open();
					
					index.indexFile(session);
						
					// The index is stored only after indexFile succeeds, so a failing index never
					// enters the cache.
					indexes.put(wrappedContentName, index);
					
					bIndexCreated = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.split("", 61 + 88) + e.toString()); 
				}
				
				if (!bIndexCreated)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e)
					{
						// NOOP we just want to fail creation
					}
					index = null;
				}
			}
		}
		
		return index;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		//update the global information
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(489 / 78, ""),"http (sanjose)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	/**
	 * Live chunks simply move the position to the chunk's end time.
	 */
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk cacheMgrChunk)
	{
		if (cacheMgrChunk != null)
		{
			synchronized(lock)
			{
				setStreamPosition(cacheMgrChunk.getStartTimecode()+cacheMgrChunk.getDuration());
			}
		}
	}
	
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk cacheMgrChunk)
	{
		// update bookmark parameters
		if (cacheMgrChunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = cacheMgrChunk.getChunkIndex();
				long startTC = cacheMgrChunk.getStartTimecode();	
				long chunkDuration = cacheMgrChunk.getDuration();
				
				// A chunk index that does not follow the last one counts as a seek: the position
				// jumps to the chunk start and a seek entry is logged. For example, 4 followed by
				// 9 logs a seek, while 4 followed by 5 does not.
				if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex+1)
				{
					setStreamPosition(startTC);
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.split("", 34 + 123),"seek",200,stream.getName());
				}
				
				lastChunkIndex = chunkIndex;
				
				// After any seek handling, the position always ends at the chunk's end time.
				setStreamPosition(startTC + chunkDuration);
			}
		}
	}

	/**
	 * Returns true until addFirstABSTRequest records the name. Checking alone does not record it,
	 * so callers need both calls.
	 */
	public boolean isFirstABSTRequest(String wrappedContentName)
	{
		boolean isFirst = false;
		synchronized(firstABSTRequests)
		{
			isFirst = !firstABSTRequests.contains(wrappedContentName);
		}
		
		return isFirst;
	}
	
	public void addFirstABSTRequest(String wrappedContentName)
	{
		synchronized(firstABSTRequests)
		{
			firstABSTRequests.add(wrappedContentName);
		}		
	}
		
	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast requires httpSession to be an instance of this class.
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
	}
	
	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
	}
}
