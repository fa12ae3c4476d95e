/*
 * Extends an atom with the moov atom, a fragmented flag, and per-track QTFragmentTrakData that is
 * created on first lookup and kept in a TreeMap by track id. getDataTrack gives null until a moov
 * atom is set. For fragmented media, flush pushes each track's collected tables into the stbl of
 * the moov track with the same id, in ascending track id order.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.Map;
import java.util.TreeMap;

public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new TreeMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	public QTAtomtrak getDataTrack(int index)
	{
		return moovAtom == null ? null : moovAtom.getDataTrack(index);
	}

	public QTFragmentTrakData getFragmentTrakData(int trackId)
	{
		QTFragmentTrakData data = fragmentTrakData.get(trackId);
		if (data == null)
		{
			data = new QTFragmentTrakData();
			fragmentTrakData.put(trackId, data);
		}
		return data;
	}

	public void flush()
	{
		// Unfragmented media or a missing moov atom leaves every stbl untouched.
		if (!fragmented || moovAtom == null)
			return;
		for (Map.Entry<Integer, QTFragmentTrakData> entry : fragmentTrakData.entrySet())
		{
			QTAtomtrak trak = moovAtom.getTrackById(entry.getKey());
			// A track whose id the moov atom doesn't find, or one that lacks mdia, minf or stbl,
			// is skipped, and its collected data is not installed.
			if (trak != null && trak.getMdiaAtom() != null && trak.getMdiaAtom().getMinfAtom() != null && trak.getMdiaAtom().getMinfAtom().getStblAtom() != null)
				entry.getValue().flush(trak.getMdiaAtom().getMinfAtom().getStblAtom());
		}
	}
}
