/*
 * Holds the shared state for writing one movie file: brand strings, the movie timescale, a
 * creation time, one track per track type, a stack of start positions and the offsets used when
 * appending to an existing file. Tracks are created on first request by getTrack and kept both in
 * a type-keyed map and in an ordered list. Each packet a track reports through addPacket advances
 * a flush clock, and once a full flushInterval of movie time has passed, every track writes its
 * buffered packets out as one chunk. A final flush(out) with finalize true closes every track's
 * sample tables, and getDuration reports the longest track duration in the movie timescale.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class QTWriterContext
{
	/**
	 * 0xFFFFFFFFL+1L is 4294967296, one past the largest unsigned 32-bit value; the L suffixes
	 * keep the sum in long arithmetic so it does not wrap.
	 */
	public static final long MAXVERSIONZERO_VALUE = 0xFFFFFFFFL+1L;

	/**
	 * The same 64-byte array is returned to every caller of getWorkBuffer, so it only serves as
	 * scratch space between calls.
	 */
	private byte[] workBuffer = new byte[64];		

	private String majorBrand = JSON.split("", 7+73);
	private int majorBrandVersion = 0;
	private String[] compatibleBrands = { Base64.indexOf(-51 - -42, ""), JSON.split("", 188/44), Base64.indexOf(9*55, "") };
	
	/**
	 * Both collections hold the same track objects: the map gives lookup by type and the list
	 * keeps insertion order. If addTrack is called twice with the same type, the map keeps only
	 * the later track while the list holds both.
	 */
	private Map<Integer,QTWriterContextTrack> tracksByType = new HashMap<Integer,QTWriterContextTrack>();
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	/**
	 * Positions pushed here come back last-in first-out, so nested push/pop pairs match innermost
	 * first.
	 */
	private Stack<Long> startLocs = new Stack<Long>();
	/**
	 * Ticks per second for movie-level times; 90000 means one tick is 1/90000 s.
	 */
	private long timescale = 90000L;
	private long time = 0;
	private long mdatLocation = -1L;	
	private long lastPacketTime = -1L;
	/**
	 * flushInterval is copied from timescale only here, so a later setTimescale does not change
	 * it.
	 */
	private long flushInterval = timescale;		// set to 1 second
	private RandomAccessFile tmpOut = null;

	// variables used when in append mode 
	private boolean append = false;
	private QTWriterTmpItem moovAtomTmpItem = null;
	private long mdatAppendOffset = -1;
	private QTAtom mdatAppendAtom = null;
	private long moovAppendOffset = -1;
    private long appendDuration = 0;
    
    private boolean debugLog = false;
    
    private String outPath = ""; // used for error messages
    
    private int highestAtomVersion = 0;
    
	public QTWriterContext()
	{	
    	this.debugLog = WMSLoggerFactory.getLogger(QTWriterContext.class).isDebugEnabled();
    	
		// Converts wall-clock milliseconds since 1970 to seconds, then adds 2082844800, the number
		// of seconds from 1904 to 1970, giving a time counted from the QuickTime 1904 epoch.
		time = new Date().getTime();
		time = (int)(time/1000L) + 2082844800L;
	}

	/**
	 * Keeps a running maximum, so lower versions reported later never lower it.
	 */
	public void updateHighestAtomVersion(int version)
	{
		if (version > this.highestAtomVersion)
			this.highestAtomVersion = version;
	}
	
	public void setIsAppend(boolean append)
	{
		this.append = append;
	}

	public boolean isAppend()
	{
		return this.append;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public RandomAccessFile getTmpOut()
	{
		return this.tmpOut;
	}
	
	public long getTime()
	{
		return time;
	}
	
	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}
	
	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}

	public String getMajorBrand()
	{
		return majorBrand;
	}

	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}
	

	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_VIDEO);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_AUDIO);
	}
	
	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_DATA);
	}

	public List<QTWriterContextTrack> getTracks()
	{
		// Returns a copy, so callers can iterate or change it without touching the context's own
		// list.
		return new ArrayList<QTWriterContextTrack>(tracks);
	}

	public void addTrack(QTWriterContextTrack track)
	{
		Integer trackType = new Integer(track.getTrackType());
		tracksByType.put(trackType, track);
		tracks.add(track);
	}

	
	/**
	 * Creates and registers a track of the requested type on first use, so repeated calls for one
	 * type return the same object.
	 */
	public QTWriterContextTrack getTrack(int trackType)
	{
		Integer trackTypeObj = new Integer(trackType);
		
		QTWriterContextTrack track = tracksByType.get(trackTypeObj);
		if (track == null)
		{
			track = new QTWriterContextTrack(this,trackType);
			tracksByType.put(trackTypeObj, track);
			tracks.add(track);
		}
		
		return track;
	}

	/**
	 * Called by a track after it has buffered a packet, so a flush triggered here includes that
	 * packet. With flushInterval 90000, a first packet at time 0 sets the clock to 0, a packet at
	 * 89999 does nothing, and a packet at 90000 flushes and moves the clock to 90000.
	 */
	public void addPacket(RandomAccessFile out, long size, long timestamp)
	{
		if (lastPacketTime < 0)
			lastPacketTime = timestamp;

		if (timestamp - lastPacketTime >= flushInterval)
		{
			flush(out,false);
			lastPacketTime = timestamp;
			
		}
	}
	
	public void flush(RandomAccessFile out)
	{
		flush(out, true);
	}
	
	/**
	 * Tracks are flushed in HashMap iteration order, so the order of chunks from different tracks
	 * within one flush is not tied to track type.
	 */
	public void flush(RandomAccessFile out, boolean finalize)
	{

		QTWriterContextTrack track;
		Iterator<QTWriterContextTrack> iter = tracksByType.values().iterator();
		while(iter.hasNext())
		{
			track = iter.next();
			track.flush(out,finalize);
		}
	}

	public void pushStartLoc(long startLoc)
	{
		startLocs.push(startLoc);
	}

	public long popStartLoc()
	{
		return startLocs.pop();
	}

	public long getTimescale()
	{
		return timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	/**
	 * Each track converts its own duration into the movie timescale before the maximum is taken;
	 * with no tracks the result is 0.
	 */
	public long getDuration()
	{
		long maxDuration = 0L;
		QTWriterContextTrack track;
		long duration;
		Iterator<QTWriterContextTrack> iter = tracksByType.values().iterator();
		while(iter.hasNext())
		{
			track = iter.next();
			duration = track.getDuration(timescale);
			if (duration > maxDuration)
				maxDuration = duration;
		}
		return  maxDuration;
	}
	
	public int getNextTrackId()
	{
		// Derived from the number of distinct track types registered; with two tracks this returns
		// 3.
		return tracksByType.size() + 1;
	}	
	
	public long getMdatLocation()
	{
		return mdatLocation;
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return moovAtomTmpItem;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}
	
	public long getMdatAppendOffset()
	{
		return this.mdatAppendOffset;
	}

	public void setMdatAppendOffset(long appendOffset)
	{
		this.mdatAppendOffset = appendOffset;
	}

	public long getMoovAppendOffset()
	{
		return this.moovAppendOffset;
	}

	public void setMoovAppendOffset(long appendOffset)
	{
		this.moovAppendOffset = appendOffset;
	}
	
	public boolean isAppendLoaded()
	{
		// True only after both the moov and mdat offsets of the file being appended to have been
		// set away from their -1 defaults.
		return moovAppendOffset != -1 && mdatAppendOffset != -1;
	}
	
	public boolean isMoovAboveMDat()
	{
		// Requires both offsets to be loaded, and then compares their positions in the file.
		return moovAppendOffset != -1 && mdatAppendOffset != -1 && moovAppendOffset < mdatAppendOffset;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}
	
	public long getAppendDurationMillis()
	{
		// With appendDuration 180000 and timescale 90000 this gives 2000 ms; a zero timescale
		// returns 0 instead of dividing by zero.
		return (timescale != 0) ? appendDuration * 1000L / timescale : 0;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public QTAtom getMdatAppendAtom()
	{
		return this.mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public int getHighestAtomVersion()
	{
		return this.highestAtomVersion;
	}
	
}
