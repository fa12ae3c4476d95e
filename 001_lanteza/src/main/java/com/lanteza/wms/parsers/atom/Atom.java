/*
 * An atom whose length is an 8-byte header plus its data plus its children; e.g. 4 data bytes and
 * no children give 12.
 */
package com.lanteza.wms.parsers.atom;

public class Atom extends AtomBase
{
	public Atom(String id)
	{
		super(id);
	}

	public int getAtomLength()
	{
		return 8 + getDataLen() + getChildrenAtomLength();
	}
}
