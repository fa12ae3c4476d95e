package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

// the player of a stream played out over RTSP/RTP: each idle pass of the RTP session sends what is due
public class MediaStreamRTPPlay extends MediaStreamPlay
{
	private RTPPlayer player = null;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		// The player is made here, so before init every method does nothing or returns its empty
		// value (false, 0, -1.0).
		player = new RTPPlayer(stream);
	}

	public RTPPlayer getInternalPlayer()
	{
		return player;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		if (player != null)
			player.setTargetAudioSeq(seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		if (player != null)
			player.setTargetVideoSeq(seq);
	}

	public void setName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		// Only transition 1 restarts the player; any other value leaves its position as it is.
		if (player != null && playTransition == 1)
			player.reset();
	}

	public void switchName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		// A switch always restarts the player, whatever the transition.
		if (player != null)
			player.reset();
	}

	public void stopName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	// a seek is an RTSP PLAY with a range: the RTP stream positions its reader, the player starts over
	public void seek(int offsetMS)
	{
		if (player != null)
			player.reset();
	}

	// pausing is done by the RTP stream (RTSP PAUSE), which the player checks on each pass
	public void pause(int pauseState, long tc)
	{
	}

	public void pauseRaw(int pauseState, long tc)
	{
	}

	public boolean play()
	{
		// True only once init has run and the parent stream is open.
		return parent != null && parent.isOpen() && player != null;
	}

	public int play(OutputStream os, AMFObj cmd, AMFObj reqObj, AMFObj sendObj, long[] recordedTimecode)
	{
		if (parent == null || !parent.isOpen() || player == null)
			return 0;
		// recordedTimecode is handed on as the player's counters: slot 0 gains the bytes sent, and
		// slot 1 gets the packet total.
		return player.play(os, recordedTimecode);
	}

	public void reset(boolean scheduleThread)
	{
		if (player != null)
			player.reset();
	}

	public void resetNoLookup()
	{
		if (player != null)
			player.reset();
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void interruptPlay()
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		RTPStream rtpStream = parent == null ? null : parent.getRTPStream();
		// -1.0 when there is no RTP stream, otherwise the RTP stream's own duration.
		return rtpStream == null ? -1.0 : rtpStream.getDuration();
	}

	public long size()
	{
		// Counts bytes over the player's whole life, since reset does not zero this count.
		return player == null ? 0 : player.getBytesSent();
	}

	public void close()
	{
		// Closing only resets the player and keeps the object, so play() can return true again
		// afterwards.
		if (player != null)
			player.reset();
	}

	public void shutdown()
	{
		if (player != null)
			player.reset();
	}
}
