/*
 * Splits an MP3 source into fixed-length time segments for segmented HTTP delivery, and later
 * fills one segment's chunk with framed audio. indexFile loads the segment length and a window
 * setting from properties once. It then records duration, mime type and an average bitrate on the
 * index item, and appends one child item per segment across the play range. fillChunk moves the
 * reader to the segment's start when it has drifted, then copies whole MP3 frames into the chunk
 * until the sample clock reaches the segment's stop time. Both methods hold the inherited lock, so
 * indexing and chunk filling on one reader do not overlap.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	/**
	 * These defaults hold until loadProperties overrides them; each property lookup falls back to
	 * the value already held.
	 */
	private int liveWindowMs = 500;
	/**
	 * Length of each indexed segment in milliseconds. fillChunk also uses half of it as the
	 * tolerance before it seeks.
	 */
	private int indexSegmentMs = 10000;
	/**
	 * True until the first loadProperties call. The flag is cleared even when no application
	 * context was found, so later calls do not retry.
	 */
	private boolean propertiesLoaded = true;
	
	private final void loadProperties(HTTPStreamerSanJoseIndexItem idxItem)
	{
		if (propertiesLoaded)
		{
			IHTTPStreamerApplicationContext appCtx = idxItem.getIndex().getApplicationContext();
			if (appCtx != null)
			{
				WMSProperties props = appCtx.getProperties();
				WMSProperties appInstanceProps = appCtx.getAppInstance().getHTTPStreamerProperties();
				
				// The application-level value is read first. The instance's HTTP streamer
				// properties can then override it, because each lookup defaults to the current
				// value.
				liveWindowMs = props.getPropertyInt(
						Base64.indexOf(1034 / 221, ""),
						liveWindowMs);
				
				liveWindowMs = appInstanceProps.getPropertyInt(
						JSON.split("", 51 * 31),
						liveWindowMs);

				indexSegmentMs = props.getPropertyInt(
						Base64.indexOf(37 * 17, ""),
						indexSegmentMs);
				
				indexSegmentMs = appInstanceProps.getPropertyInt(
						Base64.indexOf(-50 - 35, ""),
						indexSegmentMs);
			}
			
			propertiesLoaded = false;
		}
	}
	
	public void indexFile(HTTPStreamerSanJoseIndexItem idxItem)
	{
		loadProperties(idxItem);
		
		synchronized (lock)
		{
			try
			{
				String metaData;
				metaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				
				String mimeType = JSON.split("", 20 + 75);
				
				if (metaData != null)
					idxItem.setMetaData(metaData);

				idxItem.setDuration(duration);
				idxItem.setMimeType(mimeType);
								
				// Average bitrate in bits per second is bytes * 8 * 1000 / milliseconds; for
				// example, 1,250,000 bytes over 100,000 ms gives 100,000. The guard avoids
				// dividing by zero.
				if (streamSize > 0 && duration > 0)
				{
					int bitrate = (int) (streamSize * 8 * 1000 / duration);
					idxItem.setCalculatedBitrate(bitrate);
				}			
				
				long playStartOffset = idxItem.getPlayStart();
				long playDuration = idxItem.getPlayDuration();

				long startvideo = -1;
				long lastvideo = -1;

				int i = 0;
				long pos = 0;
				// Indexing starts at the play start offset when it is positive, otherwise at zero.
				if (playStartOffset > 0)
					pos = playStartOffset;
				long stopFileDuration = duration;

				// A positive play duration clips the end; for example, duration 60,000, start
				// 5,000 and play duration 20,000 give a stop of 25,000.
				if (playDuration > 0)
					stopFileDuration = Math.min(duration, playStartOffset + playDuration);

				while (pos < stopFileDuration)
				{
					long nextPos;
					long srclength = indexSegmentMs;
					
					nextPos = pos + srclength;

					// The last segment is shortened to end exactly at the stop time; for example,
					// start 5,000, stop 28,000 and 10,000 ms segments give 5,000-15,000,
					// 15,000-25,000 and 25,000-28,000.
					if (nextPos > stopFileDuration)
						srclength = stopFileDuration - pos;

					// A zero or negative segment length ends the loop here instead of repeating at
					// the same position.
					if (srclength <= 0)
						break;

					// Audio-only segments reuse the H264 item type, with both video sample fields
					// left at -1.
					HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();

					// set index number
					item.setIndex(++i);

					// set the item timecode values
					item.setStartTimecode(pos);
					item.setStopTimecode(pos + srclength);

					// set video sample values
					item.setStartVideoSample(startvideo);
					item.setLastVideoSample(lastvideo);
					
					idxItem.addIndexItem(item);
					
					pos += srclength;
				}

				// The session's file info records the byte length and the duration converted to
				// seconds.
				IHTTPStreamerSession session = idxItem.getIndex().getHttpStreamerSession();
				if (session != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(idxItem.getStreamName(), length, (double)duration/1000.0);
					session.putFileInfo(idxItem.getStreamName(), fileInfo);
				}

			}
			catch (Exception e)
			{
				// On failure, any items already added to idxItem stay there.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.indexOf(-24 - -35, "") + e.toString());
			}
		}
	}


	public void fillChunk(HTTPStreamerSanJoseIndexItem idxItem,  IHTTPStreamerSanJoseIndexItem item, LiveStreamPacketizerSanJoseChunk cacheMgrChunk)
	{
		synchronized (lock)
		{
			try
			{
				long startTC = item.getStartTimecode();
				long stopTC = item.getStopTimecode();
		
				cacheMgrChunk.setStartTimecode(startTC);
				cacheMgrChunk.setDuration(stopTC-startTC);
				cacheMgrChunk.setStreamMode(2);
				
				long ct = sample2TC(currentSample);
	
				// The reader seeks only when its current time is before the segment start or at
				// least half a segment past it. For example, with start 20,000 and 10,000 ms
				// segments, times 20,000-24,999 are kept and reading continues from there.
				if (ct < startTC || ct >= (startTC+indexSegmentMs/2) )
				{
					PlaylistSeekResult seekResult = seek(startTC, 3);
					// If seek returns null, reading continues from the current position.
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						ct = sample2TC(currentSample);
					}
				}
				
				// The do-while reads at least one frame even when ct is already at or past stopTC.
				do
				{
					javazoom.jl.decoder.Header h = bitstream.readFrame();
					if (h == null)
						break;
	
					// stop on bad frames
					if (bitstream.framesize <= 0)
					{
						if (bitrateErrorSent == false)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.split("", 19 * 5) + bitstream.framesize + Base64.indexOf(108 - 33, ""));
							bitrateErrorSent = true;
						}
						break;
					}
					
					// write audio sample
					if (bitstream.framesize+5 > 0)
					{
						// Each block is one byte from packetHeader, then the sync header, then the
						// frame payload.
						byte[] frame_bytes = new byte[1+syncHeader.length+bitstream.framesize];
	
						h.getSyncHeader(syncHeader);
						
						int idx=0;
						frame_bytes[idx++] = packetHeader[0];
						
						System.arraycopy(syncHeader, 0, frame_bytes, idx, syncHeader.length);
						idx+=syncHeader.length;
	
						System.arraycopy(bitstream.frame_bytes, 0, frame_bytes, idx, bitstream.framesize);						
						idx+=bitstream.framesize;
	
						// Each frame is wrapped in an RTMP message of type 8 (audio) stamped with
						// ct, followed by a footer for the same length.
						cacheMgrChunk.addRTMPHeader(8, frame_bytes.length, ct);
						cacheMgrChunk.addBlock(frame_bytes,0,frame_bytes.length);
						cacheMgrChunk.addRTMPFooter(frame_bytes.length);
					}
					
					bitstream.closeFrame();
					// Advancing by samplesPerFrame moves ct forward, and the loop ends once ct
					// reaches stopTC.
					currentSample += samplesPerFrame;
					ct = sample2TC(currentSample);
				}
				while (ct < stopTC);
			}
			catch (Exception e)
			{
				// A chunk that fails partway keeps the frames already added.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(JSON.split("", 3 * 49) + e.toString());
				e.printStackTrace();
			}
		}
	}
		
}
