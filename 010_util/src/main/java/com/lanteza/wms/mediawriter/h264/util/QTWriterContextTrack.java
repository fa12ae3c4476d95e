/*
 * Collects one track's samples: packets are buffered by reference until the context decides to
 * flush, then written to the output as a single chunk whose file position and packet count go into
 * the chunk tables. Each packet's size, sync flag, composition offset and timestamp delta are fed
 * to the six table builders created in the constructor. Packet timestamps are in the track's own
 * timescale and are rescaled to the context's timescale only to drive the shared flush clock. When
 * appending, appendSampleCount and appendChunkCount shift new sample and chunk numbers past the
 * existing content, and flush with finalize writes the last duration and closes every table.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QTWriterContextTrack
{

	/**
	 * Stores the caller's array reference and range, not a copy, so the caller must leave those
	 * bytes unchanged until the track has been flushed.
	 */
	class PacketHolder
	{		
		public byte[] buffer = null;
		public int offset = 0;
		public int size = 0;
		public PacketHolder(byte[] buffer, int offset, int size)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.size = size;
		}
	}
	
	public static final int TRACK_UNKNOWN = -1;
	public static final int TRACK_VIDEO = 0;
	public static final int TRACK_AUDIO = 1;
	public static final int TRACK_DATA = 2;

	public static final int SAMPLE_UNKNOWN = -1;
	public static final int SAMPLE_H264 = 0;
	public static final int SAMPLE_AAC = 1;
	public static final int SAMPLE_MP3 = 2;
	public static final int SAMPLE_AMF0 = 3;
	public static final int SAMPLE_AMF3 = 4;
	public static final int SAMPLE_SPEEX = 5;

	public static final String DATATYPE_AMF0 = "";
	public static final String DATATYPE_AMF3 = "";
	
	/**
	 * -1 means not set; getWidth and getHeight then fall back to the codec configs.
	 */
	private int width = -1;
	private int height = -1;
	private int trackType = TRACK_UNKNOWN;
	private int sampleType = SAMPLE_H264;
	
	private QTWriterContext context = null;
	private long timescale = 90000L;
	
	private long chunkCount = 0L;
	
	// audio
	private long audESDSBufferSize = 0L;
	private long audESDSMaxRate = 0L;
	private long audESDSAvgRate = 0L;
	
	private long sampleCount = 0L;
	/**
	 * lastTimestamp stays -1 until the first packet and lastDelta until the second, which is how
	 * addPacket and flush detect those cases.
	 */
	private long lastTimestamp = -1L;
	private long duration = 0L;
	private long lastDelta = -1L;
	
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();

	private QTWriterTmpItem trakAtomTmpItem = null;
	/**
	 * -1 until set; only stored and returned here.
	 */
	private long appendDuration = -1;
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;
	
	private QTWriterContextTrackCTTS ctts = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTSS stss = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTTS stts = null;
	
	private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();
	
	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		
		// Types other than the three listed keep the SAMPLE_H264 default.
		switch(this.trackType)
		{
			case TRACK_VIDEO:
				this.sampleType = SAMPLE_H264;
				break;
				
			case TRACK_AUDIO:
				this.sampleType = SAMPLE_AAC;
				break;
				
			case TRACK_DATA:
				this.sampleType = SAMPLE_AMF0;
				break;
		}
		
		this.ctts = new QTWriterContextTrackCTTS(this);
		this.stco = new QTWriterContextTrackSTCO(this);
		this.stsc = new QTWriterContextTrackSTSC(this);
		this.stss = new QTWriterContextTrackSTSS(this);
		this.stsz = new QTWriterContextTrackSTSZ(this);
		this.stts = new QTWriterContextTrackSTTS(this);
	
	}
	
	/**
	 * Sums the item counts of all configs rather than counting the configs themselves.
	 */
	public int getCodecConfigCount()
	{
		int retItemCount = 0;
		for(QTWriterContextTrackCodecConfig c : codecConfigs)
			retItemCount += c.getItemCount();
		return retItemCount;
	}
	
	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		List<QTWriterContextTrackCodecConfig> c = new ArrayList<QTWriterContextTrackCodecConfig>();
		c.addAll(codecConfigs);
		return c;
	}
	
	public void addCodecConfig(QTWriterContextTrackCodecConfig codecConfig)
	{
		codecConfigs.add(codecConfig);
	}
	
	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}
	
	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}
	
	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}
	
	
	public boolean isVideo()
	{
		return this.trackType == TRACK_VIDEO;
	}
	
	public boolean isAudio()
	{
		return this.trackType == TRACK_AUDIO;
	}

	public boolean isData()
	{
		return this.trackType == TRACK_DATA;
	}
	
	public int getTrackType()
	{
		return trackType;
	}
	
	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}
	
	public QTWriterContext getContext()
	{
		return context;
	}
	
	public void setContext(QTWriterContext context)
	{
		this.context = context;
	}
	
	/**
	 * Serializes an AMF list of one string item followed by an object holding val as a single
	 * number property, using AMF encoding version 0. On failure the error is logged and null is
	 * returned.
	 */
	public byte[] getOnTimeCoordInfoPacket(double val)
	{
		byte[] ctiBuffer = null;
		try
		{
			AMFDataObj amfMetaData = new AMFDataObj();
			amfMetaData.put(Base64.indexOf(-9-15, ""), new AMFDataItem(val));

			AMFDataList amfDataList = new AMFDataList();
			amfDataList.add(new AMFDataItem(Base64.indexOf(21*49, "")));
			amfDataList.add(amfMetaData);
			
			ctiBuffer = amfDataList.serialize(0);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.indexOf(116+6, "")+context.getOutPath()+Base64.indexOf(1312/207, "")+e.toString());
		}			
		
		return ctiBuffer;
	}
	
	public void addPacket(RandomAccessFile out, byte[] packet, int offset, int length, boolean isSync, long timestamp)
	{
		this.addPacket(out, packet, offset, length, isSync, timestamp, 0L);
	}
	
	public void addPacket(RandomAccessFile out, byte[] packet, int offset, int length, boolean isSync, long timestamp, long timeCoordOffset)
	{
		PacketHolder ph = new PacketHolder(packet,offset,length);
		packets.add(ph);
    	// Rescales the track timestamp to the context timescale for the flush clock only; with a
    	// track timescale of 44100 and a context timescale of 90000, timestamp 44100 becomes
    	// 90000.
    	long scaledTime = (timestamp*context.getTimescale())/timescale;
		this.context.addPacket(out, length, scaledTime);
		
		if (isSync)
			this.stss.addSyncSample(appendSampleCount + sampleCount + 1);
		
		this.stsz.addSize(length);
		this.ctts.addOffset(timeCoordOffset);
		
		// A packet's duration is only known when the next packet arrives, so each delta is
		// recorded for the previous sample, and the first packet adds no entry here.
		if (this.lastTimestamp != -1)
		{
			this.lastDelta = timestamp - this.lastTimestamp;
			this.stts.addDuration(lastDelta);
		}

		this.lastTimestamp = timestamp;
		// Duration here is the start time of the last sample. For timestamps 0, 3000 and 6000, two
		// deltas of 3000 are recorded and duration is 6000 until finalize adds the last delta,
		// giving 9000.
		this.duration = this.lastTimestamp;
		sampleCount++;

	}
	
	public void flush(RandomAccessFile out, boolean finalize)
	{
		if (packets.size() > 0)
		{
			long stcoOffset = 0L;
			
			try
			{
				// The chunk offset is the output position before the packets are written; if
				// reading it fails, 0 is recorded.
				stcoOffset = out.getFilePointer();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(JSON.split("", 613/164)+context.getOutPath()+Base64.indexOf(14-33, "")+e.toString());
			}
			stco.addOffset(stcoOffset);
	
			// Chunk numbers are 1-based and continue after appended chunks; each chunk holds every
			// packet buffered since the previous flush.
			stsc.addChunk(appendChunkCount + chunkCount + 1, packets.size(), codecConfigs.size());
			
			Iterator<PacketHolder> iter = packets.iterator();
			PacketHolder ph;
			while(iter.hasNext())
			{
				ph = iter.next();
				try
				{
					// A failed write is logged and the loop goes on to the next packet, so the
					// chunk tables still count it.
					out.write(ph.buffer, ph.offset, ph.size);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.indexOf(7*9, "")+context.getOutPath()+Base64.indexOf(57+96, "")+e.toString());
				}
			}
			
			chunkCount++;
			
			// Clearing drops the references to caller buffers so the next chunk starts empty.
			packets.clear();
		}
		
		if (finalize)
		{
			// The last sample reuses the previous delta as its duration. A track with a single
			// sample has no delta and gets 0, and a track with no samples also gets one 0 entry.
			if (this.lastDelta != -1)
			{
				this.stts.addDuration(lastDelta);
				duration += this.lastDelta;
			}
			else
			{
				this.stts.addDuration(0);
			}

			// Each table writes out its pending row or run here, so finalize must come after the
			// last packet.
			ctts.flush();
			stco.flush();
			stsc.flush();
			stss.flush();
			stsz.flush();
			stts.flush();
		}
		
	}
	
	public long getDuration()
	{
		// The context's appendDuration is in the context timescale and is converted into this
		// track's timescale first. With 90000 at a context timescale of 90000 and a track
		// timescale of 44100, 44100 is added to duration.
		return context.getAppendDuration() * this.timescale / context.getTimescale() + duration;
	}
	
	public long getDuration(long timescale)
	{
		// Converts the track duration into the requested timescale; 88200 at a track timescale of
		// 44100 becomes 180000 at 90000.
		return getDuration() * timescale / this.timescale;
	}
	
	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}
	
	public long millisToTimecode(long timecode)
	{
		// Converts milliseconds to track ticks: 1000 ms at a track timescale of 44100 gives 44100.
		return (timecode*timescale) / 1000L;
	}
	
	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}
	
	public long getSampleCount()
	{
		return this.sampleCount;
	}
	
	public int getSampleType()
	{
		return this.sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getAudESDSBufferSize()
	{
		return this.audESDSBufferSize;
	}

	public void setAudESDSBufferSize(long bufferSize)
	{
		this.audESDSBufferSize = bufferSize;
	}
	public long getAudESDSMaxRate()
	{
		return this.audESDSMaxRate;
	}

	public void setAudESDSMaxRate(long maxRate)
	{
		this.audESDSMaxRate = maxRate;
	}
	public long getAudESDSAvgRate()
	{
		return this.audESDSAvgRate;
	}

	public void setAudESDSAvgRate(long avgRate)
	{
		this.audESDSAvgRate = avgRate;
	}
	
	
	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getWidth()
	{
		// An explicit width wins; otherwise the first codec config reporting a non-negative width
		// supplies it, and 0 is returned when none does.
		if (this.width >= 0)
			return this.width;
		
		int width = 0;
		for(QTWriterContextTrackCodecConfig c : codecConfigs)
		{
			if (c.getVideoWidth() >= 0)
			{
				width = c.getVideoWidth();
				break;
			}
			
		}
		return width;
	}

	public int getHeight()
	{
		// An explicit height wins; otherwise the height comes from the first codec config whose
		// video width is non-negative, and 0 is returned when none qualifies.
		if (this.height >= 0)
			return this.height;

		int height = 0;
		for(QTWriterContextTrackCodecConfig c : codecConfigs)
		{
			if (c.getVideoWidth() >= 0)
			{
				height = c.getVideoHeight();
				break;
			}
		}
		return height;
	}
	
	
	
	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return this.trakAtomTmpItem;
	}
	
	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public long getAppendDuration()
	{
		return this.appendDuration; 
	}
	
	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}
	
	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}
	
	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}
	
}
