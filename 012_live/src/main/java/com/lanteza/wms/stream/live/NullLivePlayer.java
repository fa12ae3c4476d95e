/*
 * Implements every ILivePlayer call as a no-op or a fixed value. It keeps only the stream and
 * stream map given to init, and a lock object that callers may read or replace. Both output play
 * methods write nothing and return 0. The two boolean play methods report only whether the given
 * stream, or the stream saved by init, is non-null and open. MediaStreamLivePlayAbstract installs
 * it when no other player was set.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * Live player that sends no packets of its own; repeater players extend it and write what they need.
 */
public class NullLivePlayer implements ILivePlayer
{
	/**
	 * Each instance has its own object by default; setLock lets a caller substitute a shared
	 * object.
	 */
	protected Object lock = new Object();
	protected IMediaStream parentStream = null;
	protected MediaStreamMap streamMap = null;

	public NullLivePlayer()
	{
	}

	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		this.parentStream = stream;
		this.streamMap = streamMap;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public int play(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[])
	{
		return 0;
	}

	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[])
	{
		return 0;
	}

	public boolean play(IMediaStream stream)
	{
		// True only for a non-null stream that reports itself open; nothing is sent either way.
		return stream != null && stream.isOpen();
	}

	public boolean play()
	{
		// Same check on the stream saved by init, so before init this returns false.
		return parentStream != null && parentStream.isOpen();
	}

	public void close()
	{
	}

	public void resetNoLookup()
	{
	}

	public void reset(boolean resetSeq)
	{
	}

	public void pause(int flag, long position)
	{
	}

	public void pauseRaw(int flag, long position)
	{
	}

	public void seek(int position)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void shutdown()
	{
	}

	public void stopName(String name, String query, String transitionProfile, String transitionExtension, double start, double len, int playerTransition)
	{
	}

	public void switchName(String name, String query, String transitionProfile, String transitionExtension, double start, double len, int playerTransition)
	{
	}

	public void setName(String name, String query, String transitionProfile, String transitionExtension, double start, double len, int playerTransition)
	{
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public long getLastTimecodeOffset()
	{
		return 0;
	}

	public long getLastSentVideoTC()
	{
		// -1 marks that no video has been sent; the audio and data getters below return the same
		// value.
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public int getLastVideoFilter()
	{
		return 7;
	}

	public void updateLoggingValues()
	{
	}
}
