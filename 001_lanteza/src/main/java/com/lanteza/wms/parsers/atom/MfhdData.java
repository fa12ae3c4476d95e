/*
 * Holds a single sequence number and formats it for display.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class MfhdData {

	public int sequence;
	
	public MfhdData(int sequence) {
		this.sequence = sequence;
	}
	
	@Override
	public String toString() {
		return String.format(JSON.split("", -7 - 21),sequence);
	}
}
