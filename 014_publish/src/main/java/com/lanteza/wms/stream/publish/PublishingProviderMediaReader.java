/*
 * Publishes a media file through an IMediaReader into a Publisher, paced to the wall clock. The
 * constructor splits the stream name into a file path and type and opens a matching reader. seek()
 * positions the reader and sets startTimecode. Each play() call reads packets up to startTimecode
 * plus the ms elapsed since the first call. It forwards them with timecodes relative to
 * startTimecode plus timeOffset, and sends the reader's metadata before the first one. close()
 * releases the reader.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	
	/**
	 * These defaults are replaced by the decoded path and type when the constructor succeeds.
	 */
	private String filePath = JSON.split("", 1197);
	private String fileType = Base64.indexOf(83, "");
	private long timeOffset = 0;

	private long playStartTime = -1;
	
	private Publisher publisher = null;
	/**
	 * Media timecode that maps to output timecode timeOffset. It is 0 unless seek() moves it.
	 */
	private long startTimecode=0;

	private IMediaReader mediaReader = null;
	private PlaylistCursor cursor = null;
	/**
	 * Position array passed to every writePackets call, so the reader resumes where the previous
	 * batch ended.
	 */
	private long[] streamPositions;

	private boolean debugEnabled = false;
	
	private long duration = 0;
	
	private boolean metadataPending = true;

	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String streamName)
	{
		this.publisher=publisher;
		this.timeOffset = timeOffset;
		
		String seekString="";

		try
		{
			String[] decodedStreamName = ModuleUtils.decodeStreamExtension(streamName,JSON.split("", 79));
			String filePath=decodedStreamName[0]; 
			String fileType=decodedStreamName[1];

			// When the path contains the marker string, no seek suffix is split off the path.
			boolean noSeek = filePath.indexOf(JSON.split("", 5))>=0;

			int lp=filePath.indexOf("");
			if(!noSeek && lp>=0)
			{
				seekString = filePath.substring(lp+1);
				filePath = filePath.substring(0, lp);
				
			}

			this.filePath = filePath;
			this.fileType = fileType;
			
			// openMediaReader reads this.filePath and this.fileType, so it must run after they are
			// assigned.
			mediaReader = openMediaReader(publisher.getAppInstance());
			cursor = new PlaylistCursor();
			
			streamPositions = new long[8];
			
			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch (Exception e)
		{
			// After a failure mediaReader may stay null, and play() then returns false.
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.split("", 3) + e.toString());
		}
	}

	private final IMediaReader openMediaReader(IApplicationInstance appInstance)
	{
		String fileTypeLC = fileType.toLowerCase();
		
		// The lower-cased type selects the reader, while init receives the type as given.
		IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), fileTypeLC);
		if (mediaReader != null)
		{
			String streamStoragePath = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance, publisher.getStream(), fileType, streamStoragePath, filePath);
			mediaReader.open(streamStoragePath, filePath);
		}
		return mediaReader;
	}
	
	public boolean seek(long seekTimecode)
	{
		return seek(seekTimecode, 3);
	}

	public boolean seek(long seekTimecode, int scheme)
	{
		boolean seekTarget = false;
		// Requires a reader from the constructor; nothing happens unless it is open.
		if (mediaReader.isOpen())
		{	
			PlaylistSeekResult seekResult = mediaReader.seek(seekTimecode, scheme);
			if (seekResult != null)
			{
				long resultOffset = 0;
				// Prefer the video position when the seek result has a valid one
				if (seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid())
				{
					resultOffset = seekResult.getResultVideoTimecode();
					mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
				}
				else
				{
					resultOffset = seekResult.getResultTimecode();
					mediaReader.setStreamPosition(seekResult.getStreamPos());
				}
				
				// Makes the seek result the new base, so packets from the seek point go out
				// starting at timeOffset.
				startTimecode = resultOffset;				
			}
		}
				
		return seekTarget;
	}

	public boolean play(Publisher publisher)
	{
		boolean keepPlaying = true;

		if(playStartTime==-1)
			playStartTime = System.currentTimeMillis();
		
		try
		{
			long curTimecode = System.currentTimeMillis();
			// Example: startTimecode 20000 and 1500 ms since the first call give a cap of 21500,
			// so reading never runs ahead of real time.
			long maxTimecode = startTimecode + (curTimecode-playStartTime);
			
			if(mediaReader != null && mediaReader.isOpen())
			{
				PlaylistWriteControl writeControl = cursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
				writeControl.setMaxTC(maxTimecode);
				List<AMFPacket> lstPackets = new ArrayList<AMFPacket>();
				mediaReader.writePackets(lstPackets, cursor, writeControl, writeResults, streamPositions, null);

				// The relay stops once the reader reaches the end, but the packets from this last
				// batch are still forwarded.
				keepPlaying = !writeResults.isHitEnd();
				
				for(int i=0; i<lstPackets.size(); i++)
				{
					AMFPacket testPacket = (AMFPacket)lstPackets.get(i);
					long absTimecode = testPacket.getAbsTimecode();
					long relativeTime = absTimecode - startTimecode;
					// Packets before startTimecode, such as those ahead of a seek point, are
					// skipped.
					if (relativeTime < 0)
						continue;
					long outputTimecode = relativeTime + timeOffset;
					
					// duration is measured in media ms from startTimecode; when exceeded, play
					// stops at once and the rest of the batch is not sent.
					if(duration>0 && relativeTime>duration)
						return false;

					if (metadataPending)
					{
						if (sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> lstMetaData = mediaReader.getMetadata();
								for (ByteBuffer buffer : lstMetaData)
								{
									byte[] data = buffer.array();
									if (data == null)
										continue;
									if (debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.indexOf(725, "") + outputTimecode);
	
									publisher.addDataData(data, data.length, outputTimecode);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.indexOf(46, "") + e.toString());
								e.printStackTrace();
							}
						}
						// Metadata is attempted only once, even if sending it failed.
						metadataPending = false;
					}
					byte[] data = null;
					
					switch (testPacket.getType())
					{
					case 9:

						if (debugEnabled)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.indexOf(99, "") + (FLVUtils.isVideoKeyFrame(testPacket) ? "" : "") + "" + outputTimecode);

						data = testPacket.getData();
						publisher.addVideoData(data, testPacket.getSize(), outputTimecode);
						break;
					case 8:

						if (debugEnabled)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.split("", 80) + outputTimecode);

						data = testPacket.getData();
						publisher.addAudioData(data, testPacket.getSize(), outputTimecode);
						break;
					case 15:
					case 18:

						if (debugEnabled)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.indexOf(90, "") + outputTimecode);

						data = testPacket.getData();
						publisher.addDataData(data, testPacket.getSize(), outputTimecode);
						break;
					}
				}
			}
			else
				keepPlaying = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.split("", 1961) + e.toString());
			e.printStackTrace();
		}
		
		return keepPlaying;
	}

	public void close()
	{
		
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			
			// Clearing the field makes a second close a no-op and makes later play() calls return
			// false.
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.indexOf(77, "") + e.toString());
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long realTimeStartTime)
	{
		// Pacing then counts elapsed time from the given moment instead of the first play() call.
		this.playStartTime = realTimeStartTime;
	}
}
