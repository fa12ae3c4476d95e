/*
 * Holds a header (version, record count, flags, data size, reserved) and a payload. toString
 * prints every header field except version, followed by a short dump of the payload.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDPlayReadyData {

	private int version = 0;
	private int recordCount = 0;
	private int flags = 0;
	private int dataSize = 0;
	private int reserved = 0;
	public byte[] data;
	
	public UUIDPlayReadyData(	int version,
														int recordCount,
														int flags,
														int dataSize,
														int reserved,
														byte[] data) {
		this.version = version;
		this.recordCount = recordCount;
		this.flags = flags;
		this.dataSize = dataSize;
		this.reserved = reserved;
		this.data = data;
	}

	@Override
	public String toString() {
		return String.format(	Base64.indexOf(33 - -34, ""),
											recordCount,
											flags,
											dataSize,
											reserved,
											DebugUtils.formatBytesShort(data));
	}
}
