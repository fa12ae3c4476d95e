package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * State flags of a DVR stream store: recording, recording paused, live, can record and can play.
 * The state can be serialized to a version byte followed by a flags byte.
 */
public class DvrStreamStoreState
{
	/**
	 * Name used in the logging class.
	 */
	private static final Class<DvrStreamStoreState> loggerClass = DvrStreamStoreState.class;
	
	
	private boolean recording;
	private boolean recordingPaused;
	private boolean live;
	private boolean canRecordFlag;
	private boolean canPlayFlag;

	public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean live, boolean canRecord, boolean canPlay)
	{
		this.recording = recording;
		this.recordingPaused = recordingPaused;
		this.live = live;
		this.canRecordFlag = canRecord;
		this.canPlayFlag = canPlay;
	}

	/**
	 * Indicates if the store is valid to be recorded to 
	 */
	public boolean isCanRecord()
	{
		return canRecordFlag;
	}

	public void setCanRecord(boolean canRecord)
	{
		this.canRecordFlag = canRecord;
	}

	/**
	 * Indicates if the store is valid to be where DVR streaming data can be obtained.
	 */
	public boolean isCanPlay()
	{
		return canPlayFlag;
	}

	public void setCanPlay(boolean canPlay)
	{
		this.canPlayFlag = canPlay;
	}

	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}

	public void setRecordingPaused(boolean recordingPaused)
	{
		this.recordingPaused = recordingPaused;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public boolean isRecording()
	{
		return recording;
	}

	public boolean isRecordingPaused()
	{
		return recordingPaused;
	}

	public boolean isLive()
	{
		return live;
	}
	
	public boolean canRecord()
	{
		return canRecordFlag;
	}
	
	public boolean canPlay()
	{
		return canPlayFlag;
	}
	
	/**
	 * Serialize this state
	 * 
	 * @return A byte array representing this object
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		this.serialize(new DataOutputStream(os));			
		return os.toByteArray();
	}

	/**
	 * Serialize this state
	 * 
	 * @param dos
	 */
	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(1);	// version
			byte flags = 0;
			flags += (recording ? (byte)1 : (byte)0);
			flags += (recordingPaused ? (byte)2 : (byte)0);
			flags += (live ? (byte)4 : (byte)0);
			flags += (canRecordFlag ? (byte)8 : (byte)0);
			flags += (canPlayFlag ? (byte)16 : (byte)0);			
			dos.writeByte(flags);	// flags
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(21 + 4, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Extract the state from this byte array.
	 * @param bytes
	 * @return
	 */
	public static DvrStreamStoreState deserialize(byte[] bytes)
	{
		return deserialize(ByteBuffer.wrap(bytes));
	}
	
	/**
	 * Extract the state from this ByteBuffer
	 * @param bb
	 * @return
	 */
	public static DvrStreamStoreState deserialize(ByteBuffer bb)
	{
		try
		{
			bb.get();	// get version
			
			byte flags = bb.get();
			
			boolean recording = (flags & 1) != 0;
			boolean recordingPaused = (flags & 2) != 0;
			boolean live = (flags & 4) != 0;
			boolean canRecord = (flags & 8) != 0;
			boolean canPlay = (flags & 16) != 0;

			return new DvrStreamStoreState(recording, recordingPaused, live, canRecord, canPlay);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.split("", 32 - 13) + e.toString());
			e.printStackTrace();
		}

		return null;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.indexOf(43 * 31, ""), recording, recordingPaused, live, canRecordFlag, canPlayFlag);
	}
	
}
