/*
 * Live variant of the index. init builds a disconnected stream named after the request. When the
 * reader content type for the extension is 2, it parses the media list and creates one item for
 * each qualifying rendition, keyed by bitrate. The name and bitrate queries iterate a snapshot of
 * the insertion-ordered list copied under the map's lock, and bitrateStrToStreamName maps a
 * bitrate string back to an adjusted name. The file-oriented methods do nothing here or return
 * null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex	extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the bitrate's decimal string. Two renditions with the same total bitrate leave only
	 * the later one in the map, but both stay in order.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Rendition order as parsed. The monitor of items guards both collections.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String filePath, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest captionRequest)
	{
		super.init(appContext, httpSession, filePath, streamExt, streamName, playStart, playDuration, captionRequest);

		MediaStreamMap streams =  appInstance.getStreams();
		// The stream is not connected to any source; it only carries the name, extension and
		// session for this request.
		stream = new MediaStreamDisconnected();
		stream.init(streams,0,new WMSProperties());
		stream.setName(streamName,null,streamExt, null, 0.0,-1.0,1);
		stream.setHTTPStreamerSession(httpSession);
		
		// content type 2: playlist
		if (appInstance.getMediaReaderContentType(streamExt) == 2)
		{
			indexPlaylist();
		}
	}

	/**
	 * If there is no media list, no first segment or no renditions, reloadMediaList is set to
	 * true, a warning is logged and the method returns with the items unchanged. Otherwise the
	 * flag is cleared and the renditions are added.
	 */
	public void indexPlaylist()
	{
		// Used only in log messages.
		String streamDetails = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.indexOf(69-52,"")+streamDetails+JSON.split("",47*63));
				return;
			}
			
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(JSON.split("",870/237)+streamDetails+Base64.indexOf(5 - -19,""));
				return;
			}
			
			List<MediaListRendition> renditions = mediaListSegment.getRenditions();
			int count = renditions.size();
			if (count <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(JSON.split("",39*15)+streamDetails+JSON.split("",-93+95));
				return;
			}
			
			// The flag is cleared before filtering, so it stays false even if no rendition passes
			// the filter below.
			reloadMediaList = false;
			
			for (MediaListRendition rendition : renditions)
			{
				// Only renditions of type 9 that are not audio-only become items; all others are
				// skipped.
				if (rendition.getType() == 9 && rendition.isWowzaAudioOnly() == false)
				{
					String name = rendition.getName();
					long bitrate = rendition.getBitrateTotal();
					HTTPStreamerSanJoseLiveIndexItem item = new HTTPStreamerSanJoseLiveIndexItem(this);
					item.setStreamName(name);
					item.setBitrate(bitrate);
					
					// The put and the add happen under one lock, so copyOrder and
					// bitrateStrToStreamName never see one without the other.
					synchronized(items)
					{
						items.put(bitrate+"", item);
						order.add(item);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Items added before the exception stay in place, and reloadMediaList keeps whatever
			// value it had reached.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.indexOf(85+77,"")+streamDetails+JSON.split("",45*49)+e.toString());
		}
	}


	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> rawNames = new ArrayList<String>();
		
		List<HTTPStreamerSanJoseLiveIndexItem> copyOrder = copyOrder();
		for (HTTPStreamerSanJoseLiveIndexItem item : copyOrder)
			rawNames.add(item.getStreamName());
		
		return rawNames;
	}
	
	@Override
	public List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		
		List<HTTPStreamerSanJoseLiveIndexItem> copyOrder = copyOrder();
		for (HTTPStreamerSanJoseLiveIndexItem item : copyOrder)
		{
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				names.add(streamName);
		}
		
		return names;
	}
	
	/**
	 * Copies under the lock so that callers iterate without holding it while indexPlaylist may
	 * still be adding items.
	 */
	private final List<HTTPStreamerSanJoseLiveIndexItem> copyOrder()
	{
		List<HTTPStreamerSanJoseLiveIndexItem> copyOrder = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
		
		synchronized(items)
		{
			copyOrder.addAll(order);
		}
		
		return copyOrder;
	}
	
	@Override
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		
		List<HTTPStreamerSanJoseLiveIndexItem> copyOrder = copyOrder();
		for (HTTPStreamerSanJoseLiveIndexItem item : copyOrder)
			bitrates.add(new Long(item.getBitrate()));
			
		return bitrates;
	}
	
	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		
	}
	
	
	@Override
	public void close()
	{
		
	}

	@Override
	public void open()
	{
		
	}

	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int index, long itemIndex)
	{
		return null;
	}
	
	@Override
	public String getPlaylistStr()
	{
		return null;
	}


	@Override
	public byte[] getABSTData(String cacheKey)
	{
		return null;
	}

	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseLiveIndexItem item = null;
		
		synchronized(items)
		{
			item = items.get(bitrateStr);
		}
		
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
			
		return streamName;
	}
}
