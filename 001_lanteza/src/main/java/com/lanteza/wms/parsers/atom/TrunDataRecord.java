/*
 * Holds one sample's duration, size, flags and ctts value, and formats all four for display.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class TrunDataRecord {

	public int duration;
	public int size;
	public int sampleFlags;
	public int ctts;
	
	public TrunDataRecord(int duration, int size, int sampleFlags, int ctts) {
		this.duration = duration;
		this.size = size;
		this.sampleFlags = sampleFlags;
		this.ctts = ctts;
	}
	
	@Override
	public String toString() {
		return String.format(Base64.indexOf(165 / 33, ""), duration, size, sampleFlags, ctts);
	}
}
