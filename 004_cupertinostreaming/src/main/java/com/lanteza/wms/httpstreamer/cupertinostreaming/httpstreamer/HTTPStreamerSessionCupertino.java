/*
 * Keeps the media indexes of one HTTP streaming session, cached by stream name, play start and
 * play duration, and tracks the playback position from the chunks it serves. getIndex builds an
 * index on first request, taking it through create, init, open and indexFile steps with a listener
 * notification after each, and caches it only when every step succeeds. On shutdown, closeIndexes
 * closes every cached index and notifies listeners. Live and VOD chunk logging move the stream
 * position under the base class lock, and session create and destroy are forwarded to the
 * application's module functions.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Request threads share this map, and every access synchronizes on the map itself.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * Stays -1 until the first VOD chunk is logged; logVODChunk uses it to spot a jump between
	 * chunks.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		super();
		connectionHolder.setConnectionType(2);
		setSessionProtocol(IHTTPStreamerSession.SESSIONPROTOCOL_CUPERTINOSTREAMING);
		setSessionTimeout(20000);
	}

	private final void closeIndexes()
	{
		// Indexes are copied out and the map cleared under the lock, then closed outside it, so
		// slow closes do not block getIndex; a second call finds the map empty and closes nothing.
		List<IHTTPStreamerCupertinoIndex> indexList = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized(indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}

		for(IHTTPStreamerCupertinoIndex index : indexList)
		{
			index.close();
			// Listeners hear of the destruction only when the index's context is the Cupertino
			// streamer context.
			if (index.getApplicationContext() instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				((HTTPStreamerApplicationContextCupertinoStreamer)index.getApplicationContext()).notifyVODListenerOnDestroy(index);
		}
	}

	@Override
	public void shutdown()
	{
		closeIndexes();
		super.shutdown();

		// The disconnect line is logged only for validated sessions, with the logging values set
		// just for that line and cleared afterwards.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, "", "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}

	// a VOD or playlist (content type 2) request is served only when the application's stream file mapper finds its file
	// (the name may come with or without its file extension)
	public static boolean doesFileExist(IHTTPStreamerApplicationContext appCtx, String streamName, String streamExt, String resolvedName, IHTTPStreamerSession session)
	{
		try
		{
			IApplicationInstance appInstance = appCtx.getAppInstance();
			// A MediaStreamDisconnected is built only to hand the resolved name and extension to
			// the stream file mapper.
			MediaStreamDisconnected stream = new MediaStreamDisconnected();
			stream.init(appInstance.getStreams(), 0, new WMSProperties());
			stream.setName(resolvedName, null, streamExt, null, 0.0, -1.0, 1);
			File file = appInstance.getStreamFileMapper().streamToFileForRead(stream, resolvedName, null, null);
			// A null mapping, a missing file or a directory all give false; any exception is
			// logged as a warning and also gives false.
			return file != null && file.exists() && !file.isDirectory();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn("doesFileExist[" + streamName + "]: " + e.toString());
		}
		return false;
	}

	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession session, String streamName, String streamExt, String resolvedName, long playStart, long playDuration, TimedTextRequest timedText)
	{
		IHTTPStreamerCupertinoIndex index = null;
		// Stream "cam1" with start 5000 and duration 10000 gives the key "cam1/5000/10000"; the
		// same stream with another range gets its own index.
		String key = streamName + "/" + playStart + "/" + playDuration;

		// The whole lookup and build run under the map lock, so two requests for one key build a
		// single index, but a slow build also holds up other lookups and closeIndexes.
		synchronized(indexes)
		{
			index = indexes.get(key);
			if (index == null)
			{
				boolean bIndexCreated = false;
				try
				{
					// VOD action listeners hear of each step
					HTTPStreamerApplicationContextCupertinoStreamer notifyCtx = (appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer) ? (HTTPStreamerApplicationContextCupertinoStreamer)appCtx : null;
					String queryStr = session == null ? null : session.getQueryStr();
					// Content type 2 gets a playlist index; any other type gets a file index.
					if (appCtx.getAppInstance().getMediaReaderContentType(streamExt) == 2)
						index = new HTTPStreamerCupertinoIndexPlaylist();
					else
						index = new HTTPStreamerCupertinoIndexFile();
					// Each listener call comes only after its own step succeeds; an exception at
					// any step skips all later steps and notifications.
					if (notifyCtx != null)
						notifyCtx.notifyVODListenerOnCreate(index, appCtx, session, streamName, streamExt, queryStr);
					index.init(appCtx, session, streamName, streamExt, resolvedName, playStart, playDuration, timedText);
					if (notifyCtx != null)
						notifyCtx.notifyVODListenerOnInit(index, appCtx, session, streamName, streamExt, queryStr);
					index.open();
					if (notifyCtx != null)
						notifyCtx.notifyVODListenerOnOpen(index, appCtx, session, streamName, streamExt, queryStr);
					index.indexFile(session);
					if (notifyCtx != null)
						notifyCtx.notifyVODListenerOnIndex(index, appCtx, session, streamName, streamExt, queryStr);
					// The index is cached only once every step has succeeded.
					indexes.put(key, index);
					bIndexCreated = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn("getIndex: " + e.toString());
				}

				// On failure, the partly built index is closed, any error from that close is
				// ignored, and null is returned; nothing is cached, so the next request tries
				// again.
				if (!bIndexCreated)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e)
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
		WMSLoggerFactory.putGlobalLogValue("", "http (cupertino)");
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				// The position becomes the chunk's end, its start timecode plus its duration.
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}

	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				// When a chunk does not follow the last one logged, for example 9 after 4, the
				// position is first set to chunk 9's start and then to its end; for 5 after 4 only
				// the end is set. The first chunk never counts as a jump.
				if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1)
					setStreamPosition(chunk.getStartTimecode());
				lastChunkIndex = chunkIndex;
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}

	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast throws ClassCastException unless the notified session is an
		// HTTPStreamerSessionCupertino.
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpSession);
	}
}
