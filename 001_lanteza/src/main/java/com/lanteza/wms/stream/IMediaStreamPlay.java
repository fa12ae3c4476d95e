/*
 * Contract for a stream's player. It is bound to a parent stream and stream map, and it sets,
 * switches or stops a named item with start, length and transition values. It also controls
 * playback by seek, pause, play and reset, and reports length and size.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	public void init(IMediaStream stream, MediaStreamMap streams);
	public IMediaStream getParent();
	public void setBufferTime(int bufferTime);
	/**
	 * setName, switchName and stopName share one parameter list: name, alternate name, extension,
	 * query, start, length and transition.
	 */
	public void setName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void switchName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void stopName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void initLiveStreamRepeating(String streamPacketizer, String streamRepeater);
	public void seek(int offsetMS);
	public void pause(int pauseState, long tc);
	public void pauseRaw(int pauseState, long tc);
	public boolean play();
	/**
	 * This play overload writes to an output stream and returns an int. recordedTimecode is an
	 * array, so the player can leave values in it for the caller.
	 */
	public int play(OutputStream os, AMFObj cmd, AMFObj reqObj, AMFObj sendObj, long[] recordedTimecode);
	public void reset(boolean scheduleThread);
	public void resetNoLookup();
	public void startPlay();
	public void switchPlay();
	public void interruptPlay();
	public void updateLoggingValues();
	public double length();
	public long size();
	public void close();
	public void shutdown();
}
