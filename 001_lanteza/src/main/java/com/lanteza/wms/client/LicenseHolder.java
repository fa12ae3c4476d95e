package com.lanteza.wms.client;

/**
 * One licensed use (a transcode, a DVR recording, a stream) as the licence counters see it.
 * A holder is counted once: the first grab decides whether it was accepted or rejected, and
 * the first release after that is the one that is recorded.
 */
public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;
	private boolean released = false;

	public synchronized boolean grabConnection(boolean accept)
	{
		if (grabbed)
			return false;
		grabbed = true;
		accepted = accept;
		return true;
	}

	/**
	 * ret[0] is true only for the first release after a grab; ret[1] is the grab's accept flag.
	 */
	public synchronized boolean[] releaseConnection()
	{
		boolean[] ret = new boolean[2];
		ret[0] = grabbed && !released;
		ret[1] = accepted;
		released = true;
		return ret;
	}

	/**
	 * True only between an accepted grab and its release.
	 */
	public synchronized boolean isValid()
	{
		return grabbed && accepted && !released;
	}
}
