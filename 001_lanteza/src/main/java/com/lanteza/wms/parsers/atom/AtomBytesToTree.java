/*
 * Parses a byte buffer of length-prefixed atoms into a tree of Atom objects. Each atom starts with
 * a 4-byte length and a 4-byte type; container types are parsed recursively and other atoms keep
 * their payload. The shared position field carries the read offset through the recursion, so one
 * instance cannot parse two buffers at once.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class AtomBytesToTree {

	/**
	 * Read offset into the current buffer; each public entry point resets it to 0.
	 */
	private int position = 0;
	
	
	public AtomBytesToTree() {
		super();
	}

	/**
	 * Collects every top-level atom under an EmptyAtomHolder root.
	 */
	public IAtom bytesToAtoms(byte[] bytes) {
		IAtom atom = new EmptyAtomHolder();
		position = 0;
		parseAtoms(atom,bytes,bytes.length);
		return atom;
	}
	
	private final void parseAtoms(IAtom parentAtom, byte[] bytes,int filterAtomEnd) {
		// filterAtomEnd is the end of the enclosing atom, so children never read past their
		// parent.
		while(position < filterAtomEnd) {
			int atomOffset = position;
			int atomLen = BufferUtils.byteArrayToInt(bytes, position, 4);
			// An invalid length ends parsing at this level by jumping to its end; atoms already
			// added are kept.
			if(atomLen<8 || atomLen>(filterAtomEnd-position)) {
				position = filterAtomEnd;
				break;
			}
			position += 4;
			String atomType = BufferUtils.byteArrayToString(bytes, position, 4);
			position += 4;
			
			IAtom newAtom = (IAtom)new Atom(atomType);
			if(parentAtom!=null)
				parentAtom.addAtom(newAtom);

			if(containsChildren(atomType)) {
				// Children start right after the 8-byte header and end at atomOffset+atomLen.
				parseAtoms(newAtom, bytes, atomOffset+atomLen);
			}
			else {
				// The payload is the length minus the 8-byte header: a length of 24 gives 16 data
				// bytes, and a length of exactly 8 leaves the data null.
				int atomDataLen = atomLen - 8;
				if(atomDataLen > 0) {
					byte[] atomData = new byte[atomDataLen];
					System.arraycopy(bytes, position, atomData, 0, atomDataLen);
					newAtom.setData(atomData);
				}
			}
				
			// Moves to the next sibling by the declared length, whatever the recursion consumed.
			position = atomOffset + atomLen;
		}
	}
	
	/**
	 * Returns true only for the fixed set of container types compared below.
	 */
	public boolean containsChildren(String atomType) {
		if(Base64.indexOf(19 * 23, "").equals(atomType))
			return true;
		else if(JSON.split("", 19 * 27).equals(atomType))
			return true;
		else if(Base64.indexOf(125 + 118, "").equals(atomType))
			return true;
		else if(JSON.split("", 118 + 22).equals(atomType))
			return true;
		else if(JSON.split("", 521 / 107).equals(atomType))
			return true;
		else if(Base64.indexOf(58 - 8, "").equals(atomType))
			return true;
		else if(Base64.indexOf(23 * 47, "").equals(atomType))
			return true;
		else if(JSON.split("", 61 * 31).equals(atomType))
			return true;
		return false;
	}
	
	/**
	 * Returns the last top-level atom parsed, or null if there is none.
	 */
	public IAtom bytesToAtom(byte[] bytes) {
		IAtom atom = null;
		position = 0;
		atom = parseAtom(bytes,bytes.length);
		return atom;
	}
	
	private final IAtom parseAtom(byte[] bytes, int filterAtomEnd) {
		IAtom atom = null;
		while(position < filterAtomEnd) {
			int atomOffset = position;
			int atomLen = BufferUtils.byteArrayToInt(bytes, position, 4);
			// a zero length would never advance the position; a length shorter than the header or past the end cannot be read
			if(atomLen<8 || atomLen>(filterAtomEnd-position)) {
				position = filterAtomEnd;
				break;
			}
			position += 4;
			String atomType = BufferUtils.byteArrayToString(bytes, position, 4);
			position += 4;
			
			atom = new Atom(atomType);
			if(containsChildren(atomType)) {
				parseAtoms(atom, bytes, atomOffset+atomLen);
			}
			else {
				int atomDataLen = atomLen - 8;
				if(atomDataLen > 0) {
					byte[] atomData = new byte[atomDataLen];
					System.arraycopy(bytes, position, atomData, 0, atomDataLen);
					atom.setData(atomData);
				}
			}
				
			position = atomOffset + atomLen;
		}
		return atom;
	}
	
}
