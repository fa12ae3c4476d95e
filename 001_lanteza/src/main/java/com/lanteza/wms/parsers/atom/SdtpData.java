/*
 * Holds a version number and a byte payload; toString shows the version, the payload length and a
 * short byte dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

public class SdtpData {

	public int version = -1;
	public byte[] data;
	
	public SdtpData(int version, byte[] data) {
		this.version = version;
		this.data = data;
	}

	@Override
	public String toString() {
		// Reads data.length, so toString needs data to be non-null.
		return String.format(JSON.split("warw2)|1)i.a*4v3.53d", 364 / 77),version,data.length,DebugUtils.formatBytesShort(data).replaceAll("\n", ""));
	}
}
