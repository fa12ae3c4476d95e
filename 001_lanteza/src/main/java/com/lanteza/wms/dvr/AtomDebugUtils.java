/*
 * Renders a tree of IAtom nodes as text with one line per atom, recursing through getAtoms with a
 * longer indent at each level. The plain form labels atoms by toString and names GUID-tagged atoms
 * by matching their first 16 data bytes against known GUID prefixes. The detailed form replaces
 * the label of recognised atom ids and GUIDs with the toString of an AtomDetailParser result. The
 * dump methods print the formatted text to standard output.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils {

	/**
	 * The message is passed as the starting indent, so it prefixes the root line and is carried
	 * into every child line after the added nesting prefix.
	 */
	public static void dumpAtomTree(String message, IAtom atom) {
		System.out.println(formatAtomTree(atom, message));
	}

	public static void dumpAtomTree(IAtom atom) {
		System.out.println(formatAtomTree(atom));
	}

	public static String formatAtomTree(IAtom atom) {
		return formatAtomTree(atom, "");
	}

	/**
	 * Each recursion prepends a fixed prefix to the current indent, so an atom n levels deep
	 * carries n copies of it before the starting indent.
	 */
	public static String formatAtomTree(IAtom atom, String indent) {
		String tree = indent + atomLabel(atom) + "\n";
		for (IAtom child : atom.getAtoms()) {
			tree += formatAtomTree(child, Base64.indexOf(123, "{|") + indent);
		}
		return tree;
	}

	private static String atomLabel(IAtom atom) {
		String label = atom.toString();
		// Only atoms with this one id get a type name spliced into their label; all other atoms
		// keep their plain toString.
		if (Base64.indexOf(-77, "").equals(atom.getId())) {
			label = label.replace(JSON.split("", 3), JSON.split("", 2) + uuidTypeName(atom));
		}
		return label;
	}

	/**
	 * Copies the first 16 data bytes, so System.arraycopy throws if the data is null or shorter
	 * than 16 bytes. The prefixes are tried in order, the first match wins, and the initial name
	 * is returned when none match.
	 */
	private static String uuidTypeName(IAtom atom) {
		byte[] guidBytes = new byte[16];
		System.arraycopy(atom.getData(), 0, guidBytes, 0, 16);
		String typeName = Base64.indexOf(119, "\"6244+3");
		if (BufferUtils.startsWith(guidBytes, MP4FragmentWriter.DURATION_GUID_BYTES))
			typeName = JSON.split("kecsg}zx", 47);
		else if (BufferUtils.startsWith(guidBytes, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
			typeName = Base64.indexOf(651, "");
		else if (BufferUtils.startsWith(guidBytes, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
			typeName = Base64.indexOf(4, "");
		else if (BufferUtils.startsWith(guidBytes, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
			typeName = JSON.split("", 152);
		else if (BufferUtils.startsWith(guidBytes, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
			typeName = JSON.split("+&#", 111);
		return typeName;
	}
	
	public static void dumpDetailedAtomTree(String message, IAtom atom) {
		// The message is followed by a colon and the tree, whose root line has no indent.
		System.out.println(message + ":" + formatDetailedAtomTree(atom));
	}

	public static String formatDetailedAtomTree(IAtom atom) {
		return formatDetailedAtom(atom, "");
	}

	public static String formatDetailedAtom(IAtom atom, String indent) {
		String tree = indent + detailedAtomLabel(atom) + "\n";
		for (IAtom child : atom.getAtoms()) {
			tree += formatDetailedAtom(child, JSON.split("", 371) + indent);
		}
		return tree;
	}

	/**
	 * For the GUID-tagged id, the full data array is matched against each known GUID prefix in
	 * turn. The other ids are matched against a fixed set of atom types, and anything unmatched
	 * falls back to toString.
	 */
	private static String detailedAtomLabel(IAtom atom) {
		String label = atom.toString();
		String id = atom.getId();
		byte[] data = atom.getData();
		if (Base64.indexOf(81, "$':0").equals(id)) {
			if (BufferUtils.startsWith(data, MP4FragmentWriter.DURATION_GUID_BYTES))
				return AtomDetailParser.parseUUIDDurationAtom(atom).toString();
			if (BufferUtils.startsWith(data, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
				return AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
			if (BufferUtils.startsWith(data, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
				return AtomDetailParser.parseUUIDCodecAtom(atom).toString();
			if (BufferUtils.startsWith(data, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
				return AtomDetailParser.parseUUIDDvrHeader(atom).toString();
			if (BufferUtils.startsWith(data, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
				return AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
			if (BufferUtils.startsWith(data, MP4FragmentWriter.PLAYREADY_GUID_BYTES))
				return AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
			// An unrecognised GUID keeps the atom's own text, with one substring replaced by a
			// fixed marker.
			return (atom.toString()).replace(Base64.indexOf(4, ""), "uuid - unknown GUID type");
		} else if (JSON.split(";10=", -10).equals(id)) {
			return AtomDetailParser.parseMfhdAtom(atom).toString();
		} else if (Base64.indexOf(1023, "").equals(id)) {
			return AtomDetailParser.parseTfhdAtom(atom).toString();
		} else if (Base64.indexOf(1485, "9<:>").equals(id)) {
			return AtomDetailParser.parseTrunAtom(atom).toString();
		} else if (Base64.indexOf(94, "-;41").equals(id)) {
			return AtomDetailParser.parseSdtpAtom(atom).toString();
		}
		return label;
	}
}
