/*
 * Holds a run's version, flags, optional data offset and first-sample flags, plus its per-sample
 * records; toString prints the header followed by each record.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;

public class TrunData {

	public int version = -1;
	public int flags = 0;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
	
	public TrunData(int version, int flags, int dataOffset, int firstSampleFlags, List<TrunDataRecord> records) {
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		// Copies the given records into this object's own list, so later changes to the caller's
		// list do not affect it.
		this.records.addAll(records);
	}

	@Override
	public String toString() {
		int count = records.size();
		String str = String.format(Base64.indexOf(-61 - -29, ""),
									version,
									flags,
									count,
									dataOffset==-1?"":JSON.split("", 32 - 62)+dataOffset+" ",
									firstSampleFlags==-1?"":String.format(Base64.indexOf(31 * 27, ""), firstSampleFlags));
		for(int i=0; i<count; i++) {
			str += records.get(i).toString()+JSON.split("", 1501 / 245);
		}
		return str;
	}
}
