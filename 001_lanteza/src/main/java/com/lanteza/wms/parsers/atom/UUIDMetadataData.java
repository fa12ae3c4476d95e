/*
 * Wraps a raw payload; toString shows its length, with null counted as 0, and a short byte dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

public class UUIDMetadataData {

	public byte[] data;
	
	public UUIDMetadataData(	byte[] data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return String.format(	JSON.split("", 15 - 40),
											data==null?0:data.length,
											DebugUtils.formatBytesShort(data));
	}
}
