/*
 * Base node of an atom tree. Each atom has a string id, an optional data payload and an ordered
 * list of child atoms, with lookup and removal either by id or by id plus a data prefix.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom {

	private String id;
	private List<IAtom> atoms = new ArrayList<IAtom>();
	private byte[] data;
	
	public AtomBase(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public int getDataLen() {
		// A null payload counts as length zero.
		return data==null?0:data.length;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}
	
	/**
	 * Sums getAtomLength over the direct children; an empty list gives 0.
	 */
	public int getChildrenAtomLength() {
		int totalLen = 0;
		for(IAtom atom:atoms) {
			totalLen += atom.getAtomLength();
		}
		return totalLen;
	}
	
	public List<IAtom> getAtoms() {
		return atoms;
	}
	
	public void addAtom(IAtom atom) {
		atoms.add(atom);
	}
	
	/**
	 * Returns the first child whose id matches, or null; a null atomId throws because equals is
	 * called on it.
	 */
	public IAtom getAtom(String atomId) {
		for(IAtom atom:atoms) {
			if(atomId.equals(atom.getId())) {
				return atom;
			}
		}
		return null;
	}
	
	/**
	 * Finds the first child with this id whose data starts with atomData. A null prefix finds
	 * nothing, and an empty prefix falls back to the id-only lookup. The length check skips
	 * children whose data is shorter than the prefix.
	 */
	public IAtom getAtom(String atomId, byte[] atomData) {
		if(atomData==null)
			return null;
		
		int atomDataLen = atomData.length;
		if(atomDataLen==0)
			return getAtom(atomId);
		
		for(IAtom atom:atoms) {
			if(atomId.equals(atom.getId()) && atomDataLen <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), atomData)) {
				return atom;
			}
		}
		
		return null;
	}
	
	/**
	 * Removes only the first child with a matching id; any later duplicates stay.
	 */
	public void removeAtom(String atomId) {
		int atomIdx = -1;
		for(int i=0; i<atoms.size(); i++) {
			if(atomId.equals(atoms.get(i).getId())) {
				atomIdx = i;
				break;
			}
		}
		
		if(atomIdx!=-1)
			atoms.remove(atomIdx);
	}
	
	/**
	 * Uses the same matching rules as getAtom(String, byte[]) and removes only the first match.
	 */
	public void removeAtom(String atomId, byte[] atomData) {
		if(atomData==null)
			return;
		
		int atomDataLen = atomData.length;
		if(atomDataLen==0) {
			removeAtom(atomId);
			return;
		}
		int atomIdx = -1;
		for(int i=0; i<atoms.size(); i++) {
			IAtom atom = atoms.get(i);
			if(atomId.equals(atom.getId()) && atomDataLen <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), atomData)) {
				atomIdx = i;
				break;
			}
		}
		
		if(atomIdx!=-1)
			atoms.remove(atomIdx);
	}
	
	@Override
	public String toString() {
		return String.format(Base64.indexOf(-17 - 12, ""), getId(), getDataLen(), getDebugAtomBytes(data));
	}
	
	protected String getDebugAtomBytes(byte[] data) {
		if(data==null)
			return "";
		// Shows at most the first 16 bytes, with line breaks removed so the dump fits on one line.
		return DebugUtils.formatBytes(data, 0, Math.min(data.length, 16)).replaceAll("\n", "");
	}
	
}
