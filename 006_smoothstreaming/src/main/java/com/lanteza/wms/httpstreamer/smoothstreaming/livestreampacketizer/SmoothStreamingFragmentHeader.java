/*
 * Wraps the single packet fragment that holds a fragment's header bytes; it is null until
 * setHeaderData is called.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;

public class SmoothStreamingFragmentHeader
{
	private IPacketFragment headerData = null;

	public IPacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(IPacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
