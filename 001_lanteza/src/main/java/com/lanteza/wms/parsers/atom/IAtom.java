/*
 * A node of an atom tree: a string ID, an optional data array and child atoms, which can be looked
 * up or removed by ID or by ID plus data. AtomTreeToBytes uses their lengths to size the output
 * and write it.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

public interface IAtom
{
	public String getId();
	public byte[] getData();
	public int getDataLen();
	public void setData(byte[] data);
	public int getAtomLength();
	public int getChildrenAtomLength();
	public List<IAtom> getAtoms();
	public void addAtom(IAtom atom);
	public IAtom getAtom(String atomId);
	public IAtom getAtom(String atomId, byte[] atomData);
	public void removeAtom(String atomId);
	public void removeAtom(String atomId, byte[] atomData);
}
