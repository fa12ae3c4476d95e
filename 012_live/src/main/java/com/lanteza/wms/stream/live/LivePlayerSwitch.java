/*
 * Describes one pending switch of a live player to another stream. The constructor fixes the
 * target name, query and player transition. The public fields carry the progress of the switch and
 * start at -1 or false, meaning not set yet.
 */
package com.lanteza.wms.stream.live;

public class LivePlayerSwitch
{
	protected String name = null;
	protected String query = null;
	protected int playerTransition = 0;

	// -1: not decided yet, otherwise the timecode mode used for the switch
	public int switchMode = -1;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public long switchVideoKeyFrameSeq = -1;
	public boolean switchTimecodeFound = false;
	public long lastSeq = -1;

	public LivePlayerSwitch(String name, String query, int playerTransition)
	{
		this.name = name;
		this.query = query;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public String getQuery()
	{
		return query;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
