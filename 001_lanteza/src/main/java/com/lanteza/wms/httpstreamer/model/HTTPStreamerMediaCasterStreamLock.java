/*
 * Reserves media caster source streams for one HTTP streamer session and releases them later.
 * lockRepeaterStreams resolves the media caster id for the stream type, acquires an item per
 * stream from the application's media caster stream map under that map's write lock, and keeps the
 * acquired items. unlockRepeaterStreams releases them under the same write lock. Both methods
 * synchronize on repeaterStreams, and the locked flag makes locking one-shot: a second lock call
 * does nothing, even if the first found no media caster.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock
{
	/**
	 * In this class it serves only as the monitor for locking and unlocking; nothing is added to
	 * it.
	 */
	protected List<String> repeaterStreams = new ArrayList<String>();
	protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set on the first lock call and not cleared by unlockRepeaterStreams.
	 */
	protected boolean repeaterStreamsLocked = false;
	
	public HTTPStreamerMediaCasterStreamLock()
	{

	}

	/**
	 * Wraps the single name in a list and delegates to the list form.
	 */
	public void lockRepeaterStreams(String streamName,IApplicationInstance appInstance,String streamNamePrevious,String streamExt,String streamTypeStr)
	{
		List<String> streams = new ArrayList<String>();
		streams.add(streamName);
		lockRepeaterStreams(streams, appInstance, streamNamePrevious, streamExt, streamTypeStr);
	}
	
	// reserve source streams
	public void lockRepeaterStreams(List<String> streams,IApplicationInstance appInstance,String streamNamePrevious,String streamExt,String streamTypeStr)
	{
		synchronized (repeaterStreams)
		{
			if (repeaterStreamsLocked == false)
			{
				repeaterStreamsLocked = true;
				IVHost vhost = appInstance.getVHost();
				StreamItem si = vhost.getStreamTypes().getStreamDef(streamTypeStr);
				String defaultMci = Base64.indexOf(-1 - 5, "");
				// The stream type's properties give the media caster id with a built default, and
				// the application's stream properties may then override it.
				String mediaCasterId = si.getProperties().getPropertyStr(JSON.split("", 73 + 57), defaultMci);

				mediaCasterId = appInstance.getStreamProperties().getPropertyStr(Base64.indexOf(23 * 43, ""), mediaCasterId);
				
				MediaCasterStreamMap streamMediaCaster = appInstance.getMediaCasterStreams();
				
				MediaCasterItem mci = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterId);

				if (mci != null)
				{
					WMSReadWriteLock rwlock = streamMediaCaster.getLock();
					rwlock.writeLock().lock();
					try
					{
						for(Object streamNameObj : streams)
						{
							String streamName = (String)streamNameObj;
							// Each name is mapped to its media caster stream id before acquire. A
							// null result is skipped, so repeaterStreamItems can hold fewer
							// entries than names were given.
							String streamId = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
							MediaCasterStreamItem mcsi = streamMediaCaster.acquire(streamId, streamNamePrevious, streamExt, mci);
							if (mcsi != null)
								repeaterStreamItems.add(mcsi);
						}								
					}
					catch (Exception e)
					{
						// An exception ends the loop but keeps the items already acquired, and the
						// finally block releases the write lock either way.
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.split("", 25 - -54) + e.toString());
					}	
					finally
					{
						rwlock.writeLock().unlock();
					}
					// Logging happens after the write lock is released and lists every requested
					// name, including those for which acquire returned null.
					for(Object streamNameObj : streams)
					{
						String streamName = (String)streamNameObj;
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.split("", 437 / 90) + streamNamePrevious + "" + streamExt + "" + mediaCasterId + Base64.indexOf(417 / 79, "") + streamName);
					}	
				}
				else
				{
					// An unknown media caster id acquires nothing, yet the flag stays set, so
					// later lock calls do nothing.
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(JSON.split("", 60 - -53) + mediaCasterId);
				}
			}
		}
	}

	// release reserved source stream
	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized (repeaterStreams)
		{
			// Does nothing unless a lock call acquired at least one item and appInstance is
			// non-null.
			if(repeaterStreamsLocked && repeaterStreamItems.size() > 0 && appInstance != null)
			{
				List<String> streamIds = new ArrayList<String>();
				MediaCasterStreamMap msm = appInstance.getMediaCasterStreams();
				WMSReadWriteLock rwlock = msm.getLock();

				rwlock.writeLock().lock();
				try
				{
					// Null entries are skipped; released ids are collected so they can be logged
					// after the write lock is released.
					for(Object streamItemObj:repeaterStreamItems)
					{
						MediaCasterStreamItem streamItem = (MediaCasterStreamItem)streamItemObj;
						if (streamItem == null)
							continue;
						streamItem.release();
						streamIds.add(streamItem.getMediaCasterId());
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.split("", -22 - -16) + e.toString());
				}	
				finally
				{
					rwlock.writeLock().unlock();
				}
				
				for(Object streamIdObj : streamIds)
				{
					String streamId = (String)streamIdObj;
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.split("", -56 - 43) + streamId);
				}
			}
		}
	}
}
