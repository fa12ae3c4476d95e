/*
 * Declares read and write access to an item's index number and its start and stop timecodes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public interface IHTTPStreamerSanJoseIndexItem
{
	public int getIndex();
	public void setIndex(int index);
	public long getStartTimecode();
	public void setStartTimecode(long startTimecode);
	public long getStopTimecode();
	public void setStopTimecode(long stopTimecode);
}
