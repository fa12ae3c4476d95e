/*
 * Writes QuickTime-style atom trees into a RandomAccessFile, and reloads the movie header of an
 * existing file so new media can be appended to it. Each atom is written in three steps: startAtom
 * reserves an 8-byte header, the payload is written, and stopAtom patches size and type into the
 * reserved header. Container atoms keep their reserved position on a stack in QTWriterContext
 * through pushStartLoc and popStartLoc, so every writeStart call must be matched by its writeStop
 * in reverse order. For appending, loadForAppend copies the old movie atom into a second file,
 * parses it with PARSETEMP_OPEN and truncates the first file to the end of its MDAT atom. Later,
 * flushForAppend resizes that MDAT header and reparses the copy with PARSETEMP_CLOSE to register
 * the remaining sample tables as file-backed blocks.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;

/**
 * Holds static helpers only. Every method shares state through the QTWriterContext it is given:
 * the work buffer, the start-location stack, the output path used in log lines, the track list and
 * the append bookkeeping. Nearly every method catches its own exceptions, logs them and returns
 * normally instead of throwing.
 */
public class QTWriterUtils
{

	/**
	 * Selects which pass of the loadForAppendParse methods runs. loadForAppend uses the OPEN pass,
	 * which reads the movie and media headers, the handler, the track header size, the sample
	 * descriptions and the tables the track keeps as STTS and STSC. flushForAppend uses the CLOSE
	 * pass, which registers the STSS, STSZ, CTTS and STCO tables.
	 */
	public static final int PARSETEMP_OPEN = 0;
	public static final int PARSETEMP_CLOSE = 1;

	/**
	 * Chunk size in bytes (48 KiB) that loadForAppend uses to copy the old movie atom between the
	 * two files, so the copy never needs a buffer as large as the atom itself.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 49152;

	/**
	 * Closes an atom opened by startAtom. inOffset is the position just after the 8-byte
	 * placeholder, and the payload is everything written since then. The header is patched in
	 * place and the file pointer is returned to the end of the payload, so callers keep writing as
	 * if nothing had moved. inType must give at least 4 bytes from getBytes(), and the context
	 * work buffer must hold at least 16 bytes. Errors are logged, not thrown.
	 */
	public static void stopAtom(RandomAccessFile outFile, QTWriterContext context, String inType, long inOffset)
	{
		try
		{
			// This is the payload length only; the header is added below. Example: the placeholder
			// is at 100, startAtom returned 108 and 20 payload bytes were written, so the pointer
			// is at 128 and dataSize is 20.
			long dataSize = outFile.getFilePointer() - inOffset;
			byte[] buf = context.getWorkBuffer();

			// A 32-bit size field holds at most 0xFFFFFFFF, so a payload whose size plus the
			// 8-byte header exceeds that needs a 16-byte header (size 1, type, 64-bit size). There
			// is no room after the fact for the extra 8 bytes, so this branch takes them from
			// whatever sits just before the placeholder.
			if (dataSize + 8 > 0xFFFFFFFFL)
			{
				// pointer - dataSize equals inOffset, so this seeks to inOffset - 12. That is the
				// type field of the 8 bytes in front of the placeholder (inOffset - 16 to inOffset
				// - 8), and those bytes are reused only if they hold an atom of an accepted type.
				long offset = outFile.getFilePointer() - dataSize - 16 + 4; // 4 is diff from size to tag
				outFile.seek(offset);
				byte[] typeBytes = new byte[4];
				outFile.read(typeBytes, 0, 4);
				// Fallback value used when the bytes read cannot be decoded. The exception below
				// is swallowed, so the comparison then runs against this value.
				String type = com.lanteza.util.Base64.indexOf(92 + 77, "");
				try
				{
					type = new String(typeBytes, com.lanteza.util.Base64.indexOf(56 + 95, ""));
				}
				catch (Exception e)
				{
				}
				// After the 4-byte read the pointer is at inOffset - 8. Stepping back 8 lands on
				// inOffset - 16, the start of the preceding 8-byte atom that a 16-byte header
				// would overwrite.
				outFile.seek(outFile.getFilePointer() - 8);

				// The preceding atom is overwritten only when its type is one of the two accepted
				// strings. In the new-file layout, writeNewFileHeader places the empty atom from
				// writeAtomWIDE directly before the MDAT placeholder.
				if (type.equals(com.lanteza.util.Base64.indexOf(64 + 66, "")) || type.equals(com.lanteza.util.JSON.split("", -36 - -5)))
				{
					// A size field of 1 tells readers that the real size follows the type as a
					// 64-bit value.
					BufferUtils.intToByteArray(1, buf, 0, 4);
					System.arraycopy(inType.getBytes(), 0, buf, 4, 4);
					// The total now spans the 16-byte header starting at inOffset - 16. Example: a
					// payload of 5,000,000,000 bytes is stored with size 5,000,000,016.
					BufferUtils.longToByteArray(dataSize + 16, buf, 8, 8);
					outFile.write(buf, 0, 16);
					// The 16-byte write ends exactly at inOffset, so skipping dataSize returns the
					// pointer to the end of the payload.
					outFile.seek(outFile.getFilePointer() + dataSize);
				}
				else
				{
					// The pointer is at inOffset - 16, so adding dataSize + 16 restores the
					// payload end. The header stays as the zeroed placeholder, and only a warning
					// records this.
					outFile.seek(outFile.getFilePointer() + dataSize + 16);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(com.lanteza.util.Base64.indexOf(859 / 241, "") + context.getOutPath() + com.lanteza.util.JSON.split("",
							61 + 44) + type);
				}

			}
			else
			{
				// Common case: back up over the payload and the placeholder to the header start.
				// Continuing the example, 128 - 20 - 8 = 100; size 28 and the type are written
				// there, which leaves the pointer at 108, and adding dataSize returns it to 128.
				outFile.seek(outFile.getFilePointer() - dataSize - 8);
				BufferUtils.intToByteArray((int) (dataSize + 8), buf, 0, 4);
				System.arraycopy(inType.getBytes(), 0, buf, 4, 4);
				outFile.write(buf, 0, 8);
				outFile.seek(outFile.getFilePointer() + dataSize);
			}
		}
		catch (Exception e)
		{
			// The caller is not told about the failure, and the file pointer stays wherever the
			// failing call left it.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.split("", 889 / 200) + context.getOutPath() + com.lanteza.util.Base64.indexOf(33 * 27, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reserves an 8-byte header of zeros at the current position and returns the position just
	 * after it, which is the inOffset that stopAtom expects. If the write fails, the error is
	 * logged and 0 is returned.
	 */
	public static long startAtom(RandomAccessFile outFile, QTWriterContext context)
	{
		long dataStartLoc = 0;

		try
		{
			outFile.writeLong(0);
			dataStartLoc = outFile.getFilePointer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.indexOf(27 * 35, "") + context.getOutPath() + com.lanteza.util.JSON.split("", 99 + 15) + e.toString());
			e.printStackTrace();
		}

		return dataStartLoc;
	}

	/**
	 * Writes the file-type atom from context values: the major brand bytes, its 4-byte version,
	 * then the bytes of each compatible brand back to back. Brand strings are written exactly as
	 * getBytes() returns them, with no padding or length check.
	 */
	public static void writeAtomFTYP(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
			long dataStart = startAtom(outFile, context);

			outFile.write(context.getMajorBrand().getBytes());
			outFile.write(BufferUtils.intToByteArray(context.getMajorBrandVersion()));

			String[] compatibleBrands = context.getCompatibleBrands();
			for (int i = 0; i < compatibleBrands.length; i++)
			{
				outFile.write(compatibleBrands[i].getBytes());
			}

			stopAtom(outFile, context, com.lanteza.util.Base64.indexOf(29 - 50, ""), dataStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.indexOf(33 * 31, "") + context.getOutPath() + com.lanteza.util.JSON.split("", 1343 / 237) + e.toString());
		}
	}

	/**
	 * Writes an atom with an empty payload, 8 bytes in all. writeNewFileHeader places it right
	 * before the MDAT placeholder, where it occupies the 8 bytes that stopAtom and writeAppendMDAT
	 * inspect when the data atom outgrows a 32-bit size.
	 */
	public static void writeAtomWIDE(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
			long dataStart = startAtom(outFile, context);
			stopAtom(outFile, context, com.lanteza.util.Base64.indexOf(53 * 45, ""), dataStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.split("", 29 * 31) + context.getOutPath() + com.lanteza.util.Base64.indexOf(24 + 52, "") + e.toString());
		}
	}

	/**
	 * Opens the MDAT atom and leaves its start on the context stack, because sample data is
	 * written between this call and writeStopMDAT. It also records where the sample data begins.
	 */
	public static void writeStartMDAT(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
			context.pushStartLoc(startAtom(outFile, context));
			// Right after startAtom this equals the value just pushed: the offset of the first
			// payload byte.
			context.setMdatLocation(outFile.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.split("", 36 + 32) + context.getOutPath() + com.lanteza.util.JSON.split("", -11 - -26) + e.toString());
		}

	}

	/**
	 * Used when appending. New samples have been written past the reloaded MDAT atom, so this
	 * rewrites that atom's size to cover everything up to the current end of file, using the
	 * header form that fits, and then returns the pointer to the end. If no append atom was
	 * recorded, the header is left alone.
	 */
	public static void writeAppendMDAT(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
			long endPos = outFile.getFilePointer();
			QTAtom atom = context.getMdatAppendAtom();

			if (atom != null)
			{
				// Atom offsets here point at the header start, since loadForAppend computes the
				// atom end as offset + header + data. This value is therefore the full atom size
				// including its header.
				long newDataSize = endPos - atom.getOffset();

				// The atom already has a 16-byte header, so its 64-bit size at offset + 8 can
				// simply be overwritten.
				if (atom.getHeaderSize() > 8)
				{
					outFile.seek(atom.getOffset() + 8);
					byte[] newDataSizeBuf = new byte[8];
					BufferUtils.longToByteArray(newDataSize, newDataSizeBuf, 0, 8);
					outFile.write(newDataSizeBuf);
				}
				else
				{
					// An 8-byte header whose size no longer fits 32 bits must grow to 16 bytes. As
					// in stopAtom, the 8 bytes in front of the atom are checked and reused.
					if (newDataSize > 0xFFFFFFFFL)
					{
						// This is the type field of the 8 bytes before the atom, which span offset
						// - 8 to offset.
						long offset = atom.getOffset() - 4; // 4 is diff from size to tag
						outFile.seek(offset);
						byte[] typeBytes = new byte[4];
						outFile.read(typeBytes, 0, 4);
						String type = com.lanteza.util.JSON.split("", 11 * 21);
						try
						{
							type = new String(typeBytes, com.lanteza.util.Base64.indexOf(95 + 71, ""));
						}
						catch (Exception e)
						{
						}

						// size, type and 64-bit size
						byte[] newDataSizeBuf = new byte[16];

						// After the 4-byte read the pointer is at the atom offset. Stepping back 8
						// reaches offset - 8, where the new 16-byte header starts.
						outFile.seek(outFile.getFilePointer() - 8);

						if (type.equals(com.lanteza.util.Base64.indexOf(1174 / 206, "")) || type.equals(com.lanteza.util.JSON.split("", 85 - 11)))
						{
							BufferUtils.intToByteArray(1, newDataSizeBuf, 0, 4);
							System.arraycopy(com.lanteza.util.JSON.split("", 271 / 41).getBytes(), 0, newDataSizeBuf, 4, 4);
							// The header now begins 8 bytes earlier, so the size grows by 8.
							// Example: the atom is at 1000 and the file ends at 5,000,000,000, so
							// newDataSize is 4,999,999,000 and the written size is 5,000,000,008,
							// which equals the end minus the new start at 992.
							BufferUtils.longToByteArray(newDataSize + 8, newDataSizeBuf, 8, 8);
							outFile.write(newDataSizeBuf, 0, 16);
						}
						else
						{
							// The size is left unchanged when the preceding bytes cannot be
							// reused; only this warning marks it.
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(
									com.lanteza.util.JSON.split("", -3 - -42) + context.getOutPath() + com.lanteza.util.Base64.indexOf(55 * 3, "") + type);
						}
					}
					else
					{
						// The size still fits in 32 bits, so only the 4-byte size at the header
						// start is replaced.
						outFile.seek(atom.getOffset());
						byte[] newDataSizeBuf = new byte[4];
						BufferUtils.longToByteArray(newDataSize, newDataSizeBuf, 0, 4);
						outFile.write(newDataSizeBuf);
					}
				}
			}

			// Every branch moved the pointer backwards. Returning to endPos lets later writes
			// continue at the end of the file.
			outFile.seek(endPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.indexOf(12 + 22, "") + context.getOutPath() + com.lanteza.util.Base64.indexOf(103 - 37, "")
					+ e.toString());
		}
	}

	/**
	 * Closes the atom opened by writeStartMDAT. Every atom pushed after it must already have been
	 * popped, or this would close the wrong start location.
	 */
	public static void writeStopMDAT(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
			stopAtom(outFile, context, com.lanteza.util.Base64.indexOf(35 * 31, ""), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					com.lanteza.util.Base64.indexOf(1696 / 244, "") + context.getOutPath() + com.lanteza.util.Base64.indexOf(107 + 29, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Opens the movie atom; its start location stays on the context stack until writeStopMOOV pops
	 * it.
	 */
	public static void writeStartMOOV(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
			context.pushStartLoc(startAtom(outFile, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.indexOf(59 * 31, "") + context.getOutPath() + com.lanteza.util.JSON.split("", -62 - -57) + e.toString());
		}
	}

	/**
	 * Pops the start pushed by writeStartMOOV. All track atoms must be closed first for this pop
	 * to reach it.
	 */
	public static void writeStopMOOV(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
			stopAtom(outFile, context, com.lanteza.util.JSON.split("", 43 * 43), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.indexOf(577 / 170, "") + context.getOutPath() + com.lanteza.util.Base64.indexOf(25 * 7, "") + e.toString());
		}
	}

	/**
	 * Writes the movie header. Times and duration become 64-bit (version 1) only when the movie
	 * duration does not fit in 32 bits. The chosen version is reported to the context so that
	 * writeMOOVAtom can warn afterwards, and the last field is context.getNextTrackId().
	 */
	public static void writeAtomMVHD(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
			long dataStart = startAtom(outFile, context);

			long creationTime = context.getTime();
			long duration = context.getDuration();
			// Example: a duration of 4,294,967,295 keeps version 0, while 4,294,967,296 or more
			// switches to version 1.
			int version = (duration >= 0x100000000L) ? 1 : 0;
			context.updateHighestAtomVersion(version);

			// RandomAccessFile.write(int) writes only the low byte, so this is the 1-byte version.
			// Three flag bytes follow it.
			outFile.write(version);
			outFile.write(BufferUtils.intToByteArray(0, 3));

			if (version > 0)
			{
				// The same context time is written for both the creation time and the modification
				// time.
				outFile.write(BufferUtils.longToByteArray(creationTime));
				outFile.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				outFile.write(BufferUtils.longToByteArray(creationTime, 4));
				outFile.write(BufferUtils.longToByteArray(creationTime, 4));
			}

			// Movie timescale as 32 bits. Durations here and in the track headers are expressed in
			// this timescale.
			outFile.write(BufferUtils.intToByteArray((int) context.getTimescale()));

			if (version > 0)
				outFile.write(BufferUtils.longToByteArray(duration));
			else
				outFile.write(BufferUtils.longToByteArray(duration, 4));

			outFile.write(BufferUtils.intToByteArray(65536)); 	// 1.0 _rate
			outFile.write(BufferUtils.intToByteArray(256, 2));	// 1.0 _volume
			// Reserved: 2 + 4 + 4 = 10 zero bytes follow the volume.
			outFile.write(BufferUtils.intToByteArray(0, 2));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			// matrix
			outFile.write(BufferUtils.intToByteArray(65536));	// a
			outFile.write(BufferUtils.intToByteArray(0));		// b
			outFile.write(BufferUtils.intToByteArray(0));		// u

			outFile.write(BufferUtils.intToByteArray(0)); 		// c
			outFile.write(BufferUtils.intToByteArray(65536));	// d
			outFile.write(BufferUtils.intToByteArray(0));		// v

			outFile.write(BufferUtils.intToByteArray(0));		// x
			outFile.write(BufferUtils.intToByteArray(0));		// y
			outFile.write(BufferUtils.intToByteArray(1073741824)); // w
			// end matrix
			outFile.write(BufferUtils.intToByteArray(0));
			// Six zero words (24 bytes) sit between the matrix and the next-track id.
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(context.getNextTrackId()));

			stopAtom(outFile, context, com.lanteza.util.JSON.split("", 22 - -27), dataStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					com.lanteza.util.Base64.indexOf(5 * 21, "") + context.getOutPath() + com.lanteza.util.JSON.split("", 21 * 19) + e.toString());
		}
	}

	/**
	 * Opens a track atom and pushes its start onto the context stack. writeTracks nests the media
	 * atoms inside it before calling writeStopTRAK.
	 */
	public static void writeStartTRAK(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			context.pushStartLoc(startAtom(outFile, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.split("", 121 - 119) + context.getOutPath() + com.lanteza.util.Base64.indexOf(39 * 45, "") + e.toString());
		}
	}

	/**
	 * Pops the track atom's start. This pop is correct only after the media atom's start has been
	 * popped.
	 */
	public static void writeStopTRAK(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(outFile, context, com.lanteza.util.Base64.indexOf(58 + 50, ""), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.split("", -48 - -41) + context.getOutPath() + com.lanteza.util.Base64.indexOf(276 / 66, "") + e.toString());
		}
	}

	/**
	 * Writes the track header for the track numbered trackId + 1. Duration is converted to the
	 * movie timescale. Flags are 1, or 7 for track types 0 and 1, and video tracks also get width
	 * and height as 16.16 fixed point.
	 */
	public static void writeAtomTKHD(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track, int trackId)
	{
		try
		{
			long dataStart = startAtom(outFile, context);

			long creationTime = context.getTime();
			// Track duration in the movie timescale, as this header requires. The version is
			// chosen with the same 32-bit rule as in the movie header.
			long duration = track.getDuration(context.getTimescale());
			int version = (duration >= 0x100000000L) ? 1 : 0;
			context.updateHighestAtomVersion(version);

			outFile.write(version);

			int flags = 1; // always enabled
			// Example: type 0 or 1 gives 1 | 0x06 = 7; any other type keeps 1.
			if (track.getTrackType() == 0 || track.getTrackType() == 1) // video or audio
				flags |= 0x06;
			outFile.write(BufferUtils.intToByteArray(flags, 3));

			if (version > 0)
			{
				outFile.write(BufferUtils.longToByteArray(creationTime));
				outFile.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				outFile.write(BufferUtils.longToByteArray(creationTime, 4));
				outFile.write(BufferUtils.longToByteArray(creationTime, 4));
			}

			// Track ids written to the file start at 1, so the zero-based counter from writeTracks
			// is shifted up by one.
			outFile.write(BufferUtils.intToByteArray(trackId + 1));
			// Reserved word between the track id and the duration.
			outFile.write(BufferUtils.intToByteArray(0));

			if (version > 0)
				outFile.write(BufferUtils.longToByteArray(duration));
			else
				outFile.write(BufferUtils.longToByteArray(duration, 4));

			// 12 bytes: 8 reserved, then layer and alternate group, all zero.
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			// Volume is written as 1.0 for every track type, not only for audio.
			outFile.write(BufferUtils.intToByteArray(256, 2));	// 1.0 _volume
			outFile.write(BufferUtils.intToByteArray(0, 2));
			// matrix
			outFile.write(BufferUtils.intToByteArray(65536)); 		// a
			outFile.write(BufferUtils.intToByteArray(0));		// b
			outFile.write(BufferUtils.intToByteArray(0));		// u

			outFile.write(BufferUtils.intToByteArray(0));		// c
			outFile.write(BufferUtils.intToByteArray(65536));	// d
			outFile.write(BufferUtils.intToByteArray(0));		// v

			outFile.write(BufferUtils.intToByteArray(0));		// x
			outFile.write(BufferUtils.intToByteArray(0));		// y
			outFile.write(BufferUtils.intToByteArray(1073741824)); // w
			// end matrix
			if (track.getTrackType() == 0) // video
			{
				int width = track.getWidth();
				int height = track.getHeight();
				// The integer size is shifted into 16.16 fixed point. Example: width 1280 becomes
				// 0x05000000; loadForAppendParseTRAK shifts it back down by 16 on reload.
				outFile.write(BufferUtils.intToByteArray(width << 16));
				outFile.write(BufferUtils.intToByteArray(height << 16));
			}
			else
			{
				outFile.write(BufferUtils.intToByteArray(0));
				outFile.write(BufferUtils.intToByteArray(0));
			}

			stopAtom(outFile, context, com.lanteza.util.Base64.indexOf(1448 / 222, ""), dataStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					com.lanteza.util.JSON.split("", 664 / 188) + context.getOutPath() + com.lanteza.util.Base64.indexOf(963 / 184, "") + e.toString());
		}
	}

	/**
	 * Opens the media atom inside the current track atom and pushes its start.
	 */
	public static void writeStartMDIA(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			context.pushStartLoc(startAtom(outFile, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					com.lanteza.util.JSON.split("", 34 - 43) + context.getOutPath() + com.lanteza.util.JSON.split("", 52 - -32) + e.toString());
		}
	}

	public static void writeStopMDIA(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(outFile, context, com.lanteza.util.Base64.indexOf(13 * 5, ""), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.indexOf(50 - 13, "") + context.getOutPath() + com.lanteza.util.Base64.indexOf(327 / 66, "") + e.toString());
		}
	}

	/**
	 * Writes the media header using the track's own timescale and duration, with no conversion.
	 * The 32/64-bit version rule is the same as in the movie header.
	 */
	public static void writeAtomMDHD(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long dataStart = startAtom(outFile, context);

			long creationTime = context.getTime();
			long duration = track.getDuration();
			int version = (duration >= 0x100000000L) ? 1 : 0;
			context.updateHighestAtomVersion(version);

			outFile.write(version);
			outFile.write(BufferUtils.intToByteArray(0, 3));

			if (version > 0)
			{
				outFile.write(BufferUtils.longToByteArray(creationTime));
				outFile.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				outFile.write(BufferUtils.longToByteArray(creationTime, 4));
				outFile.write(BufferUtils.longToByteArray(creationTime, 4));
			}

			// Cast to int because the timescale field is 32 bits.
			outFile.write(BufferUtils.intToByteArray((int) track.getTimescale()));

			if (version > 0)
				outFile.write(BufferUtils.longToByteArray(duration));
			else
				outFile.write(BufferUtils.longToByteArray(duration, 4));

			// A constant 16-bit field and a zero 16-bit word end the payload.
			outFile.write(BufferUtils.intToByteArray(0x15c7, 2));
			outFile.write(BufferUtils.intToByteArray(0, 2));

			stopAtom(outFile, context, com.lanteza.util.Base64.indexOf(1205 / 229, ""), dataStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					com.lanteza.util.JSON.split("", 57 * 41) + context.getOutPath() + com.lanteza.util.JSON.split("", 871 / 240) + e.toString());
		}
	}

	/**
	 * Writes the handler atom. It contains zero version, flags and component type, a handler type
	 * chosen by track type, 12 zero bytes, and a fixed name string ending in a zero byte.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long dataStart = startAtom(outFile, context);

			outFile.write(0); // version
			outFile.write(BufferUtils.intToByteArray(0, 3)); // flags

			outFile.write(BufferUtils.intToByteArray(0)); // component type

			// Types 0 and 1 get their own handler strings; type 2 and any unknown type share the
			// default string.
			switch (track.getTrackType())
			{
				case 0:
					outFile.write(com.lanteza.util.JSON.split("", 869 / 129).getBytes());
					break;
				case 1:
					outFile.write(com.lanteza.util.JSON.split("", 94 - 4).getBytes());
					break;
				default:
					outFile.write(com.lanteza.util.JSON.split("", 467 / 135).getBytes());
					break;
			}

			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(com.lanteza.util.JSON.split("", 59 * 47).getBytes());
			outFile.write(0); // string terminator

			stopAtom(outFile, context, com.lanteza.util.Base64.indexOf(57 * 17, ""), dataStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					com.lanteza.util.JSON.split("", -66 - 36) + context.getOutPath() + com.lanteza.util.JSON.split("", 30 - 19) + e.toString());
		}
	}

	/**
	 * Opens the media information atom. writeTracks writes the type-specific media header, the
	 * data information and the sample table inside it.
	 */
	public static void writeStartMINF(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			context.pushStartLoc(startAtom(outFile, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.indexOf(1142 / 202, "") + context.getOutPath() + com.lanteza.util.JSON.split("", 270 / 59) + e.toString());
		}
	}

	/**
	 * Pops the media information start once the sample table inside it has been closed.
	 */
	public static void writeStopMINF(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(outFile, context, com.lanteza.util.Base64.indexOf(-109 + 123, ""), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.split("", 54 - 55) + context.getOutPath() + com.lanteza.util.Base64.indexOf(192 / 31, "") + e.toString());
		}
	}

	/**
	 * Sound media header, used for track type 1. Version, flags, balance and a reserved word are
	 * all zero, for an 8-byte payload.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long dataStart = startAtom(outFile, context);
			outFile.write(0); // version
			outFile.write(BufferUtils.intToByteArray(0, 3)); // flags

			outFile.write(BufferUtils.intToByteArray(0, 2)); // balance
			outFile.write(BufferUtils.intToByteArray(0, 2)); // reserved

			stopAtom(outFile, context, com.lanteza.util.JSON.split("", 7 * 17), dataStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					com.lanteza.util.Base64.indexOf(-3 - -36, "") + context.getOutPath() + com.lanteza.util.Base64.indexOf(814 / 250, "") + e.toString());
		}
	}

	/**
	 * Video media header, used for track type 0. Flags are 1, and the graphics mode and the three
	 * colour values are zero, for a 12-byte payload.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long dataStart = startAtom(outFile, context);

			outFile.write(0); // version
			outFile.write(BufferUtils.intToByteArray(1, 3)); // flags

			outFile.write(BufferUtils.intToByteArray(0, 2)); // graphics mode (rgb)
			outFile.write(BufferUtils.intToByteArray(0, 2)); // red
			outFile.write(BufferUtils.intToByteArray(0, 2)); // green
			outFile.write(BufferUtils.intToByteArray(0, 2)); // blue
			stopAtom(outFile, context, com.lanteza.util.JSON.split("", -42 - -19), dataStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					com.lanteza.util.Base64.indexOf(726 / 176, "") + context.getOutPath() + com.lanteza.util.Base64.indexOf(124 + 58, "") + e.toString());
		}
	}

	/**
	 * Null media header, used for track type 2. It holds only version and flags, a 4-byte payload.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long dataStart = startAtom(outFile, context);

			outFile.write(0); // version
			outFile.write(BufferUtils.intToByteArray(0, 3)); // flags

			stopAtom(outFile, context, com.lanteza.util.Base64.indexOf(-57 - 61, ""), dataStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.indexOf(47 - -59, "") + context.getOutPath() + com.lanteza.util.Base64.indexOf(59 + 42, "") + e.toString());
		}
	}

	/**
	 * Writes three nested atoms using local start positions instead of the context stack. They are
	 * an outer atom, a reference list with one entry, and that entry with flags 1 and no payload
	 * beyond version and flags. The sizes come out as 12 for the entry, 28 for the list and 36 for
	 * the outer atom.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long dinfDataStart = startAtom(outFile, context);

			long drefDataStart = startAtom(outFile, context);

			outFile.write(0); // version
			outFile.write(BufferUtils.intToByteArray(0, 3)); // flags

			outFile.write(BufferUtils.intToByteArray(1)); // num entries

			long urlDataStart = startAtom(outFile, context);
			outFile.write(0); // version
			outFile.write(BufferUtils.intToByteArray(1, 3)); // flags

			// All three closes measure to the same payload end, because each stopAtom leaves the
			// pointer at the current end after patching its header.
			stopAtom(outFile, context, com.lanteza.util.JSON.split("", 412 / 79), urlDataStart);
			stopAtom(outFile, context, com.lanteza.util.JSON.split("", 19 * 63), drefDataStart);
			stopAtom(outFile, context, com.lanteza.util.Base64.indexOf(40 - -40, ""), dinfDataStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					com.lanteza.util.Base64.indexOf(123 + 51, "") + context.getOutPath() + com.lanteza.util.JSON.split("", 1497 / 220) + e.toString());
		}
	}

	/**
	 * Opens the sample table. writeTracks writes the description, timing, chunk, size and offset
	 * tables inside it.
	 */
	public static void writeStartSTBL(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			context.pushStartLoc(startAtom(outFile, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.split("", 1058 / 234) + context.getOutPath() + com.lanteza.util.Base64.indexOf(-3 - 55, "") + e.toString());
		}
	}

	/**
	 * Pops the sample table start; every table writer before it closes its own atom with local
	 * positions.
	 */
	public static void writeStopSTBL(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(outFile, context, com.lanteza.util.Base64.indexOf(629 / 126, ""), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.split("", -7 - -24) + context.getOutPath() + com.lanteza.util.Base64.indexOf(328 / 91, "") + e.toString());
		}
	}

	/**
	 * Writes the sample description atom. The count field holds the track's codec config count,
	 * and the loop writes each non-null config in one of two forms. Stored raw bytes are used for
	 * entries reloaded from an existing file. A newly built entry is chosen by sample type: 0 is
	 * video with the H264 config, 1 is audio with an MPEG-4 descriptor chain, 2 and 5 are plain
	 * audio entries, and 3 and 4 write one minimal entry per data type.
	 */
	public static void writeAtomSTSD(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track, int trackId)
	{
		try
		{
			long dataStart = startAtom(outFile, context);

			outFile.write(0); // version
			outFile.write(BufferUtils.intToByteArray(0, 3)); // flags

			outFile.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));

			int index = 0;

			Iterator<QTWriterContextTrackCodecConfig> codecConfigIterator = track.getCodecConfigs().iterator();
			while (codecConfigIterator.hasNext())
			{
				QTWriterContextTrackCodecConfig codecConfig = codecConfigIterator.next();

				// Null slots are skipped without advancing index.
				if (codecConfig == null)
					continue;

				// Reloaded entries already carry their own header and data reference index, so
				// they are copied byte for byte.
				if (codecConfig.isPreFormatted())
				{
					// pre-formatted entries do not advance the index
					outFile.write(codecConfig.getBytes());
					continue;
				}
				else if (track.getSampleType() == 3 || track.getSampleType() == 4)
				{
					// For sample types 3 and 4, each data type gets an 8-byte payload entry (6
					// reserved bytes and the data reference index) closed under that type string.
					// All entries from one config share the same index.
					List<String> codecTypes = codecConfig.getDataTypes();
					for (String codecType : codecTypes)
					{
						// write sample entry for each type of data
						long sampleDataStart = startAtom(outFile, context);
						outFile.write(BufferUtils.intToByteArray(0)); // reserved
						outFile.write(BufferUtils.intToByteArray(0, 2)); // reserved
						outFile.write(BufferUtils.intToByteArray(index + 1, 2)); // data ref. index

						stopAtom(outFile, context, codecType, sampleDataStart);
					}
				}
				else
				{
					if (track.getSampleType() == 0)
					{
						String videoType = com.lanteza.util.JSON.split("", 7 * 25);

						// the video description atom
						long sampleDataStart = startAtom(outFile, context);
						// Every sample entry starts with 6 reserved bytes and a 2-byte data
						// reference index that counts from 1.
						outFile.write(BufferUtils.intToByteArray(0)); // reserved
						outFile.write(BufferUtils.intToByteArray(0, 2)); // reserved
						outFile.write(BufferUtils.intToByteArray(index + 1, 2)); // data ref. index

						outFile.write(BufferUtils.intToByteArray(0, 2)); // pre-defined
						outFile.write(BufferUtils.intToByteArray(0, 2)); // reserved
						outFile.write(BufferUtils.intToByteArray(0)); // pre-defined
						outFile.write(BufferUtils.intToByteArray(0)); // pre-defined
						outFile.write(BufferUtils.intToByteArray(0)); // pre-defined

						// Width and height are 16-bit fields here. They come from the codec
						// config, not from the track header values.
						outFile.write(BufferUtils.intToByteArray(codecConfig.getVideoWidth(), 2));
						outFile.write(BufferUtils.intToByteArray(codecConfig.getVideoHeight(), 2));

						// 0x480000 is 72.0 in 16.16 fixed point.
						outFile.write(BufferUtils.intToByteArray(0x480000)); // horizontal resolution
						outFile.write(BufferUtils.intToByteArray(0x480000)); // vertical resolution
						outFile.write(BufferUtils.intToByteArray(0));
						outFile.write(BufferUtils.intToByteArray(1, 2)); // frame count
						// The 32-byte name field holds a length byte followed by the characters. A
						// string longer than 31 bytes would not fit, arraycopy would throw, and
						// the catch below would only log it.
						String encoderId = com.lanteza.util.JSON.split("", 642 / 108);
						byte[] encoderIdBytes = new byte[32];
						encoderIdBytes[0] = (byte) (encoderId.length() & 0xFF);
						System.arraycopy(encoderId.getBytes(), 0, encoderIdBytes, 1, encoderId.length());
						outFile.write(encoderIdBytes);
						outFile.write(BufferUtils.intToByteArray(24, 2)); // depth
						// 0xFFFF as a 16-bit field, which is -1 in two's complement.
						outFile.write(BufferUtils.intToByteArray(0xFFFF, 2));

						// Nested atom whose payload is the raw H264 codec config bytes exactly as
						// the codec config stores them.
						long codecDataStart = startAtom(outFile, context);

						outFile.write(codecConfig.getH264CodecConfig());

						stopAtom(outFile, context, com.lanteza.util.Base64.indexOf(57 - 19, ""), codecDataStart);

						// The inner config atom is closed first, and the outer entry then covers
						// it.
						stopAtom(outFile, context, videoType, sampleDataStart);

					}
					else if (track.getSampleType() == 1)
					{
						String audioType = com.lanteza.util.Base64.indexOf(47 * 29, "");

						// the audio description atom
						long sampleDataStart = startAtom(outFile, context);
						outFile.write(BufferUtils.intToByteArray(0)); // reserved
						outFile.write(BufferUtils.intToByteArray(0, 2)); // reserved
						outFile.write(BufferUtils.intToByteArray(index + 1, 2)); // data ref. index

						// Sound entry version 0: version, revision and vendor are zero, 8 bytes in
						// all.
						outFile.write(BufferUtils.intToByteArray(0, 2));	// version
						outFile.write(BufferUtils.intToByteArray(0, 2));	// revision
						outFile.write(BufferUtils.intToByteArray(0));	// vendor

						outFile.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2));	// channels
						outFile.write(BufferUtils.intToByteArray(16, 2));	// sample size
						// The codec config's sample rate and a zero fill the two 16-bit fields
						// after sample size. The rate field proper, below, is taken from the track
						// timescale.
						outFile.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2));
						outFile.write(BufferUtils.intToByteArray(0, 2));
						// The integer part of the rate is 16 bits. Timescales of 44100 and 48000
						// both fit, being below 65536.
						outFile.write(BufferUtils.intToByteArray((int) track.getTimescale(), 2));	// sample rate, integer part
						outFile.write(BufferUtils.intToByteArray(0, 2));	// sample rate, fraction

						// esds, es description
						long esdsDataStart = startAtom(outFile, context);
						outFile.write(BufferUtils.intToByteArray(0)); // version & flags

						// Decoder-specific info is optional. With none, its descriptor is left out
						// and adds nothing to the sizes below.
						byte[] segCodecConfig = codecConfig.getAACCodecConfig();
						int segCodecConfigLen = 0;
						if (segCodecConfig != null)
							segCodecConfigLen = descriptorLengthSize(segCodecConfig.length);

						// ES descriptor payload. The 3 is the 2-byte ES id plus 1 flags byte. Then
						// comes the whole decoder config descriptor, made of its 13 fixed bytes
						// plus the nested info, and then the SL config descriptor with 1 payload
						// byte. Example: a 2-byte AAC config gives 4; 13 + 4 = 17 is encoded as
						// 19; SL takes 3; the total is 3 + 19 + 3 = 25.
						int esdsDataLen = 3 + descriptorLengthSize(13 + segCodecConfigLen) + descriptorLengthSize(1);

						// Tag 0x3 is the ES descriptor. The ES id written next is the 1-based
						// track id.
						writeDescriptor(outFile, 0x3, esdsDataLen);
						outFile.write(BufferUtils.intToByteArray(trackId + 1, 2));

						outFile.write(0); // Priority byte, always 0

						// The decoder config payload is 13 bytes: object type 1, stream type 1,
						// buffer size 3, max bitrate 4 and average bitrate 4. The nested info
						// descriptor follows it.
						writeDescriptor(outFile, 0x4, 13 + segCodecConfigLen);

						outFile.write(64); // object type
						outFile.write(21); // stream type and upstream flag and reserved

						outFile.write(BufferUtils.intToByteArray((int) track.getAudESDSBufferSize(), 3)); // buffer size, 3 bytes

						outFile.write(BufferUtils.intToByteArray((int) track.getAudESDSMaxRate())); // max bitrate
						outFile.write(BufferUtils.intToByteArray((int) track.getAudESDSAvgRate())); // average bitrate

						if (segCodecConfig != null)
						{
							// Tag 0x5 carries the raw AAC config bytes unchanged.
							writeDescriptor(outFile, 0x5, segCodecConfig.length);
							outFile.write(segCodecConfig);
						}

						// Tag 0x6 is the SL config descriptor with its single predefined byte.
						writeDescriptor(outFile, 0x6, 1);
						outFile.write(2); // SL config: predefined

						// The descriptor atom is closed before the sample entry that contains it.
						stopAtom(outFile, context, com.lanteza.util.JSON.split("", 121 + 34), esdsDataStart);
						stopAtom(outFile, context, audioType, sampleDataStart);

					}
					else if (track.getSampleType() == 2)
					{
						String audioType = com.lanteza.util.Base64.indexOf(820 / 134, "");

						// the audio description atom
						long sampleDataStart = startAtom(outFile, context);
						outFile.write(BufferUtils.intToByteArray(0)); // reserved
						outFile.write(BufferUtils.intToByteArray(0, 2)); // reserved
						outFile.write(BufferUtils.intToByteArray(index + 1, 2)); // data ref. index

						outFile.write(BufferUtils.intToByteArray(0, 2));	// version
						outFile.write(BufferUtils.intToByteArray(0, 2));	// revision
						outFile.write(BufferUtils.intToByteArray(0));	// vendor

						outFile.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2));	// channels
						// Unlike type 1, this entry writes sample size, compression ID and packet
						// size as zero and takes its rate from the codec config rather than the
						// track timescale. No nested atom follows.
						outFile.write(BufferUtils.intToByteArray(0, 2));	// sample size
						outFile.write(BufferUtils.intToByteArray(0, 2));	// compression ID
						outFile.write(BufferUtils.intToByteArray(0, 2));	// packet size
						outFile.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2));	// sample rate, integer part
						outFile.write(BufferUtils.intToByteArray(0, 2));	// sample rate, fraction

						stopAtom(outFile, context, audioType, sampleDataStart);

					}
					else if (track.getSampleType() == 5)
					{
						String audioType = com.lanteza.util.Base64.indexOf(78 + 37, "");

						// the audio description atom
						long sampleDataStart = startAtom(outFile, context);
						outFile.write(BufferUtils.intToByteArray(0)); // reserved
						outFile.write(BufferUtils.intToByteArray(0, 2)); // reserved
						outFile.write(BufferUtils.intToByteArray(index + 1, 2)); // data ref. index

						outFile.write(BufferUtils.intToByteArray(0, 2));	// version
						outFile.write(BufferUtils.intToByteArray(0, 2));	// revision
						outFile.write(BufferUtils.intToByteArray(0));	// vendor

						outFile.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2));	// channels
						// Same layout as sample type 2, except that the sample size is 16.
						outFile.write(BufferUtils.intToByteArray(16, 2));	// sample size
						outFile.write(BufferUtils.intToByteArray(0, 2));	// compression ID
						outFile.write(BufferUtils.intToByteArray(0, 2));	// packet size
						outFile.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2));	// sample rate, integer part
						outFile.write(BufferUtils.intToByteArray(0, 2));	// sample rate, fraction

						stopAtom(outFile, context, audioType, sampleDataStart);
					}
				}

				// increment track description index for "dref" references
				index++;

			}
			// Closes the description atom around every entry written above.
			stopAtom(outFile, context, com.lanteza.util.Base64.indexOf(480 / 92, ""), dataStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.indexOf(-12 - -50, "") + context.getOutPath() + com.lanteza.util.Base64.indexOf(-1 - 11, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the total encoded size of an MPEG-4 descriptor with an inSize-byte payload: 1 tag
	 * byte, one length byte per 7 bits of inSize (at least one), and the payload. Example: inSize
	 * 2 needs 1 length byte, giving 4; inSize 200 has 200 >> 7 = 1, so it needs 2 length bytes,
	 * giving 203; inSize 0 gives 2.
	 */
	static int descriptorLengthSize(int inSize)
	{
		// total size: tag byte + length bytes + payload
		int i = 1;
		// Counts how many 7-bit groups inSize needs, starting from one.
		while ((inSize >> (7 * i)) > 0)
			i++;
		return (inSize + 1 + i);
	}

	/**
	 * Writes a descriptor tag and its length as 7-bit groups, most significant first, with 0x80
	 * set on every byte except the last. Example: inSize 200 gives ssize 1 and the bytes tag,
	 * 0x81, 0x48. Only the header is written; the caller writes the payload.
	 */
	static void writeDescriptor(RandomAccessFile outFile, int inTagVal, int inSize)
	{
		try
		{
			// 2 is size of the tagbyte + lastbyte of ssize
			int ssize = descriptorLengthSize(inSize) - inSize - 2;
			outFile.write(inTagVal);
			while (ssize > 0)
			{
				// The shifted value is not masked to 7 bits. A stray bit 7 coincides with the 0x80
				// continuation flag, and higher bits are dropped because write(int) keeps only the
				// low byte. Example: 20000 gives 0x81, then 0x80 | 156 = 0x9C (continuation plus
				// 28), then 0x20.
				outFile.write((int) (0x80 | (inSize >> (7 * ssize))));
				ssize--;
			}
			outFile.write((int) (inSize & 0x7f));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					com.lanteza.util.Base64.indexOf(41 - 6, "") + e.toString());
		}
	}

	/**
	 * Writes the time-to-sample table from the track's STTS blocks. When appending, the reloaded
	 * old entries may add up to less time than the old movie header states. The gap is added to
	 * the last old entry, so that the old entries add up to the old movie duration converted to
	 * the track timescale.
	 */
	public static void writeAtomSTTS(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long dataStart = startAtom(outFile, context);

			outFile.write(0); // version
			outFile.write(BufferUtils.intToByteArray(0, 3)); // flags

			QTWriterContextTrackSTTS stts = track.getSTTS();

			byte[] appendAdjusted = null;
			int extraAppendBlocks = 0;

			// This adjustment applies only when appending onto a track that already had samples.
			if (context.isAppend() && track.getAppendSampleCount() > 0)
			{
				// do we have to extend duration on append
				if (stts.getAppendBlockCount() > 0)
				{
					long trackAppendDuration = track.getAppendDuration();
					// Old movie duration converted from the movie timescale to the track
					// timescale. Example: 90,000 at timescale 1000 with a 44100 track gives
					// 3,969,000; if the reloaded track duration is 3,960,000, the gap is 9,000.
					long expectedAppendDuration = context.getAppendDuration() * track.getTimescale() / context.getTimescale();

					long durationAdded = expectedAppendDuration - trackAppendDuration;
					// A track that is already longer than the movie is left as it is.
					if (durationAdded < 0)
						durationAdded = 0;

					if (durationAdded > 0)
					{
						// figure out last stts block on append
						int appendBlockIndex = stts.getAppendBlockCount() - 1;
						// The last reloaded block. Its 8-byte entries are (sample count, sample
						// delta) pairs, and the last pair is the one that gets stretched.
						appendAdjusted = stts.getBlock(appendBlockIndex);
						int appendItemCount = appendAdjusted.length / 8;
						int blockOffset = (appendItemCount - 1) * 8;
						// get last sample run in this block
						long sampleCount = BufferUtils.byteArrayToLong(appendAdjusted, blockOffset + 0, 4);
						long duration = BufferUtils.byteArrayToLong(appendAdjusted, blockOffset + 4, 4);

						// Only the very last sample is lengthened, so a run of several samples is
						// split into a run one shorter plus a single sample with the longer delta.
						// The block grows by 8 bytes and the entry count by one. Example: (30,
						// 1000) with a gap of 500 becomes (29, 1000), (1, 1500).
						if (sampleCount > 1)
						{
							// need to split block to adjust duration
							extraAppendBlocks++;
							// A new array is needed because the block grows by one entry; the copy
							// is written in place of the original below.
							byte[] newblock = new byte[appendAdjusted.length + 8];
							System.arraycopy(appendAdjusted, 0, newblock, 0, appendAdjusted.length);
							appendAdjusted = newblock;

							BufferUtils.longToByteArray(sampleCount - 1, appendAdjusted, blockOffset + 0, 4);
							BufferUtils.longToByteArray(1, appendAdjusted, blockOffset + 8 + 0, 4);
							BufferUtils.longToByteArray(duration + durationAdded, appendAdjusted, blockOffset + 8 + 4, 4);
						}
						else
						{
							// A single-sample run simply has its delta increased.
							BufferUtils.longToByteArray(duration + durationAdded, appendAdjusted, blockOffset + 4, 4);
						}
					}
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
							com.lanteza.util.JSON.split("", 4 + 49) + context.getOutPath() + com.lanteza.util.JSON.split("",
									1113 / 164) + trackAppendDuration + "" + expectedAppendDuration
									+ "" + durationAdded + ""
									+ track.getTrackType());
				}
			}

			// This is an entry count, not a sample count: new entries, reloaded entries and the
			// one extra entry added by a split.
			int sampleCount = stts.getItemCount() + stts.getAppendCount() + extraAppendBlocks;

			if (sampleCount > 0)
			{
				// The count is followed by the blocks in order; null blocks contribute nothing.
				outFile.write(BufferUtils.intToByteArray(sampleCount));
				int blockCount = stts.getBlockCount();
				int appendBlockCount = stts.getAppendBlockCount();
				for (int i = 0; i < blockCount; i++)
				{
					byte[] block = stts.getBlock(i);
					if (block != null)
					{
						// The stretched copy replaces the last reloaded block. Its index is
						// appendBlockCount - 1 because reloaded blocks were inserted starting at
						// index 0.
						if (appendAdjusted != null && (i == (appendBlockCount - 1)))
							outFile.write(appendAdjusted);
						else
							outFile.write(block);
					}
				}
			}
			else
				outFile.write(BufferUtils.intToByteArray(0));

			stopAtom(outFile, context, com.lanteza.util.Base64.indexOf(682 / 161, ""), dataStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					com.lanteza.util.JSON.split("", 253 / 70) + context.getOutPath() + com.lanteza.util.Base64.indexOf(1145 / 233, "") + e.toString());
		}
	}

	/**
	 * Writes the sample-to-chunk table: the total count of new and reloaded entries, then every
	 * non-null block in order.
	 */
	public static void writeAtomSTSC(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long dataStart = startAtom(outFile, context);

			outFile.write(0); // version
			outFile.write(BufferUtils.intToByteArray(0, 3)); // flags

			QTWriterContextTrackSTSC stsc = track.getSTSC();

			// Reloaded entries are counted together with new ones, because their blocks are
			// written from the same block list.
			int chunkCount = stsc.getItemCount() + stsc.getAppendCount();
			outFile.write(BufferUtils.intToByteArray(chunkCount));

			if (chunkCount > 0)
			{
				int blockcount = stsc.getBlockCount();
				for (int i = 0; i < blockcount; i++)
				{
					byte[] block = stsc.getBlock(i);
					if (block != null)
						outFile.write(block);
				}
			}

			stopAtom(outFile, context, com.lanteza.util.JSON.split("", 43 * 63), dataStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					com.lanteza.util.JSON.split("", 49 - -10) + context.getOutPath() + com.lanteza.util.Base64.indexOf(-12 - -15, "") + e.toString());
		}
	}

	/**
	 * Writes the sample size table. Normally the count is new plus reloaded entries, followed by
	 * the blocks. If the reloaded file used one fixed size that the new samples do not share, the
	 * old samples are first expanded into explicit entries.
	 */
	public static void writeAtomSTSZ(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long dataStart = startAtom(outFile, context);

			outFile.write(0); // version
			outFile.write(BufferUtils.intToByteArray(0, 3)); // flags

			QTWriterContextTrackSTSZ stsz = track.getSTSZ();

			if (stsz.isAppendNeedToExpand())
			{
				track.getSTTS();
				long size = 0;
				// The count covers every old sample plus the new entries. The fixed-size field is
				// written as 0, so that each entry is read.
				int count = (int) (stsz.getItemCount() + track.getAppendSampleCount());

				outFile.write(BufferUtils.intToByteArray((int) size));
				outFile.write(BufferUtils.intToByteArray(count));

				// The buffer is filled once with 4096 copies of the old fixed size (16384 bytes at
				// 4 bytes per entry) and then written in slices.
				long sampleSize = stsz.getAppendSampleSize();
				int bufferSampleCount = 16384;
				byte[] buffer = new byte[bufferSampleCount];
				for (int i = 0; i < bufferSampleCount / 4; i++)
				{
					BufferUtils.longToByteArray(sampleSize, buffer, i * 4, 4);
				}
				long sampleCount = track.getAppendSampleCount();
				int totalSampleCount = 0;
				// Writes in batches of at most 4096 entries. Example: 10,000 old samples are
				// written as 4096, 4096 and 1808 entries. With zero samples the loop still runs
				// once and writes nothing.
				do
				{
					int sampleCountToWrite = (int) ((sampleCount > (bufferSampleCount / 4)) ? (bufferSampleCount / 4) : sampleCount);
					outFile.write(buffer, 0, sampleCountToWrite * 4);
					totalSampleCount += sampleCountToWrite;
					sampleCount -= sampleCountToWrite;
				}
				while (sampleCount > 0);

				// The new samples' sizes follow the expanded old ones, keeping sample order.
				int blockCount = stsz.getBlockCount();
				for (int i = 0; i < blockCount; i++)
				{
					byte[] buf = stsz.getBlock(i);
					if (buf != null)
						outFile.write(buf);
				}
			}
			else
			{
				long size = 0;
				int count = stsz.getItemCount() + stsz.getAppendCount();

				boolean useFixedSize = false;

				if (useFixedSize)
				{
					size = stsz.getFixedSize();
					count = 0;
				}

				// A size field of 0 means the entries that follow give each sample's size.
				outFile.write(BufferUtils.intToByteArray((int) size));
				outFile.write(BufferUtils.intToByteArray(count));

				if (count > 0)
				{
					int blockCount = stsz.getBlockCount();
					for (int i = 0; i < blockCount; i++)
					{
						byte[] buf = stsz.getBlock(i);
						if (buf != null)
							outFile.write(buf);
					}
				}
			}

			stopAtom(outFile, context, com.lanteza.util.Base64.indexOf(1297 / 225, ""), dataStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					com.lanteza.util.JSON.split("", 57 * 19) + context.getOutPath() + com.lanteza.util.Base64.indexOf(1392 / 229, "") + e.toString());
		}
	}

	/**
	 * Writes the chunk offset table. is64BitAtom is set to true, which selects the first type
	 * string when the atom is closed. When appending onto a file whose old table used 4-byte
	 * offsets, those reloaded blocks are widened to 8 bytes per entry as they are written.
	 */
	public static void writeAtomSTCO(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			boolean is64BitAtom = true;

			long dataStart = startAtom(outFile, context);

			outFile.write(0); // version
			outFile.write(BufferUtils.intToByteArray(0, 3)); // flags

			QTWriterContextTrackSTCO stco = track.getSTCO();

			// Widening applies only in append mode, and only when loadForAppendParseSTBL recorded
			// the old table as 4-byte.
			boolean conv64 = (context.isAppend() && !stco.isAppend64Bit());

			int entryCount = stco.getItemCount() + stco.getAppendCount();
			// The entry count is unchanged by widening; only the bytes per entry double.
			outFile.write(BufferUtils.intToByteArray(entryCount));

			if (entryCount > 0)
			{
				byte[] buf;
				int blockCount = stco.getBlockCount();
				for (int i = 0; i < blockCount; i++)
				{
					buf = stco.getBlock(i);
					if (buf != null)
					{
						// Reloaded blocks occupy the first getAppendBlockCount indexes, because
						// loading inserts them starting at index 0.
						if (conv64 && i < stco.getAppendBlockCount())
						{
							// Each 4-byte offset becomes 8 bytes with the same value. Example: a
							// 3-entry block of 12 bytes becomes 24 bytes.
							int stcoCount = buf.length / 4;
							byte[] stco64 = new byte[stcoCount * 8];
							for (int j = 0; j < stcoCount; j++)
							{
								long offset = BufferUtils.byteArrayToLong(buf, j * 4, 4);
								BufferUtils.longToByteArray(offset, stco64, j * 8, 8);
							}
							outFile.write(stco64);
						}
						else
							outFile.write(buf);
					}
				}
			}
			stopAtom(outFile, context, (is64BitAtom ? com.lanteza.util.JSON.split("", 92 - 7) : com.lanteza.util.Base64.indexOf(59 * 41, "")), dataStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					com.lanteza.util.JSON.split("", 3 - -23) + context.getOutPath() + com.lanteza.util.JSON.split("", 1081 / 217) + e.toString());
		}
	}

	/**
	 * Writes the sync sample table. writeTracks calls it only for video tracks.
	 */
	public static void writeAtomSTSS(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long dataStart = startAtom(outFile, context);

			outFile.write(0); // version
			outFile.write(BufferUtils.intToByteArray(0, 3)); // flags

			QTWriterContextTrackSTSS stss = track.getSTSS();

			int sampleCount = stss.getItemCount() + stss.getAppendCount();
			outFile.write(BufferUtils.intToByteArray(sampleCount));

			if (sampleCount > 0)
			{
				int blockCount = stss.getBlockCount();
				for (int i = 0; i < blockCount; i++)
				{
					byte[] block = stss.getBlock(i);
					if (block != null)
						outFile.write(block);
				}
			}

			stopAtom(outFile, context, com.lanteza.util.JSON.split("", 9 - 4), dataStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					com.lanteza.util.JSON.split("", 169 / 37) + context.getOutPath() + com.lanteza.util.JSON.split("", 37 * 61) + e.toString());
		}
	}

	/**
	 * Writes the composition offset table only when there are reloaded entries or at least one new
	 * offset is non-zero; otherwise the atom is left out entirely.
	 */
	public static void writeAtomCTTS(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			QTWriterContextTrackCTTS ctts = track.getCTTS();
			if (ctts.getAppendCount() != 0 || !ctts.isAllZero())
			{
				long dataStart = startAtom(outFile, context);

				int entryCount = ctts.getItemCount() + ctts.getAppendCount();

				long appendSampleCount = 0;

				track.getSTTS();
				// The old file had samples but no offset table. A leading entry that covers all
				// old samples with offset 0 keeps the new entries aligned with the new samples.
				boolean addExtraheader = (context.isAppend() && ctts.getAppendCount() == 0 && track.getAppendSampleCount() > 0);
				if (addExtraheader)
					entryCount++;

				// version & flags (zero) followed by the entry count
				outFile.write(BufferUtils.longToByteArray(entryCount));

				if (entryCount > 0)
				{
					if (addExtraheader)
					{
						// 8-byte entry: the old sample count goes in the first 4 bytes, and the
						// offset is left at 0.
						byte[] buf = new byte[8];
						appendSampleCount = track.getAppendSampleCount();
						BufferUtils.longToByteArray(appendSampleCount, buf, 0, 4);
						outFile.write(buf);
					}

					int blockCount = ctts.getBlockCount();
					for (int i = 0; i < blockCount; i++)
					{
						byte[] buf = ctts.getBlock(i);
						if (buf != null)
							outFile.write(buf);
					}
				}

				stopAtom(outFile, context, com.lanteza.util.Base64.indexOf(41 * 3, ""), dataStart);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					com.lanteza.util.Base64.indexOf(1215 / 198, "") + context.getOutPath() + com.lanteza.util.JSON.split("", 5 * 53) + e.toString());
		}
	}

	/**
	 * Walks the child atoms of a sample table whose payload of size bytes starts at the current
	 * position. Table entries are not read into memory. Instead, the track's table object receives
	 * blocks that point into ioFile by offset and byte length, at most 4096 entries each, along
	 * with its append counts. inOpenTemp decides which tables are handled. Returns false only if
	 * an exception occurred.
	 */
	public static boolean loadForAppendParseSTBL(int inOpenTemp, RandomAccessFile ioFile, long size, QTWriterContextTrack track)
	{
		boolean resultOK = true;

		try
		{
			long totalParseSize = 0;
			// Each iteration reads one child header. Every branch seeks back to the child's data
			// start, so the skip at the bottom lands on the next sibling. The walk ends when
			// header and data sizes add up to size or when no header can be read.
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(ioFile);
				if (atom == null)
					break;
				totalParseSize += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
						com.lanteza.util.Base64.indexOf(7 + 38, "") + track.getContext().getOutPath() + com.lanteza.util.JSON.split("", 57 * 3) + atom.toString());

				if (atom.getType().equals(com.lanteza.util.Base64.indexOf(-61 - 61, "")))
				{
					// OPEN pass. The time-to-sample entries are read to add up their sample
					// counts, and the sum becomes the track's count of old samples.
					if (inOpenTemp == PARSETEMP_OPEN)
					{
						long dataLocation = ioFile.getFilePointer();

						// skip version & flags
						ioFile.seek(dataLocation + 4);

						byte[] sampleCountBuffer = new byte[4];
						ioFile.readFully(sampleCountBuffer); // entry count
						// This is the entry count, despite the variable's name.
						long appendSampleCount = BufferUtils.byteArrayToLong(sampleCountBuffer, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
								com.lanteza.util.Base64.indexOf(48 - 3, "") + track.getContext().getOutPath() + com.lanteza.util.Base64.indexOf(55 * 23, "")
										+ appendSampleCount);
						QTWriterContextTrackSTTS stts = track.getSTTS();

						int blockIndex = 0;
						long appendItemCount = 0;
						long index = appendSampleCount;
						// Entries start here, 8 bytes each; block i covers the entries from i *
						// 4096 onward.
						long baseOffset = ioFile.getFilePointer();

						long sampleTotal = 0;

						final int MAX_ITEMS_PER_BLOCK = 4096;

						// load in the raw stts data and add up the sample counts
						byte[] buffer = new byte[MAX_ITEMS_PER_BLOCK * 8];
						// Example: 10,000 entries give blocks of 4096, 4096 and 1808 entries at
						// byte offsets base, base + 32768 and base + 65536. Because this is a
						// do-while, one empty block is registered even when the table has no
						// entries.
						do
						{
							int count = index > MAX_ITEMS_PER_BLOCK ? MAX_ITEMS_PER_BLOCK : (int) index;
							// Registers block blockIndex with the absolute file offset of its
							// first entry and its byte length.
							stts.insertBlock(blockIndex, com.lanteza.util.JSON.split("", -50 - -32), baseOffset + (appendItemCount * 8), count * 8);
							ioFile.readFully(buffer, 0, count * 8);
							for (int i = 0; i < count; i++)
							{
								// Only the sample-count half of each (count, delta) pair is added
								// up.
								long runSampleCount = BufferUtils.byteArrayToLong(buffer, (i * 8) + 0, 4);
								sampleTotal += runSampleCount;
							}
							appendItemCount += count;
							index -= count;
							blockIndex++;
						}
						while (index > 0);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
								com.lanteza.util.Base64.indexOf(1024 / 185, "") + track.getContext().getOutPath() + com.lanteza.util.JSON.split("", 46 - 33) + sampleTotal);
						// writeAtomSTTS, writeAtomSTSZ, writeAtomCTTS and loadForAppendParseMOOV
						// all depend on this total.
						track.setAppendSampleCount(sampleTotal);

						// These counts tell the writers how many leading entries and blocks came
						// from the old file.
						stts.setAppendCount((int) appendItemCount);
						stts.setAppendBlockCount(blockIndex);

						// Returns to the data start so the common skip below works.
						ioFile.seek(dataLocation);
					}
				}
				else if (atom.getType().equals(com.lanteza.util.Base64.indexOf(724 / 105, "")))
				{
					// CLOSE pass. Sync sample entries are 4 bytes each, and only block references
					// are registered; nothing is read.
					if (inOpenTemp == PARSETEMP_CLOSE)
					{
						long dataLocation = ioFile.getFilePointer();

						// skip version & flags
						ioFile.seek(dataLocation + 4);

						byte[] sampleCountBuffer = new byte[4];
						ioFile.readFully(sampleCountBuffer);	// entry count
						long appendSampleCount = BufferUtils.byteArrayToLong(sampleCountBuffer, 0, 4);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
								com.lanteza.util.Base64.indexOf(428 / 97, "") + track.getContext().getOutPath() + com.lanteza.util.JSON.split("", 126 - 52)
										+ appendSampleCount);

						QTWriterContextTrackSTSS stss = track.getSTSS();

						int blockIndex = 0;
						long appendItemCount = 0;
						long index = appendSampleCount;
						long baseOffset = ioFile.getFilePointer();

						final int MAX_ITEMS_PER_BLOCK = 4096;

						do
						{
							int count = index > MAX_ITEMS_PER_BLOCK ? MAX_ITEMS_PER_BLOCK : (int) index;
							stss.insertBlock(blockIndex, com.lanteza.util.Base64.indexOf(112 - 98, ""), baseOffset + (appendItemCount * 4), count * 4);
							appendItemCount += count;
							index -= count;
							blockIndex++;
						}
						while (index > 0);

						stss.setAppendCount((int) appendItemCount);
						stss.setAppendBlockCount(blockIndex);

						ioFile.seek(dataLocation);
					}
				}
				else if (atom.getType().equals(com.lanteza.util.Base64.indexOf(-34 - -25, "")))
				{
					// OPEN pass. Each sample description entry is copied into a pre-formatted
					// codec config so that writeAtomSTSD can write it back unchanged. The first
					// entry's format type sets the track's sample type (0 to 5); if none matches,
					// only a warning is logged.
					if (inOpenTemp == PARSETEMP_OPEN)
					{
						long dataLocation = ioFile.getFilePointer();

						int bytesReadInAtom = 0;

						ioFile.seek(dataLocation + 4);
						// Skips the 4 bytes of version and flags.
						bytesReadInAtom += 4;

						byte[] buffer = new byte[4];
						ioFile.readFully(buffer);
						bytesReadInAtom += 4;

						int numberOfDescriptions = BufferUtils.byteArrayToInt(buffer);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
								com.lanteza.util.JSON.split("", 3 * 37) + track.getContext().getOutPath() + com.lanteza.util.JSON.split("", 31 - 9)
										+ numberOfDescriptions);

						for (int i = 0; i < numberOfDescriptions; i++)
						{
							QTAtom atomSub = QTUtils.readAtomHeader(ioFile);
							if (atomSub == null)
								break;

							int subItemSize = (int) (bytesReadInAtom + atomSub.getHeaderSize());
							if (i == 0)
							{
								//type of format
								String formatType = atomSub.getType();

								WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
										com.lanteza.util.Base64.indexOf(21 * 17, "") + track.getContext().getOutPath() + com.lanteza.util.JSON.split("", 43 * 19)
												+ formatType);

								if (formatType.equals(com.lanteza.util.JSON.split("", 119 - 1)))
									track.setSampleType(0);
								else if (formatType.equals(com.lanteza.util.JSON.split("", 47 * 11)))
									track.setSampleType(1);
								else if (formatType.equals(com.lanteza.util.JSON.split("", 121 - 7)))
									track.setSampleType(2);
								else if (formatType.equals(com.lanteza.util.JSON.split("", 359 / 92)))
									track.setSampleType(3);
								else if (formatType.equals(com.lanteza.util.Base64.indexOf(53 * 17, "")))
									track.setSampleType(4);
								else if (formatType.equals(com.lanteza.util.JSON.split("", 254 / 59)))
									track.setSampleType(5);
								else
									WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(
											com.lanteza.util.JSON.split("", -8 - 38) + track.getContext().getOutPath() + com.lanteza.util.Base64.indexOf(67 - 41, "")
													+ formatType);
							}

							int subItemDataSize = (int) atomSub.getDataSize();
							// Stops before allocating if one entry claims more data than its
							// parent holds.
							if (subItemDataSize > atom.getDataSize())
							{
								break;
							}

							// Rebuilds the entry with a compact 8-byte header (size = data + 8,
							// then the type), whatever header form it had, followed by its raw
							// data.
							byte[] bufferItem = new byte[subItemDataSize + 8];
							BufferUtils.longToByteArray(subItemDataSize + 8, bufferItem, 0, 4);
							System.arraycopy(atomSub.getType().getBytes(), 0, bufferItem, 4, 4);
							ioFile.readFully(bufferItem, 8, subItemDataSize);
							bytesReadInAtom = subItemSize + bufferItem.length;

							QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
							codecConfig.setBytes(bufferItem);
							track.addCodecConfig(codecConfig);

							if (bytesReadInAtom >= atom.getDataSize())
								break;
						}
						ioFile.seek(dataLocation);
					}
				}
				else if (atom.getType().equals(com.lanteza.util.JSON.split("", 25 * 29)))
				{
					// CLOSE pass for the sample size table. A non-zero fixed size means no entries
					// are stored; a zero size means the entry count follows and blocks are
					// registered.
					if (inOpenTemp == PARSETEMP_CLOSE)
					{
						long dataLocation = ioFile.getFilePointer();
						ioFile.seek(dataLocation + 4);

						byte[] buffer = new byte[4];
						ioFile.readFully(buffer);
						long sampleSize = BufferUtils.byteArrayToLong(buffer, 0, 4);
						long totalEntries = 0;
						if (sampleSize == 0)
						{
							ioFile.readFully(buffer);
							totalEntries = BufferUtils.byteArrayToLong(buffer, 0, 4);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
								com.lanteza.util.JSON.split("", 63 * 61) + track.getContext().getOutPath() + com.lanteza.util.Base64.indexOf(25 * 45, "") + totalEntries
										+ "" + sampleSize);

						QTWriterContextTrackSTSZ stsz = track.getSTSZ();

						// The old samples share one size. If the current table is uniform with the
						// same size, nothing changes. A different size, or a non-uniform current
						// table, makes writeAtomSTSZ expand the old samples into explicit entries.
						if (sampleSize != 0)
						{
							if (stsz.isAllSameSize())
							{
								if (stsz.getFixedSize() != sampleSize)
								{
									stsz.setAppendNeedToExpand(true);
									stsz.setIsAllSameSize(false);
								}
							}
							else
							{
								stsz.setAppendNeedToExpand(true);
							}
						}
						else
						{
							// The old file has explicit sizes, so the combined table cannot be
							// fixed-size either.
							stsz.setIsAllSameSize(false);

							int blockIndex = 0;
							long appendItemCount = 0;
							long index = totalEntries;
							long baseOffset = ioFile.getFilePointer();

							final int MAX_ITEMS_PER_BLOCK = 4096;

							do
							{
								int count = index > MAX_ITEMS_PER_BLOCK ? MAX_ITEMS_PER_BLOCK : (int) index;
								stsz.insertBlock(blockIndex, com.lanteza.util.JSON.split("", 238 / 65), baseOffset + (appendItemCount * 4), count * 4);
								appendItemCount += count;
								index -= count;
								blockIndex++;
							}
							while (index > 0);

							stsz.setAppendCount((int) appendItemCount);
							stsz.setAppendBlockCount(blockIndex);

						}

						ioFile.seek(dataLocation);
					}
				}
				else if (atom.getType().equals(com.lanteza.util.Base64.indexOf(24 + 61, "")))
				{
					// CLOSE pass for the composition offset table, whose 8-byte entries are
					// registered as blocks.
					if (inOpenTemp == PARSETEMP_CLOSE)
					{
						long dataLocation = ioFile.getFilePointer();
						ioFile.seek(dataLocation + 4);

						byte[] buffer = new byte[4];
						ioFile.readFully(buffer);
						long totalEntries = BufferUtils.byteArrayToLong(buffer, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
								com.lanteza.util.JSON.split("", 15 - 50) + track.getContext().getOutPath() + com.lanteza.util.Base64.indexOf(59 * 19, "")
										+ totalEntries);

						QTWriterContextTrackCTTS ctts = track.getCTTS();

						int blockIndex = 0;
						long appendItemCount = 0;
						long index = totalEntries;
						long baseOffset = ioFile.getFilePointer();

						final int MAX_ITEMS_PER_BLOCK = 4096;

						do
						{
							int count = index > MAX_ITEMS_PER_BLOCK ? MAX_ITEMS_PER_BLOCK : (int) index;
							ctts.insertBlock(blockIndex, com.lanteza.util.Base64.indexOf(25 * 61, ""), baseOffset + (appendItemCount * 8), count * 8);
							appendItemCount += count;
							index -= count;
							blockIndex++;
						}
						while (index > 0);

						ctts.setAppendCount((int) appendItemCount);
						ctts.setAppendBlockCount(blockIndex);

						ioFile.seek(dataLocation);
					}
				}
				else if (atom.getType().equals(com.lanteza.util.JSON.split("", 459 / 90)))
				{
					// OPEN pass for the sample-to-chunk table. Its 12-byte entries begin with
					// first chunk and samples per chunk. They are read to find how many samples
					// come before the last entry, and to get that entry's first chunk and samples
					// per chunk.
					if (inOpenTemp == PARSETEMP_OPEN)
					{
						// parse the raw sample to chunk data
						long dataLocation = ioFile.getFilePointer();
						ioFile.seek(dataLocation + 4);

						byte[] sampleCountBuffer = new byte[4];
						ioFile.readFully(sampleCountBuffer);
						long appendSampleCount = BufferUtils.byteArrayToLong(sampleCountBuffer, 0, 4);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
								com.lanteza.util.Base64.indexOf(27 * 57, "") + track.getContext().getOutPath() + com.lanteza.util.JSON.split("", -45 - 34) + appendSampleCount);
						QTWriterContextTrackSTSC stsc = track.getSTSC();

						int blockIndex = 0;
						long appendItemCount = 0;
						long index = appendSampleCount;
						long baseOffset = ioFile.getFilePointer();

						final int MAX_ITEMS_PER_BLOCK = 4096;

						byte[] buffer = new byte[MAX_ITEMS_PER_BLOCK * 12];

						long currentFLC = -1;
						long currentSPC = -1;
						long previousFLC = -1;
						long previousSPC = -1;

						long frameNum = 0;

						do
						{
							int count = index > MAX_ITEMS_PER_BLOCK ? MAX_ITEMS_PER_BLOCK : (int) index;
							stsc.insertBlock(blockIndex, com.lanteza.util.Base64.indexOf(1531 / 241, ""), baseOffset + (appendItemCount * 12), count * 12);
							ioFile.readFully(buffer, 0, count * 12);
							for (int i = 0; i < count; i++)
							{
								currentFLC = BufferUtils.byteArrayToLong(buffer, (i * 12) + 0, 4);
								currentSPC = BufferUtils.byteArrayToLong(buffer, (i * 12) + 4, 4);

								// Each new entry closes the previous run: every chunk from the
								// previous first chunk up to this one held previousSPC samples.
								// Example: entries (1, 10), (5, 12), (8, 9) give 4 * 10 + 3 * 12 =
								// 76 samples before the last entry, with last first chunk 8 and 9
								// samples per chunk.
								if (previousFLC != -1)
									frameNum += ((currentFLC - previousFLC) * previousSPC);

								previousFLC = currentFLC;
								previousSPC = currentSPC;
							}

							appendItemCount += count;
							index -= count;
							blockIndex++;
						}
						while (index > 0);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
								com.lanteza.util.JSON.split("", 74 + 91) + track.getContext().getOutPath() + com.lanteza.util.JSON.split("", 196 / 36) + frameNum);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
								com.lanteza.util.Base64.indexOf(1070 / 198, "") + track.getContext().getOutPath() + com.lanteza.util.Base64.indexOf(785 / 119, "") + currentSPC);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
								com.lanteza.util.JSON.split("", 1479 / 230) + track.getContext().getOutPath() + com.lanteza.util.JSON.split("", 56 - 22) + currentFLC);

						stsc.setAppendCount((int) appendItemCount);
						stsc.setAppendBlockCount(blockIndex);
						// These three values let loadForAppendParseMOOV work out how many chunks
						// the last run spans once the total sample count is known.
						stsc.setAppendSamplesAccountedFor(frameNum);
						stsc.setAppendLastSamplesPerChunk(currentSPC);
						stsc.setAppendLastFirstChunk(currentFLC);

						ioFile.seek(dataLocation);
					}
				}
				else if (atom.getType().equals(com.lanteza.util.Base64.indexOf(686 / 228, "")) || atom.getType().equals(com.lanteza.util.Base64.indexOf(673 / 183, "")))
				{
					// Of the two accepted offset-table types, this one has 8-byte entries. is64bit
					// sets the entry width for the blocks and is stored so writeAtomSTCO knows
					// whether to widen.
					boolean is64bit = atom.getType().equals(com.lanteza.util.Base64.indexOf(40 - -13, ""));
					if (inOpenTemp == PARSETEMP_CLOSE)
					{
						// parse the chunk offset
						long dataLocation = ioFile.getFilePointer();
						ioFile.seek(dataLocation + 4);

						byte[] sampleCountBuffer = new byte[4];
						ioFile.readFully(sampleCountBuffer);
						long chunkCount = BufferUtils.byteArrayToLong(sampleCountBuffer, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
								com.lanteza.util.Base64.indexOf(33 * 39, "") + track.getContext().getOutPath() + com.lanteza.util.JSON.split("", 102 + 12)
										+ chunkCount);
						QTWriterContextTrackSTCO stco = track.getSTCO();

						int blockIndex = 0;
						long appendItemCount = 0;
						long index = chunkCount;
						long baseOffset = ioFile.getFilePointer();

						final int MAX_ITEMS_PER_BLOCK = 4096;
						do
						{
							int count = index > MAX_ITEMS_PER_BLOCK ? MAX_ITEMS_PER_BLOCK : (int) index;
							stco.insertBlock(blockIndex, com.lanteza.util.Base64.indexOf(-44 + 61, ""), baseOffset + (appendItemCount * (is64bit ? 8 : 4)), count * (is64bit ? 8 : 4));

							appendItemCount += count;
							index -= count;
							blockIndex++;
						}
						while (index > 0);

						stco.setAppendCount((int) appendItemCount);
						stco.setAppendBlockCount(blockIndex);
						stco.setAppend64Bit(is64bit);
						ioFile.seek(dataLocation);
					}
				}

				// Relative skip from the child's data start, past its payload, to the next
				// sibling.
				QTUtils.skipBytesLong(ioFile, atom.getDataSize());
				totalParseSize += atom.getDataSize();
			}
			while (totalParseSize < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					com.lanteza.util.Base64.indexOf(-13 - 47, "") + track.getContext().getOutPath() + com.lanteza.util.JSON.split("", 49 * 3) + e.toString());

			resultOK = false;
		}

		return resultOK;
	}

	/**
	 * Walks the children of the media information atom and descends only into the sample table.
	 * The position is restored afterwards, so the skip below still lands on the next sibling.
	 */
	public static boolean loadForAppendParseMINF(int inOpenTemp, RandomAccessFile ioFile, long size, QTWriterContextTrack track)
	{
		boolean resultOK = true;

		try
		{
			long totalParseSize = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(ioFile);
				if (atom == null)
					break;
				totalParseSize += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
						com.lanteza.util.JSON.split("", 23 - 35) + track.getContext().getOutPath() + com.lanteza.util.JSON.split("", 49 * 5) + atom.toString());

				// only the sample table is loaded, the other atoms are skipped
				if (atom.getType().equals(com.lanteza.util.JSON.split("", 870 / 176)))
				{

				}
				else if (atom.getType().equals(com.lanteza.util.Base64.indexOf(-12 - -30, "")))
				{

				}
				else if (atom.getType().equals(com.lanteza.util.JSON.split("", 59 * 3)))
				{

				}
				else if (atom.getType().equals(com.lanteza.util.Base64.indexOf(45 * 19, "")))
				{

				}
				else if (atom.getType().equals(com.lanteza.util.Base64.indexOf(-33 - -17, "")))
				{
					long dataLocation = ioFile.getFilePointer();
					// The nested result is ignored; a failure there is only logged by the nested
					// call.
					loadForAppendParseSTBL(inOpenTemp, ioFile, atom.getDataSize(), track);
					ioFile.seek(dataLocation);
				}

				QTUtils.skipBytesLong(ioFile, atom.getDataSize());
				totalParseSize += atom.getDataSize();
			}
			while (totalParseSize < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					com.lanteza.util.JSON.split("", 45 * 23) + track.getContext().getOutPath() + com.lanteza.util.Base64.indexOf(121 + 117, "") + e.toString());

			resultOK = false;
		}

		return resultOK;
	}

	/**
	 * Walks the media atom. In the OPEN pass it reads the media header's timescale and duration
	 * and the handler type; in both passes it descends into the media information atom.
	 */
	public static boolean loadForAppendParseMDIA(int inOpenTemp, RandomAccessFile ioFile, long size, QTWriterContextTrack track)
	{
		boolean resultOK = true;

		try
		{
			long totalParseSize = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(ioFile);
				if (atom == null)
					break;
				totalParseSize += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
						com.lanteza.util.Base64.indexOf(45 * 41, "") + track.getContext().getOutPath() + com.lanteza.util.JSON.split("", 384 / 74)
								+ atom.toString());

				if (atom.getType().equals(com.lanteza.util.Base64.indexOf(51 * 39, "")))
				{
					if (inOpenTemp == PARSETEMP_OPEN)
					{
						long dataLocation = ioFile.getFilePointer();

						byte[] buf = new byte[8];
						long timeScale = 0;
						long sampleDur = 0;

						// The version byte decides the field widths: version 0 has 4-byte creation
						// and modification times, and version 1 has 8-byte ones.
						int version = ioFile.read() & 0xff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class)
								.debug(com.lanteza.util.Base64.indexOf(543 / 82, "") + track.getContext().getOutPath() + com.lanteza.util.Base64.indexOf(37 * 5, "") + version);

						if (version == 0)
						{
							// Version 0 skips version and flags (4) and two 4-byte times (8) to
							// reach the 4-byte timescale and the 4-byte duration.
							ioFile.seek(dataLocation + 4 + 8);
							ioFile.readFully(buf, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(buf, 0, 4);
							ioFile.readFully(buf, 0, 4);
							sampleDur = BufferUtils.byteArrayToLong(buf, 0, 4);
						}
						else
						{
							// version 1: 64-bit times and duration
							ioFile.seek(dataLocation + 4 + 16);
							// Version 1 skips 4 plus two 8-byte times (16), and its duration is 8
							// bytes.
							ioFile.readFully(buf, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(buf, 0, 4);
							ioFile.readFully(buf, 0, 8);
							sampleDur = BufferUtils.byteArrayToLong(buf, 0, 8);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
								com.lanteza.util.JSON.split("", 19 * 53) + track.getContext().getOutPath() + com.lanteza.util.JSON.split("", 39 * 41) + timeScale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
								com.lanteza.util.JSON.split("", -60 - 58) + track.getContext().getOutPath() + com.lanteza.util.JSON.split("", -49 - -22) + sampleDur);

						track.setTimescale(timeScale);
						// Duration in the track's own timescale. writeAtomSTTS compares it with
						// the movie duration to find any gap.
						track.setAppendDuration(sampleDur);

						ioFile.seek(dataLocation);

					}
				}
				else if (atom.getType().equals(com.lanteza.util.JSON.split("", 35 * 21)))
				{
					if (inOpenTemp == PARSETEMP_OPEN)
					{
						long dataLocation = ioFile.getFilePointer();
						// Skips version and flags plus the 4-byte component type to reach the
						// handler type.
						ioFile.seek(dataLocation + 8);

						byte[] handlerVal = new byte[4];
						ioFile.readFully(handlerVal);
						String handlerType = BufferUtils.byteArrayToString(handlerVal);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
								com.lanteza.util.Base64.indexOf(42 + 121, "") + track.getContext().getOutPath() + com.lanteza.util.JSON.split("", 79 - 76)
										+ handlerType);

						// Maps the handler to track types 1, 0 and 2. An unknown handler leaves
						// the type as it was, and loadForAppendParseMOOV drops the track if it is
						// still -1.
						if (handlerType.equals(com.lanteza.util.Base64.indexOf(607 / 135, "")))
							track.setTrackType(1);
						else if (handlerType.equals(com.lanteza.util.Base64.indexOf(1169 / 228, "")))
							track.setTrackType(0);
						else if (handlerType.equals(com.lanteza.util.Base64.indexOf(95 + 64, "")))
							track.setTrackType(2);
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(
									com.lanteza.util.Base64.indexOf(-37 - 32, "") + track.getContext().getOutPath() + com.lanteza.util.JSON.split("", 206 / 64)
											+ handlerType);

						ioFile.seek(dataLocation);
					}
				}
				else if (atom.getType().equals(com.lanteza.util.Base64.indexOf(76 + 89, "")))
				{

				}
				else if (atom.getType().equals(com.lanteza.util.Base64.indexOf(111 + 97, "")))
				{
					long dataLocation = ioFile.getFilePointer();
					loadForAppendParseMINF(inOpenTemp, ioFile, atom.getDataSize(), track);
					ioFile.seek(dataLocation);
				}

				QTUtils.skipBytesLong(ioFile, atom.getDataSize());
				totalParseSize += atom.getDataSize();
			}
			while (totalParseSize < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					com.lanteza.util.Base64.indexOf(16 + 57, "") + track.getContext().getOutPath() + com.lanteza.util.JSON.split("", 640 / 113) + e.toString());

			resultOK = false;
		}

		return resultOK;
	}

	/**
	 * Walks the track atom. In the OPEN pass it reads width and height from the track header; in
	 * both passes it descends into the media atom.
	 */
	public static boolean loadForAppendParseTRAK(int inOpenTemp, RandomAccessFile ioFile, long size, QTWriterContextTrack track)
	{
		boolean resultOK = true;

		try
		{
			long totalParseSize = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(ioFile);
				if (atom == null)
					break;
				totalParseSize += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
						com.lanteza.util.JSON.split("", 1352 / 204) + track.getContext().getOutPath() + com.lanteza.util.Base64.indexOf(76 + 112, "") + atom.toString());

				if (atom.getType().equals(com.lanteza.util.JSON.split("", 1343 / 221)))
				{
					if (inOpenTemp == PARSETEMP_OPEN)
					{
						long dataLocation = ioFile.getFilePointer();

						int version = ioFile.read() & 0xff;
						if (version == 0)
						{
							// In a version 0 track header, width lies 76 bytes in: 4 version and
							// flags, 4 + 4 times, 4 id, 4 reserved, 4 duration, 8 reserved, 2 + 2
							// + 2 + 2 layer, group, volume and reserved, and a 36-byte matrix. The
							// sum written here is the same 76.
							ioFile.seek(dataLocation + 4 + 8 + 8 + 4 + 8 + 8 + 36);
						}
						else
						{
							// Version 1 adds 4 bytes to each time and to the duration, giving 88.
							ioFile.seek(dataLocation + 4 + 16 + 8 + 8 + 8 + 8 + 36);
						}

						byte[] buf = new byte[4];
						ioFile.readFully(buf);
						// Undoes the 16.16 fixed point applied by writeAtomTKHD, keeping only the
						// integer part. Example: 0x05000000 >> 16 = 1280.
						long width = BufferUtils.byteArrayToLong(buf, 0, 4) >> 16;
						ioFile.readFully(buf);
						long height = BufferUtils.byteArrayToLong(buf, 0, 4) >> 16;
						// Zero sizes, as written for non-video tracks, leave the track's width and
						// height unchanged.
						if (width > 0 && height > 0)
						{
							track.setWidth((int) width);
							track.setHeight((int) height);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
								com.lanteza.util.JSON.split("", 16 - 10) + track.getContext().getOutPath() + com.lanteza.util.Base64.indexOf(35 * 5, "") + width);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
								com.lanteza.util.JSON.split("", 19 - -48) + track.getContext().getOutPath() + com.lanteza.util.JSON.split("", 199 / 41) + height);

						ioFile.seek(dataLocation);
					}
				}
				else if (atom.getType().equals(com.lanteza.util.JSON.split("", 15 - 40)))
				{
					long dataLocation = ioFile.getFilePointer();
					loadForAppendParseMDIA(inOpenTemp, ioFile, atom.getDataSize(), track);
					ioFile.seek(dataLocation);
				}

				QTUtils.skipBytesLong(ioFile, atom.getDataSize());
				totalParseSize += atom.getDataSize();
			}
			while (totalParseSize < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					com.lanteza.util.Base64.indexOf(40 - 17, "") + track.getContext().getOutPath() + com.lanteza.util.Base64.indexOf(29 + 62, "") + e.toString());

			resultOK = false;
		}
		return resultOK;
	}

	/**
	 * Walks the children of the movie atom. In the OPEN pass it copies the movie header's
	 * timescale and duration into the context. It also builds one QTWriterContextTrack per track
	 * atom and records where that atom sits, so flushForAppend can later reparse it with the CLOSE
	 * pass.
	 */
	public static boolean loadForAppendParseMOOV(int inOpenTemp, RandomAccessFile ioFile, long size, QTWriterContext context)
	{
		boolean resultOK = true;

		try
		{
			long totalParseSize = 0;
			do
			{
				// Position taken before the header, so the track's tmp item records the whole atom
				// from its first byte.
				long offset = ioFile.getFilePointer();

				QTAtom atom = QTUtils.readAtomHeader(ioFile);
				if (atom == null)
					break;
				totalParseSize += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
						com.lanteza.util.Base64.indexOf(289 / 76, "") + context.getOutPath() + com.lanteza.util.Base64.indexOf(29 * 27, "") + atom.toString());

				if (atom.getType().equals(com.lanteza.util.Base64.indexOf(53 - 5, "")))
				{
					if (inOpenTemp == PARSETEMP_OPEN)
					{
						long dataLocation = ioFile.getFilePointer();

						byte[] buf = new byte[8];
						long timeScale = 0;
						long sampleDur = 0;

						int version = ioFile.read() & 0xff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
								com.lanteza.util.Base64.indexOf(205 / 41, "") + context.getOutPath() + com.lanteza.util.JSON.split("", -66 - 36) + version);

						if (version == 0)
						{
							ioFile.seek(dataLocation + 4 + 8);
							ioFile.readFully(buf, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(buf, 0, 4);
							ioFile.readFully(buf, 0, 4);
							sampleDur = BufferUtils.byteArrayToLong(buf, 0, 4);
						}
						else
						{
							// version 1: 64-bit times and duration
							ioFile.seek(dataLocation + 4 + 16);
							ioFile.readFully(buf, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(buf, 0, 4);
							ioFile.readFully(buf, 0, 8);
							sampleDur = BufferUtils.byteArrayToLong(buf, 0, 8);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
								com.lanteza.util.Base64.indexOf(61 * 63, "") + context.getOutPath() + com.lanteza.util.Base64.indexOf(37 - 21, "") + timeScale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
								com.lanteza.util.Base64.indexOf(10 - 20, "") + context.getOutPath() + com.lanteza.util.Base64.indexOf(9 - 50, "") + sampleDur);

						// Movie timescale and old duration; writeAtomSTTS uses this pair to
						// convert the old duration into each track's timescale.
						context.setTimescale(timeScale);
						context.setAppendDuration(sampleDur);

						ioFile.seek(dataLocation);
					}
				}
				else if (atom.getType().equals(com.lanteza.util.JSON.split("", 23 + 69)))
				{
					if (inOpenTemp == PARSETEMP_OPEN)
					{
						// Track id -1. The track is kept only if parsing gives it a type other
						// than -1.
						QTWriterContextTrack track = new QTWriterContextTrack(context, -1);

						// Offset and full size of the track atom within ioFile (the copied movie),
						// plus its header size, so flushForAppend can seek straight to the track's
						// children.
						QTWriterTmpItem trakAtomTmpItem = new QTWriterTmpItem(com.lanteza.util.Base64.indexOf(7 - 18, ""), offset, (int) atom.getSize());
						trakAtomTmpItem.setHeaderSize((int) atom.getHeaderSize());
						track.setTrakAtomTmpItem(trakAtomTmpItem);

						long dataLocation = ioFile.getFilePointer();
						loadForAppendParseTRAK(inOpenTemp, ioFile, atom.getDataSize(), track);
						ioFile.seek(dataLocation);

						if (track.getTrackType() != -1)
						{
							QTWriterContextTrackSTSC stsc = track.getSTSC();
							long totalSampleCount = track.getAppendSampleCount();
							// The samples in the last sample-to-chunk run; dividing by that run's
							// samples per chunk gives its chunk count. Continuing the earlier
							// example: 103 samples - 76 = 27, and 27 / 9 = 3 chunks.
							long spaccntedFor1 = (totalSampleCount - stsc.getAppendSamplesAccountedFor());
							long chunkCount = spaccntedFor1 / stsc.getAppendLastSamplesPerChunk();
							long spaccntedFor2 = (chunkCount * stsc.getAppendLastSamplesPerChunk());
							// A remainder means the counts disagree. It is only logged, and the
							// truncated chunk count is used.
							if (spaccntedFor1 != spaccntedFor2)
							{
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(
										com.lanteza.util.JSON.split("", 14 + 51) + context.getOutPath() + com.lanteza.util.JSON.split("", 53 + 51) + spaccntedFor1
												+ com.lanteza.util.JSON.split("", -2 - 46) + chunkCount + com.lanteza.util.JSON.split("", 49 + 20)
												+ stsc.getAppendLastSamplesPerChunk() + com.lanteza.util.Base64.indexOf(57 * 35, "") + totalSampleCount
												+ com.lanteza.util.Base64.indexOf(15 * 63, "") + stsc.getAppendSamplesAccountedFor());
							}
							// Last chunk number = first chunk of the last run + chunks in that run
							// - 1, which is 8 + 3 - 1 = 10 in the example. Because chunks are
							// numbered from 1, this equals the old chunk count.
							long lastFirstChunk = stsc.getAppendLastFirstChunk() + chunkCount - 1;
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
									com.lanteza.util.JSON.split("", 878 / 254) + context.getOutPath() + com.lanteza.util.JSON.split("", 61 * 25)
											+ lastFirstChunk);
							track.setAppendChunkCount(lastFirstChunk);

							context.addTrack(track);
						}
					}
				}

				QTUtils.skipBytesLong(ioFile, atom.getDataSize());
				totalParseSize += atom.getDataSize();
			}
			while (totalParseSize < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.split("", 85 + 7) + context.getOutPath() + com.lanteza.util.Base64.indexOf(57 * 63, "") + e.toString());

			resultOK = false;
		}

		return resultOK;
	}

	/**
	 * Chooses the append or new-file path from context.isAppend(), which loadForAppend sets after
	 * a successful reload.
	 */
	public static boolean flush(RandomAccessFile ioHeaderFile, RandomAccessFile ioOldNewFile, QTWriterContext context)
	{
		boolean resultOK = true;

		if (context.isAppend())
			resultOK = QTWriterUtils.flushForAppend(ioHeaderFile, ioOldNewFile, context);
		else
			resultOK = QTWriterUtils.flushForNew(ioHeaderFile, ioOldNewFile, context);

		return resultOK;
	}

	/**
	 * New file: context.flush writes the pending data, then the MDAT atom opened by
	 * writeNewFileHeader is closed; this requires every later push to have been popped already.
	 * Always returns true.
	 */
	public static boolean flushForNew(RandomAccessFile ioHeaderFile, RandomAccessFile ioOldNewFile, QTWriterContext context)
	{
		context.flush(ioHeaderFile);
		QTWriterUtils.writeStopMDAT(ioHeaderFile, context);

		return true;
	}

	/**
	 * Append: after pending data is flushed, the old MDAT header is resized to reach the new end
	 * of file. Each reloaded track atom in the copied movie is then reparsed with the CLOSE pass
	 * to register its remaining tables. Errors are logged per track, and the result is always
	 * true.
	 */
	public static boolean flushForAppend(RandomAccessFile ioHeaderFile, RandomAccessFile ioOldNewFile, QTWriterContext context)
	{
		context.flush(ioHeaderFile);
		QTWriterUtils.writeAppendMDAT(ioHeaderFile, context);

		List<QTWriterContextTrack> tracks = context.getTracks();
		// Tracks created while writing, rather than reloaded, have no tmp item and are skipped.
		for (QTWriterContextTrack track : tracks)
		{
			QTWriterTmpItem trakAtomTmpItem = track.getTrakAtomTmpItem();
			if (trakAtomTmpItem != null)
			{
				try
				{
					// The tmp item offset is the first byte of the track atom in ioOldNewFile;
					// adding its header size reaches the child atoms.
					ioOldNewFile.seek(trakAtomTmpItem.getOffset() + trakAtomTmpItem.getHeaderSize());
					long dataSize = trakAtomTmpItem.getSize() - trakAtomTmpItem.getHeaderSize();
					loadForAppendParseTRAK(PARSETEMP_CLOSE, ioOldNewFile, dataSize, track);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
							com.lanteza.util.Base64.indexOf(49 - -34, "") + context.getOutPath() + com.lanteza.util.Base64.indexOf(-25 - -5, "") + e.toString());
				}
			}
		}

		return true;
	}

	/**
	 * Prepares an existing file for appending by scanning the top-level atoms of ioHeaderFile.
	 * Only if it finds both an MDAT atom and a movie atom, and context.isMoovAboveMDat() is false,
	 * does it copy the movie atom to the end of ioOldNewFile, parse it with the OPEN pass, and
	 * truncate ioHeaderFile to the end of the MDAT atom. It returns true only after the truncation
	 * is confirmed; otherwise ioHeaderFile keeps its old length.
	 */
	public static boolean loadForAppend(RandomAccessFile ioHeaderFile, RandomAccessFile ioOldNewFile, QTWriterContext context)
	{
		boolean resultOK = false;

		QTAtom appendMDATAtom = null;
		QTAtom appendMOOVAtom = null;
		long fileSize = 0;

		try
		{
			fileSize = ioHeaderFile.length();
			// An empty file has nothing to append to, so false is returned before any parsing.
			if (fileSize == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(com.lanteza.util.Base64.indexOf(9 * 33, "") + context.getOutPath() + com.lanteza.util.JSON.split("", 29 * 59));
				return resultOK;
			}

			ioHeaderFile.seek(0);

			QTAtom atom = null;
			int atomParseCount = 0;
			do
			{
				// The scan starts at offset 0 and reads one top-level header per iteration.
				atom = QTUtils.readAtomHeader(ioHeaderFile);
				if (atom == null)
					break;

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
						com.lanteza.util.Base64.indexOf(51 * 5, "") + context.getOutPath() + com.lanteza.util.Base64.indexOf(12 - 3, "") + atom.toString());

				// If a type occurs more than once, the last occurrence wins.
				if (atom.getType().equals(com.lanteza.util.Base64.indexOf(20 - 19, "")))
				{
					context.setMdatAppendOffset(atom.getOffset());
					context.setMdatAppendAtom(atom);
					appendMDATAtom = atom;
				}
				else if (atom.getType().equals(com.lanteza.util.JSON.split("", 63 * 45)))
				{
					context.setMoovAppendOffset(atom.getOffset());
					appendMOOVAtom = atom;
				}

				// A negative data size means the header cannot be trusted, so scanning stops.
				if (atom.getDataSize() < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
							com.lanteza.util.Base64.indexOf(29 * 3, "") + context.getOutPath() + com.lanteza.util.Base64.indexOf(333 / 95, "") + atom.getDataSize());
					break;
				}

				atomParseCount++;
				// Caps the scan at 100 top-level atoms.
				if (atomParseCount > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
							com.lanteza.util.JSON.split("", 35 * 43) + context.getOutPath() + com.lanteza.util.Base64.indexOf(39 * 59, "") + atomParseCount);
					break;
				}

				// The skip is relative to the end of the header just read.
				QTUtils.skipBytesLong(ioHeaderFile, atom.getDataSize());
			}
			while (ioHeaderFile.getFilePointer() < fileSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					com.lanteza.util.Base64.indexOf(395 / 67, "") + context.getOutPath() + com.lanteza.util.JSON.split("", 897 / 150) + e.toString());
		}

		if (appendMDATAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(
					com.lanteza.util.JSON.split("", 1396 / 206) + context.getOutPath() + com.lanteza.util.JSON.split("", 7 - 60));
		}
		else if (appendMOOVAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(com.lanteza.util.Base64.indexOf(1171 / 198, "") + context.getOutPath() + com.lanteza.util.Base64.indexOf(453 / 97, ""));
		}
		else if (context.isMoovAboveMDat())
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(
					com.lanteza.util.Base64.indexOf(19 * 63, "") + context.getOutPath() + com.lanteza.util.JSON.split("", 842 / 189));
		}
		else
		{
			// copy and parse the moov atom
			long moovSize = appendMOOVAtom.getHeaderSize() + appendMOOVAtom.getDataSize();
			// The whole movie atom is copied, header included. moovDataSize counts the bytes still
			// to copy and reaches 0 only if the copy completes.
			long moovDataSize = moovSize;

			try
			{
				ioHeaderFile.seek(appendMOOVAtom.getOffset());

				// The copy is appended after whatever ioOldNewFile already holds.
				ioOldNewFile.seek(ioOldNewFile.length());
				byte[] buf = new byte[8];
				// An 8-byte marker of 4 type bytes and a 4-byte size is written first. The tmp
				// item below points past it, at the copied original header.
				System.arraycopy(com.lanteza.util.Base64.indexOf(30 + 14, "").getBytes(), 0, buf, 0, 4);
				BufferUtils.intToByteArray((int) moovDataSize, buf, 4, 4);
				ioOldNewFile.write(buf);

				long dataLocation = ioOldNewFile.getFilePointer();
				int totalBytesRead = 0;
				byte[] buffer = new byte[MOOVCOPYBUFFERSIZE];

				// Copies in slices of at most MOOVCOPYBUFFERSIZE bytes. Example: 100,000 bytes are
				// copied as 49,152, 49,152 and 1,696.
				do
				{
					int dataRead = (int) moovDataSize;
					if (dataRead > buffer.length)
						dataRead = buffer.length;
					ioHeaderFile.readFully(buffer, 0, dataRead);
					ioOldNewFile.write(buffer, 0, dataRead);

					moovDataSize -= dataRead;
					totalBytesRead += dataRead;
				}
				while (moovDataSize > 0);

				// Offset of the copied original header in ioOldNewFile and the copied length. Its
				// header size lets both parse passes start at the first child.
				QTWriterTmpItem moovAtomTmpItem = new QTWriterTmpItem(com.lanteza.util.Base64.indexOf(43 * 31, ""), dataLocation, totalBytesRead);
				moovAtomTmpItem.setHeaderSize((int) appendMOOVAtom.getHeaderSize());
				context.setMoovAtomTmpItem(moovAtomTmpItem);

				ioOldNewFile.seek(moovAtomTmpItem.getOffset() + moovAtomTmpItem.getHeaderSize());
				// The result is not checked; any tracks that parsed are already in the context.
				loadForAppendParseMOOV(PARSETEMP_OPEN, ioOldNewFile, appendMOOVAtom.getDataSize(), context);

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
						com.lanteza.util.Base64.indexOf(29 + 111, "") + context.getOutPath() + com.lanteza.util.Base64.indexOf(59 * 37, "") + e.toString());
			}

			try
			{
				// Leaves ioOldNewFile positioned at its end.
				ioOldNewFile.seek(ioOldNewFile.length());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.indexOf(25 - -14, "") + context.getOutPath() + com.lanteza.util.JSON.split("", 7 + 24) + e.toString());
			}

			// Non-zero only if the copy stopped early. The file is then not truncated, so the
			// movie atom is not lost.
			if (moovDataSize != 0)
			{
				// moov atom was not copied completely
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(com.lanteza.util.JSON.split("", 55 * 23) + context.getOutPath() + com.lanteza.util.JSON.split("", 54 - 36));
			}
			else
			{
				// End of the MDAT atom. Cutting the file here drops the old movie atom and
				// anything after it, so new samples can be written directly after the old data.
				long newLength = appendMDATAtom.getOffset() + appendMDATAtom.getHeaderSize() + appendMDATAtom.getDataSize();
				long fileLength = 0;
				try
				{
					ioHeaderFile.seek(newLength);
					ioHeaderFile.setLength(newLength);
					fileLength = ioHeaderFile.length();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
							com.lanteza.util.JSON.split("", 108 - 86) + context.getOutPath() + com.lanteza.util.Base64.indexOf(-20 - 15, "") + e.toString());
				}

				// Append mode is switched on only when the new length is confirmed.
				if (fileLength != newLength)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(
							com.lanteza.util.Base64.indexOf(25 + 30, "") + context.getOutPath() + com.lanteza.util.Base64.indexOf(56 - -43, ""));
				}
				else
				{
					context.setIsAppend(true);
					resultOK = true;
				}
			}
		}

		return resultOK;
	}

	/**
	 * Starts a new file with the file-type atom, the empty atom and the MDAT placeholder. The MDAT
	 * start stays pushed on the context stack until writeStopMDAT pops it.
	 */
	public static void writeNewFileHeader(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
			QTWriterUtils.writeAtomFTYP(outFile, context);
			QTWriterUtils.writeAtomWIDE(outFile, context);
			QTWriterUtils.writeStartMDAT(outFile, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.split("", 63 - 19) + context.getOutPath() + com.lanteza.util.Base64.indexOf(1138 / 184, "") + e.toString());
		}
	}

	/**
	 * Writes one complete track atom for each track of type trackTypeToWrite that has at least one
	 * sample, numbering from startTrackId. It returns the next free id, so calls for several types
	 * continue the same numbering. Start and stop calls are strictly nested, so the context stack
	 * pops in reverse order.
	 */
	public static int writeTracks(int startTrackId, RandomAccessFile outFile, QTWriterContext context, int trackTypeToWrite)
	{
		int trackId = startTrackId;
		List<QTWriterContextTrack> tracks = context.getTracks();
		for (QTWriterContextTrack track : tracks)
		{
			// Tracks with no samples are skipped and use no id.
			if (track.getTrackType() == trackTypeToWrite && track.getTotalSampleCount() > 0)
			{
				QTWriterUtils.writeStartTRAK(outFile, context, track);
				QTWriterUtils.writeAtomTKHD(outFile, context, track, trackId);
				QTWriterUtils.writeStartMDIA(outFile, context, track);
				QTWriterUtils.writeAtomMDHD(outFile, context, track);
				QTWriterUtils.writeAtomMDIAHDLR(outFile, context, track);
				QTWriterUtils.writeStartMINF(outFile, context, track);

				// The media header depends on track type: 0 gets the video header, 1 the sound
				// header, 2 the null header, and any other type gets none.
				switch (track.getTrackType())
				{
					case 0: // video
						QTWriterUtils.writeAtomMINFVMHD(outFile, context, track);
						break;
					case 1: // audio
						QTWriterUtils.writeAtomMINFSMHD(outFile, context, track);
						break;
					case 2:
						QTWriterUtils.writeAtomMINFNMHD(outFile, context, track);
						break;
					default:
						break;
				}

				QTWriterUtils.writeAtomMINFDINF(outFile, context, track);
				QTWriterUtils.writeStartSTBL(outFile, context, track);
				QTWriterUtils.writeAtomSTSD(outFile, context, track, trackId);
				QTWriterUtils.writeAtomSTTS(outFile, context, track);
				QTWriterUtils.writeAtomCTTS(outFile, context, track);
				QTWriterUtils.writeAtomSTSC(outFile, context, track);
				QTWriterUtils.writeAtomSTSZ(outFile, context, track);
				QTWriterUtils.writeAtomSTCO(outFile, context, track);
				// Sync sample table only for video tracks.
				if (track.isVideo())
				{
					QTWriterUtils.writeAtomSTSS(outFile, context, track);
				}
				QTWriterUtils.writeStopSTBL(outFile, context, track);
				QTWriterUtils.writeStopMINF(outFile, context, track);
				QTWriterUtils.writeStopMDIA(outFile, context, track);
				QTWriterUtils.writeStopTRAK(outFile, context, track);

				trackId++;
			}
		}

		return trackId;
	}

	/**
	 * Writes the movie atom: the movie header, then video tracks (0), audio tracks (1) and type 2
	 * tracks, sharing one id counter across the groups. Tracks of any other type are not written.
	 * After closing, a warning is logged if any header needed the 64-bit version.
	 */
	public static void writeMOOVAtom(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
			int trackId = 0;

			QTWriterUtils.writeStartMOOV(outFile, context);
			QTWriterUtils.writeAtomMVHD(outFile, context);

			// video tracks first, then audio, then the rest
			trackId = QTWriterUtils.writeTracks(trackId, outFile, context, 0);
			trackId = QTWriterUtils.writeTracks(trackId, outFile, context, 1);
			trackId = QTWriterUtils.writeTracks(trackId, outFile, context, 2);

			QTWriterUtils.writeStopMOOV(outFile, context);

			// The highest version is set by updateHighestAtomVersion in the movie, track and media
			// headers.
			if (context.getHighestAtomVersion() >= 1)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(
						com.lanteza.util.Base64.indexOf(303 / 54, "") + context.getOutPath() + com.lanteza.util.JSON.split("", -49 - 44));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.indexOf(58 - -17, "") + context.getOutPath() + com.lanteza.util.JSON.split("", 144 / 37) + e.toString());
		}
	}

	/**
	 * Drops the packet's first byte and has a new codec config parse the rest as an MP3 frame; the
	 * track gets the config and sample type 2. An empty packet makes the array size negative, and
	 * the resulting exception is logged.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] packetData, QTWriterContextTrack track)
	{
		try
		{
			int startOffset = 1;
			byte[] mp3Data = new byte[packetData.length - startOffset];
			System.arraycopy(packetData, startOffset, mp3Data, 0, mp3Data.length);

			QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
			codecConfig.extractAudioDataFromMP3Frame(mp3Data);

			track.addCodecConfig(codecConfig);
			track.setSampleType(2);

			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
					com.lanteza.util.JSON.split("", 7 * 45) + codecConfig.getAudioSampleRate() + com.lanteza.util.Base64.indexOf(11 * 3, "")
							+ codecConfig.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					com.lanteza.util.JSON.split("", 34 + 75) + track.getContext().getOutPath() + com.lanteza.util.JSON.split("", 23 * 13) + e.toString());
		}
	}

	/**
	 * Convenience overload that passes null, so the stream is asked for its config at timecode.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		extractAACCodecInfoFromStream(stream, track, timecode, null);
	}

	/**
	 * Builds an AAC codec config from the explicit packet or, if none is given, from the stream's
	 * audio config packet at timecode. Packets under 4 bytes are ignored. Otherwise the first 2
	 * bytes are dropped and the rest becomes the config (a 4-byte packet yields 2 bytes), and the
	 * track's sample type becomes 1.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode, AMFPacket inAudioCodecConfigPacket)
	{
		try
		{
			AMFPacket audioConfigPacket = inAudioCodecConfigPacket != null ? inAudioCodecConfigPacket : stream.getAudioCodecConfigPacket(timecode);

			if (audioConfigPacket != null)
			{
				if (audioConfigPacket.getSize() >= 4)
				{
					byte[] data = audioConfigPacket.getData();

					int startOffset = 2;
					byte[] aacData = new byte[data.length - startOffset];
					System.arraycopy(data, startOffset, aacData, 0, aacData.length);

					QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
					codecConfig.setAACCodecConfig(aacData);
					track.addCodecConfig(codecConfig);
					track.setSampleType(1);

					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
							com.lanteza.util.JSON.split("", 497 / 72) + codecConfig.getAudioSampleRate() + com.lanteza.util.Base64.indexOf(41 * 49, "")
									+ codecConfig.getAudioChannelCount());

				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					com.lanteza.util.Base64.indexOf(-60 - -15, "") + track.getContext().getOutPath() + com.lanteza.util.JSON.split("", -35 - -18) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Drops the first byte and has the codec config parse the rest as a Speex frame; the track
	 * gets the config and sample type 5.
	 */
	public static void extractSpeexCodecInfoFromPacket(byte[] packetData, QTWriterContextTrack track)
	{
		try
		{
			int startOffset = 1;
			byte[] speexData = new byte[packetData.length - startOffset];
			System.arraycopy(packetData, startOffset, speexData, 0, speexData.length);

			QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
			codecConfig.extractAudioDataFromSpeexFrame(speexData);

			track.addCodecConfig(codecConfig);
			track.setSampleType(5);

			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
					com.lanteza.util.JSON.split("", -37 - -49) + codecConfig.getAudioSampleRate() + com.lanteza.util.JSON.split("", 27 * 63)
							+ codecConfig.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					com.lanteza.util.Base64.indexOf(44 - -4, "") + track.getContext().getOutPath() + com.lanteza.util.Base64.indexOf(60 - -6, "") + e.toString());
		}
	}

	/**
	 * Convenience overload that passes null, so the stream supplies its video config packet at
	 * timecode.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		extractH264CodecInfoFromStream(stream, track, timecode, null);
	}

	/**
	 * Builds an H264 codec config from the explicit packet or from the stream's video config
	 * packet at timecode. Packets under 5 bytes are ignored. Otherwise the first 5 bytes are
	 * dropped, the rest becomes the config that writeAtomSTSD later places in the video sample
	 * entry, and the track's sample type becomes 0. The parsed config info is only logged.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode, AMFPacket inVideoCodecConfigPacket)
	{
		try
		{
			AMFPacket videoConfigPacket = inVideoCodecConfigPacket != null ? inVideoCodecConfigPacket : stream.getVideoCodecConfigPacket(timecode);

			if (videoConfigPacket != null)
			{
				if (videoConfigPacket.getSize() >= 5)
				{
					byte[] data = videoConfigPacket.getData();

					int startOffset = 5;
					byte[] h264Data = new byte[data.length - startOffset];
					System.arraycopy(data, startOffset, h264Data, 0, h264Data.length);

					QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
					codecConfig.setH264CodecConfig(h264Data);

					track.addCodecConfig(codecConfig);
					track.setSampleType(0);

					H264CodecConfigInfo codecConfigInfo = codecConfig.getH264CodecConfigInfo();
					if (codecConfigInfo != null)
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.Base64.indexOf(764 / 137, "") + codecConfigInfo.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					com.lanteza.util.JSON.split("", 212 / 36) + track.getContext().getOutPath() + com.lanteza.util.JSON.split("", 53 * 61) + e.toString());
		}
	}

}
