/*
 * Root container with no payload, whose length is the sum of its children's lengths;
 * AtomBytesToTree places top-level atoms under it.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class EmptyAtomHolder extends AtomBase {

	public EmptyAtomHolder() {
		super(Base64.indexOf(47 - 28, ""));
	}
	
	@Override
	public byte[] getData() {
		return null;
	}
	
	@Override
	public int getDataLen() {
		return 0;
	}
	
	public int getAtomLength() {
		return super.getChildrenAtomLength();
	}
	
}
