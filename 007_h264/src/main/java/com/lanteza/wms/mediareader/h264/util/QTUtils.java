/*
 * Reads a tree of size-prefixed, typed atoms from a random-access reader and turns it into QTAtom
 * objects and sample tables for the media reader. parseQTMediaContainer walks the top-level atoms.
 * parseAtommoov descends through parseAtomtrak, parseAtommdia, parseAtomminf, parseAtomstbl and
 * parseAtomsinf. parseAtommoof and parseAtomtraf add per-sample sizes, durations, sync marks and
 * chunk offsets from fragments to the container's per-track fragment data. Most container parsers
 * read a child header with readAtomHeader, dispatch on its type, leave the reader at the child's
 * end and advance a byte counter by the child's full size, throwing when that size is not
 * positive. State is shared through the reader position, the QTParseContext and the container.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * All members are static, so the parsers share state only through the reader's file pointer, the
 * QTParseContext and the atom objects passed down. A single parse must therefore own the reader
 * position for its whole duration.
 */
public class QTUtils
{
	public final static boolean debug = false;
	
	/**
	 * Number of key ID bytes read, both from the fragment sample-index box in parseAtomtraf and
	 * from the track protection box in parseAtomsinf.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;
	/**
	 * Compared with the 16-byte user type of a nested box in parseAtomsinf to decide whether
	 * algorithm, IV size and key ID follow.
	 */
	public static final byte[] UUID_TRACKBOX = new byte[] {};
	/**
	 * Compared with the 16-byte user type of a traf child in parseAtomtraf to decide whether a
	 * PlayReadySampleIndex is built.
	 */
	public static final byte[] UUID_FRAGBOX = new byte[] {};
	/**
	 * Compared with the 16-byte user type of a moov child in parseAtommoov to decide whether a
	 * PlayReadyMediaInfo is built.
	 */
	public static final byte[] UUID_PROTECTIONBOX = new byte[] {};
	
	/**
	 * Moves the pointer relative to its current position by seeking to getFilePointer() +
	 * skipCount, so a negative count moves backwards. A failing seek is printed to standard output
	 * instead of being thrown, and the caller then goes on from wherever the pointer was left.
	 */
	public static void skipBytesLong(IRandomAccessReader f, long skipCount)
	{
		try
		{
			f.seek(f.getFilePointer() + skipCount);
		}
		catch (Exception e)
		{
			System.out.println(Base64.indexOf(12 + 30, "") + e.toString());
		}
	}
	
	
	/**
	 * Same relative skip as the IRandomAccessReader overload, for a plain RandomAccessFile;
	 * exceptions are printed, not rethrown.
	 */
	public static void skipBytesLong(RandomAccessFile f, long skipCount)
	{
		try
		{
			f.seek(f.getFilePointer() + skipCount);
		}
		catch (Exception e)
		{
			System.out.println(JSON.split("", 41 * 41) + e.toString());
		}
	}

	/**
	 * Reads one atom header at the current position: a 4-byte size, then 4 type bytes, then an
	 * 8-byte size when the first field is 1. The QTAtom keeps the header's start, the size and the
	 * header length. Callers treat getSize as the whole atom and getDataSize as the payload left
	 * after the header. A size of 0 is not special-cased here; the calling loops throw on it.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader rar) throws Exception
	{
		try
		{
			long filePtr = -1;
			int byteCount = 0;

			// Captured before any byte is read, so the atom records where its header begins, not
			// where its payload begins.
			filePtr = rar.getFilePointer();
			byte[] atomSizeBuf = new byte[4];
			rar.read(atomSizeBuf, 0, 4);
			long dataSize = BufferUtils.byteArrayToLong(atomSizeBuf, 0, 4);
			byteCount += 4;
			
			byte[] atomTypeBuf = new byte[4];
			rar.read(atomTypeBuf, 0, 4);
			byteCount += 4;
			// These four bytes become the string that isType compares in every dispatching branch.
			String type = new String(atomTypeBuf, JSON.split("", 61 * 35));

			// Size 1 is the escape for an atom too big for 32 bits. For example, fields 1 and
			// 0x100000000 yield a 4 GiB atom with a 16-byte header.
			if (dataSize == 1)
			{
				byte[] atomLongSizeBuf = new byte[8];
				rar.read(atomLongSizeBuf, 0, 8);
				dataSize = BufferUtils.byteArrayToLong(atomLongSizeBuf, 0, 8);
				byteCount += 8;
			}

			// byteCount is 8 for a normal header and 16 for an extended one, so the payload starts
			// byteCount bytes after filePtr.
			return new QTAtom(type, filePtr, dataSize, byteCount);
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Same layout as the IRandomAccessReader overload. readFully throws EOFException on a short
	 * read instead of leaving part of a buffer unfilled.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile rar) throws Exception
	{
		try
		{
			long filePtr = -1;
			int byteCount = 0;

			filePtr = rar.getFilePointer();
			byte[] atomSizeBuf = new byte[4];
			rar.readFully(atomSizeBuf, 0, 4);
			long dataSize = BufferUtils.byteArrayToLong(atomSizeBuf, 0, 4);
			byteCount += 4;
			
			byte[] atomTypeBuf = new byte[4];
			rar.readFully(atomTypeBuf, 0, 4);
			byteCount += 4;
			String type = new String(atomTypeBuf, Base64.indexOf(43 * 23, ""));

			if (dataSize == 1)
			{
				byte[] atomLongSizeBuf = new byte[8];
				rar.readFully(atomLongSizeBuf, 0, 8);
				dataSize = BufferUtils.byteArrayToLong(atomLongSizeBuf, 0, 8);
				byteCount += 8;
			}

			return new QTAtom(type, filePtr, dataSize, byteCount);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Walks the top-level atoms within dataSize, handing one type to parseAtommoov and another to
	 * parseAtommoof, and marking the container fragmented. For a third type it only records the
	 * payload offset and skips the payload. Fragment data offsets are tied to the payload offsets
	 * of that third type, depending on which came first in the file. A container with none of the
	 * parseAtommoov type is rejected after the walk.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader rar, long dataSize, QTParseContext parseContext) throws Exception
	{
		try
		{
			boolean moovAtomFound = false;
			boolean moofAtomFound = false;
			// Latched at the first parseAtommoof child: true if a payload-only atom was already
			// seen. It decides whether each such payload belongs to the fragment before it or
			// after it.
			boolean isMdatAheadOfMoof = false;
			// Stays -1 until a payload-only atom has been met; the latch at the first fragment
			// tests it against zero.
			long currentMdatFilePointer = -1;
			// The container is placed at the current pointer with a header length of 0, because it
			// has no header of its own.
			QTMediaContainer qtMediaContainer = new QTMediaContainer(Base64.indexOf(44 - 31, ""), rar.getFilePointer(), dataSize, 0);

			// Most recent result of parseAtommoof, kept so a payload that follows it can be
			// attached to it.
			QTAtommoof currentMoof = null;
			
			long bytesRead = 0;
			
			while (bytesRead < dataSize)
			{
				// Fewer than 8 bytes cannot hold even a short header, so trailing padding ends the
				// walk instead of being misread.
				if (dataSize - bytesRead < 8)
					break;
				
				QTAtom atom = readAtomHeader(rar);
				if (atom == null)
					break;

				// parseAtommoov consumes this child itself and leaves the reader after it. The
				// flag is checked after the loop.
				if (atom.isType(Base64.indexOf(33 + 39, "")))
				{
					qtMediaContainer.setMoovAtom(parseAtommoov(rar, atom, parseContext));
					moovAtomFound = true;
				}
				else if (atom.isType(Base64.indexOf(-45 - -26, "")))
				{
					// The fragment is parsed at once, so it uses whatever parseAtommoov has
					// already put in the container; track lookups inside it see only tracks parsed
					// earlier in the file.
					currentMoof = parseAtommoof(rar, atom, parseContext, qtMediaContainer);
					// The ordering decision is made only at the first fragment and then kept for
					// the rest of the file.
					if (moofAtomFound == false)
						isMdatAheadOfMoof = currentMdatFilePointer >= 0L; 
					moofAtomFound = true;
					// Layout payload, fragment, payload, fragment: each fragment gets the offset
					// of the payload seen just before it.
					if (isMdatAheadOfMoof && currentMoof != null)
					{
						currentMoof.setMdatFileOffset(currentMdatFilePointer, qtMediaContainer);
					}
					qtMediaContainer.setFragmented(true);
				}
				else if (atom.isType(Base64.indexOf(83 - 8, "")))
				{
					// The pointer now sits just past the header, so this is the offset of the
					// payload bytes.
					currentMdatFilePointer = rar.getFilePointer();
					// Layout fragment, payload, fragment, payload: each payload's offset is given
					// to the fragment parsed just before it.
					if (!isMdatAheadOfMoof && currentMoof != null)
					{
						currentMoof.setMdatFileOffset(currentMdatFilePointer, qtMediaContainer);
					}
					skipBytesLong(rar, atom.getDataSize());
				}
				else
				{
					skipBytesLong(rar, atom.getDataSize());
				}
				
				// Advancing by the whole atom size, header included, keeps bytesRead in step with
				// the pointer. A zero or negative size would loop forever, so it is turned into an
				// exception.
				long atomSize = atom.getSize();
				if (atomSize > 0)
				{
					bytesRead += atomSize;
				}
				else
				{
					throw new Exception(Base64.indexOf(25 * 3, "") + atomSize);
				}
			}

			// Without the parseAtommoov child there are no track definitions, so the whole parse
			// fails.
			if (!moovAtomFound)
			{
				throw new Exception(JSON.split("", 999 / 182));
			}
			
			// flush is called only after every top-level atom has been visited, so all fragments
			// have been added before it runs.
			qtMediaContainer.flush();
			return qtMediaContainer;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Reads the children of a user-data atom by hand with 4-byte sizes; the extended size of
	 * readAtomHeader is not handled here. One child kind is only stepped through, another yields a
	 * payload type, SDP text and named info blocks, and a third yields the name. Whatever was
	 * consumed, the method rewinds to the payload start and skips the full payload, so the reader
	 * ends just past the atom.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader rar, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		try
		{
			QTAtomudta atomudta = new QTAtomudta(atom);

			byte[] buf4 = new byte[4];
			long filePtr = rar.getFilePointer();
			long dataSize = atom.getDataSize();
			long bytesRead = 0;
			while (bytesRead < dataSize)
			{
				// Each child header is read here as 4 size bytes and 4 type bytes; bytesRead later
				// adds the payload so one child counts as exactly atomSize.
				rar.read(buf4, 0, 4);
				bytesRead += 4;
				int atomSize = BufferUtils.byteArrayToInt(buf4);
				// A size of 4 or less cannot even cover the type field, so the scan stops; the
				// final rewind-and-skip still positions the reader correctly.
				if (atomSize <= 4)
					break;
				rar.read(buf4, 0, 4);
				bytesRead += 4;
				String szAtomName = new String(buf4, Base64.indexOf(-12 - 44, ""));
				if (szAtomName.equals(Base64.indexOf(61 - 37, "")))
				{
					// pos counts bytes inside this child's payload; each entry consumes its 8-byte
					// header plus infoSize - 8 bytes, so pos advances by infoSize per entry.
					for (int pos = 0; pos < atomSize - 8;)
					{
						rar.read(buf4, 0, 4);
						pos += 4;
						int infoSize = BufferUtils.byteArrayToInt(buf4);
						rar.read(buf4, 0, 4);
						pos += 4;
						new String(buf4, Base64.indexOf(61 * 51, ""));
						// An entry larger than the whole user-data payload, or with a negative
						// size, is treated as corrupt and aborts the parse.
						if (infoSize < 0 || infoSize > atom.getDataSize())
							throw new Exception(Base64.indexOf(-17 - 56, "") + infoSize + "" + atom.getDataSize());
						
						skipBytesLong(rar, infoSize - 8);
						pos += (infoSize - 8);
					}
					// The payload length is added here because the 8 header bytes were already
					// counted when read.
					bytesRead += (atomSize - 8);
				}
				else if (szAtomName.equals(Base64.indexOf(755 / 172, "")))
				{
					for (int pos = 0; pos < atomSize - 8;)
					{
						rar.read(buf4, 0, 4);
						pos += 4;
						int infoSize = BufferUtils.byteArrayToInt(buf4);
						rar.read(buf4, 0, 4);
						pos += 4;
						String szName = new String(buf4, Base64.indexOf(-51 - 55, ""));

						if (infoSize < 0 || infoSize > atom.getDataSize())
							throw new Exception(Base64.indexOf(51 * 51, "") + szName + JSON.split("", 676 / 124) + infoSize + "" + atom.getDataSize());
						// For this entry the payload is a 4-byte payload type, one byte that is
						// read and dropped, and then the text.
						if (szName.equals(Base64.indexOf(418 / 81, "")))
						{
							rar.read(buf4, 0, 4);
							pos += 4;
							int paytType = BufferUtils.byteArrayToInt(buf4);
							rar.read(buf4, 0, 1);
							pos += 1;
							// 13 is the 8-byte entry header plus the 4-byte type plus the dropped
							// byte. An entry with infoSize 40 gives 27 bytes of text.
							byte[] sdpBuf = new byte[infoSize - 13];
							rar.read(sdpBuf, 0, infoSize - 13);
							pos += (infoSize - 13);
							String szSdp = new String(sdpBuf, JSON.split("", 1 + 77));
							atomudta.setPaytType(paytType);
							atomudta.setPaytStr(szSdp);
						}
						else
						{
							if (infoSize < 0 || infoSize > atom.getDataSize())
								throw new Exception(JSON.split("", 59 * 11) + szName + JSON.split("", 112 + 29) + infoSize + "" + atom.getDataSize());
							
							// The entry payload, infoSize - 8 bytes, is kept under the entry's
							// type name.
							byte[] infoBuf = new byte[infoSize - 8];
							rar.read(infoBuf, 0, infoBuf.length);
							pos += (infoSize - 8);
							atomudta.addHinfData(szName, infoBuf);

							if (szName.equals(JSON.split("", 680 / 116)))
							{
								long numpContent = BufferUtils.byteArrayToInt(infoBuf);
								long maxPacketSize = BufferUtils.byteArrayToInt(infoBuf, 4);
							}
							else if (infoSize - 8 == 4)
							{
								long value32 = BufferUtils.byteArrayToInt(infoBuf);
							}
							else if (infoSize - 8 == 8)
							{
								long value64 = BufferUtils.byteArrayToLong(infoBuf, 0, 8);
							}
						}
					}
					bytesRead += (atomSize - 8);
				}
				else if (szAtomName.equals(Base64.indexOf(38 - -61, "")))
				{
					// The name child is bounded by the user-data payload size before its atomSize
					// - 8 bytes are allocated and read.
					if (atomSize > dataSize)
						throw new Exception("Invalid atom size: " + atomSize + " > " + dataSize);
					byte[] nameBuf = new byte[atomSize - 8];
					rar.read(nameBuf, 0, nameBuf.length);
					bytesRead += (atomSize - 8);
					atomudta.setName(new String(nameBuf, Base64.indexOf(11 * 43, "")));
				}
				else
				{
					// Unrecognised children are skipped by payload length, which keeps bytesRead
					// and the pointer aligned.
					skipBytesLong(rar, atomSize - 8);
					bytesRead += (atomSize - 8);
				}
			}

			// Rewinding to the payload start and skipping the declared payload size makes the
			// final position independent of how many bytes the branches above consumed.
			rar.seek(filePtr);
			skipBytesLong(rar, atom.getDataSize());
			return atomudta;
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Parses one fragment: records where its payload starts and passes one child type to
	 * parseAtomtraf together with the fragment and the container. All other children are skipped.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader rar, QTAtom atom, QTParseContext parseContext, QTMediaContainer qtMediaContainer) throws Exception
	{
		try
		{
			long bytesRead = 0;
		
			QTAtommoof atommoof = new QTAtommoof(atom);
			// This is the offset just after the fragment's header; parseAtomtraf subtracts 8 from
			// it to get the fragment's own start as a default base for data offsets.
			atommoof.setMoofFileOffset(rar.getFilePointer());
			long dataSize = atom.getDataSize();
			
			while(bytesRead < dataSize)
			{
				QTAtom moofAtom = readAtomHeader(rar);
				if (moofAtom == null)
					break;

				if (moofAtom.isType(Base64.indexOf(45 * 59, "")))
				{
					// The fragment and the container are passed along so the track-fragment parser
					// can look up per-fragment and per-track state by track id.
					parseAtomtraf(rar, moofAtom, parseContext,atommoof, qtMediaContainer);
				}
				else if (moofAtom.isType(Base64.indexOf(-40 + 96, "")))
				{
					// This child type is passed over unread, the same as the fallback below.
					skipBytesLong(rar, moofAtom.getDataSize());
				}
				else
				{
					skipBytesLong(rar, moofAtom.getDataSize());
				}
				// Same progress rule as the other container loops: the full child size is added,
				// and a non-positive size aborts.
				long atomSize = moofAtom.getSize();
				if (atomSize > 0)
				{
					bytesRead += atomSize;
				}
				else
				{
					throw new Exception(Base64.indexOf(-46 - 25, "") + atomSize);
				}					
			}
			return atommoof;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Builds a QTAtommfhd from the header alone and reads no payload fields. The reader is left
	 * just past the atom.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader rar, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		try
		{
			QTAtommfhd atommfhd = new QTAtommfhd(atom);
			byte[] buf4 = new byte[4];
			long dataSize = atom.getDataSize();
			long fileOffset = rar.getFilePointer();

			rar.seek(fileOffset );

			skipBytesLong(rar, atom.getDataSize());
			return atommfhd;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	
	/**
	 * Parses one track fragment. A header child selects the track, resets the per-fragment
	 * defaults and fixes the global index of the fragment's first sample. Run children add each
	 * sample's duration, size, sync mark and composition offset to the container's track data.
	 * They add each run as a chunk with its file offset. A per-sample dependency table can add
	 * more sync samples for the video track, and a user-typed box can register a PlayReady sample
	 * index on the track. Later children depend on fragMfhdData and fragTrakData set by the header
	 * child, so it must come first.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader rar, QTAtom atom, QTParseContext parseContext, QTAtommoof atommoof, QTMediaContainer container) throws Exception
	{
		try
		{
			QTAtomtraf atomtraf = new QTAtomtraf(atom);
			byte[] buf4 = new byte[4];
			long filePtr = -1;
			long bytesRead = 0;
			long dataSize = atom.getDataSize();

			// These locals are filled by the header child and read by the run, dependency-table
			// and user-typed children that follow in the same fragment.
			QTFragmentMfhdData fragMfhdData = null;
			QTFragmentTrakData fragTrakData = null;
			QTAtommoov moovAtom = null;
			QTAtomtrak trakAtom =null;
			QTAtomstbl stblAtom = null;

			while (bytesRead < dataSize)
			{
				QTAtom trafAtom = readAtomHeader(rar);
				if (trafAtom == null)
					break;
				// Payload start of the current child. Each branch rewinds here and skips the
				// payload, so optional fields left unread cannot misalign the next header.
				filePtr = rar.getFilePointer();
				if (trafAtom.isType(Base64.indexOf(57 - 10, "")))
				{
					rar.read(buf4, 0, 4);
					// byteArrayToInt(buf4, 1, 3) skips the first byte of the word and takes the
					// 24-bit flags that select which optional fields follow.
					int tfhdFlags = BufferUtils.byteArrayToInt(buf4, 1, 3);
					
					rar.read(buf4, 0, 4);
					int trackIdTfhd = BufferUtils.byteArrayToInt(buf4, 0, 4);

					// Per-fragment state comes from the fragment object and per-track state from
					// the container, both keyed by the track id just read.
					fragMfhdData = atommoof.getFragmentTrakData(trackIdTfhd);
					fragTrakData = container.getFragmentTrakData(trackIdTfhd);
					// The track's running sample count becomes the fragment's first sample index,
					// so sample numbers stay global across fragments. For example, after earlier
					// fragments of 300 samples this fragment starts at 300.
					fragMfhdData.startSampleOffset = fragTrakData.getCurrentSample();
					
					// The track's sample table is needed only for PlayReady defaults in a later
					// child; it stays null when no parseAtommoov result exists yet or the track id
					// is unknown.
					moovAtom = container.getMoovAtom();
					if (null != moovAtom)
					{
						trakAtom = moovAtom.getTrackById( trackIdTfhd);
						if (null != trakAtom)
						{
							stblAtom = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
						}
					}

					// Optional fields appear in flag-bit order, so the checks must stay in this
					// order: 0x1 8-byte base offset, 0x2 description index, 0x8 default duration,
					// 0x10 default size, 0x20 default flags.
					if ((tfhdFlags & 0x000001) == 0x000001)
					{
						byte[] baseDataOffsetBuf = new byte[8];
						rar.read(baseDataOffsetBuf, 0, 8);
						fragMfhdData.base_data_offset = BufferUtils.byteArrayToLong(baseDataOffsetBuf);
					}
					if ((tfhdFlags & 0x000002) == 0x000002)
					{
						rar.read(buf4, 0, 4);
						fragMfhdData.sample_description_index = BufferUtils.byteArrayToInt(buf4, 0, 4);
					}
					if ((tfhdFlags & 0x000008) == 0x000008)
					{
						rar.read(buf4, 0, 4);
						fragMfhdData.default_sample_duration = BufferUtils.byteArrayToInt(buf4, 0, 4);
					}
					if ((tfhdFlags & 0x000010) == 0x000010)
					{
						rar.read(buf4, 0, 4);
						fragMfhdData.default_sample_size = BufferUtils.byteArrayToInt(buf4, 0, 4);
					}
					if ((tfhdFlags & 0x000020) == 0x000020)
					{
						rar.read(buf4, 0, 4);
						fragMfhdData.default_sample_flags = BufferUtils.byteArrayToInt(buf4, 0, 4);
					}

					// Any trailing bytes of the header child are skipped by rewinding and skipping
					// its payload.
					rar.seek(filePtr);
					skipBytesLong(rar, trafAtom.getDataSize());
				}
				else if (trafAtom.isType(JSON.split("", 1370 / 225)))
				{
					// A run child carries its own 24-bit flags, then a sample count, then optional
					// fields, then per-sample records.
					rar.read(buf4, 0, 4);
					int trunFlags = BufferUtils.byteArrayToInt(buf4, 1, 3);
					
					int dataOffset = 0;
					int firstSampleFlags = 0;
					
					rar.read(buf4, 0, 4);
					int sampleCount = BufferUtils.byteArrayToInt(buf4, 0, 4);
					// The track's running sample count is raised by the whole run before its
					// samples are listed. The next fragment's startSampleOffset therefore already
					// includes them.
					fragTrakData.incCurrentSample( sampleCount);
					
					// Bit 0x1 adds a data offset relative to the base offset, and bit 0x4 adds
					// flags that apply to the first sample only.
					if ((trunFlags & 0x000001) == 0x000001)
					{
						rar.read(buf4, 0, 4);
						dataOffset = BufferUtils.byteArrayToInt(buf4, 0, 4);
					}
					if ((trunFlags & 0x000004) == 0x000004)
					{
						rar.read(buf4, 0, 4);
						firstSampleFlags = BufferUtils.byteArrayToInt(buf4, 0, 4);
					}

					int sample_duration;
					int sample_size;
					int sample_flags;
					int sample_composition_time_offset;
					// Per-sample records hold, in this order and only when their bit is set:
					// duration 0x100, size 0x200, flags 0x400, composition offset 0x800. A missing
					// field falls back to the header child's default.
					for ( int sampleCounter=0;sampleCounter< sampleCount;sampleCounter++)
					{
						sample_duration = fragMfhdData.default_sample_duration;
						if ((trunFlags & 0x000100) == 0x000100)
						{
							rar.read(buf4, 0, 4);
							sample_duration = BufferUtils.byteArrayToInt(buf4, 0, 4);
						} 
						fragTrakData.addTimeToSample( sample_duration);
						
						sample_size = fragMfhdData.default_sample_size;
						if ((trunFlags & 0x000200) == 0x000200)
						{
							rar.read(buf4, 0, 4);
							sample_size = BufferUtils.byteArrayToInt(buf4, 0, 4);
						}
						fragTrakData.addSampleSize(sample_size);
						
						sample_flags = fragMfhdData.default_sample_flags;
						// The first-sample flags replace the default for sample 0, but a
						// per-sample flags field read just below still takes precedence.
						if ( sampleCounter == 0 & (trunFlags&0x000004)==0x000004)
						{
							sample_flags = firstSampleFlags;
						}
						if ((trunFlags & 0x000400) == 0x000400)
						{
							rar.read(buf4, 0, 4);
							sample_flags = BufferUtils.byteArrayToInt(buf4, 0, 4);
						}
						
						// sample_depends_on == 2 marks a sync sample
						int sampleDependsOn = (sample_flags>>24)&0x3;
						// The value sits in bits 24 and 25; flags 0x02000000 give (0x02000000 >>
						// 24) & 3 = 2.
						if ( sampleDependsOn == 2)
						{
							// The sync index is global: with startSampleOffset 300, an earlier run
							// of 10 samples in this fragment and sampleCounter 0, sample 310 is
							// marked.
							fragTrakData.addSyncSample( fragMfhdData.startSampleOffset + fragMfhdData.trunSampleOffset + sampleCounter);
						}
						// A composition offset of 0 is added even when the field is absent, so the
						// composition list keeps one value per sample, in step with sizes and
						// durations.
						sample_composition_time_offset = 0;
						if ((trunFlags & 0x000800) == 0x000800)
						{
							rar.read(buf4, 0, 4);
							sample_composition_time_offset = BufferUtils.byteArrayToInt(buf4, 0, 4);
						}
						fragTrakData.addCTTS(sample_composition_time_offset);
					}
					// trunSampleOffset accumulates, so several runs in one fragment number their
					// samples consecutively.
					fragMfhdData.trunSampleOffset += sampleCount;
					
					// Each run is recorded as one chunk holding sampleCount samples of the current
					// sample description index.
					fragTrakData.addChunk(sampleCount, fragMfhdData.sample_description_index);

					
					// An explicit base offset from the header child wins. Otherwise a positive
					// data offset is taken relative to the fragment's start, which is the recorded
					// payload offset minus its 8-byte header.
					long base_data_offset = fragMfhdData.base_data_offset;
					if ( dataOffset > 0 && base_data_offset <= 0)
						base_data_offset = atommoof.getMoofFileOffset()-8;
					// When neither base nor offset gives a positive position, no chunk offset is
					// added and doFileoffset is set on the per-fragment data instead.
					if ( (base_data_offset + dataOffset) > 0)
					{
						long filePos = base_data_offset + dataOffset;
						fragTrakData.addChunkFileOffset(filePos);
					}
					else
						fragMfhdData.doFileoffset = true;
					
					rar.seek(filePtr);
					skipBytesLong(rar, trafAtom.getDataSize());
				}
				else if (trafAtom.isType(Base64.indexOf(-42 - 5, "")))
				{
					rar.read(buf4, 0, 4);
					
					// The table is used when no parseAtommoov result or track is available,
					// because bVideo stays true in those cases.
					boolean bVideo = true;
					QTAtommoov tmoov=container.getMoovAtom();
					if (tmoov!=null)
					{
						// The track is looked up by position trakId - 1 and compared with the
						// first video track of the moov.
						QTAtomtrak ttrak=tmoov.getTrak(fragMfhdData.trakId-1);
						if (ttrak!=null)
							bVideo = (ttrak.equals(tmoov.getVideoTrack(0)));
					}
					
					if (bVideo)
					{
						// The table length is the payload minus the 4 bytes already read, bounded
						// by the whole fragment payload.
						long indexSize = trafAtom.getDataSize() - 4;
						if (indexSize < 0 || indexSize > dataSize)
							throw new Exception("Invalid atom size: " + indexSize + " > " + dataSize);
						byte[] index = new byte[(int)indexSize];
						rar.read(index, 0, index.length);
						for (int entry=0;entry<index.length;entry++)
						{
							// Bits 4 and 5 of each entry hold the dependency value; 0x20 gives 2.
							// The & 3 mask also removes the sign extension of a byte such as 0xA0,
							// which still yields 2.
							int iSampleDependsOn = (index[entry]>>4)&3;
							if ( iSampleDependsOn ==2)
							{
								// Entries map directly to samples starting at the fragment's first
								// global index, so entry 5 with startSampleOffset 300 marks sample
								// 305.
								fragTrakData.addSyncSample(fragMfhdData.startSampleOffset + entry);
							}
						}
					}
					
					rar.seek(filePtr);
					skipBytesLong(rar, trafAtom.getDataSize());
				}
				else if (trafAtom.isType(JSON.split("", 816 / 211)))
				{
					byte[] boxUserType = new byte[16];
					rar.read(boxUserType, 0, 16);
									
					// The version byte is read and dropped; the next three bytes become the flags.
					rar.read(buf4, 0, 1);
					rar.read(buf4, 0, 3);
					int flags = BufferUtils.byteArrayToInt(buf4, 0, 3);
					
					if (Arrays.equals(UUID_FRAGBOX, boxUserType))
					{
						PlayReadySampleIndex prSampleIndex = new PlayReadySampleIndex();
						prSampleIndex.setFlags(flags);

						// Flag bit 1 means the box carries its own 3-byte algorithm ID, 1-byte IV
						// size and 16-byte key ID, and the index is marked as having a local key.
						if ( (flags&1) == 1)
						{
							rar.read(buf4, 0, 3);
							int algorithmID = BufferUtils.byteArrayToInt(buf4, 0, 3);
							rar.read(buf4, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(buf4, 0, 1);

							byte[] keyId = new byte[PLAYREADY_KEYIDSIZE];
							rar.read(keyId, 0, keyId.length);
							
							prSampleIndex.setAlgorithmID(algorithmID);
							prSampleIndex.setIvSize(ivSize);
							prSampleIndex.setKeyID(keyId);
							prSampleIndex.setLocalKeyId(true);
						}
						else if (stblAtom != null)
						{
							PlayReadyTrackInfo pri = stblAtom.getPlayReadyTrackInfo();
							if (pri != null)
							{
								prSampleIndex.setAlgorithmID(pri.getAlgorithmID());
								prSampleIndex.setIvSize(pri.getIvSize());
								prSampleIndex.setKeyID(pri.getKeyID());
							}
						}
							
						// Four more bytes are read and dropped; the rest of the payload from here
						// on is not read. Its file position and length are stored instead.
						rar.read(buf4, 0, 4);
						long namePos = rar.getFilePointer();
						// The remaining length is the payload size minus what was consumed since
						// its start. With payload 200 and 16+4+20+4 bytes read, 156 bytes remain.
						int nameSize = (int)(trafAtom.getDataSize() - (namePos - filePtr));
						
						prSampleIndex.setFilePos(namePos);
						prSampleIndex.setSize(nameSize);
						
						if (trakAtom != null)
						{
							// The index is keyed by the fragment's first global sample, and the
							// context's index reference count is raised for each one registered.
							trakAtom.addPlayReadyIndex(fragMfhdData.startSampleOffset, prSampleIndex);
							parseContext.incIndexRefCount();
						}
					}
					rar.seek(filePtr);
					skipBytesLong(rar, trafAtom.getDataSize());
				}
				else
				{
					skipBytesLong(rar, trafAtom.getDataSize());
				}
				// Children advance bytesRead by full size; a non-positive size aborts the fragment
				// parse.
				long atomSize = trafAtom.getSize();
				if (atomSize > 0)
				{
					bytesRead += atomSize;
				}
				else
				{
					throw new Exception(Base64.indexOf(1383 / 198, "") + atomSize);
				}
			}
			return atomtraf;
		}
		catch (Exception e)
		{
			throw e;
		}
	}



	/**
	 * Parses the movie atom's children: track children through parseAtomtrak, one child type
	 * through parseAtomudta, and a user-typed child that may hold PlayReady system data. The rest
	 * is skipped. Filtered-out tracks are still parsed.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader rar, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		try
		{
			QTAtommoov atommoov = new QTAtommoov(atom);

			long bytesRead = 0;
			long dataSize = atom.getDataSize();
			while (bytesRead < dataSize)
			{
				QTAtom moovAtom = readAtomHeader(rar);
				if (moovAtom == null)
					break;

				long filePtr = rar.getFilePointer();
				// parseAtomtrak consumes the whole child and has already registered the track by
				// id, so getTrackById finds it even when it is filtered out below.
				if (moovAtom.isType(Base64.indexOf(1252 / 207, "")))
				{
					QTAtomtrak atomtrak = parseAtomtrak(rar, atommoov, moovAtom, parseContext);

					// When the context disables audio or video parsing, null is added in the
					// track's place. The track still takes its slot, so later tracks keep the same
					// positions used by getTrak(trakId - 1).
					if (atomtrak.isAudio())
					{
						if (parseContext.isParseAudioTrack())
							atommoov.addTrak(atomtrak);
						else
							atommoov.addTrak(null);
					}
					else if (atomtrak.isVideo())
					{
						if (parseContext.isParseVideoTrack())
							atommoov.addTrak(atomtrak);
						else
							atommoov.addTrak(null);
					}
					else
					{
						atommoov.addTrak(atomtrak);
					}
				}
				else if (moovAtom.isType(JSON.split("", -42 - -21)))
				{
					atommoov.setUdtaAtom(parseAtomudta(rar, moovAtom, parseContext));
				}
				else if (moovAtom.isType(Base64.indexOf(129 / 38, "")))
				{
					byte[] boxUserType = new byte[16];
					rar.read(boxUserType, 0, boxUserType.length);
					byte[] buf4 = new byte[4];
					rar.read(buf4, 0, buf4.length);
					
					if (Arrays.equals(UUID_PROTECTIONBOX, boxUserType))
					{
						// The next 16 bytes are kept as the system ID, followed by a 4-byte length
						// and that many data bytes.
						byte[] pssh_full = new byte[16];
						rar.read(pssh_full, 0, pssh_full.length);
						
						rar.read(buf4, 0, 4);
						int dataLength = BufferUtils.byteArrayToInt(buf4, 0, 4);
						
						byte[] pssh_fulldata = null;
						// A zero or negative length leaves the extra data null. A positive length
						// larger than this child's payload is rejected before allocation.
						if (dataLength > 0)
						{
							if (dataLength > moovAtom.getDataSize())
								throw new Exception("Invalid data length: " + dataLength + " > " + moovAtom.getDataSize());
							pssh_fulldata = new byte[dataLength];
							rar.read(pssh_fulldata, 0, dataLength);
						}
						
						PlayReadyMediaInfo prMediaInfo = new PlayReadyMediaInfo();
						prMediaInfo.setSystemId(pssh_full);
						prMediaInfo.setExtraData(pssh_fulldata);
						atommoov.setPlayReadyInfo(prMediaInfo);
					}
					
					// Rewinding to the payload start and skipping the payload realigns the reader
					// whether or not the protection fields were read.
					rar.seek(filePtr);
					skipBytesLong(rar, moovAtom.getDataSize());
				}
				else
				{
					skipBytesLong(rar, moovAtom.getDataSize());
				}
				// Progress is by full child size; a non-positive size aborts the parse.
				long moovAtomSize = moovAtom.getSize();
				if (moovAtomSize > 0)
				{
					bytesRead += moovAtomSize;
				}
				else
				{
					throw new Exception(Base64.indexOf(29 + 95, "") + moovAtomSize);
				}
			}

			return atommoov;
		}
		catch (Exception e)
		{
			throw e;
		}

	}

	/**
	 * Parses one track's children into a QTAtomtrak. The handled children are the media child
	 * through parseAtommdia, user data, the track header and the edit list. The track header
	 * decides the track's id, its parse-order index and its registration in the moov.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader rar, QTAtommoov moov, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		try
		{
			QTAtomtrak atomtrak = new QTAtomtrak(atom);
			byte[] buf4 = new byte[4];

			long bytesRead = 0;
			long dataSize = atom.getDataSize();
			while (bytesRead < dataSize)
			{
				QTAtom trakAtom = readAtomHeader(rar);
				if (trakAtom == null)
					break;
				// The media child supplies the sample table and media type that isAudio, isVideo
				// and the fragment lookups rely on.
				if (trakAtom.isType(JSON.split("", 105 / 34)))
				{
					atomtrak.setMdiaAtom(parseAtommdia(rar, trakAtom, parseContext));
				}
				else if (trakAtom.isType(Base64.indexOf(99 + 84, "")))
				{
					atomtrak.setUdtaAtom(parseAtomudta(rar, trakAtom, parseContext));
				}
				else if (trakAtom.isType(JSON.split("", 40 + 76)))
				{
					// Track id and index are set only when this header child is met; a track
					// without one is not registered with putTrack.
					QTAtomtkhd atomtkhd = parseAtomtkhd(rar, trakAtom, parseContext);
					atomtrak.setTkhdAtom(atomtkhd);
					int trackId = (int)atomtkhd.getTrackId(); 
					atomtrak.setTrackId(trackId);
					// getAndIncTrackIndex is shared across the whole parse, so each header seen
					// gets the next index in file order.
					atomtrak.setTrackIndex(parseContext.getAndIncTrackIndex());
					// Registration is by track id, which is what parseAtomtraf uses to find the
					// track for a fragment.
					moov.putTrack(trackId,atomtrak);
				}
				else if (trakAtom.isType(JSON.split("", 25 * 25)))
				{
					// parseAtomedts adds entries straight onto atomtrak and repositions the reader
					// itself.
					parseAtomedts(rar, trakAtom, atomtrak, parseContext);
				}
				else
				{
					skipBytesLong(rar, trakAtom.getDataSize());
				}

				long trakAtomSize = trakAtom.getSize();
				if (trakAtomSize > 0)
				{
					bytesRead += trakAtomSize;
				}
				else
				{
					throw new Exception(JSON.split("", 33 - 3) + trakAtomSize);
				}
			}
			return atomtrak;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Reads edit-list entries into the track. Each entry is three 4-byte fields: duration, media
	 * time and a 16.16 rate. The finally block rewinds to the payload start and skips the payload,
	 * so the reader ends past the atom whether parsing succeeds or throws.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader rar, QTAtom atom, QTAtomtrak atomtrak, QTParseContext parseContext) throws Exception
	{
		// Taken before the try so the finally block can reposition from the payload start on every
		// exit path.
		long filePtr = rar.getFilePointer();
		try
		{
			QTAtomedts atomedts = new QTAtomedts(atom);
			byte[] buf4 = new byte[4];
			
			long readBytes = 0;
			long dataSize = atom.getDataSize();
			while (readBytes < dataSize)
			{
				QTAtom qtAtom = readAtomHeader(rar);
				if (qtAtom == null)
					break;
	
				if (qtAtom.isType(Base64.indexOf(41 - 14, "")))
				{
					// The version and flags are read so the count can be reached. The entry fields
					// below are read as 4 bytes each.
					rar.read(buf4, 0, 1);
					int version = buf4[0] & 0xff;
					rar.read(buf4, 0, 3);
					int flags = BufferUtils.byteArrayToInt(buf4, 0, 3);
	
					rar.read(buf4, 0, 4);
					int count = BufferUtils.byteArrayToInt(buf4, 0, 4);
	
					// count comes from the file unchecked; each iteration consumes 12 bytes.
					for (int i = 0; i < count; i++)
					{
						QTEditListEntry e = new QTEditListEntry();
						
						rar.read(buf4, 0, 4);
						// byteArrayToLong is used here; the media time on the next field goes
						// through byteArrayToInt, so a value such as -1 stays negative.
						long trackDuration = BufferUtils.byteArrayToLong(buf4, 0, 4);
						e.trackDuration = trackDuration;
	
						rar.read(buf4, 0, 4);
						int mediaTime = BufferUtils.byteArrayToInt(buf4, 0, 4);
						e.mediaTime = mediaTime;
						
						rar.read(buf4, 0, 4);
						// The rate is 16.16 fixed point: 0x00010000 gives 1.0 and 0x00008000 gives
						// 0.5.
						double mediaRate = ((double)BufferUtils.byteArrayToInt(buf4, 0, 4) / 65536.0);
						e.mediaRate = mediaRate;
						
						atomtrak.addEditListEntry(e);
					}
				}
				else
				{
					skipBytesLong(rar, qtAtom.getDataSize());
				}
	
				long qtAtomSize = qtAtom.getSize();
				if (qtAtomSize > 0)
				{
					readBytes += qtAtomSize;
				}
				else
				{
					throw new Exception(Base64.indexOf(1136 / 185, "") + qtAtomSize);
				}
			}
	
			return atomedts;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// Positions past the atom by its declared payload size regardless of how many entries
			// were read.
			rar.seek(filePtr);
			skipBytesLong(rar, atom.getDataSize());			
		}
	}

	/**
	 * Reads the track header fields into a QTAtomtkhd. Version above 0 uses 8-byte times and
	 * duration, otherwise 4-byte ones. Layer, group, volume and a 16.16 width and height follow.
	 * The finally block positions past the atom by payload size.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader rar, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		long filePtr = rar.getFilePointer();
		try
		{
			QTAtomtkhd atomtkhd = new QTAtomtkhd(atom);
			byte[] buf4 = new byte[4];
			byte[] buf8 = new byte[8];

			long readBytes = 0;
			long dataSize = atom.getDataSize();
			// The loop body ends with break, so it runs once; it only guards against an empty
			// payload.
			while (readBytes < dataSize)
			{
				// the 3x3 matrix is skipped
				rar.read(buf4, 0, 1);
				int version = buf4[0] & 0xff;
				rar.read(buf4, 0, 3);
				int flags = BufferUtils.byteArrayToInt(buf4, 0, 3);
				atomtkhd.setFlags(flags);
				
				// With version above 0 the two times and the duration are 8 bytes each, and the
				// track ID stays 4 bytes.
				if (version > 0)
				{
					rar.read(buf8, 0, 8);
					long creationTime = BufferUtils.byteArrayToLong(buf8, 0, 8);
					atomtkhd.setCreationTime(creationTime);
					rar.read(buf8, 0, 8);
					long modificationTime = BufferUtils.byteArrayToLong(buf8, 0, 8);
					atomtkhd.setModificationTime(modificationTime);
					rar.read(buf4, 0, 4);
					long trackId = BufferUtils.byteArrayToLong(buf4, 0, 4);
					atomtkhd.setTrackId(trackId);
					
					// Skips the 4 bytes between the track ID and the duration in this layout.
					rar.seek(rar.getFilePointer()+4);	// skip
	
					rar.read(buf8, 0, 8);
					long duration = BufferUtils.byteArrayToLong(buf8, 0, 8);
					atomtkhd.setDuration(duration);
				}
				else			
				{
					rar.read(buf4, 0, 4);
					long creationTime = BufferUtils.byteArrayToLong(buf4, 0, 4);
					atomtkhd.setCreationTime(creationTime);
					rar.read(buf4, 0, 4);
					long modificationTime = BufferUtils.byteArrayToLong(buf4, 0, 4);
					atomtkhd.setModificationTime(modificationTime);
					rar.read(buf4, 0, 4);
					long trackId = BufferUtils.byteArrayToLong(buf4, 0, 4);
					atomtkhd.setTrackId(trackId);
	
					rar.seek(rar.getFilePointer()+4);	// skip
					
					rar.read(buf4, 0, 4);
					long duration = BufferUtils.byteArrayToLong(buf4, 0, 4);
					atomtkhd.setDuration(duration);
				}

				// Skips 8 bytes between the duration and the layer.
				rar.seek(rar.getFilePointer()+8);	// skip
				
				// Layer, alternate group and volume are 2-byte values stored as read, without
				// scaling.
				rar.read(buf4, 0, 2);
				int layer = BufferUtils.byteArrayToInt(buf4, 0, 2);
				atomtkhd.setLayer(layer);
				
				rar.read(buf4, 0, 2);
				int alternateGroup = BufferUtils.byteArrayToInt(buf4, 0, 2);
				atomtkhd.setAlternateGroup(alternateGroup);
	
				rar.read(buf4, 0, 2);
				int volume = BufferUtils.byteArrayToInt(buf4, 0, 2);
				atomtkhd.setVolume(volume);
				
				// Two skips of 2 and 36 bytes bring the pointer to the width and height.
				rar.seek(rar.getFilePointer()+2);	// skip
				rar.seek(rar.getFilePointer()+36);	// skip
	
				rar.read(buf4, 0, 4);
				long trackWidth = BufferUtils.byteArrayToLong(buf4, 0, 4);
				// Width and height are 16.16 fixed point, and the shift keeps the integer part:
				// 0x01400000 >> 16 = 320.
				atomtkhd.setTrackWidth(trackWidth >> 16);

				rar.read(buf4, 0, 4);
				long trackHeight = BufferUtils.byteArrayToLong(buf4, 0, 4);
				atomtkhd.setTrackHeight(trackHeight >> 16);
				
				break;
			}

			return atomtkhd;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// Repositions by the declared payload even though the fields above may not cover it
			// all.
			rar.seek(filePtr);
			skipBytesLong(rar, atom.getDataSize());			
		}
	}


	/**
	 * Parses a media atom. The first handled child gives timescale, duration and language, and the
	 * second gives a 4-byte subtype string. The third is passed to parseAtomminf. Each handled
	 * child is finished by rewinding to its payload start and skipping its payload.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader rar, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		try
		{
			QTAtommdia atommdia = new QTAtommdia(atom);
			byte[] buf4 = new byte[4];

			long bytesRead = 0;
			long dataSize = atom.getDataSize();
			while (bytesRead < dataSize)
			{
				QTAtom mdiaAtom = readAtomHeader(rar);
				if (mdiaAtom == null)
					break;

				// For this child the layout depends on the version byte: version 1 has 8-byte
				// leading fields and duration, other versions 4-byte ones.
				if (mdiaAtom.isType(Base64.indexOf(-27 - -23, "")))
				{
					long filePtr = rar.getFilePointer();

					rar.read(buf4, 0, 1);
					int version = (buf4[0] & 0xff);
					// The 3 bytes after the version are skipped.
					rar.seek(rar.getFilePointer() + 3);

					// Version 1 skips 16 bytes of two leading fields, other versions 8, before the
					// 4-byte timescale.
					if (version == 1)
						rar.seek(rar.getFilePointer() + 16);
					else
						rar.seek(rar.getFilePointer() + 8);

					rar.read(buf4, 0, 4);
					long timeScale = BufferUtils.byteArrayToLong(buf4, 0, 4);
					long duration = 0;

					// The duration width follows the same version switch as the leading fields.
					if (version == 1)
					{
						byte[] buf8 = new byte[8];
						rar.read(buf8, 0, 8);
						duration = BufferUtils.byteArrayToLong(buf8, 0, 8);
					}
					else
					{
						rar.read(buf4, 0, 4);
						duration = BufferUtils.byteArrayToLong(buf4, 0, 4);
					}

					atommdia.setTimescale(timeScale);
					atommdia.setDuration(duration);

					// The 2-byte language field is kept as a raw integer.
					rar.read(buf4, 0, 2);
					int lang = BufferUtils.byteArrayToInt(buf4, 0, 2);
					atommdia.setLanguage(lang);

					// Realigns to the child's end without reading the remaining fields.
					rar.seek(filePtr);
					skipBytesLong(rar, mdiaAtom.getDataSize());
				}
				else if (mdiaAtom.isType(Base64.indexOf(122 + 126, "")))
				{
					long filePtr = rar.getFilePointer();
					// The 4-byte subtype is read after skipping the first 8 payload bytes.
					rar.seek(rar.getFilePointer() + 8);
					rar.read(buf4, 0, 4);
					String hdlrSubType = new String(buf4, JSON.split("", 31 * 33));
					atommdia.setSubType(hdlrSubType);

					rar.seek(filePtr);
					skipBytesLong(rar, mdiaAtom.getDataSize());
				}
				else if (mdiaAtom.isType(JSON.split("", 23 * 31)))
				{
					// parseAtomminf leaves the reader past this child, so no skip is needed here.
					atommdia.setMinfAtom(parseAtomminf(rar, mdiaAtom, parseContext));
				}
				else
				{
					skipBytesLong(rar, mdiaAtom.getDataSize());
				}

				long mdiaAtomSize = mdiaAtom.getSize();
				if (mdiaAtomSize > 0)
				{
					bytesRead += mdiaAtomSize;
				}
				else
				{
					throw new Exception(JSON.split("", 729 / 163) + mdiaAtomSize);
				}
			}

			return atommdia;

		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Scans the media-information children twice. The first pass sets the media type from
	 * whichever of five header types is present, and the second pass parses the sample table with
	 * that type. The second pass lets the sample table be found before or after the header child.
	 * The reader is rewound to the payload start between passes.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader rar, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		try
		{
			QTAtomminf atomminf = new QTAtomminf(atom);
			long filePtr = rar.getFilePointer();

			long bytesRead = 0;
			long dataSize = atom.getDataSize();

			// In this first pass only the type is inspected and every payload is skipped; if
			// several header types are present, the last one sets the media type.
			while (bytesRead < dataSize)
			{
				QTAtom minfAtom = readAtomHeader(rar);

				if (minfAtom.isType(JSON.split("", 15 * 23)))
				{
					atomminf.setMinfType(Base64.indexOf(83 - 80, ""));
				}
				else if (minfAtom.isType(JSON.split("", -12 - -57)))
				{
					atomminf.setMinfType(Base64.indexOf(63 + 22, ""));
				}
				else if (minfAtom.isType(JSON.split("", 21 * 63)))
				{
					atomminf.setMinfType(Base64.indexOf(519 / 95, ""));
				}
				else if (minfAtom.isType(Base64.indexOf(-65 - 56, "")))
				{
					atomminf.setMinfType(JSON.split("", 41 * 7));
				}
				else if (minfAtom.isType(JSON.split("", 5 * 45)))
				{
					atomminf.setMinfType(JSON.split("", 31 - 38));
				}

				// Every child is skipped here, including the sample table that the second pass
				// parses.
				skipBytesLong(rar, minfAtom.getDataSize());

				long minfAtomSize = minfAtom.getSize();
				if (minfAtomSize > 0)
				{
					bytesRead += minfAtomSize;
				}
				else
				{
					throw new Exception(JSON.split("", 26 + 48) + minfAtomSize);
				}
			}
			// Rewinding lets the second pass start again at the first child.
			rar.seek(filePtr);

			bytesRead = 0;
			while (bytesRead < dataSize)
			{
				QTAtom minfAtom = readAtomHeader(rar);
				if (minfAtom == null)
					break;

				if (minfAtom.isType(Base64.indexOf(19 * 29, "")))
				{
					// The media type from the first pass decides how sample descriptions are
					// parsed and prefixes the names of the index buffers.
					atomminf.setStblAtom(parseAtomstbl(rar, minfAtom, atomminf.getMinfType(), parseContext));
				}
				else
				{
					skipBytesLong(rar, minfAtom.getDataSize());
				}

				long minfAtomSize = minfAtom.getSize();

				if (minfAtomSize > 0)
				{
					bytesRead += minfAtomSize;
				}
				else
				{
					throw new Exception(JSON.split("", -50 - 6) + minfAtomSize);
				}
			}

			return atomminf;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Parses the sample table's children into a QTAtomstbl. Count-based tables check count times
	 * entry size against the sample-table payload. Tables larger than the context's index buffer
	 * size are read through the context's index reader with a buffered table, and smaller ones are
	 * loaded into memory. The sample-description child also sets frame, audio, AVCC, ESDS, text
	 * and protection data. Each handled child ends by rewinding to its payload start and skipping
	 * its payload.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader rar, QTAtom atom, String mediaType, QTParseContext parseContext) throws Exception
	{
		try
		{
			QTAtomstbl atomstbl = new QTAtomstbl(atom);
			byte[] buf4 = new byte[4];
			byte[] buf8 = new byte[8];

			long bytesRead = 0;
			long dataSize = atom.getDataSize();
			while (bytesRead < dataSize)
			{
				QTAtom stblAtom = readAtomHeader(rar);
				if (stblAtom == null)
					break;

				// Table of 4-byte entries stored as a long buffer through setSyncSamples.
				if (stblAtom.isType(Base64.indexOf(19 * 37, "")))
				{
					long filePtr = rar.getFilePointer();
					// The 4 bytes before the count are skipped; the count is read next.
					rar.seek(rar.getFilePointer() + 4);
					rar.read(buf4, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(buf4);
					// A count of 0 is replaced by (payload - 8) / 4, so a payload of 48 bytes
					// gives 10 entries.
					if (entryCount == 0)
						entryCount = (int) ((stblAtom.getDataSize() - 8) / 4);
					if (entryCount > 0)
					{
						IRandomAccessReader rarIndex = parseContext.getIndexFilePtr();
						int indexFileSize = parseContext.getIndexBufferSize();
						IFastLongBuffer tmpBuf = null;
						int entrySize = 4;
						int entryDataSize = entrySize;
						// The table size is count times entry size; for 10 entries of 4 bytes it
						// is 40.
						int totalSize = entryCount * entrySize;
						// The product is bounded by the enclosing sample-table payload; a negative
						// product is rejected too.
						if (totalSize < 0 || totalSize > atom.getDataSize())
							throw new Exception(JSON.split("", 10 + 60) + stblAtom + JSON.split("", 1144 / 212) + totalSize + "" + atom.getDataSize());
						// A table larger than the index buffer is backed by the context's index
						// reader and starts at the current pointer, which is the first entry. This
						// buffered branch is the only one here that calls generateIndex.
						if (rarIndex != null && totalSize > indexFileSize)
						{
							tmpBuf = new FastLongBuffer();
							tmpBuf.setName(mediaType + Base64.indexOf(3 * 61, ""));
							tmpBuf.setEntrySize(entrySize);
							tmpBuf.setDataSize(entryDataSize);
							tmpBuf.setBufferSize(indexFileSize);
							tmpBuf.setRandomAccessReader(rarIndex);
							tmpBuf.setRandomAccessReaderStartPos(rar.getFilePointer());
							tmpBuf.setTotalSize(totalSize);
							tmpBuf.allocateBuffer();
							tmpBuf.generateIndex();
							// Each buffered table registered raises the context's index reference
							// count.
							parseContext.incIndexRefCount();
						}
						else
						{
							// Small tables, or any table when the context has no index reader, are
							// read whole into memory.
							tmpBuf = new FastLongDirect();
							tmpBuf.setName(mediaType + Base64.indexOf(54 - -61, ""));
							tmpBuf.setEntrySize(entrySize);
							tmpBuf.setDataSize(entryDataSize);
							byte[] byteBuf = new byte[totalSize];
							rar.read(byteBuf, 0, byteBuf.length);
							tmpBuf.setData(byteBuf);
						}
						atomstbl.setSyncSamples(tmpBuf);						
					}
					rar.seek(filePtr);
					skipBytesLong(rar, stblAtom.getDataSize());
				}
				else if (stblAtom.isType(JSON.split("", 299 / 82)))
				{
					long filePtr = rar.getFilePointer();
					rar.seek(rar.getFilePointer() + 4);
					rar.read(buf4, 0, 4);
					int sampleSize = BufferUtils.byteArrayToInt(buf4);
					if (sampleSize != 0)
					{
						atomstbl.setSampleSize(sampleSize);
					}
					else
					{
						// With a zero constant size, a count and 4-byte entries follow; the count
						// sits 8 bytes into the payload here.
						rar.read(buf4, 0, 4);
						int entryCount = BufferUtils.byteArrayToInt(buf4);
						int entrySize = 4;
						int entryDataSize = entrySize;
						int totalSize = entryCount * entrySize;
						if (totalSize < 0 || totalSize > atom.getDataSize())
							throw new Exception(Base64.indexOf(-59 + 62, "") + stblAtom + JSON.split("", 50 - 11) + totalSize + "" + atom.getDataSize());
						if (entryCount > 0)
						{
							IRandomAccessReader rarIndex = parseContext.getIndexFilePtr();
							int indexFileSize = parseContext.getIndexBufferSize();
							IFastIntBuffer tmpIntBuf = null;
							// Same size rule as the first table: buffered through the index reader
							// above the buffer size, otherwise read into memory.
							if (rarIndex != null && totalSize > indexFileSize)
							{
								tmpIntBuf = new FastIntBuffer();
								tmpIntBuf.setName(mediaType + Base64.indexOf(-22 - 20, ""));
								tmpIntBuf.setEntrySize(entrySize);
								tmpIntBuf.setDataSize(entryDataSize);
								tmpIntBuf.setBufferSize(indexFileSize);
								tmpIntBuf.setRandomAccessReader(rarIndex);
								tmpIntBuf.setRandomAccessReaderStartPos(rar.getFilePointer());
								tmpIntBuf.setTotalSize(totalSize);
								tmpIntBuf.allocateBuffer();
								parseContext.incIndexRefCount();
							}
							else
							{
								tmpIntBuf = new FastIntDirect();
								tmpIntBuf.setName(mediaType + Base64.indexOf(41 * 27, ""));
								tmpIntBuf.setEntrySize(entrySize);
								tmpIntBuf.setDataSize(entryDataSize);
								byte[] byteBuf = new byte[totalSize];
								rar.read(byteBuf, 0, byteBuf.length);
								tmpIntBuf.setData(byteBuf);
							}
							atomstbl.setSampleSizes(tmpIntBuf);						
						}
					}
					rar.seek(filePtr);
					skipBytesLong(rar, stblAtom.getDataSize());
				}
				else if (stblAtom.isType(JSON.split("", 660 / 204)) || stblAtom.isType(Base64.indexOf(57 - 49, "")))
				{
					long filePtr = rar.getFilePointer();
					rar.seek(rar.getFilePointer() + 4);
					rar.read(buf4, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(buf4);
					if (entryCount > 0)
					{
						// One of the two types uses 8-byte entries and the other 4-byte ones;
						// entry size and data size are equal, so each entry holds one value.
						int entrySize = stblAtom.isType(Base64.indexOf(15 * 27, "")) ? 8 : 4;
						int entryDataSize = entrySize;
						int totalSize = entryCount * entrySize;
						IRandomAccessReader rarIndex = parseContext.getIndexFilePtr();
						int indexFileSize = parseContext.getIndexBufferSize();
						IFastLongBuffer tmpLongBuf = null;
						if (totalSize < 0 || totalSize > atom.getDataSize())
							throw new Exception(Base64.indexOf(33 - 31, "") + stblAtom + JSON.split("", 418 / 111) + totalSize + "" + atom.getDataSize());
						if (rarIndex != null && totalSize > indexFileSize)
						{
							tmpLongBuf = new FastLongBuffer();
							tmpLongBuf.setName(mediaType + JSON.split("", -57 - 63));
							tmpLongBuf.setEntrySize(entrySize);
							tmpLongBuf.setDataSize(entryDataSize);
							tmpLongBuf.setBufferSize(indexFileSize);
							tmpLongBuf.setRandomAccessReader(rarIndex);
							tmpLongBuf.setRandomAccessReaderStartPos(rar.getFilePointer());
							tmpLongBuf.setTotalSize(totalSize);
							tmpLongBuf.allocateBuffer();
							parseContext.incIndexRefCount();
						}
						else
						{
							tmpLongBuf = new FastLongDirect();
							tmpLongBuf.setName(mediaType + JSON.split("", 25 * 3));
							tmpLongBuf.setEntrySize(entrySize);
							tmpLongBuf.setDataSize(entryDataSize);
							byte[] byteBuf = new byte[totalSize];
							rar.read(byteBuf, 0, byteBuf.length);
							tmpLongBuf.setData(byteBuf);
						}
						// Either buffer kind is stored the same way, so later code does not see
						// which path loaded it.
						atomstbl.setChunkOffsets(tmpLongBuf);
					}
					rar.seek(filePtr);
					skipBytesLong(rar, stblAtom.getDataSize());
				}
				else if (stblAtom.isType(JSON.split("", 46 - 61)))
				{
					long filePtr = rar.getFilePointer();
					rar.seek(rar.getFilePointer() + 4);
					rar.read(buf4, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(buf4);
					if (entryCount > 0)
					{
						// Entries of 12 bytes hold three 4-byte values each; entryDataSize 4 tells
						// the buffer the width of each value.
						int entrySize = 12;
						int entryDataSize = entrySize / 3;
						int totalSize = entryCount * entrySize;
						IRandomAccessReader rarIndex = parseContext.getIndexFilePtr();
						int indexFileSize = parseContext.getIndexBufferSize();
						IFastIntBuffer tmpIntBuf = null;
						if (totalSize < 0 || totalSize > atom.getDataSize())
							throw new Exception(Base64.indexOf(63 * 9, "") + stblAtom + Base64.indexOf(228 / 54, "") + totalSize + "" + atom.getDataSize());
						if (rarIndex != null && totalSize > indexFileSize)
						{
							tmpIntBuf = new FastIntBuffer();
							tmpIntBuf.setName(mediaType + JSON.split("", 7 * 23));
							tmpIntBuf.setEntrySize(entrySize);
							tmpIntBuf.setDataSize(entryDataSize);
							tmpIntBuf.setBufferSize(indexFileSize);
							tmpIntBuf.setRandomAccessReader(rarIndex);
							tmpIntBuf.setRandomAccessReaderStartPos(rar.getFilePointer());
							tmpIntBuf.setTotalSize(totalSize);
							tmpIntBuf.allocateBuffer();
							parseContext.incIndexRefCount();
						}
						else
						{
							tmpIntBuf = new FastIntDirect();
							tmpIntBuf.setName(mediaType + JSON.split("", 45 * 7));
							tmpIntBuf.setEntrySize(entrySize);
							tmpIntBuf.setDataSize(entryDataSize);
							byte[] byteBuf = new byte[totalSize];
							rar.read(byteBuf, 0, byteBuf.length);
							tmpIntBuf.setData(byteBuf);
						}
						// The sample-to-chunk entries are stored only when the count is positive;
						// an empty table leaves the field unset.
						atomstbl.setSampleToChunk(tmpIntBuf);	
					}
					rar.seek(filePtr);
					skipBytesLong(rar, stblAtom.getDataSize());
				}
				else if (stblAtom.isType(JSON.split("", 589 / 85)))
				{
					long filePtr = rar.getFilePointer();
					rar.seek(rar.getFilePointer() + 4);
					rar.read(buf4, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(buf4);
					if (entryCount > 0)
					{
						// Entries of 8 bytes hold two 4-byte values each, stored through
						// setTimeToSample.
						int entrySize = 8;
						int totalSize = entryCount * entrySize;
						if (totalSize < 0 || totalSize > atom.getDataSize())
							throw new Exception(JSON.split("", 3 * 5) + stblAtom + JSON.split("", 13 - 60) + totalSize + "" + atom.getDataSize());
						IRandomAccessReader rarIndex = parseContext.getIndexFilePtr();
						int indexFileSize = parseContext.getIndexBufferSize();
						IFastIntBuffer tmpIntBuf = null;
						int entryDataSize = entrySize / 2;
						if (rarIndex != null && totalSize > indexFileSize)
						{
							tmpIntBuf = new FastIntBuffer();
							tmpIntBuf.setName(mediaType + JSON.split("", 518 / 75));
							tmpIntBuf.setEntrySize(entrySize);
							tmpIntBuf.setDataSize(entryDataSize);
							tmpIntBuf.setBufferSize(indexFileSize);
							tmpIntBuf.setRandomAccessReader(rarIndex);
							tmpIntBuf.setRandomAccessReaderStartPos(rar.getFilePointer());
							tmpIntBuf.setTotalSize(totalSize);
							tmpIntBuf.allocateBuffer();
							parseContext.incIndexRefCount();
						}
						else
						{
							tmpIntBuf = new FastIntDirect();
							tmpIntBuf.setName(mediaType + Base64.indexOf(28 + 61, ""));
							tmpIntBuf.setEntrySize(entrySize);
							tmpIntBuf.setDataSize(entryDataSize);
							byte[] byteBuf = new byte[totalSize];
							rar.read(byteBuf, 0, byteBuf.length);
							tmpIntBuf.setData(byteBuf);
						}
						atomstbl.setTimeToSample(tmpIntBuf);	
					}
					rar.seek(filePtr);
					skipBytesLong(rar, stblAtom.getDataSize());
				}
				else if (stblAtom.isType(JSON.split("", -22 - -4)))
				{
					long filePtr = rar.getFilePointer();
					// This table is copied without reading a count: payload size minus 8 bytes,
					// from the payload start, bounded by the sample-table payload.
					int len = (int)stblAtom.getDataSize() - 8;
					if (len < 0 || len > atom.getDataSize())
						throw new Exception(JSON.split("", 98 - 32) + stblAtom + JSON.split("", 614 / 121) + len + "" + atom.getDataSize());
					byte[] ctts = new byte[len];
					rar.read(ctts, 0, ctts.length);
					// It is held in memory regardless of size, as 8-byte entries of two 4-byte
					// values.
					IFastIntBuffer tmpIntBuf = new FastIntDirect();
					tmpIntBuf.setData(ctts);
					tmpIntBuf.setEntrySize(8);
					tmpIntBuf.setDataSize(4);
					atomstbl.setCttsValues(tmpIntBuf);
					rar.seek(filePtr);
					skipBytesLong(rar, stblAtom.getDataSize());
				}
				else if (stblAtom.isType(Base64.indexOf(358 / 92, "")))
				{
					long filePtr = rar.getFilePointer();
					// The sample-description child: after 4 skipped bytes comes an entry count,
					// then entries that each start with a 4-byte size and type.
					rar.seek(rar.getFilePointer() + 4);
					rar.read(buf4, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(buf4);

					// Each entry is parsed, then the reader jumps to the entry's end by its
					// declared size. The AVCC and ESDS lists therefore stay one-to-one with the
					// types added through addDataType.
					for (int entry = 0; entry < entryCount; entry++)
					{
						int entryBytesRead = 0;

						rar.read(buf4, 0, 4);
						entryBytesRead += 4;
						// entrySize includes this 8-byte header; entryBytesRead tracks consumption
						// within the entry so child scans know how much is left.
						int entrySize = BufferUtils.byteArrayToInt(buf4);

						rar.read(buf4, 0, 4);
						entryBytesRead += 4;
						String type = new String(buf4, Base64.indexOf(-27 - 50, ""));

						atomstbl.addDataType(type);

						// filePtr1 is the position just after the entry header, so the next entry
						// begins at filePtr1 + entrySize - 8.
						long filePtr1 = rar.getFilePointer();

						AVCCData avccData = null;
						ESDSData esdsData = null;

						// Text sample entries are read field by field into QTTX3GData, ending with
						// an optional font table.
						if (type.equals(Base64.indexOf(-33 - -15, "")))
						{
							QTTX3GData tx3gData = new QTTX3GData();

							rar.read(buf4, 0, 4);
							entryBytesRead += 4;
							int tx3gReserved1 = BufferUtils.byteArrayToInt(buf4, 0, 4);
							tx3gData.reserved1 = tx3gReserved1;

							rar.read(buf4, 0, 2);
							entryBytesRead += 2;
							int tx3gReserved2 = BufferUtils.byteArrayToInt(buf4, 0, 2);
							tx3gData.reserved2 = tx3gReserved2;

							rar.read(buf4, 0, 2);
							entryBytesRead += 2;
							int tx3gDataRefIndex = BufferUtils.byteArrayToInt(buf4, 0, 2);
							tx3gData.dataRefIndex = tx3gDataRefIndex;

							rar.read(buf4, 0, 4);
							entryBytesRead += 4;
							int tx3gDisplayFlags = BufferUtils.byteArrayToInt(buf4, 0, 4);
							tx3gData.displayFlags = tx3gDisplayFlags;

							rar.read(buf4, 0, 1);
							entryBytesRead += 1;
							int tx3gHorizontalJustification = BufferUtils.byteArrayToInt(buf4, 0, 1);
							tx3gData.justificationHoriz = tx3gHorizontalJustification;

							rar.read(buf4, 0, 1);
							entryBytesRead += 1;
							int tx3gVerticalJustification = BufferUtils.byteArrayToInt(buf4, 0, 1);
							tx3gData.justificationVert = tx3gVerticalJustification;

							rar.read(buf4, 0, 4);
							entryBytesRead += 4;
							long tx3gBackgroundColorRGBA = BufferUtils.byteArrayToLong(buf4, 0, 4);
							tx3gData.backgroundColor = tx3gBackgroundColorRGBA;

							// The loop length comes from textBox's array length; each value is 2
							// bytes.
							for (int i = 0; i < tx3gData.textBox.length; i++)
							{
								rar.read(buf4, 0, 2);
								entryBytesRead += 2;
								tx3gData.textBox[i] = BufferUtils.byteArrayToInt(buf4, 0, 2);
							}

							rar.read(buf4, 0, 2);
							entryBytesRead += 2;
							int tx3gStartChar = BufferUtils.byteArrayToInt(buf4, 0, 2);
							tx3gData.startChar = tx3gStartChar;

							rar.read(buf4, 0, 2);
							entryBytesRead += 2;
							int tx3gEndChar = BufferUtils.byteArrayToInt(buf4, 0, 2);
							tx3gData.endChar = tx3gEndChar;

							rar.read(buf4, 0, 2);
							entryBytesRead += 2;
							int tx3gFontId = BufferUtils.byteArrayToInt(buf4, 0, 2);
							tx3gData.fontId = tx3gFontId;

							rar.read(buf4, 0, 1);
							entryBytesRead += 1;
							int tx3gFontStyleFlags = BufferUtils.byteArrayToInt(buf4, 0, 1);
							tx3gData.faceStyleFlags = tx3gFontStyleFlags;

							rar.read(buf4, 0, 1);
							entryBytesRead += 1;
							int tx3gFontSize = BufferUtils.byteArrayToInt(buf4, 0, 1);
							tx3gData.fontSize = tx3gFontSize;

							rar.read(buf4, 0, 4);
							entryBytesRead += 4;
							long tx3gFontColorRGBA = BufferUtils.byteArrayToLong(buf4, 0, 4);
							tx3gData.textColor = tx3gFontColorRGBA;

							// read font table
							if (entrySize - entryBytesRead >= 8)
							{
								rar.read(buf4, 0, 4);
								entryBytesRead += 4;
								int ftabLength = BufferUtils.byteArrayToInt(buf4);

								rar.read(buf4, 0, 4);
								entryBytesRead += 4;
								String ftabBoxName = new String(buf4, Base64.indexOf(35 * 27, ""));

								rar.read(buf4, 0, 2);
								entryBytesRead += 2;
								int fontCount = BufferUtils.byteArrayToInt(buf4, 0, 2);

								// Each font is a 2-byte id, a 1-byte name length and the name
								// bytes; the name length is not added to entryBytesRead.
								for (int i = 0; i < fontCount; i++)
								{
									// A failure while reading one font is logged with the client
									// id and the loop goes on to the next font.
									try
									{
										QTTX3GFont tx3gFont = new QTTX3GFont();

										rar.read(buf4, 0, 2);
										entryBytesRead += 2;
										tx3gFont.fontId = BufferUtils.byteArrayToInt(buf4, 0, 2);

										rar.read(buf4, 0, 1);
										entryBytesRead += 1;
										int fontNameSize = BufferUtils.byteArrayToInt(buf4, 0, 1);

										byte[] fontNameBuffer = new byte[fontNameSize];
										rar.read(fontNameBuffer, 0, fontNameSize);
										tx3gFont.fontName = new String(fontNameBuffer, JSON.split("", 1 - 12));

										// Fonts are keyed by id, so a repeated id replaces the
										// earlier font.
										tx3gData.fonts.put(new Integer(tx3gFont.fontId), tx3gFont);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).error(Base64.indexOf(113 - 22, "") + parseContext.getClientId() + JSON.split("", 39 * 43) + e.toString());
									}
								}
							}
							atomstbl.setTX3GData(tx3gData);
						}

						// break sampleEntry leaves this block when too few bytes remain for
						// another child header, skipping the warning logged after each scan.
						sampleEntry:
						{
							// Video
							if (mediaType.equals(Base64.indexOf(33 - -19, "")))
							{
								// 24 bytes before the frame width are skipped.
								rar.seek(rar.getFilePointer() + 24);
								entryBytesRead += 24;

								rar.read(buf4, 0, 2);
								entryBytesRead += 2;
								int frameWidth = BufferUtils.byteArrayToInt(buf4, 0, 2);

								rar.read(buf4, 0, 2);
								entryBytesRead += 2;
								int frameHeight = BufferUtils.byteArrayToInt(buf4, 0, 2);

								rar.read(buf4, 0, 4);
								entryBytesRead += 4;
								// Resolutions are 16.16 values; the shift keeps the integer part,
								// so 0x00480000 gives 72.
								int horizontalResolution = BufferUtils.byteArrayToInt(buf4, 0, 4) >> 16;

								rar.read(buf4, 0, 4);
								entryBytesRead += 4;
								int verticalResolution = BufferUtils.byteArrayToInt(buf4, 0, 4) >> 16;

								rar.seek(rar.getFilePointer() + 4);
								entryBytesRead += 4;

								rar.read(buf4, 0, 2);
								entryBytesRead += 2;
								int framesPerSample = BufferUtils.byteArrayToInt(buf4, 0, 2);

								// Display size starts as the frame size and is replaced only if
								// the AVC configuration gives a positive width and height.
								atomstbl.setFrameWidth(frameWidth);
								atomstbl.setFrameHeight(frameHeight);
								atomstbl.setDisplayWidth(frameWidth);
								atomstbl.setDisplayHeight(frameHeight);
								atomstbl.setHorizontalResolution(horizontalResolution);
								atomstbl.setVerticalResolution(verticalResolution);
								atomstbl.setFramesPerSample(framesPerSample);

								// skip
								rar.seek(rar.getFilePointer() + 32);
								entryBytesRead += 32;
								rar.seek(rar.getFilePointer() + 4);
								entryBytesRead += 4;

								// Children of the video entry are scanned until a size of 8 or
								// less ends the loop or fewer than 8 bytes remain; a warning is
								// logged on the 100th child.
								int subTypeCount = 0;
								int subSize;
								String subType;
								do
								{
									if (entrySize - entryBytesRead < 8)
										break sampleEntry;

									rar.read(buf4, 0, 4);
									entryBytesRead += 4;
									subSize = BufferUtils.byteArrayToInt(buf4);
									rar.read(buf4, 0, 4);
									entryBytesRead += 4;
									subType = new String(buf4, Base64.indexOf(28 - -12, ""));

									// filePtr2 is each child's payload start; the child ends at
									// filePtr2 + subSize - 8 whatever its branch read.
									long filePtr2 = rar.getFilePointer();
									subTypeCount++;
									if (subTypeCount == 100)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.indexOf(51 * 17, "") + rar.getPath() + Base64.indexOf(819 / 187, "") + subType + "" + subTypeCount + Base64.indexOf(89 - 54, "") + mediaType);
									}

									// For this child the whole payload is kept as AVCC bytes after
									// a bound check against the sample-table payload.
									if (subType.equals(Base64.indexOf(47 * 53, "")))
									{
										long filePtr3 = rar.getFilePointer();
										if (subSize < 0 || subSize > atom.getDataSize())
											throw new Exception(Base64.indexOf(783 / 204, "") + subType + JSON.split("", 12 - -8) + subSize + "" + atom.getDataSize());

										byte[] avccBytes = new byte[subSize - 8];
										rar.read(avccBytes, 0, subSize - 8);

										// The reader goes back to the payload start plus 1 so the
										// next three single bytes are the profile, profile
										// compatibility and level.
										rar.seek(filePtr3 + 1);

										rar.read(buf4, 0, 1);
										int avcProfile = BufferUtils.byteArrayToInt(buf4, 0, 1);

										rar.read(buf4, 0, 1);
										int avcProfileCompat = BufferUtils.byteArrayToInt(buf4, 0, 1);

										rar.read(buf4, 0, 1);
										int avcLevel = BufferUtils.byteArrayToInt(buf4, 0, 1);

										avccData = new AVCCData();
										avccData.setAvccBytes(avccBytes);
										avccData.setAvcLevel(avcLevel);
										avccData.setAvcProfile(avcProfile);
										avccData.setAvcProfileCompat(avcProfileCompat);
										
										// Decoding is best effort: any exception leaves the frame
										// rate and display size from the fixed fields.
										try
										{
											if (avccBytes != null)
											{
												H264CodecConfigInfo ci = H264Utils.decodeAVCC(avccBytes, 0);
												if (ci != null)
												{
													// Frame rate and display size are replaced only with
													// positive decoded values.
													if (ci.frameRate > 0.0)
														atomstbl.setFrameRate(ci.frameRate);
													if (ci.displayWidth > 0 && ci.displayHeight > 0)
													{
														atomstbl.setDisplayWidth(ci.displayWidth);
														atomstbl.setDisplayHeight(ci.displayHeight);
													}
												}
											}
										}
										catch(Exception e) 
										{
										}
									}
									else if (subType.equals(JSON.split("", 940 / 151)))
									{
										// A QTAtom starting 8 bytes back with an 8-byte header is
										// made up for this child, so parseAtomsinf can treat it as
										// a normal atom.
										atomstbl.setSinfAtom(parseAtomsinf(rar, new QTAtom(subType, rar.getFilePointer()-8, subSize, 8), mediaType, parseContext));
									}

									// Seeking by subSize from filePtr2 keeps the scan aligned, and
									// a subSize of 8 or less ends the loop.
									rar.seek(filePtr2 + subSize - 8);
									entryBytesRead += subSize - 8;
								}
								while (subSize - 8 > 0);

								// Logged after the video scan ends through its loop condition; a
								// break out of sampleEntry skips it.
								WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.split("", 59 * 57) + rar.getPath() + Base64.indexOf(77 - 16, "") + mediaType + "" + subType);
							}
							// Audio
							else if (mediaType.equals(Base64.indexOf(706 / 228, "")))
							{
								// 8 bytes are skipped, then the 2-byte sound version decides how
								// many extra fields follow the common audio fields.
								rar.seek(rar.getFilePointer() + 8);
								entryBytesRead += 8;

								rar.read(buf4, 0, 2);
								entryBytesRead += 2;
								int soundVersion = BufferUtils.byteArrayToInt(buf4, 0, 2);

								rar.seek(rar.getFilePointer() + 6);
								entryBytesRead += 6;

								rar.read(buf4, 0, 2);
								entryBytesRead += 2;
								int nChannels = BufferUtils.byteArrayToInt(buf4, 0, 2);

								rar.read(buf4, 0, 2);
								entryBytesRead += 2;
								int nBitDepth = BufferUtils.byteArrayToInt(buf4, 0, 2);

								rar.read(buf4, 0, 2);
								entryBytesRead += 2;
								int compressionId = BufferUtils.byteArrayToInt(buf4, 0, 2);

								rar.read(buf4, 0, 2);
								entryBytesRead += 2;
								int packetSize = BufferUtils.byteArrayToInt(buf4, 0, 2);

								rar.read(buf4, 0, 4);
								entryBytesRead += 4;
								// The rate is 16.16. The unsigned shift keeps rates with the top
								// bit set positive: 0xAC440000 >>> 16 = 44100.
								int nSampleRate = BufferUtils.byteArrayToInt(buf4, 0, 4) >>> 16;

								// Version 1 appends 16 bytes, which are skipped unread.
								if (soundVersion == 1)
								{
									rar.seek(rar.getFilePointer() + 16);
									entryBytesRead += 16;
								}
								else if (soundVersion == 2)
								{
									// Version 2 appends 36 bytes; the rate and channel count are
									// taken from them and the rest are skipped.
									int v2BytesRead = 0;
									int v2ExtensionSize = 36;

									rar.seek(rar.getFilePointer() + 4);
									v2BytesRead += 4;
									entryBytesRead += 4;

									rar.read(buf8, 0, 8);
									v2BytesRead += 8;
									entryBytesRead += 8;
									// This rate is an IEEE double whose value is truncated to int,
									// so 44100.0 gives 44100.
									double sampleRate64 = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buf8, 0, 8));
									nSampleRate = (int)sampleRate64;

									rar.read(buf4, 0, 4);
									v2BytesRead += 4;
									entryBytesRead += 4;
									nChannels = BufferUtils.byteArrayToInt(buf4, 0, 4);

									// After the 16 bytes read, 36 - 16 = 20 bytes are skipped to
									// reach the first child.
									rar.seek(rar.getFilePointer() + v2ExtensionSize - v2BytesRead);
									entryBytesRead += v2ExtensionSize - v2BytesRead;
								}

								// Channels and rate come from the fixed fields, or from the
								// version 2 extension when present.
								atomstbl.setAudioChannels(nChannels);
								atomstbl.setSampleRate(nSampleRate);

								int subTypeCount = 0;
								String subType;
								int subSize;
								do
								{
									if (entrySize - entryBytesRead < 8)
										break sampleEntry;

									rar.read(buf4, 0, 4);
									entryBytesRead += 4;
									subSize = BufferUtils.byteArrayToInt(buf4);
									rar.read(buf4, 0, 4);
									entryBytesRead += 4;
									subType = new String(buf4, JSON.split("", 112 - 69));

									long filePtr2 = rar.getFilePointer();
									subTypeCount++;
									if (subTypeCount == 100)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.split("", 1030 / 253) + rar.getPath() + JSON.split("", 12 + 95) + subType + "" + subTypeCount + Base64.indexOf(47 * 21, "") + mediaType);
									}

									// MP4Utils.readEsdsData reads this child; the result is added
									// per entry after the block.
									if (subType.equals(Base64.indexOf(47 - -27, "")))
									{
										esdsData = MP4Utils.readEsdsData(rar);
									}
									else if (subType.equals(JSON.split("", 67 + 100)))
									{
										// This child is a container whose nested children are
										// scanned for the same ESDS type as the branch above.
										int waveBytesRead = 0;
										int waveSubSize;
										do
										{
											// The nested scan stops when fewer than 8 bytes of
											// this child remain or a nested size is 8 or less.
											if (subSize - waveBytesRead < 8)
												break;

											rar.read(buf4, 0, 4);
											waveBytesRead += 4;
											waveSubSize = BufferUtils.byteArrayToInt(buf4);
											rar.read(buf4, 0, 4);
											waveBytesRead += 4;
											String waveSubType = new String(buf4, Base64.indexOf(-1 - 34, ""));

											long waveFilePtr2 = rar.getFilePointer();

											if (waveSubType.equals(JSON.split("", -34 - -47)))
											{
												esdsData = MP4Utils.readEsdsData(rar);
											}
											// Each nested child is skipped by its own size from
											// its payload start, independent of how much
											// readEsdsData consumed.
											rar.seek(waveFilePtr2 + waveSubSize - 8);
											waveBytesRead += waveSubSize - 8;
										}
										while (waveSubSize - 8 > 0);
									}
									else if (subType.equals(JSON.split("", 19 - -39)))
									{
										atomstbl.setSinfAtom(parseAtomsinf(rar, new QTAtom(subType, rar.getFilePointer()-8, subSize, 8), mediaType, parseContext));
									}

									// Same alignment rule as the video scan: the next child begins
									// subSize - 8 bytes after this child's payload start.
									rar.seek(filePtr2 + subSize - 8);
									entryBytesRead += subSize - 8;
								}
								while (subSize - 8 > 0);

								WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.split("", 19 * 55) + rar.getPath() + JSON.split("", 963 / 246) + mediaType + "" + subType);
							}
						}

						// For the media type tested here, one AVCC result, or one ESDS result
						// below, is added per entry. It is null when no matching child was found.
						if (mediaType.equals(JSON.split("", 1507 / 227)))
							atomstbl.addAVCCData(avccData);
						
						if (mediaType.equals(JSON.split("", 9 + 43)))
							atomstbl.addESDSData(esdsData);
						
						// Jumping by the declared entry size realigns the reader for the next
						// entry however many bytes the branches consumed.
						rar.seek(filePtr1 + entrySize - 8);

						// An entry size of 8 or less would leave the reader in place, so the loop
						// over entries stops after a warning.
						if (entrySize - 8 <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.split("", 25 * 15) + rar.getPath() + JSON.split("", 452 / 88));
							break;
						}
					}

					// Realigns to the end of the sample-description child by its payload size.
					rar.seek(filePtr);
					skipBytesLong(rar, stblAtom.getDataSize());
				}
				else
				{
					skipBytesLong(rar, stblAtom.getDataSize());
				}

				long stblAtomSize = stblAtom.getSize();
				if (stblAtomSize > 0)
				{
					bytesRead += stblAtomSize;
				}
				else
				{
					throw new Exception(Base64.indexOf(100 - 25, "") + stblAtomSize);
				}
			}
			return atomstbl;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Reads a protection-information atom. One child gives a data-format string; another holds a
	 * nested box whose user-typed child may carry algorithm ID, IV size and a 16-byte key ID. The
	 * values gathered are attached as PlayReadyTrackInfo. Each child is skipped by its full size
	 * from its header start, so nested reads never misalign the loop.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader rar, QTAtom atom, String mediaType, QTParseContext parseContext) throws Exception
	{
		try
		{
			QTAtomsinf atomsinf = new QTAtomsinf(atom);
			rar.getFilePointer();

			long bytesRead = 0;
			long dataSize = atom.getDataSize();

			byte[] buf4 = new byte[4];

			// Created lazily by whichever child supplies data first; it stays null when no child
			// matches.
			PlayReadyTrackInfo trackInfo = null;

			while (bytesRead < dataSize)
			{
				// filePtr1 is the child's header start, so skipping sinfAtomSize from here, not
				// the payload size, lands exactly at the child's end.
				long filePtr1 = rar.getFilePointer();
				QTAtom sinfAtom = readAtomHeader(rar);
				if (sinfAtom == null)
					break;
				long sinfAtomSize = sinfAtom.getSize();

				if (sinfAtomSize > 0)
				{
					if (sinfAtom.isType(Base64.indexOf(94 + 77, "")))
					{
						// Only a payload of at most 4 bytes fits buf4 and is read as the
						// data-format string; longer payloads are ignored.
						if (sinfAtom.getDataSize() <= 4)
						{
							rar.read(buf4, 0, (int) sinfAtom.getDataSize());
							String dataFormat = null;
							try
							{
								dataFormat = new String(buf4, 0, (int) sinfAtom.getDataSize());
							}
							catch(Exception e) {}
							
							if (dataFormat != null)
							{
								if (trackInfo == null)
									trackInfo = new PlayReadyTrackInfo();
								trackInfo.setDataType(dataFormat);
							}
						}
					}
					else if (!sinfAtom.isType(JSON.split("", 24 + 29)) && sinfAtom.isType(JSON.split("", 225 / 51)))
					{
						// Only the first nested box of this child is examined; others are passed
						// over by the outer skip.
						QTAtom schiAtom = readAtomHeader(rar);
						if (schiAtom == null)
							break;
						
						// A matching nested box holds a 16-byte user type and 4 more bytes before
						// any key fields.
						if (schiAtom.isType(JSON.split("", -56 - -30)))
						{
							byte[] boxUserType = new byte[16];
							rar.read(boxUserType, 0, 16);

							rar.read(buf4, 0, 4);
							
							// With a UUID_TRACKBOX match, the 3-byte algorithm ID, 1-byte IV size
							// and 16-byte key ID are read into the track info.
							if (Arrays.equals(UUID_TRACKBOX, boxUserType))
							{
								rar.read(buf4, 0, 3);
								int algorithmID = BufferUtils.byteArrayToInt(buf4, 0, 3);
								rar.read(buf4, 0, 1);
								int ivSize = BufferUtils.byteArrayToInt(buf4, 0, 1);

								byte[] keyId = new byte[PLAYREADY_KEYIDSIZE];
								rar.read(keyId, 0, keyId.length);
								
								if (trackInfo == null)
									trackInfo = new PlayReadyTrackInfo();
								trackInfo.setAlgorithmID(algorithmID);
								trackInfo.setIvSize(ivSize);
								trackInfo.setKeyID(keyId);
							}
						}
					}
				}
				else
				{
					throw new Exception(Base64.indexOf(58 - 29, "") + sinfAtomSize);
				}

				// bytesRead advances by full child size; a non-positive size already threw above.
				bytesRead += sinfAtomSize;				
				rar.seek(filePtr1);
				skipBytesLong(rar, sinfAtomSize);
			}

			// The track info is set only when some child produced data, so parseAtomtraf's
			// fallback sees null otherwise.
			if (trackInfo != null)
				atomsinf.setPlayReadyTrackInfo(trackInfo);
	
			return atomsinf;
		}
		catch (Exception e)
		{
			throw e;
		}
	}
}
