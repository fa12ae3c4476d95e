/*
 * Describes one rendition: its dimensions, bitrate, AVC level and profile, MIME type and duration,
 * plus an ordered list of index entries. It also owns a media reader for that rendition. open()
 * resolves the stream name, gets a reader for the decoded extension from MediaReaderFactory, and
 * keeps it only if it implements IMediaReaderSanJose. indexFile passes this item to that reader,
 * and getChunk has the reader fill a chunk for a 1-based entry number. mediaReaderLock guards the
 * reader field across open, close, indexFile and getChunk.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType = Base64.indexOf(110+15,"");
	
	/**
	 * Index entries in insertion order; the position returned by addIndexItem is the list index.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	/**
	 * Set only at the end of a successful open() and set to null by close(); every read and write
	 * holds mediaReaderLock.
	 */
	protected IMediaReaderSanJose mediaReader = null;
	protected Object mediaReaderLock = new Object();
	protected HTTPStreamerSanJoseIndex index = null;
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;

    protected TimedTextRequest timedTextRequest = new TimedTextRequest();

	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;	
	}
	
	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}
	
	/**
	 * Returns the zero-based position of the new entry: the first add returns 0 and the third
	 * returns 2.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}
	
	/**
	 * An index at or past the end returns null. A negative index is not checked and makes List.get
	 * throw.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);
		return null;
	}

	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String name)
	{
		this.streamName = name;
	}
	
	public long getBitrate()
	{
		return bitrate;
	}
	
	public void setBitrate(long n)
	{
		this.bitrate = n;
	}

	/**
	 * With entries present, the result is the last entry's stop timecode minus the first entry's
	 * start timecode. For example, a first start of 2000 and a last stop of 62000 give 60000. With
	 * no entries, the stored duration is returned, which is -1 unless it was set.
	 */
	public long getTrimmedDuration()
	{
		if (items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem startItem = items.get(0);
			IHTTPStreamerSanJoseIndexItem endItem = items.get(items.size()-1);
			return endItem.getStopTimecode() - startItem.getStartTimecode();
		}
		
		return duration;
	}
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	/**
	 * Does nothing until open() has stored a reader. Holding the lock makes close and getChunk
	 * wait while indexing runs.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
	}

	/**
	 * If the reader's close throws, the field is not cleared. The exception is logged and not
	 * rethrown.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.close();
				
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.split("",711/127)+e.toString());
		}
	}

	/**
	 * Any current reader is closed first. The new reader is created and opened outside the lock,
	 * so a getChunk call in between sees no reader and returns null. Any failure is logged and
	 * leaves no reader stored.
	 */
	public void open()
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				close();
			
			mediaReader = null;
		}

		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String extTypes = JSON.split("",27*5);

			String streamName = this.streamName;
			if (resolvePlayAlias)
			{
				streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
			}

			if (streamName != null)
			{
				String[] streamExtArr = ModuleUtils.decodeStreamExtension(streamName, extTypes);
				streamName = streamExtArr[0];
				String streamExtAdjusted = streamExtArr[1];

				boolean hasName6 = streamName.indexOf(JSON.split("", 58 - 7)) >= 0;
				int queryPos = streamName.indexOf("");
				String streamFileName = "";
				if (!hasName6 && queryPos >= 0)
				{
					streamFileName = streamName.substring(queryPos+1);
					streamName = streamName.substring(0, queryPos);
				}

				// The reader is chosen by the decoded extension with a fixed suffix appended.
				String mediaReaderExt = streamExtAdjusted + JSON.split("",865/130);

				// The factory picks from the virtual host's reader list; a null result leaves no
				// reader and logs nothing.
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), mediaReaderExt);

				if (mediaReader != null)
				{
					String storagePath = appInstance.getStreamStoragePath();
					// init must come before open, and both use the same storage path and stream
					// name.
					mediaReader.init(appInstance, index.getStream(), mediaReaderExt, storagePath, streamName);
					mediaReader.open(storagePath, streamName);
					
					// A reader without the IMediaReaderSanJose methods is closed and logged, and
					// it is never stored.
					if (mediaReader instanceof IMediaReaderSanJose)
					{
						synchronized(mediaReaderLock)
						{
							this.mediaReader = (IMediaReaderSanJose)mediaReader;
						}
					}
					else
					{
						mediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.indexOf(-17 - -18,"")+index.getStreamExt()+""+this.streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.split("",118-80)+e.toString());
		}
	}
	
	/**
	 * itemIndex is 1-based: 1 reads entry 0. Index 0 gives -1, which makes List.get throw; the
	 * exception is logged and null is returned. The result is also null past the last entry or
	 * when no reader is open.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long itemIndex)
	{
		LiveStreamPacketizerSanJoseChunk streamingFileChunk = null;

		try
		{
			// The cast to int happens before the subtraction.
			int fileIndex = (int)itemIndex-1;
			if (fileIndex < items.size())
			{
				IHTTPStreamerSanJoseIndexItem browserItem = items.get(fileIndex);
				streamingFileChunk = new LiveStreamPacketizerSanJoseChunk(fileIndex);
				
				// Filling under the lock stops close() from releasing the reader partway through.
				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
					{
						mediaReader.fillChunk(this,browserItem,streamingFileChunk);
					}
					else
						streamingFileChunk = null;
				}
				
				if (streamingFileChunk != null)
				{
					// The MDAT header is added after filling and outside the lock, and only when a
					// reader was present.
					streamingFileChunk.addMDATHeader();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.indexOf(41*41,"")+e.toString());
		}

		return streamingFileChunk;
	}
	
	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}	

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	public TimedTextRequest getCaptionRequest() {
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest captionRequest) {
		this.timedTextRequest = captionRequest;
	}
}
