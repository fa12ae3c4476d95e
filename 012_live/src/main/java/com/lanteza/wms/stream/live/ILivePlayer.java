/*
 * Declares what a live stream player offers. It is bound to a stream and its stream map by init,
 * and its play variants write audio, video and data AMF objects to an OutputStream with a counters
 * array and return an int. It also covers pause, seek, buffer time and shutdown, switching or
 * stopping by stream name with a transition, and reporting the last sent timecodes and video
 * filter.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streamMap);

	public Object getLock();

	public void setLock(Object lock);

	public int play(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[]);

	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[]);

	public boolean play(IMediaStream stream);

	public boolean play();

	public void close();

	public void resetNoLookup();

	public void reset(boolean resetSeq);

	public void pause(int flag, long position);

	public void pauseRaw(int flag, long position);

	public void seek(int position);

	public void setBufferTime(int bufferTime);

	public void shutdown();

	/**
	 * The stop, switch and set name operations take the same arguments: name, query, transition
	 * profile and extension, start, length and player transition. The difference between them lies
	 * in the implementation.
	 */
	public void stopName(String name, String query, String transitionProfile, String transitionExtension, double start, double len, int playerTransition);

	public void switchName(String name, String query, String transitionProfile, String transitionExtension, double start, double len, int playerTransition);

	public void setName(String name, String query, String transitionProfile, String transitionExtension, double start, double len, int playerTransition);

	public double length();

	public long size();

	public void interruptPlay();

	public void startPlay();

	public void switchPlay();

	public long getLastTimecodeOffset();

	public long getLastSentVideoTC();

	public long getLastSentAudioTC();

	public long getLastSentDataTC();

	public int getLastVideoFilter();

	public void updateLoggingValues();
}
