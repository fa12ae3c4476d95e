/*
 * Turns stream play requests into a file playlist that a PlaylistPlayer plays out. init creates
 * one Playlist and a PlaylistPlayer bound to it, so both share the same list of nodes. setName
 * builds a node for each requested name, checks that the name resolves inside the application's
 * stream storage folder, gives the node a file URL and appends it. The player is told to start
 * only when a node goes into an empty playlist. Seek, pause, play, reset, buffer and size calls
 * are passed to the player while it exists, and shutdown nulls both objects so later calls do
 * nothing.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

public class MediaStreamFilePlay extends MediaStreamPlay
{
	/**
	 * Holds the playlist nodes played by this stream.
	 */
	private Playlist      		playlist = null;	
	/**
	 * Drives playback of the playlist.
	 */
	private PlaylistPlayer      player = null;
	/**
	 * Only stored and returned by its accessors; no other code in this class reads it.
	 */
	private boolean				throttled = true;

	public Playlist getPlaylist()
	{
		return playlist;
	}
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{

		super.init(stream, streams);
		playlist = new Playlist();			
		// The player gets the same Playlist instance, so nodes that setName adds later become
		// visible to the player without further calls.
		player = new PlaylistPlayer(playlist,stream);
	}

	public void switchName(String name, String streamExt, String extraData, String queryStr, double playStart, double playLen, int playReset)
	{
		if (player != null)
			player.switchName(name, streamExt, extraData, queryStr, playStart, playLen, playReset);
	}

	/**
	 * Does nothing: a stop request leaves the playlist and the player unchanged.
	 */
	public void stopName(String name, String streamExt, String extraData, String queryStr, double playStart, double playLen, int playReset)
	{
	}
	 
	/**
	 * Adds a playlist node for the given stream name, resolved against the application's stream storage path.
	 */
	public void setName(String name, String extraData, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		// Guards calls made before init or after shutdown, when the playlist is null.
		if(playlist == null) return;
		try
		{
				// Reset values 1 and 3 flush: the player is reset and the playlist emptied, so the
				// new node becomes the only entry and triggers playStart below; any other value,
				// such as 0 or 2, appends to the existing entries.
				if (playReset == 1        //flush the playlist
						       ||
						((playReset == 3)))
			    {
					reset(true);
					
					/**
					* playlist object (clear)
					* The clear method is use to remove all nodes in the playlist.
					**/
					playlist.clear();
				}
	
				/**
				* Playlist Node Object:
				* The creation of a new, blank playlist node 
				**/
				PlaylistNode node = new PlaylistNode();

			    node.setName(name);
			    node.setPlayStart(playStart);
			    node.setPlayLen(playLen);
			    node.setPlayReset(playReset);  // flag this playlist entry with the appropriate reset flag.
			    node.setStreamExt(streamExt);
			    node.setQueryStr(queryStr);
			    
			      
			    // The path check runs on name plus extension against the canonical storage folder.
			    // A name such as "../other" that leaves the folder throws
			    // IllegalArgumentException, which the catch below logs, so no node is added.
			    String storagePath = parent.getStreams().getAppInstance().getStreamStoragePath();
			    if (!isInsideFolder(storagePath, name + node.getStreamExt()))
			    	throw new IllegalArgumentException(name);
			    String p = URLUtils.pathToFileURL(storagePath);
			    // Joined by plain concatenation with no separator added, for example the storage
			    // folder's file URL, then "sample", then the extension.
			    String url = p+"" + name+"" + node.getStreamExt();
			    node.setURL(new URL(url));
	
			      /**
			      * playlist object (add)
			      * The add method is use to input the set up node as an entry in the playlist.
			     **/
			      boolean playlistStart = playlist.size() == 0;
			      // The emptiness test is taken before add, so playStart fires only for the first
			      // node of an empty or just-flushed playlist.
			      if(playlistStart) player.playStart();
			      playlist.add(node);
		}
	    catch (Exception e) {
	        // Every failure here (path outside storage, malformed URL, player errors) is logged
	        // and swallowed; the caller gets no signal and the playlist keeps its earlier state.
	        WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(Base64.indexOf(47 * 15,"") + e.toString());
	    }
	}
	
	/**
	 * Both paths are canonicalised, which resolves ".." and symbolic links. The comparison prefix
	 * ends with a separator, so "/media2/x" does not pass for base "/media". A null folder is
	 * treated as "", the current directory, and a target equal to the base itself fails because
	 * its path lacks the trailing separator.
	 */
	private static boolean isInsideFolder(String folder, String relPath) throws IOException
	{
		File base = new File(folder == null ? "" : folder).getCanonicalFile();
		File target = new File(base, relPath).getCanonicalFile();
		String basePath = base.getPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return target.getPath().startsWith(prefix);
	}

	public void seek(int seconds)
	{
		if (player != null)
			player.seek(seconds);
	}

	public void pause(int pause,long tc)
	{
		if (player != null)
			player.pause(pause,tc);
	}
	 
	public void pauseRaw(int pause,long tc)
	{
		if (player != null)
			player.pauseRaw(pause,tc);
	}
	 	 
	public int play(OutputStream os, AMFObj cmd, AMFObj reqObj, AMFObj sendObj, long recordedTimecode[])
	{
		// A closed parent yields 0 without consulting the player.
		if (!parent.isOpen())
			return 0;
		if (player != null)
			return player.play(parent, os, cmd, reqObj, sendObj, recordedTimecode);
		
		return 0;
	}

	/**
	 * Only reports readiness: true when the parent is open and a player exists. It starts nothing.
	 */
	public boolean play()
	{
		if (!parent.isOpen())
			return false;
		if (player != null)
			return true;
		
		return false;
	}
	 
	@Override
	public void setBufferTime(int baselen)
	{
		super.setBufferTime(baselen);
		if (player != null)
			player.setBufferTime(baselen);
	}
	 
	public void resetNoLookup()
	{
		reset(true);
	}
	
	public void reset(boolean scheduleThread)
	{
		if (player != null)
			player.reset(scheduleThread);
	}
	
	public void shutdown()
	{
		if (player != null)
			player.shutdown();
		// The player is shut down before its playlist is cleared, and both are nulled so every
		// forwarding method becomes a no-op.
		player = null;
		
		if (playlist != null)
			playlist.clear();
		playlist = null;
	}

	public void close()
	{
	}
	
	 public void interruptPlay()
	 {
		 if (player != null)
			 player.interruptPlay();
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

	 public boolean isThrottled()
	 {
		return throttled;
	 }
	 
	 public void setThrottled(boolean throttled)
	 {
		this.throttled = throttled;
	 }
	 
	public void updateLoggingValues() {
		if (player != null)
			player.updateLoggingValues();
	}
	 
	/**
	 * Returns 0.0 once shutdown has released the player.
	 */
	public double length() {
		double ret = 0.0;
		if (player != null)
			ret = player.length();
		return ret;
	}

	public long size() {
		long ret = 0;
		if (player != null)
			ret = player.size();
		return ret;
	}

}
