/*
 * Records a stream by reassembling audio, video and data packets from fragments and queuing each
 * with a timestamp that is the absolute timecode for the first packet of its kind and a delta from
 * the previous one afterwards. tryFlush sums those deltas into running end times per kind, picks a
 * sync point, and once a chunk's worth of media is queued hands the lists to a
 * MediaStreamRecordWriter run on a one-thread executor, carrying later packets into the next
 * chunk. Data packets recognised as metadata are copied key by key into the media writer instead
 * of being queued. publish() hands off the remainder as the last batch, waits for the writer, then
 * clears all state. Chunks are handed off only after startPublishing.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{

	/**
	 * Minimum chunk length in milliseconds; tryFlush uses the larger of this and the stream's
	 * buffer time.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	IMediaStream stream = null;
	
	/**
	 * Packets under reassembly, allocated at packetLen by the first fragment and set back to null
	 * once complete or discarded.
	 */
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;

	/**
	 * Completed packets awaiting handoff, index-aligned with the matching timestamp list (and with
	 * dataTypes for data).
	 */
	private List audioBuffers = new ArrayList();
	private List videoBuffers = new ArrayList();
	private List dataBuffers = new ArrayList();

	private List audioTimestamps = new ArrayList();
	private List videoTimestamps = new ArrayList();
	private List dataTimestamps = new ArrayList();
	private List dataTypes = new ArrayList();

	/**
	 * Last absolute timecode per kind; -1 means none yet, so the next packet stores its absolute
	 * timecode instead of a delta.
	 */
	private long lastAudioTs = -1;
	private long lastVideoTs = -1;
	private long lastDataTs = -1;

	/**
	 * firstXTs is the first stored timestamp and XEndTs adds each later delta, so it tracks the
	 * latest absolute timecode: audio at 1000, 1023, 1046 gives firstAudioTs 1000 and audioEndTs
	 * 1046 after deltas of 23 and 23.
	 */
	private long audioEndTs = -1;
	private long firstAudioTs = -1;
	private long videoEndTs = -1;
	private long dataEndTs = -1;
	private long firstVideoTs = -1;
	private long firstDataTs = -1;
	private int audioCount = 0;
	private int videoCount = 0;
	private int dataCount = 0;

	/**
	 * syncTs is the start of the chunk being collected (-1 until chosen); baseTs is the lowest
	 * first timestamp, added to stored values when splitting chunks.
	 */
	private long syncTs = -1;
	private long baseTs = -1;

	/**
	 * first stays true until a batch is handed off; hasX records whether a kind's first timestamp
	 * has already been set up or shifted by tsOffset.
	 */
	private boolean first = true;
	private boolean hasAudio = false;
	private boolean hasVideo = false;
	private boolean hasData = false;
	private long tsOffset = 0;

	private long duration = 0;

	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;

	private boolean recording = true;
	private boolean publishing = false;
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	
	/**
	 * Guards only the two codec ids, which other threads may read through the getters.
	 */
	private Object lock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * One core thread and an unbounded queue, so batches run one at a time in the order submitted.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());

		return executor;
	}

	/**
	 * The field is cleared even if shutdown throws, so the next getExecutor builds a fresh pool.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.indexOf(1194 / 206, "") + e.toString());
			}
		}

		executor = null;
		return;
	}

	/**
	 * The writer is picked by the lowercased stream extension from the virtual host's writers; the
	 * version-file and key-frame flags are copied only here, so later setter calls affect only
	 * writers created afterwards.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
	{
		String ext = stream.getExt().toLowerCase();
		IMediaWriter mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream);
		mediaWriter.setVersionFile(versionFile);
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return mediaWriter;
	}

	public void init()
	{
		recording = true;
	}

	/**
	 * After a publish() recording is false, so state is cleared again before a new recording
	 * begins.
	 */
	public void startPublishing()
	{
		if (!recording)
			resetRecord();
		recording = true;
		publishing = true;
	}

	public void stopPublishing()
	{
	}

	/**
	 * Drops queued packets, timing state and both writers so the next packet opens new ones;
	 * partial packet buffers, codec ids and duration are kept.
	 */
	public void resetRecord()
	{
		audioBuffers = new ArrayList();
		videoBuffers = new ArrayList();
		dataBuffers = new ArrayList();

		audioTimestamps = new ArrayList();
		videoTimestamps = new ArrayList();
		dataTimestamps = new ArrayList();
		dataTypes = new ArrayList();

		lastAudioTs = -1;
		lastVideoTs = -1;
		lastDataTs = -1;

		audioEndTs = -1;
		firstAudioTs = -1;
		videoEndTs = -1;
		dataEndTs = -1;
		firstVideoTs = -1;
		firstDataTs = -1;
		audioCount = 0;
		videoCount = 0;
		dataCount = 0;

		syncTs = -1;
		baseTs = -1;
		
		first = true;
		hasAudio = false;
		hasVideo = false;
		hasData = false;
		tsOffset = 0;

		mediaWriter = null;
		recordWriter = null;
	}

	/**
	 * Called for every packet and flush; a no-op while a media writer exists. On an exception the
	 * error is logged and any field not yet assigned stays null.
	 */
	private final void openWriter()
	{
		if (mediaWriter != null)
			return;

		try
		{
			mediaWriter = createMediaWriter(stream);
			recordWriter = new MediaStreamRecordWriter(stream, mediaWriter);
			duration = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(JSON.split("", 424 / 100) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Discards, with a warning, an unfinished packet so the next fragment allocates a fresh
	 * buffer.
	 */
	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.split("", 59 * 37));
			videoBuffer = null;
		}
	}

	/**
	 * Fragments are appended until the buffer position reaches packetLen; a fragment that
	 * overflows the buffer throws, and the exception is caught and logged. The codec id is the low
	 * four bits of the first byte, so 0x17 gives 7, and the timecode of the completing fragment is
	 * used.
	 */
	public void addVideoData(byte[] data, int offset, int len, int packetLen, long timecode)
	{
		openWriter();

		try
		{
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(packetLen);

			videoBuffer.put(data, offset, len);

			// the packet is complete
			if (videoBuffer.position() == packetLen)
			{
				// A zero-length packet is complete at once and has no header byte to read.
				if (packetLen > 0)
				{
					int codecId = videoBuffer.get(0) & 0x0f;
					synchronized(lock)
					{
						videoCodecId = codecId;
					}
				}

				flushVideoPacket(timecode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.indexOf(55 * 33, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(11 + 74, ""));
			dataBuffer = null;
		}
	}

	/**
	 * Reassembles data packets the same way, then either routes them as metadata or queues them.
	 */
	public void addDataData(byte[] data, int offset, int len, int packetLen, long timecode)
	{
		openWriter();

		try
		{
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(packetLen);

			dataBuffer.put(data, offset, len);

			// the packet is complete
			if (dataBuffer.position() == packetLen)
			{
				// 1 means queue the packet, 0 means it was consumed as metadata. The backing array
				// is exactly packetLen bytes because the buffer was allocated at that size.
				int dataType = 1;
				try
				{
					dataBuffer.flip();
					byte[] byteArray = dataBuffer.array();
					int startAt = 0;
					if (byteArray != null && byteArray.length > 0)
					{
						// A leading zero byte is skipped before AMF parsing.
						if (byteArray[0] == 0)
							startAt++;
						
						AMFDataList l = new AMFDataList(byteArray, startAt, byteArray.length - startAt);
						// Needs at least three values, the first two read as strings; the third is
						// copied only when it is an AMFDataObj (type 3) or AMFDataMixedArray (type
						// 8).
						if (l.size() >= 3 && l.get(0).getType() == 2 && l.get(1).getType() == 2)
						{
							String cmd = l.getString(0);
							String name = l.getString(1);

							if (cmd.equals(JSON.split("", 126 - 46)) && name.equals(Base64.indexOf(44 - -41, "")))
							{
								dataType = 0;
								if (l.get(2).getType() == 3)
								{
									AMFDataObj metaData = (AMFDataObj) l.get(2);
									List keysList = metaData.getKeys();
									for (String key : (List<String>) keysList)
									{
										AMFData val = metaData.get(key);
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, val);
									}
								}
								else if (l.get(2).getType() == 8)
								{
									AMFDataMixedArray metaData = (AMFDataMixedArray) l.get(2);
									List keysList = metaData.getKeys();
									for (String key : (List<String>) keysList)
									{
										AMFData val = metaData.get(key);
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, val);
									}
								}
							}
						}
					}
				}
				catch (Exception ex)
				{
					// A parse failure before the match leaves dataType at 1, so the packet is
					// still queued as ordinary data.
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.indexOf(654 / 133, "") + ex.toString());
				}

				// Queued packets take the stream's data type; metadata packets are just released.
				if (dataType != 0)
					flushDataPacket(timecode, stream.getDataType());
				else
					dataBuffer = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.indexOf(795 / 163, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(12 + 31, ""));
			audioBuffer = null;
		}
	}

	/**
	 * len may be 0, so an empty payload with packetLen 0 completes immediately. The codec id is
	 * the high four bits of the first byte, so 0xAF gives 10.
	 */
	public void addAudioData(byte[] data, int offset, int len, int packetLen, long timecode)
	{
		openWriter();

		try
		{
			if (audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(packetLen);
			// an audio packet may arrive without payload
			if(len > 0)
				audioBuffer.put(data, offset, len);

			// the packet is complete
			if (audioBuffer.position() == packetLen)
			{
				if (packetLen > 0)
				{
					int codecId = (audioBuffer.get(0) >> 4) & 0x0f;
					synchronized(lock)
					{
						audioCodecId = codecId;
					}
				}
				flushAudioPacket(timecode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.indexOf(698 / 135, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Timecodes 2000, 2040, 2080 are stored as 2000, 40, 40. lastVideoTs updates even when not
	 * recording, and the buffer is rewound so the writer reads from its start.
	 */
	private final void flushVideoPacket(long timecode)
	{
		boolean initialPacket = lastVideoTs == -1;
		long duration = initialPacket ? 0 : (timecode - lastVideoTs);
		long videoTs = initialPacket ? timecode : duration;
		lastVideoTs = timecode;

		if (recording)
		{
			videoBuffer.rewind();
			videoBuffers.add(videoBuffer);
			videoTimestamps.add(new Long(videoTs));
			tryFlush(-1, videoTs, -1);
		}
		videoBuffer = null;
	}

	/**
	 * Same delta scheme as video, with the data type queued alongside.
	 */
	private final void flushDataPacket(long timecode, int dataType)
	{
		boolean initialPacket = lastDataTs == -1;
		long duration = initialPacket ? 0 : (timecode - lastDataTs);
		long dataTs = initialPacket ? timecode : duration;
		lastDataTs = timecode;

		if (recording)
		{
			dataBuffer.rewind();
			dataBuffers.add(dataBuffer);
			dataTimestamps.add(new Long(dataTs));
			dataTypes.add(new Integer(dataType));
			tryFlush(-1, -1, dataTs);
		}
		dataBuffer = null;
	}

	/**
	 * Same delta scheme as video, for audio.
	 */
	private final void flushAudioPacket(long timecode)
	{
		boolean initialPacket = lastAudioTs == -1;
		long duration = initialPacket ? 0 : (timecode - lastAudioTs);
		long audioTs = initialPacket ? timecode : duration;
		lastAudioTs = timecode;

		if (recording)
		{
			audioBuffer.rewind();
			audioBuffers.add(audioBuffer);
			audioTimestamps.add(new Long(audioTs));
			tryFlush(audioTs, -1, -1);
		}
		audioBuffer = null;
	}

	/**
	 * Each caller passes one non-negative timestamp and -1 for the others.
	 */
	private final void tryFlush(long audioTs, long videoTs, long dataTs)
	{
		openWriter();

		// A 3000 ms buffer time gives 5000; an 8000 ms buffer time gives 8000.
		int chunkLen = Math.max(RECORD_CHUNKTIME, stream.getBufferTime());
		if (audioTs >= 0)
		{
			audioCount++;
			if (firstAudioTs == -1)
			{
				firstAudioTs = audioTs;
				audioEndTs = audioTs;
			}
			else
			{
				audioEndTs += audioTs;
			}
		}
		else if (videoTs >= 0)
		{
			videoCount++;
			if (firstVideoTs == -1)
			{
				firstVideoTs = videoTs;
				videoEndTs = videoTs;
			}
			else
			{
				videoEndTs += videoTs;
			}
		}
		else if (dataTs >= 0)
		{
			dataCount++;
			if (firstDataTs == -1)
			{
				firstDataTs = dataTs;
				dataEndTs = dataTs;
			}
			else
			{
				dataEndTs += dataTs;
			}
		}

		// wait for the 1st audio+video+data packets
		if (syncTs == -1 && audioCount > 0 && videoCount > 0 && dataCount > 0)
		{
			syncTs = Math.min(Math.min(firstAudioTs, firstVideoTs), firstDataTs);
		}

		// wait for at least chunk seconds
		if (syncTs == -1)
		{
			if (audioCount > 0)
			{
				if (audioEndTs > firstAudioTs + (long)chunkLen)
				{
					syncTs = firstAudioTs;
				}
			}
			else if (videoCount > 0)
			{
				if (videoEndTs > firstVideoTs + (long)chunkLen)
				{
					syncTs = firstVideoTs;
				}
			}
			else if (dataCount > 0)
			{
				if (dataEndTs > firstDataTs + (long)chunkLen)
				{
					syncTs = firstDataTs;
				}
			}
		}

		// Before startPublishing packets keep accumulating and nothing is handed off.
		if (!publishing || syncTs < 0)
			return;

		// have a chunk's worth of stream data
		long a = (audioCount > 0 ? audioEndTs : Long.MAX_VALUE);
		long v = (videoCount > 0 ? videoEndTs : Long.MAX_VALUE);
		long d = (dataCount > 0 ? dataEndTs : Long.MAX_VALUE);
		if (Math.min(a, v) < syncTs + (long)chunkLen)
			return;

		int audioCnt = audioTimestamps.size();
		int videoCnt = videoTimestamps.size();
		int dataCnt = dataTimestamps.size();
		
		// For the first batch, baseTs is the lowest first timestamp and
		// FLVUtils.adjustFirstPacketTCs returns the offset it applied to the three lists.
		if (first)
		{
			long firstTs1 = (audioCount > 0 ? firstAudioTs : Long.MAX_VALUE);
			long firstTs2 = (videoCount > 0 ? firstVideoTs : Long.MAX_VALUE);
			long firstTs3 = (dataCount > 0 ? firstDataTs : Long.MAX_VALUE);
			baseTs = Math.min(firstTs1, Math.min(firstTs2, firstTs3));
			tsOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
			hasAudio = audioCnt > 0;
			hasVideo = videoCnt > 0;
			hasData = dataCnt > 0;
		}

		// A kind first seen after the first batch has its first timestamp shifted by the same
		// offset, once.
		if (!hasAudio && audioCnt > 0)
		{
			long atTimestamp = ((Long)audioTimestamps.get(0)).longValue();
			audioTimestamps.set(0, new Long(atTimestamp - tsOffset));
			hasAudio = true;
		}
		
		if (!hasVideo && videoCnt > 0)
		{
			long vtTimestamp = ((Long)videoTimestamps.get(0)).longValue();
			videoTimestamps.set(0, new Long(vtTimestamp - tsOffset));
			hasVideo = true;
		}
		
		if (!hasData && dataCnt > 0)
		{
			long dtTimestamp = ((Long)dataTimestamps.get(0)).longValue();
			dataTimestamps.set(0, new Long(dtTimestamp - tsOffset));
			hasData = true;
		}

		// The old lists go to the writer; fresh lists collect the next chunk.
		List oldAudioBuffers = audioBuffers;
		List oldVideoBuffers = videoBuffers;
		List oldDataBuffers = dataBuffers;

		List oldAudioTimestamps = audioTimestamps;
		List oldVideoTimestamps = videoTimestamps;
		List oldDataTimestamps = dataTimestamps;
		List oldDataTypes = dataTypes;

		audioBuffers = new ArrayList();
		videoBuffers = new ArrayList();
		dataBuffers = new ArrayList();

		audioTimestamps = new ArrayList();
		videoTimestamps = new ArrayList();
		dataTimestamps = new ArrayList();
		dataTypes = new ArrayList();

		// carry packets past the chunk boundary over to the next chunk
		ListIterator lit = null;
		ListIterator litData = null;
		Object e = null;
		Object eData = null;

		// Walks backwards from each list's end, moving every packet whose baseTs plus stored value
		// reaches the boundary to the front of the new list, which keeps order; it stops at the
		// first earlier packet.
		lit = oldAudioTimestamps.listIterator(oldAudioTimestamps.size());
		ListIterator lit2 = oldAudioBuffers.listIterator(oldAudioBuffers.size());
		while (lit.hasPrevious() && lit2.hasPrevious())
		{
			Object e1 = lit.previous();
			Object e2 = lit2.previous();

			long tsms = ((Long)e1).longValue();
			if ((baseTs + tsms) < syncTs + (long)chunkLen)
				break;

			audioTimestamps.add(0, e1);
			audioBuffers.add(0, e2);

			lit.remove();
			lit2.remove();
		}

		lit = oldVideoTimestamps.listIterator(oldVideoTimestamps.size());
		lit2 = oldVideoBuffers.listIterator(oldVideoBuffers.size());
		while (lit.hasPrevious() && lit2.hasPrevious())
		{
			Object e1 = lit.previous();
			Object e2 = lit2.previous();

			long tsms = ((Long)e1).longValue();
			if ((baseTs + tsms) < syncTs + (long)chunkLen)
				break;

			videoTimestamps.add(0, e1);
			videoBuffers.add(0, e2);

			lit.remove();
			lit2.remove();
		}

		// Data packets move their type together with timestamp and buffer.
		litData = oldDataTimestamps.listIterator(oldDataTimestamps.size());
		ListIterator litType = oldDataTypes.listIterator(oldDataTypes.size());
		lit2 = oldDataBuffers.listIterator(oldDataBuffers.size());
		while (litData.hasPrevious() && lit2.hasPrevious() && litType.hasPrevious())
		{
			Object e1 = litData.previous();
			Object eType = litType.previous();
			Object e2 = lit2.previous();

			long tsms = ((Long)e1).longValue();
			if ((baseTs + tsms) < syncTs + (long)chunkLen)
				break;

			dataTimestamps.add(0, e1);
			dataTypes.add(0, eType);
			dataBuffers.add(0, e2);

			litData.remove();
			lit2.remove();
		}

		// The batch is added under the writer's monitor and the writer is submitted only if not
		// already running; first marks the first batch, false marks it as not the last.
		if (recordWriter != null)
		{
			synchronized (recordWriter)
			{
				recordWriter.add(oldAudioBuffers, oldVideoBuffers, oldDataBuffers, oldAudioTimestamps, oldVideoTimestamps, oldDataTimestamps, oldDataTypes, first, false);
				if (!recordWriter.isRunning())
				{
					recordWriter.setRunning(true);
					getExecutor().execute(recordWriter);
				}
			}
		}

		// Advances the boundary, 1000 to 6000 with a 5000 chunk.
		first = false;
		syncTs += chunkLen;

	}

	/**
	 * Bytes still needed: amount 400 with 150 buffered gives 250; with no open packet amount is
	 * returned unchanged.
	 */
	public int getAudioMissing(int amount)
	{
		int len = amount;
		if (audioBuffer != null)
		{
			len -= audioBuffer.position();
		}
		return len;
	}

	public int getVideoMissing(int amount)
	{
		int len = amount;
		if (videoBuffer != null)
		{
			len -= videoBuffer.position();
		}
		return len;
	}

	public int getDataMissing(int amount)
	{
		int len = amount;
		if (dataBuffer != null)
		{
			len -= dataBuffer.position();
		}
		return len;
	}

	/**
	 * Hands off the remaining packets as the last batch and blocks until the writer stops running;
	 * returns early if not recording or no packet was ever counted.
	 */
	public void publish()
	{
		try
		{
			if (!recording)
				return;
			if (audioCount + videoCount + dataCount <= 0)
				return;

			openWriter();

			if (recordWriter != null)
			{
				synchronized (recordWriter)
				{
					int audioCnt = audioTimestamps.size();
					int videoCnt = videoTimestamps.size();
					int dataCnt = dataTimestamps.size();

					// Same first-batch setup as tryFlush when nothing has been handed off, skipped
					// when every list is empty.
					if (first)
					{
						if (audioCnt + videoCnt + dataCnt > 0)
						{
							long firstTs1 = (audioCount > 0 ? firstAudioTs : Long.MAX_VALUE);
							long firstTs2 = (videoCount > 0 ? firstVideoTs : Long.MAX_VALUE);
							long firstTs3 = (dataCount > 0 ? firstDataTs : Long.MAX_VALUE);
							baseTs = Math.min(firstTs1, Math.min(firstTs2, firstTs3));
							tsOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
							hasAudio = audioCnt > 0;
							hasVideo = videoCnt > 0;
							hasData = dataCnt > 0;
						}
					}
					
					if (!hasAudio && audioCnt > 0)
					{
						long atTimestamp = ((Long)audioTimestamps.get(0)).longValue();
						audioTimestamps.set(0, new Long(atTimestamp - tsOffset));
						hasAudio = true;
					}
					
					if (!hasVideo && videoCnt > 0)
					{
						long vtTimestamp = ((Long)videoTimestamps.get(0)).longValue();
						videoTimestamps.set(0, new Long(vtTimestamp - tsOffset));
						hasVideo = true;
					}
					
					if (!hasData && dataCnt > 0)
					{
						long dtTimestamp = ((Long)dataTimestamps.get(0)).longValue();
						dataTimestamps.set(0, new Long(dtTimestamp - tsOffset));
						hasData = true;
					}

					recordWriter.add(audioBuffers, videoBuffers, dataBuffers, audioTimestamps, videoTimestamps, dataTimestamps, dataTypes, first, true);
					if (!recordWriter.isRunning())
					{
						recordWriter.setRunning(true);
						getExecutor().execute(recordWriter);
					}
				}

				// Waits on the writer's monitor while it reports running; the wait returns only
				// when another thread notifies that monitor.
				synchronized (recordWriter)
				{
					if (recordWriter.isRunning())
						recordWriter.wait();
				}

				// The executor is shut down only after the wait, then the final duration is read
				// from the writer.
				shutdownExecutor();

				duration = recordWriter.getDuration();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(JSON.split("", 186 / 48) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			// Runs even on error or early return, so a receiver always ends not recording and
			// cleared.
			recording = false;
			publishing = false;
			resetRecord();
		}
	}

	/**
	 * Duration in milliseconds from the last completed publish, reset to 0 when a writer opens.
	 */
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * When the global status value matches a specific value, logs the file path, its last segment
	 * (only if non-empty), the file size (0 if missing) and the duration in seconds; otherwise
	 * logs size and duration as zero.
	 */
	public void updateLoggingValues()
	{
		String curStatus = (String) WMSLoggerFactory.getGlobalLogValue(Base64.indexOf(25 * 5, ""));
		if (curStatus != null)
		{
			if (curStatus.equals(Base64.indexOf(77 + 41, "")))
			{
				File recordFile = stream.getStreamFileForRead();
				String path = recordFile.getPath();

				WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(9 * 41, ""), path);
				String[] parts = path.split(JSON.split("", 67 + 77));
				String filename = "";
				if (parts.length > 0)
				{
					filename = parts[parts.length - 1];
				}

				if (filename.length() > 0)
				{
					WMSLoggerFactory.putGlobalLogValue(JSON.split("", 1587 / 253), filename);
				}
				WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-61 - 8, ""), new Long(recordFile.exists() ? recordFile.length() : 0));

				WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(33 * 59, ""), new Double(duration / 1000.0));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(JSON.split("", 82 + 7), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(JSON.split("", 27 * 23), new Double(0.0));
			}
		}
	}

	/**
	 * Milliseconds to seconds: 12345 gives 12.345.
	 */
	public double length()
	{
		return duration / 1000.0;
	}

	/**
	 * 0 when there is no file or it does not exist.
	 */
	public long size()
	{
		long size = 0;
		File recordFile = stream.getStreamFileForRead();
		if (recordFile != null)
			size = recordFile.exists() ? recordFile.length() : 0;

		return size;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	/**
	 * Affects only media writers created after this call.
	 */
	public void setWaitForVideoKeyFrame(boolean waitforvideokeyframe)
	{
		this.waitForVideoKeyFrame = waitforvideokeyframe;
	}

	/**
	 * Read under lock because the receiving thread updates it as packets complete; -1 until a
	 * packet of that kind completes.
	 */
	public int getVideoCodecId()
	{
		synchronized(lock)
		{
			return videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized(lock)
		{
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

}
