/*
 * Serializes an atom tree into a single array sized by getAtomLength. Each atom is written
 * depth-first as a 4-byte big-endian length, a 4-character ID padded with spaces, its data and
 * then its children. For an EmptyAtomHolder root, only its children are written.
 */
package com.lanteza.wms.parsers.atom;

public class AtomTreeToBytes
{
	private int position = 0;

	public AtomTreeToBytes()
	{
		super();
	}

	public byte[] toBytes(IAtom atom)
	{
		byte[] bytes = new byte[atom.getAtomLength()];
		// position is instance state shared by the recursive writeAtom calls, so one instance must
		// not serialize two trees at once.
		position = 0;
		if (atom instanceof EmptyAtomHolder)
		{
			for(IAtom child : atom.getAtoms())
				writeAtom(bytes, child);
		}
		else
			writeAtom(bytes, atom);
		return bytes;
	}

	private void writeAtom(byte[] bytes, IAtom atom)
	{
		int len = atom.getAtomLength();
		bytes[position] = (byte)((len >> 24) & 0xff);
		bytes[position+1] = (byte)((len >> 16) & 0xff);
		bytes[position+2] = (byte)((len >> 8) & 0xff);
		bytes[position+3] = (byte)(len & 0xff);
		position += 4;
		String id = atom.getId();
		for(int i=0;i<4;i++)
			bytes[position+i] = (byte)(i < id.length() ? id.charAt(i) : ' ');
		position += 4;
		byte[] data = atom.getData();
		if (data != null)
		{
			System.arraycopy(data, 0, bytes, position, data.length);
			position += data.length;
		}
		for(IAtom child : atom.getAtoms())
			writeAtom(bytes, child);
	}
}
