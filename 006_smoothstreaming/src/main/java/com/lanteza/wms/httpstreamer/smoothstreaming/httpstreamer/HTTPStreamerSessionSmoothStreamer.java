/*
 * Represents one smooth-streaming HTTP session and caches the index objects built for its
 * requests, keyed by index-parameter string. getIndex looks up or builds an index while holding
 * the map's lock. It picks a playlist index or a file index from the application's media-reader
 * content type, and caches the result only if init, open and indexFile all succeed. shutdown
 * closes every cached index before the base shutdown and writes a disconnect log entry for a
 * validated session. The create and destroy notifications pass the session on to the application's
 * module hooks.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase  implements IHTTPSessionNotify
{
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	
	private SmoothStreamingLivePlaylist livePlaylist = null;

	public HTTPStreamerSessionSmoothStreamer()
	{
		connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(50 * 1000);
	}

	/**
	 * The values are copied and the map is emptied inside the lock, and each index is closed only
	 * after the lock is released. So close never runs while the map is locked, and a concurrent
	 * getIndex cannot find an index that has already been closed.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerSmoothStreamerIndex> list = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		synchronized (indexes)
		{
			list.addAll(indexes.values());
			indexes.clear();
		}
		for (IHTTPStreamerSmoothStreamerIndex index : list)
			index.close();
	}

	@Override
	public void shutdown()
	{
		// Indexes are closed before the base class shutdown runs.
		closeIndexes();
		super.shutdown();
		// Only a validated session logs the disconnect. The logging values are set just for this
		// entry and cleared right after it.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, JSON.split("", -52 - 53), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}

	public boolean containsIndex(String key)
	{
		synchronized (indexes)
		{
			return indexes.containsKey(key);
		}
	}

	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String filePath, String indexParams, long startTimeCode, long endTimeCode)
	{
		IHTTPStreamerSmoothStreamerIndex index = null;

		IApplicationInstance appInstance = appContext.getAppInstance();
		
		synchronized(indexes)
		{
			index = indexes.get(indexParams);
	
			// A cached index that needs its media list reloaded is dropped only when the session
			// is an HTTP origin, so the block below rebuilds it. A null session never triggers the
			// reload.
			if (index != null && httpStreamerSession != null && httpStreamerSession.isHTTPOrigin() && index.isReloadMediaList())
			{
				index = null;
				indexes.remove(indexParams);
			}
			
			if (index == null)
			{
				boolean created = false;
				
				try
				{
					int contentType = appInstance.getMediaReaderContentType(filePath);
					
					// content type 2 is a playlist
					if (contentType == 2)
						index = new HTTPStreamerSmoothStreamerIndexPlaylist();
					else
						index = new HTTPStreamerSmoothStreamerIndexFile();
	
					// The order is init, then open, then indexFile. If any of the three throws,
					// the index is not cached.
					index.init(httpStreamerSession, appContext, filePath, indexParams, startTimeCode, endTimeCode);
					index.open();
					index.indexFile();
					// The index is stored only after all three steps have succeeded, so a failed
					// build leaves nothing in the map and the next call tries again.
					indexes.put(indexParams, index);
					
					created = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(JSON.split("", 29 + 23) + e.toString());
					e.printStackTrace();
				}
				
				// On failure, the partly built index is closed, any error from close is ignored,
				// and null is returned to the caller.
				if (!created)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e2)
					{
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
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", 13 * 37), "http (smooth)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	public void logLiveFragment(SmoothStreamerFragmentId groupId, PacketFragmentList list)
	{
	}

	public void logVODFragment(SmoothStreamerFragmentId groupId, PacketFragmentList list)
	{
	}

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast requires the session passed in to be of this class; any other session type
		// throws ClassCastException.
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer) httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer) httpSession);
	}

}
