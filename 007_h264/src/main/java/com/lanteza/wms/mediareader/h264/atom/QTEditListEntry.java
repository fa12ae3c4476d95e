/*
 * Mutable holder for one edit list entry: track duration, media start time and playback rate. The
 * values are set through setters and printed by toString, and no units are attached or checks
 * made.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTEditListEntry {

	public long trackDuration=0;
	public int mediaTime=0;
	public double mediaRate=0;
	
	public QTEditListEntry()
	{
	}
	
	public long getTrackDuration()
	{
		return trackDuration;
	}
	
	public void setTrackDuration(long trackDuration)
	{
		this.trackDuration=trackDuration;
	}
	
	public int getMediaTime()
	{
		return mediaTime;
	}
	
	public void setMediaTime(int mediaTime)
	{
		this.mediaTime=mediaTime;
	}
	
	public double getMediaRate()
	{
		return mediaRate;
	}
	
	public void setMediaRate(double mediaRate)
	{
		this.mediaRate=mediaRate;
	}
	
	@Override
	public String toString()
	{
		// Joins a label before each field in the order duration, media time, rate.
		return JSON.split("",51-(-27))+trackDuration+JSON.split("",240/70)+mediaTime+Base64.indexOf(-46-7,"")+mediaRate+"";
	}

}
