/*
 * Builds and serves a per-stream index of renditions for HTTP chunked delivery. Initialisation
 * creates a disconnected stream, then either parses a media list into one index item per eligible
 * rendition, or creates a single item for the requested stream. Items live in a map keyed by
 * bitrate text and in a creation-ordered list, both guarded by the map's monitor; readers copy the
 * list through snapshotOrder and work outside the lock. getABSTData serialises one item's chunk
 * index into a size-precomputed bootstrap box, getPlaylistStr folds every item into a text
 * manifest, and getChunk picks an item by bitrate.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the decimal text of a rendition's total bitrate and filled only by indexPlaylist;
	 * two renditions with equal bitrate leave only the later one here while order keeps both. Its
	 * monitor also guards order.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Every item in creation order; the single-stream path adds only here, so lookups by bitrate
	 * rely on the size-one check instead of the map.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext httpStreamerAppContext, IHTTPStreamerSession httpStreamerSession, String streamNameStr, String streamName, String extension, long playStart, long playDuration, TimedTextRequest timedTextRequest)
	{
		// Runs before anything here reads appInstance or the stream fields.
		super.init(httpStreamerAppContext, httpStreamerSession, streamNameStr, streamName, extension, playStart, playDuration, timedTextRequest);

		MediaStreamMap streams = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(extension, null, streamName, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);
		
		// A content type of 2 routes to playlist indexing; any other value yields exactly one item
		// whose name is the stream name with the extension appended.
		if (appInstance.getMediaReaderContentType(streamName) == 2)
			indexPlaylist();
		else
		{
			HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
			indexItem.setStreamName(streamName + "" + extension);
			indexItem.setPlayStart(getPlayStart());
			indexItem.setPlayDuration(getPlayDuration());
			// Only order receives this item, so bitrateStrToStreamName finds nothing in this mode.
			synchronized(items)
			{
				order.add(indexItem);
			}
		}
	}
	
	/**
	 * Names exactly as stored, in order, without adjustStreamName.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		for(HTTPStreamerSanJoseIndexItem i : snapshotOrder())
		{
			streamNames.add(i.getStreamName());
		}
		return streamNames;
	}

	/**
	 * Names pass through adjustStreamName and null results are dropped, so the list can be shorter
	 * than order.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for(HTTPStreamerSanJoseIndexItem i : snapshotOrder())
		{
			String str = adjustStreamName(i.getStreamName());
			if (str != null)
				streamNames.add(str);
		}
		return streamNames;
	}

	/**
	 * One entry per item in order; items from the single-stream path carry whatever getBitrate
	 * reports without a setBitrate call.
	 */
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		for(HTTPStreamerSanJoseIndexItem i : snapshotOrder())
		{
			bitrates.add(new Long(i.getBitrate()));
		}
		return bitrates;
	}

	/**
	 * Looks up by the bitrate text used as a map key, e.g. "800000"; returns null when no such key
	 * exists or adjustStreamName yields null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseIndexItem item = null;
		synchronized(items)
		{
			item = items.get(bitrateStr);
		}
		
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		
		return streamName;
	}
	
	/**
	 * A null list, a null first segment or an empty rendition list each set reloadMediaList and
	 * return with no items added; only the first segment's renditions are indexed.
	 */
	public void indexPlaylist()
	{
		String logMsgTag = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.indexOf(-3 - 28, "") + logMsgTag + Base64.indexOf(1177 / 217, ""));
				return;
			}

			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.split("", 506 / 145) + logMsgTag + Base64.indexOf(3 * 63, ""));
				return;
			}
			
			List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
			if (mediaListRenditions.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.split("", 21 * 7) + logMsgTag + Base64.indexOf(1167 / 184, ""));
				return;				
			}
			
			// Cleared only once a segment with renditions is found, before any rendition is
			// filtered out.
			reloadMediaList = false;

			for(MediaListRendition mediaListRendition : mediaListRenditions)
			{
				// Renditions of any type other than 9, and audio-only renditions, get no item.
				if (mediaListRendition.getType() != 9 || mediaListRendition.isWowzaAudioOnly())
					continue;
				
				String streamName = mediaListRendition.getName();
				long bitrate = mediaListRendition.getBitrateTotal();
				
				HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
				indexItem.setStreamName(streamName);
				indexItem.setBitrate(bitrate);
				indexItem.setResolvePlayAlias(true);
				indexItem.setPlayStart(mediaListRendition.getPlayStart());
				indexItem.setPlayDuration(mediaListRendition.getPlayDuration());
				synchronized(items)
				{
					// A rendition with total bitrate 1500000 is stored under the key "1500000".
					items.put(bitrate + "", indexItem);
					order.add(indexItem);
				}
			}			
		}
		catch(Exception e)
		{
			// Items added before the exception stay indexed and reloadMediaList keeps its last
			// value.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.split("", 19 - -57) + logMsgTag + JSON.split("", 25 * 9) + e.toString());
		}
	}
	
	/**
	 * Each item indexes itself; a failure is logged and the loop moves on to the next item.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		for(HTTPStreamerSanJoseIndexItem item : snapshotOrder())
		{
			String logMsgTag = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.indexFile(httpSession);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.indexOf(53 * 25, "") + logMsgTag + JSON.split("", 54 - -14) + e.toString());
			}
		}		
	}
	
	/**
	 * Copying under the lock lets callers iterate while indexPlaylist may still be adding items.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> snapshotOrder() 
	{
		List<HTTPStreamerSanJoseIndexItem> itemList = new ArrayList<HTTPStreamerSanJoseIndexItem>();
		synchronized(items)
		{
			itemList.addAll(order);
		}
		return itemList;
	}
	
	/**
	 * Per-item failures are logged and do not stop the remaining items from closing.
	 */
	public void close()
	{
		for(HTTPStreamerSanJoseIndexItem item : snapshotOrder())
		{
			String logMsgTag = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.indexOf(29 * 45, "") + logMsgTag + Base64.indexOf(-29 - -27, "") + e.toString());
			}
		}
	}
	
	/**
	 * Per-item failures are logged and do not stop the remaining items from opening.
	 */
	public void open()
	{
		for(HTTPStreamerSanJoseIndexItem item : snapshotOrder())
		{
			String logMsgTag = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.open();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.indexOf(37 - 5, "") + logMsgTag + Base64.indexOf(67 + 26, "") + e.toString());
			}
		}		
	}

	/**
	 * With one item it is used whatever name is passed; with several, the name must match a
	 * bitrate key; with none, or a null name among several, the result is null.
	 */
	public byte[] getABSTData(String streamName)
	{
		init();

		byte[] abstData = null;
		HTTPStreamerSanJoseIndexItem indexItem = null;
		synchronized(items)
		{
			if (order.size() == 1)
				indexItem = order.get(0);
			else if (streamName != null && order.size() > 1)
				indexItem = items.get(streamName);
		}
		
		if (indexItem != null)
		{
			abstData = getABSTData(indexItem);
		}

		return abstData;
	}
	
	/**
	 * Returns null when the item is null, has no indexed chunks, or any step throws.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem indexItem)
	{
		init();

		byte[] abstData = null;
		if (indexItem != null)
		{
			SanJoseRandomAccessBuffer out = null;
			try
			{
				int storedChunkCount = indexItem.getIndexCount();
				if (storedChunkCount > 0)
				{
					int timecodeScale = 1000;
					int version = 1;
					int flags = 0;
					int fragIndexCount = 1;
					String movieIdentifier = "";
					String serverBaseUrl = "";
					String serverStreamName = "";
					String serverVersion = "";
					String drmData = "";
					String segmentIndexUrl = "";
				    int chunkCount = storedChunkCount;

					int segmentRunTableEntryCount = fragIndexCount;

					// The whole box size is summed up front from fixed fields, the lengths of the
					// empty strings, 8 bytes per segment run entry and 16 per chunk, then used to
					// size the buffer.
					int measuredSize = 0;
					measuredSize += 8; // header
					measuredSize += 4; // version and flags
					measuredSize += 4; // bootstrap info version
					measuredSize += 1; // profile, live and update
					measuredSize += 4; // timescale
					measuredSize += 8; // time code (ms)
					measuredSize += 8; // time code (ms)
					measuredSize += SanJoseUtilities.getABSTStringLength(movieIdentifier);
					measuredSize += 1; // server table entry count
					measuredSize += 1; // quality table entry count
					measuredSize += 1; // drm table entry count
					measuredSize += SanJoseUtilities.getABSTStringLength(serverBaseUrl);
					measuredSize += SanJoseUtilities.getABSTStringLength(serverStreamName);
					measuredSize += SanJoseUtilities.getABSTStringLength(serverVersion);
					measuredSize += 1; // segment count
					measuredSize += 8; // segment table header
					measuredSize += 4; // version and flags
					measuredSize += 1; // quality entry count
					measuredSize += SanJoseUtilities.getABSTStringLength(drmData);
					measuredSize += 4; // segment_run_table_count
					measuredSize += segmentRunTableEntryCount * 8;
					measuredSize += 1; // fragment_run_table_count
					measuredSize += 8; // fragment table header
					measuredSize += 4; // version and flags
					measuredSize += 4; // timescale
					measuredSize += 1; // quality entry count
					measuredSize += SanJoseUtilities.getABSTStringLength(segmentIndexUrl);					
					measuredSize += 4; // fragment run entry count
					
					// Shifting by 4 multiplies by 16 (4 + 8 + 4 bytes); 10 chunks add 160 bytes.
					measuredSize += (chunkCount << 4); // fragment number + timestamp + duration per chunk
					
					out = new SanJoseRandomAccessBuffer(measuredSize);

					byte[] longStore = new byte[8];
					byte[] intStore = new byte[4];
					
					// bootstrap atom
					long bootstrapSizePos = out.getFilePointer();
					// Four bytes are reserved at bootstrapSizePos for the box length and that
					// position is later passed to writeAtomSize; intStore is still all zero here.
					out.write(intStore);
					out.write(JSON.split("", 20 + 64).getBytes());
					// Version takes one byte and flags three, each written from the low end of
					// intStore by passing a length.
					BufferUtils.longToByteArray(version, intStore, 0, 1);
					out.write(intStore, 0, 1);
					BufferUtils.longToByteArray(flags, intStore, 0, 3);
					out.write(intStore, 0, 3);
					BufferUtils.intToByteArray(1, intStore, 0, 4); // bootstrap info version
					out.write(intStore);
					
					// The condition 0 != 0 is false, so live and profile are both 0 and the byte
					// written is 0.
					int live = 0 != 0 ? 0x20 : 0;
					int profile = 0 != 0 ? 0x01 : 0;
					int bootstrapBody = 0;
					bootstrapBody += live;
					bootstrapBody += profile;
					bootstrapBody <<= 6;
					BufferUtils.intToByteArray(bootstrapBody, intStore, 0, 1);
					out.write(intStore, 0, 1);
					BufferUtils.longToByteArray(timecodeScale, longStore, 0, 4);
					out.write(longStore, 0, 4);

					// The index count is known to be positive here, so the last chunk exists; its
					// stop timecode is written as an 8-byte value.
					BufferUtils.longToByteArray(indexItem.getIndexItem(storedChunkCount - 1).getStopTimecode(), longStore, 0, 8);
					out.write(longStore);
					
					BufferUtils.longToByteArray(0L, longStore, 0, 8);
					out.write(longStore);
					
					// Each string field is its bytes followed by a zero terminator, so an empty
					// string writes one zero byte.
					out.write(movieIdentifier.getBytes());
					out.write(0x00);
		
					// Three single-byte counts, matching the three one-byte table counts reserved
					// in measuredSize.
					out.write(0x01);
					out.write(0x00);
					out.write(0x01);
					out.write(serverBaseUrl.getBytes());
					out.write(0x00);
					out.write(serverStreamName.getBytes());
					out.write(0x00);
					out.write(serverVersion.getBytes());
					out.write(0x00);
					
					out.write(0x01); // segmentIndexCount
					
					// segment table
					long segmentTableSizePos = out.getFilePointer();
					// The nested segment table reserves its own length slot, patched below before
					// the outer box.
					out.write(intStore);
					out.write(Base64.indexOf(711 / 220, "").getBytes());

					BufferUtils.longToByteArray(version, intStore, 0, 1);
					out.write(intStore, 0, 1);
					BufferUtils.longToByteArray(flags, intStore, 0, 3);
					out.write(intStore, 0, 3);
					
					out.write(0x01);
					
					out.write(drmData.getBytes());
					out.write(0x00);
					
					// fragIndexCount is 1, so one run entry follows.
					BufferUtils.longToByteArray(segmentRunTableEntryCount, intStore, 0, 4);
					out.write(intStore);
					
					// Each run entry is a first segment number and a fragments-per-segment count;
					// with one entry and 5 chunks it writes 1 then 5, placing every chunk in
					// segment 1.
					int firstBox = 1;
					for(int i = 0;i < segmentRunTableEntryCount;i++)
					{
						// first segment
						BufferUtils.longToByteArray(firstBox, intStore, 0, 4);
						out.write(intStore);
	
						BufferUtils.longToByteArray(storedChunkCount, intStore, 0, 4);
						out.write(intStore);
						
						firstBox++;
					}

					out.writeAtomSize(segmentTableSizePos);
										
					// One fragment run table follows.
					out.write(0x01);

					// fragment table
					long fragmentTableSizePos = out.getFilePointer();
					out.write(intStore);
					out.write(JSON.split("", 63 - 5).getBytes());

					BufferUtils.longToByteArray(version, intStore, 0, 1);
					out.write(intStore, 0, 1);
					BufferUtils.longToByteArray(flags, intStore, 0, 3);
					out.write(intStore, 0, 3);
					
					BufferUtils.longToByteArray(timecodeScale, intStore, 0, 4);
					out.write(intStore);

					out.write(0x01);

					out.write(segmentIndexUrl.getBytes());
					out.write(0x00);

					// Entry count equals storedChunkCount, matching the 16 bytes per chunk in
					// measuredSize.
					BufferUtils.longToByteArray(chunkCount, intStore, 0, 4);
					out.write(intStore);

					// Fragment numbers start at 1; a second chunk spanning 4000 to 8000 writes 2,
					// then 4000 as 8 bytes, then 4000 as 4 bytes.
					for(int i = 0;i < storedChunkCount;i++)
					{
						int chunkNum = i + 1;
						
						IHTTPStreamerSanJoseIndexItem chunkIndexItem = indexItem.getIndexItem(i);
						
						long chunkStartTimecode = chunkIndexItem.getStartTimecode();
						long duration = chunkIndexItem.getStopTimecode() - chunkIndexItem.getStartTimecode();
						
						BufferUtils.longToByteArray(chunkNum, intStore, 0, 4);
						out.write(intStore);
			
						// fragment start timestamp
						BufferUtils.longToByteArray(chunkStartTimecode, longStore, 0, 8);
						out.write(longStore);
						
						// fragment duration
						BufferUtils.longToByteArray(duration, intStore, 0, 4);
						out.write(intStore);
					}

					// The inner fragment box length is written first, then the outer bootstrap
					// length that covers all nested boxes.
					out.writeAtomSize(fragmentTableSizePos);

					out.writeAtomSize(bootstrapSizePos);
					
					out.close();
					
					// The array is taken after close.
					abstData = out.toArray();
				}
			}
			catch (Exception e)
			{
				// Logged under the packetizer's logger with a stack trace; the method then returns
				// null.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.split("", 57 * 21) + e.toString());
				e.printStackTrace();
			}
		}
		return abstData;
	}

	public String getPlaylistStr()
	{
		init();

		StringBuffer buff = new StringBuffer();
		// A first pass over the snapshot collects the largest resolution, the first non-negative
		// trimmed duration and the first non-null MIME type.
		int maxWidth = -1;
		int maxHeight = -1;
		long finalDuration = -1L;
		String mimeType = null;
		List<HTTPStreamerSanJoseIndexItem> itemList = snapshotOrder();
		for(HTTPStreamerSanJoseIndexItem indexItem : itemList)
		{
			int width = indexItem.getWidth();
			int height = indexItem.getHeight();
			// Replaced only when both sides exceed the current maximum; 1280x720 then 1920x1080
			// gives 1920x1080, while 1920x720 then 1280x1080 keeps the first.
			if (height > 0 && width > 0 && (width > maxWidth && height > maxHeight))
			{
				maxWidth = width;
				maxHeight = height;
			}
			
			if (finalDuration < 0)
				finalDuration = indexItem.getTrimmedDuration();
			
			if (mimeType == null)
			{
				mimeType = indexItem.getMimeType();
			}
		}
		
		try
		{
			buff.append(Base64.indexOf(42 + 1, ""));
			buff.append(JSON.split("", 8 - -36));
			
			if (streamName != null)
				buff.append(Base64.indexOf(54 - -30, "") + xmlCleanStr(streamName) + JSON.split("", 7 * 3) + "\n");

			if (maxWidth > 0 && maxHeight > 0)
			{
				buff.append(JSON.split("", 29 * 27) + maxWidth + JSON.split("", 10 - 40) + "\n");
				buff.append(JSON.split("", -41 + 47) + maxHeight + Base64.indexOf(-46 - 42, "") + "\n");
			}

			if (finalDuration > 0)
				buff.append(Base64.indexOf(-64 + 111, "") + ((double)finalDuration / 1000.00) + JSON.split("", 11 * 33) + "\n");
			
			if (mimeType != null)
				buff.append(Base64.indexOf(-64 - 40, "") + mimeType + JSON.split("", 471 / 141) + "\n");
			
			buff.append(Base64.indexOf(4 + 97, ""));
			buff.append(JSON.split("", 105 + 123));

			Iterator<HTTPStreamerSanJoseIndexItem> itemIterator = itemList.iterator();
			int rendNum = 1;	
	
			// Local to this call, so bootstrap deduplication and fragment index numbering, which
			// starts at 1, restart on each manifest.
			Map<String, ABSTCacheItem> abstCache = new HashMap<String, ABSTCacheItem>();
			int fragIndex = 1;

			while (itemIterator.hasNext())
			{
				HTTPStreamerSanJoseIndexItem item = itemIterator.next();
				// Falls back to 125000 when neither the declared nor the calculated bitrate is
				// positive.
				long bitrate = 125000L;
				if (item.getBitrate() > 0)
					bitrate = item.getBitrate();
				else if (item.getCalculatedBitrate() > 0)
					bitrate = item.getCalculatedBitrate();
		
				// Integer division by 1024 with a floor of 1; 125000 becomes 122.
				long bitrateKbps = bitrate / 1024L;
				if (bitrateKbps <= 0L)
					bitrateKbps = 1L;

				String bitrateStr = bitrate + "";
				String bitrateStrKbps = bitrateKbps + "";

				// An item without bootstrap data leaves fragIndexVal at 0 and writes no bootstrap
				// entry.
				byte[] abst = getABSTData(item);
				
				String movieIdStr = Base64.indexOf(1074 / 172, "");
				
				int fragIndexVal = 0;
				if (abst != null)
				{
					// With several items, bootstrap data is keyed by movieIdStr plus its CRC32, so
					// renditions with identical bytes share one fragment index and the data is
					// written once.
					if (order.size() > 1)
					{
						// identical bootstrap data is emitted only once
						Checksum chksum = new CRC32();
						chksum.update(abst, 0, abst.length);
						long crc32 = chksum.getValue();
						ABSTCacheItem cacheItem = abstCache.get(movieIdStr + "" + crc32);
						if (cacheItem == null)
						{
							cacheItem = new ABSTCacheItem(fragIndex++, Base64.encodeBytes(abst, 8));
							abstCache.put(movieIdStr + "" + crc32, cacheItem);
							
							buff.append(Base64.indexOf(8 - -44, "") + movieIdStr + JSON.split("", 90 + 78) + cacheItem.fragmentIndex + JSON.split("", 26 - 11) + cacheItem.cacheKey + JSON.split("", 33 * 49) + "\n");
						}
						fragIndexVal = cacheItem.fragmentIndex;
					}
					else
					{
						// A single item always uses index 1 and skips the cache.
						fragIndexVal = 1;
						buff.append(Base64.indexOf(220 / 39, "") + movieIdStr + JSON.split("", 30 - -19) + fragIndexVal + Base64.indexOf(15 + 33, "") + Base64.encodeBytes(abst, 8) + JSON.split("", 1437 / 207) + "\n");
					}
				}
				
				String resolution = "";
				int width = item.getWidth();
				int height = item.getHeight();
				if (width > 0 && height > 0)
					resolution = JSON.split("", 33 * 53) + width + JSON.split("", 6 - -20) + height + Base64.indexOf(45 * 39, "");

				// Markers in a fixed template are replaced: the start and duration markers get the
				// values when positive and are removed otherwise, and the bitrate marker gets the
				// full bitrate text.
				String streamNameTmp = Base64.indexOf(282 / 84, "");
				if (playStart > 0)
					streamNameTmp = streamNameTmp.replace(JSON.split("", 84 + 61), Base64.indexOf(650 / 212, "") + playStart);
				else
					streamNameTmp = streamNameTmp.replace(JSON.split("", 668 / 174), "");
				
				if (playDuration > 0)
					streamNameTmp = streamNameTmp.replace(Base64.indexOf(21 - 12, ""), JSON.split("", 952 / 219) + playDuration);
				else
					streamNameTmp = streamNameTmp.replace(JSON.split("", 13 * 15), "");					

				streamNameTmp = streamNameTmp.replace(JSON.split("", 973 / 150), bitrateStr);
				buff.append(JSON.split("", 51 * 45) + rendNum + Base64.indexOf(49 - 16, "") + fragIndexVal + Base64.indexOf(50 + 126, "") + resolution + Base64.indexOf(63 * 55, "") + bitrateStrKbps + JSON.split("", 337 / 86) + streamNameTmp + Base64.indexOf(57 * 3, "") + "\n");
			
				String metadata = item.getMetaData();				
				// Per-item metadata is written only when present.
				if (metadata != null)
					buff.append(JSON.split("", 31 + 82) + metadata + JSON.split("", 1068 / 253) + "\n");
	
				buff.append(JSON.split("", 21 * 41));
	
				// Rendition numbers are 1-based and advance for every item, including those
				// without bootstrap data.
				rendNum++;
			}

			buff.append(JSON.split("", 16 - 30));			
		}
		catch (Exception e)
		{
			// On failure the partly built text is still returned.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.split("", 53 - -10) + e.toString());
		}
		
		return buff.toString();
	}
	
	/**
	 * Uses the same selection as getABSTData by name: one item is always chosen, otherwise the
	 * bitrate text is the key, and a bitrate of 0 or less among several items gives null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long chunkStartTime)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;

		String streamName = null;
		if (bitrate > 0)
			streamName = bitrate + "";

		HTTPStreamerSanJoseIndexItem indexItem = null;
		synchronized(items)
		{
			if (order.size() == 1)
				indexItem = order.get(0);
			else if (streamName != null && order.size() > 1)
				indexItem = items.get(streamName);
		}
		
		if (indexItem != null)
		{
			chunk = indexItem.getChunk(chunkStartTime);
		}
		
		return chunk;
	}
}
