/*
 * Runs one reader seek on its own thread and then publishes the result to the playlist cursor.
 * seek records the target and seek type and marks the cursor as seeking. If a run is already in
 * progress, seek also asks that run to repeat with the newest target. run seeks the reader,
 * rewinding when the seek gives no result. Then, holding this object's lock and then the stream's
 * lock, it clears the seeking flag and sets the cursor's location, timecode and restart-playback
 * flags.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable{
	private boolean running = false;
	private boolean pending = false;
	private long seekTime;
	private boolean restart = false;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	private int seekType = 0;
	private IMediaStream stream = null;

	public PlaylistSeeker(IMediaStream _stream, IMediaReader _reader, PlaylistCursor _cursor)
	{
		stream = _stream;
		reader = _reader;
		cursor = _cursor;
	}
	
	public void run()
	{
		long seekto;

		PlaylistSeekResult seekRes = null;
		// The target is copied under the same lock seek() uses, so a concurrent seek cannot change
		// it halfway.
		synchronized (this)
		{
			running = true;
			seekto = seekTime;
			restart = false;
		}

		while(true)
		{
			long reqto = seekto;
			long resto = 0;
			// seek type 2 maps to reader seek mode 1, everything else to mode 3
			seekRes = reader.seek(seekto, seekType == 2 ? 1 : 3);
			// No result rewinds the reader and reports location 0.
			if (seekRes == null)
			{
				resto = 0;
				reader.rewind();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(JSON.split("",64 + 124));
			}
			else
			{
				resto = seekRes.getResultTimecode();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.indexOf(58 - 28,"")+seekRes.getResultTimecode());
			}
			synchronized (this)
			{
				// A seek that arrived during reader.seek set restart, so the loop seeks again to
				// the newest target instead of publishing a stale result.
				if (restart)
				{
					seekto = seekTime;
					restart = false;
					continue;
				}
				
				running = false;
				pending = false;
				
				// Locks are taken as this object first, then the stream, while the cursor is
				// updated.
				synchronized (stream)
				{
					cursor.setSeeking(false);
					cursor.setInterruptPlay();
					cursor.setSeekType(seekType);
					cursor.addSeekType(seekType);
					cursor.setSeekReqLocation(reqto);
					cursor.setSeekResLocation(resto);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setStartPlaying(true);
					cursor.setFillBuffer(true);				
				}
			}
			
			
			return;
		}
	}	
	
	public synchronized void seek(long pos, int seekType)
	{
		cursor.setSeeking(true);
		seekTime = pos;
		this.seekType = seekType;
		// When no run is active, restart stays false; this only records the request and does not
		// start a run itself.
		restart = running;
	}
}
