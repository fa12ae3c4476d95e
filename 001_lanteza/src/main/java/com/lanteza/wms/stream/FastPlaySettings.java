/*
 * Settings for fast or reverse playback: a speed multiplier, a direction, a frame rate and two
 * start timecodes. The defaults are multiplier 1.0, forward direction 1, 30.0 fps and both
 * timecodes 0.
 */
package com.lanteza.wms.stream;

public class FastPlaySettings
{
	private double multiplier = 1.0;
	private int direction = 1;
	private double fps = 30.0;
	private long startTC = 0;
	private long startTCOffset = 0;

	public FastPlaySettings()
	{
	}

	public FastPlaySettings(double multiplier, int direction, double fps)
	{
		this.multiplier = multiplier;
		// Direction is kept to exactly -1 or 1. For example, -5 becomes -1, while 0 and 7 both
		// become 1.
		this.direction = direction < 0 ? -1 : 1;
		this.fps = fps;
	}

	public double getMultiplier()
	{
		return multiplier;
	}

	public void setMultiplier(double multiplier)
	{
		this.multiplier = multiplier;
	}

	public int getDirection()
	{
		return direction;
	}

	public void setDirection(int direction)
	{
		// Applies the same rule as the constructor, so no value other than -1 or 1 is ever stored.
		this.direction = direction < 0 ? -1 : 1;
	}

	public double getFps()
	{
		return fps;
	}

	public void setFps(double fps)
	{
		this.fps = fps;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
