/*
 * Forwards playback control and output calls to the ILivePlayer held in a protected field. A
 * subclass may set that field before calling init; if it has not, init installs a NullLivePlayer.
 * In both cases init runs the parent's setup first and then passes the stream and stream map to
 * the player. Every forwarding method checks for a null player first. With no player, the void
 * methods do nothing, the boolean plays return false, and the int plays, length and size return 0,
 * so calls made before init only give those defaults.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

/**
 * Play side of a live stream: hands every call to its live player, which the subclass chooses.
 */
public class MediaStreamLivePlayAbstract extends MediaStreamPlay
{
	/**
	 * Stays null until a subclass or init sets it; a player set before super.init, as
	 * MediaStreamLivePlay does, is kept rather than replaced.
	 */
	protected ILivePlayer player = null;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		// Falls back to a player that sends nothing, so after init the field is never null
		// whatever the subclass did.
		if (player == null)
			player = new NullLivePlayer();
		// The chosen player is initialised only after the parent's init has returned.
		player.init(stream, streams);
	}

	public ILivePlayer getLivePlayer()
	{
		return player;
	}

	@Override
	public void setBufferTime(int bufferTime)
	{
		// The parent gets the buffer time first, then the player, if there is one.
		super.setBufferTime(bufferTime);
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public void setName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.setName(name, altName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void switchName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.switchName(name, altName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.stopName(name, altName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void seek(int offsetMS)
	{
		if (player != null)
			player.seek(offsetMS);
	}

	public void pause(int pauseState, long tc)
	{
		if (player != null)
			player.pause(pauseState, tc);
	}

	public void pauseRaw(int pauseState, long tc)
	{
		if (player != null)
			player.pauseRaw(pauseState, tc);
	}

	public boolean play()
	{
		if (player == null)
			return false;
		return player.play();
	}

	public boolean play(IMediaStream stream)
	{
		if (player == null)
			return false;
		return player.play(stream);
	}

	/**
	 * Returns the player's count, or 0 with no player; the counters array goes to the player
	 * untouched by this method.
	 */
	public int play(OutputStream os, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		if (player == null)
			return 0;
		return player.play(os, audioObj, videoObj, dataObj, counters);
	}

	public int play(IMediaStream stream, OutputStream os, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		if (player == null)
			return 0;
		return player.play(stream, os, audioObj, videoObj, dataObj, counters);
	}

	public void reset(boolean resetSeq)
	{
		if (player != null)
			player.reset(resetSeq);
	}

	public void resetNoLookup()
	{
		if (player != null)
			player.resetNoLookup();
	}

	public void startPlay()
	{
		if (player != null)
			player.startPlay();
	}

	public void switchPlay()
	{
		if (player != null)
			player.switchPlay();
	}

	public void interruptPlay()
	{
		if (player != null)
			player.interruptPlay();
	}

	public void updateLoggingValues()
	{
		if (player != null)
			player.updateLoggingValues();
	}

	public double length()
	{
		// A result of 0 covers both the no-player case and a player that reports zero length.
		return player == null ? 0 : player.length();
	}

	public long size()
	{
		return player == null ? 0 : player.size();
	}

	public void close()
	{
		if (player != null)
			player.close();
	}

	public void shutdown()
	{
		if (player != null)
			player.shutdown();
	}
}
