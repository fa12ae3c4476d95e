/*
 * Holds the parsed fields of a per-track header, where -1 in an optional field means it is absent;
 * toString prints only the fields that are present.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TfhdData {

	public int version = -1;
	public int flags = 0;
	public int trackId = -1;
	/**
	 * These fields are package-private, unlike version, flags and trackId.
	 */
	long baseDataOffset = -1;
	int sampleDescriptionIndex = -1;
	int defaultSampleDuration = -1;
	int defaultSampleSize = -1;
	int defaultSampleFlags = -1;
	
	public TfhdData(int version, int flags, int trackId, long baseDataOffset,int sampleDescriptionIndex, int defaultSampleDuration, int defaultSampleSize, int defaultSampleFlags) {
		this.version = version;
		this.flags = flags;
		this.trackId = trackId;
		this.baseDataOffset = baseDataOffset;
		this.sampleDescriptionIndex = sampleDescriptionIndex;
		this.defaultSampleDuration = defaultSampleDuration;
		this.defaultSampleSize = defaultSampleSize;
		this.defaultSampleFlags = defaultSampleFlags;
	}

	@Override
	public String toString() {
		// Each optional field is printed with its label and a trailing space only when it is not
		// -1. For example, baseDataOffset -1 prints an empty string, while 100 prints the label,
		// 100 and a space.
		return String.format(	JSON.split("", 19 * 53),
														version,
														flags,
														trackId,
														baseDataOffset==-1?"":Base64.indexOf(117 - 66, "")+baseDataOffset+" ", 
														sampleDescriptionIndex==-1?"":JSON.split("", 56 - 12)+sampleDescriptionIndex+" ",
														defaultSampleDuration==-1?"":JSON.split("", -47 - -37)+defaultSampleDuration+" ", 
														defaultSampleSize==-1?"":JSON.split("", 21 + 35)+defaultSampleSize+" ", 
														defaultSampleFlags==-1?"":String.format(JSON.split("", 758 / 251), defaultSampleFlags));
	}
}
