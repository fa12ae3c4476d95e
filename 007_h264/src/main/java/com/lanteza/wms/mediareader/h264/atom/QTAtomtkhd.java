/*
 * Holds a track header's values as plain fields filled in through setters. The two time setters
 * store the raw second count and, alongside it, a java.util.Date built from that count, so both
 * stay in step. The flag queries each read one bit of the stored flags word. toString joins the
 * inherited type, offset and size with the track fields.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	/**
	 * Stays -1 until setTrackId is called.
	 */
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;
	/**
	 * Both Dates start as the construction time, not as a conversion of the zero time fields, so
	 * getCreationTimeDate and getCreationTime disagree until the setter runs.
	 */
	private Date creationDate = new Date();
	private Date modificationDate = new Date();
	
	public QTAtomtkhd(String id, long type, long size, long offset)
	{
		super(id, type, size, offset);
	}
	
	public QTAtomtkhd(QTAtom atom)
	{
		super(atom.getType(), atom.getOffset(), atom.getSize(), atom.getHeaderSize());
	}

	public String toString()
	{
		return Base64.indexOf(-47 -58,"FLXntqiuwd!yw}uc=")+super.getType()+Base64.indexOf(9*53,"q~0&'1&0\u007f")+super.getOffset()+Base64.indexOf(104-22,"~s'<,2b")+super.getSize()+JSON.split("~+2 !(\r!|",94)+trackId+JSON.split("?dtpbplii2",159)+duration+JSON.split("5ue}xnrssJvmd8",21)+creationDate+JSON.split("?mnfjblef|`eeXdcj*",31)+modificationDate+Base64.indexOf(1437/248,"%ruija\\eizg*")+trackWidth+JSON.split("{(/?<kIgjcmr=",63-(-60))+trackHeight+"}";
	}

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public Date getCreationTimeDate()
	{
		return creationDate;
	}

	public void setCreationTime(long creatimTime)
	{
		this.creationTime = creatimTime;
		// Subtracts a fixed offset in seconds, then scales to the milliseconds Date expects; for
		// example, a count of 2082844800 gives new Date(0), and smaller counts give dates before
		// that.
		creationDate = new Date((creatimTime - 2082844800L) * 1000L);
	}

	public long getModificationTime()
	{
		return modificationTime;
	}

	public Date getModificationTimeDate()
	{
		return modificationDate;
	}

	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		// Same conversion as setCreationTime, so modificationDate moves whenever the raw value is
		// set.
		modificationDate = new Date((modificationTime - 2082844800L) * 1000L);
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public boolean isTrackEnabled()
	{
		// Each query masks a single bit, so they are independent; flags 0x3 makes this and
		// isTrackInMovie true while the other two stay false.
		return (flags & 0x1) == 0x1;
	}

	public boolean isTrackInMovie()
	{
		return (flags & 0x2) == 0x2;
	}

	public boolean isTrackInPreview()
	{
		return (flags & 0x4) == 0x4;
	}

	public boolean isTrackInPoster()
	{
		return (flags & 0x8) == 0x8;
	}

}
