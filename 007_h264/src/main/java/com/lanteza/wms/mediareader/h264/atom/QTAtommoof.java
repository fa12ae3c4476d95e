/*
 * Extends an atom with a file offset, which is -1 until set, and a map of per-track fragment data.
 * getFragmentTrakData creates an entry on the first lookup of a track id, so repeated lookups
 * share one object.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = -1;
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new HashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom atom)
	{
		super(atom);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	public QTFragmentMfhdData getFragmentTrakData(int trackId)
	{
		QTFragmentMfhdData data = fragmentTrakData.get(trackId);
		if (data == null)
		{
			data = new QTFragmentMfhdData(trackId);
			fragmentTrakData.put(trackId, data);
		}
		return data;
	}

	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer container)
	{
		for (QTFragmentMfhdData data : fragmentTrakData.values())
		{
			// Clearing the flag means each flagged track receives this offset once; a later call
			// adds nothing for that track until doFileoffset is set again.
			if (data.doFileoffset)
			{
				container.getFragmentTrakData(data.trakId).addChunkFileOffset(mdatFileOffset);
				data.doFileoffset = false;
			}
		}
	}
}
