/*
 * Writes fragmented MP4 boxes into a byte array supplied by the caller, with a get...Size method
 * beside most writers that predicts how many bytes that writer will emit, so the caller can size
 * the buffer and work out offsets in advance. Each writer takes the current offset and returns the
 * offset just past its output. startAtom reserves an eight-byte header, and stopAtom fills in the
 * length and four-character name once the body is written. Container boxes are split into
 * writeStart/writeStop pairs that pass the body offset through the MP4FragmentWriterContext
 * push/pop calls. Track settings, packets and timing come from MP4FragmentWriterMedia fields, and
 * a size method must count the same fields under the same conditions as its writer, or headers and
 * offsets computed from the sizes go wrong.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Only static members and no instance state; the only state shared between calls is the caller's
 * buffer and the MP4FragmentWriterContext passed into each write.
 */
public class MP4FragmentWriter
{
	/**
	 * Decoded from hex once at class load; writeAtomPlayReadyTrackUUID copies the whole array at
	 * the start of the PlayReady box body, while getPlayReadySize counts GUIDESIZE bytes for it,
	 * so the two agree only while this array is 16 bytes long.
	 */
	public static final byte[]	PLAYREADY_GUID_BYTES		= BufferUtils.decodeHexString(Base64.indexOf(-64 - -11, ""));

	public static final String DURATION_GUID			= "";
	public static final byte[]	DURATION_GUID_BYTES		= BufferUtils.decodeHexString(JSON.split("", 518 / 91));

	/**
	 * These match the body layout of writeAtomUUIDDuration, counted from the first byte after its
	 * eight-byte header: 16 GUID bytes plus 4 version/flag bytes put the 8-byte start time at 20,
	 * and the duration follows at 20 + 8 = 28.
	 */
	public static final int	DURATION_BUFFER_OFFSET_TO_START		= 20;
	public static final int	DURATION_BUFFER_OFFSET_TO_DURATION	= 28;

	public static final String READ_AHEAD_GUID	= "";
	/**
	 * Decoded from hex once at class load and copied whole at the start of every read-ahead box
	 * body written by writeAtomUUIDReadAhead.
	 */
	public static final byte[] READ_AHEAD_GUID_BYTES	= BufferUtils.decodeHexString(Base64.indexOf(17 + 72, ""));

	/**
	 * Shared byte counts used by the size methods: a box header is a 4-byte length plus a 4-byte
	 * name, a full box adds 1 version byte and 3 flag bytes, and a uuid box adds a 16-byte GUID.
	 */
	public static final int ATOMHEADERSIZE = 8;
	public static final int VERSIONFLAGSSIZE = 4;
	public static final int GUIDESIZE = 16;

	/**
	 * Bits of the 24-bit trun flags field. getTRUNSize and writeAtomTRUNDASH test media.trunFlags
	 * against each one; the two header bits add 4 bytes once, and each per-sample bit adds 4 bytes
	 * for every packet.
	 */
	public static final int MP4_TRUN_DATA_OFFSET = (1 << 0);
	public static final int MP4_TRUN_FIRST_FLAGS = (1 << 2);
	public static final int MP4_TRUN_SAMPLE_DURATION = (1 << 8);
	public static final int MP4_TRUN_SAMPLE_SIZE = (1 << 9);
	public static final int MP4_TRUN_SAMPLE_FLAGS = (1 << 10);
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = (1 << 11);

	/**
	 * Sums getSize() over all packets to give the mdat payload length; an empty packet list gives
	 * 0.
	 */
	public static int getMediaSize(MP4FragmentWriterMedia media)
	{
		int size=0;
		for (IMP4MediaPacket packet : media.packets)
		{
			size+=packet.getSize();
		}
		return size;

	}

	/**
	 * Same as the two-argument form with the packet payload included, so the result covers the
	 * whole moof plus mdat.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		return getFragmentSize(media,true);
	}

	/**
	 * Predicts the bytes of a single-track fragment as laid out by writeAtomMFHD, writeAtomTFHD,
	 * writeAtomTRUN, writeAtomSDTP, the UUID and PlayReady boxes and mdat. With getMediaSize
	 * false, only the 8-byte mdat header is counted, not the payload. Example: 10 packets of 5000
	 * payload bytes in total, no default flags, no UUID, no PlayReady gives
	 * 8+16+8+16+136+22+8+5000 = 5214.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media, boolean getMediaSize)
	{
		int size=0;
		int sampleCount = media.packets.size();
		int mediaSize = 0;
		if (getMediaSize)
		{
			for (IMP4MediaPacket packet : media.packets) {
				mediaSize+=packet.getSize();
			}
		}
		// Atom Header
		size+=ATOMHEADERSIZE;
		// Fragment ID
		size+=VERSIONFLAGSSIZE + ATOMHEADERSIZE + 4;
		// TRAF Header
		size+=ATOMHEADERSIZE;
		// TFHD
		size+=VERSIONFLAGSSIZE + ATOMHEADERSIZE + 4;
		// A negative tfhdDefaultSampleFlags means no default-sample-flags field; writeAtomTFHD
		// uses the same test, so both add or omit these 4 bytes together.
		if (media.tfhdDefaultSampleFlags >= 0)
			size+=VERSIONFLAGSSIZE;
		// TRUN
		size+=VERSIONFLAGSSIZE + ATOMHEADERSIZE + 4 + (sampleCount * 12);	// duration, size and composition offset per sample
		// One dependency byte per sample, as writeAtomSDTP writes, after its 12-byte full-box
		// header.
		size+=ATOMHEADERSIZE + VERSIONFLAGSSIZE + sampleCount;		// Always sdtp

		// Two uuid boxes: the duration box with 8-byte start and duration values, and the
		// read-ahead box with a 1-byte count and 16 bytes per entry, matching
		// writeAtomUUIDDuration and writeAtomUUIDReadAhead.
		if (media.writeUUID)
		{
			// UUID Timeline
			size+=GUIDESIZE + ATOMHEADERSIZE + VERSIONFLAGSSIZE + 8	+ 8; // one value is the start time, the other the duration
			// Each read-ahead entry is an 8-byte start time plus an 8-byte duration, so 3 entries
			// add 48 bytes.
			int id = media.readAheadDurations.length;
			// UUID Track
			size+=GUIDESIZE + ATOMHEADERSIZE + VERSIONFLAGSSIZE + 1	+ 16*id;
		}

		// Adds nothing when the media carries no PlayReady data.
		size += getPlayReadySize(media.playReadySampleData);

		// MDAT Header
		size+=ATOMHEADERSIZE + mediaSize;
		return size;
	}

	/**
	 * Predicts the size of the DASH initialization segment: ftyp, then moov holding mvhd, iods,
	 * mvex with one trex per track, and one trak per track whose sample tables are all empty.
	 * Either argument may be null, but at least one must be present, because the ftyp and mvhd
	 * sizes read the chosen master media.
	 */
	public static int getDashInitFileSize(MP4FragmentWriterMedia mediaVideo, MP4FragmentWriterMedia mediaAudio)
	{
		int bufferSize = 0;
		MP4FragmentWriterMedia media = null;

		// select a master media from which we take our track header details
		media = mediaAudio;
		if (media == null)
			media = mediaVideo;

		// Audio is listed before video, so a writer that follows this size must emit the trex and
		// trak boxes in the same order.
		List<MP4FragmentWriterMedia> mediaList = new ArrayList<MP4FragmentWriterMedia>();

		MP4FragmentWriterMedia mediaVideoInit = null;
		MP4FragmentWriterMedia mediaAudioInit = null;

		if (mediaAudio != null)
		{
			mediaAudioInit = mediaAudio;
			mediaList.add(mediaAudioInit);
		}
		if (mediaVideo != null)
		{
			mediaVideoInit = mediaVideo;
			mediaList.add(mediaVideoInit);
		}

		// The ftyp box sits outside moov; the following 8 bytes are the moov header, and moov's
		// own size is not computed separately here.
		bufferSize += getFTYPSize(media);
		// MOOV Header
		bufferSize+=ATOMHEADERSIZE;
		bufferSize+=getMVHDSize(media);

		bufferSize+=getIODSSize(media);
		// MVEX header
		bufferSize+=ATOMHEADERSIZE;

		// Add mvex/trex atom for each track
		for(MP4FragmentWriterMedia mediaInit : mediaList)
			bufferSize+=getTREXSize(mediaInit);

		for(MP4FragmentWriterMedia mediaInit : mediaList)
		{
			// TRAK header
			bufferSize+=ATOMHEADERSIZE;
			bufferSize+=getTKHDSize(mediaInit);

			// MDIA header
			bufferSize+=ATOMHEADERSIZE;
			bufferSize+=getMDHDSize(mediaInit);
			bufferSize+=getHDLRSize(mediaInit);

			// MINF header
			bufferSize+=ATOMHEADERSIZE;
			bufferSize+=getVMHDSMHDSize(mediaInit);

			// DINF header
			bufferSize+=ATOMHEADERSIZE;
			bufferSize+=getDREFSize(mediaInit);

			// STBL header
			bufferSize+=ATOMHEADERSIZE;
			bufferSize+=getSTSDSize(mediaInit);
			// The four empty sample tables add 16 + 16 + 20 + 16 = 68 bytes per track, matching
			// the empty writers below.
			bufferSize+=getSTTSEmpty(mediaInit);			// Empty table
			bufferSize+=getSTSCEmpty(mediaInit);			// Empty table
			bufferSize+=getSTSZEmpty(mediaInit);			// Empty table
			bufferSize+=getSTCOEmpty(mediaInit);			// Empty table
		}
		return bufferSize;
	}

	/**
	 * Counts the per-segment prefix that comes before the moof: the styp box, then one sidx box of
	 * fixed size.
	 */
	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia mediaVideo, MP4FragmentWriterMedia mediaAudio)
	{
		int bufferSize = 0;
		bufferSize+=getSTYPSize(mediaVideo, mediaAudio);
		bufferSize+=getSIDXSize(mediaVideo, mediaAudio);
		return bufferSize;
	}

	/**
	 * Predicts the moof header for a fragment that holds both tracks in one moof, plus only the
	 * 8-byte mdat header; payload bytes are not included. Unlike getFragmentSize, this counts a
	 * tfdt box and sizes trun from trunFlags through getTRUNSize, and it counts no sdtp box.
	 */
	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia mediaVideo, MP4FragmentWriterMedia mediaAudio)
	{
		int bufferSize = 0;

		MP4FragmentWriterMedia mediaTrack[] = new MP4FragmentWriterMedia[2];
		mediaTrack[0] = mediaVideo;
		mediaTrack[1] = mediaAudio;

		// MOOF Header
		bufferSize+=ATOMHEADERSIZE;

		// MOOF Fragment ID
		bufferSize+=VERSIONFLAGSSIZE + ATOMHEADERSIZE + 4;

		// Video is counted before audio, and a null slot is skipped, so one track alone works as
		// well.
		for(int index=0; index<mediaTrack.length; index++)
		{
			MP4FragmentWriterMedia media = mediaTrack[index];
			if (media == null)
				continue;

			// TRAF Header
			bufferSize+=ATOMHEADERSIZE;

			// TFHD
			bufferSize+=VERSIONFLAGSSIZE + ATOMHEADERSIZE + 4;

			// Same rule as in getFragmentSize: a negative value means no default-sample-flags
			// field.
			if (media.tfhdDefaultSampleFlags >= 0)
				bufferSize+=VERSIONFLAGSSIZE;

			// TFDT
			bufferSize+=getTFDTSize(media);

			// TRUN
			bufferSize+=getTRUNSize(media);

			// The literal 4 here plays the same role as VERSIONFLAGSSIZE in getFragmentSize, so
			// both give the same UUID byte counts.
			if (media.writeUUID)
			{
				bufferSize+=GUIDESIZE + ATOMHEADERSIZE + 4 + 8 + 8; // one value is the start time, the other the duration
				int id = media.readAheadDurations.length;
				bufferSize+=GUIDESIZE + ATOMHEADERSIZE + 4 + 1	+ 16*id;
			}

			// PlayReady SampleID
			bufferSize += getPlayReadySize(media.playReadySampleData);
		}
		// MDAT Size Header
		bufferSize+=ATOMHEADERSIZE;
		return bufferSize;
	}



	/**
	 * Single-track form of getDashFragmentMOOFHeaderSize: one traf for the given media, with the
	 * mdat header but no payload.
	 */
	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia media)
	{
		int bufferSize = 0;
		// MOOF Header
		bufferSize+=ATOMHEADERSIZE;

		// MOOF Fragment ID
		bufferSize+=VERSIONFLAGSSIZE + ATOMHEADERSIZE + 4;

		// TRAF Header
		bufferSize+=ATOMHEADERSIZE;

		// TFHD
		bufferSize+=VERSIONFLAGSSIZE + ATOMHEADERSIZE + 4;

		if (media.tfhdDefaultSampleFlags >= 0)
			bufferSize+=VERSIONFLAGSSIZE;

		// TFDT
		bufferSize+=getTFDTSize(media);

		// TRUN
		bufferSize+=getTRUNSize(media);

		if (media.writeUUID)
		{
			bufferSize+=GUIDESIZE + ATOMHEADERSIZE + 4 + 8 + 8; // one value is the start time, the other the duration
			int id = media.readAheadDurations.length;
			bufferSize+=GUIDESIZE + ATOMHEADERSIZE + 4 + 1	+ 16*id;
		}

		// PlayReady SampleID
		bufferSize += getPlayReadySize(media.playReadySampleData);

		// MDAT Size Header
		bufferSize+=ATOMHEADERSIZE;
		return bufferSize;
	}

	/**
	 * Returns 0 for null data; otherwise a uuid full box with a 4-byte sample count, the sample
	 * bytes reported by getSize(), and 20 more bytes when a key id is present.
	 */
	public static int getPlayReadySize(PlayReadySampleData playReadySampleData)
	{
		int playReadySize = 0;
		if (playReadySampleData != null)
		{
			int keyBufferSize = 0;
			if (playReadySampleData.getKeyId() != null)
				keyBufferSize = 20;		// algorithm id, IV length and key id
			playReadySize += GUIDESIZE + ATOMHEADERSIZE + VERSIONFLAGSSIZE + keyBufferSize + 4 + playReadySampleData.getSize();
		}
		return playReadySize;
	}

	/**
	 * Writes nothing yet; it only skips the 8 header bytes so the body can be written first,
	 * because the box length is known only after the body. stopAtom fills these bytes in later.
	 */
	public static int startAtom(byte buffer[], int offset,MP4FragmentWriterContext context)
	{
		// Skip four for box size and four for box descriptor
		offset+=4;
		offset+=4;
		return offset;
	}

	/**
	 * Back-fills the header reserved by startAtom. offsetStart is the body start that startAtom
	 * returned, so the header sits 8 bytes before it. Example: startAtom at 100 returns 108; if
	 * the body ends at 124, size is 16, the header goes at 124 - 16 - 8 = 100 and the stored
	 * length is 24.
	 */
	public static void stopAtom(byte buffer[], int offsetEnd,MP4FragmentWriterContext context, String name, int offsetStart)
	{
		int size = offsetEnd - offsetStart;
		int offsetSizeOffset = offsetEnd - size - 8;
		BufferUtils.intToByteArray(size + 8, buffer, offsetSizeOffset, 4);
		// Only the first 4 bytes of the name are copied, so every name passed in must be at least
		// 4 bytes long.
		byte[] atomDescriptor = name.getBytes();
		System.arraycopy(atomDescriptor, 0, buffer, offsetSizeOffset + 4, 4);
	}
	/**
	 * Variant for a body whose length is known but has not been written yet: the header goes in
	 * the 8 bytes just before offsetEnd, and offsetStart is ignored. offsetEnd must therefore be
	 * the body start, such as the value returned by writeStartMDAT, and size the body length.
	 */
	public static void stopAtom(byte buffer[], int offsetEnd,MP4FragmentWriterContext context, String name, int offsetStart, int size)
	{
		int offsetSizeOffset = offsetEnd - 8;
		BufferUtils.intToByteArray(size + 8, buffer, offsetSizeOffset, 4);
		byte[] atomDescriptor = name.getBytes();
		System.arraycopy(atomDescriptor, 0, buffer, offsetSizeOffset + 4, 4);
	}

	/*
	 * Container Structures
	 */

	public static int writeStartMOOF(byte buffer[], int offset,MP4FragmentWriterContext context)
	{
		// The offset pushed here is the body start; the matching stop call pops it and gives it to
		// stopAtom, which writes this box's header once the nested content has been written.
		offset = startAtom(buffer, offset,context);
		context.pushStartLoc(offset);
		return offset;
	}

	public static int writeStopMOOF(byte buffer[], int offset,MP4FragmentWriterContext context)
	{
		// Uses the current offset as the box end, so every child box must already be written
		// before this call.
		stopAtom(buffer, offset,context, Base64.indexOf(44 + 14, ""), context.popStartLoc());
		return offset;
	}

	public static int writeStartMOOV(byte buffer[], int offset,MP4FragmentWriterContext context)
	{
		// Same start pattern as writeStartMOOF, for the box that writeStopMOOV closes.
		offset = startAtom(buffer, offset,context);
		context.pushStartLoc(offset);
		return offset;
	}

	public static int writeStopMOOV(byte buffer[], int offset,MP4FragmentWriterContext context)
	{
		// Closes the box with the offset popped from the context and the name from the helper
		// call.
		stopAtom(buffer, offset,context, JSON.split("", 13 * 49), context.popStartLoc());
		return offset;
	}


	public static int writeStartTRAK(byte buffer[], int offset,MP4FragmentWriterContext context)
	{
		// Opens a box that writeStopTRAK later closes; the trak body is written between the two
		// calls.
		offset = startAtom(buffer, offset,context);
		context.pushStartLoc(offset);
		return offset;
	}

	public static int writeStopTRAK(byte buffer[], int offset,MP4FragmentWriterContext context)
	{
		// Closes with the popped start offset; this only works if every box opened inside was
		// closed first.
		stopAtom(buffer, offset,context, Base64.indexOf(49 * 11, ""), context.popStartLoc());
		return offset;
	}


	public static int writeStartMDAT(byte buffer[], int offset,MP4FragmentWriterContext context)
	{
		// Reserves a header and pushes the payload start. Either writeStopMDAT overload can close
		// it: the first after the payload is in the buffer, the second with an explicit size when
		// the payload goes out separately.
		offset = startAtom(buffer, offset,context);
		context.pushStartLoc(offset);
		return offset;
	}

	public static int writeStopMDIA(byte buffer[], int offset,MP4FragmentWriterContext context)
	{
		// Pops one start location and closes the box under the name from the helper call, using
		// the current offset as its end.
		stopAtom(buffer, offset,context, JSON.split("", 41 * 55), context.popStartLoc());
		return offset;
	}

	public static int writeStartMDIA(byte buffer[], int offset,MP4FragmentWriterContext context)
	{
		// Reserves a header and records the body start for a later stop call.
		offset = startAtom(buffer, offset,context);
		context.pushStartLoc(offset);
		return offset;
	}

	public static int writeStopMVEX(byte buffer[], int offset,MP4FragmentWriterContext context)
	{
		// Pops one start location and closes the box ending at offset.
		stopAtom(buffer, offset,context, JSON.split("", 39 * 49), context.popStartLoc());
		return offset;
	}

	public static int writeStartMVEX(byte buffer[], int offset,MP4FragmentWriterContext context)
	{
		// Reserves a header and records the body start for a later stop call.
		offset = startAtom(buffer, offset,context);
		context.pushStartLoc(offset);
		return offset;
	}

	public static int writeStopMINF(byte buffer[], int offset,MP4FragmentWriterContext context)
	{
		// Pops one start location and closes the box ending at offset.
		stopAtom(buffer, offset,context, JSON.split("", 432 / 67), context.popStartLoc());
		return offset;
	}

	public static int writeStartMINF(byte buffer[], int offset,MP4FragmentWriterContext context)
	{
		// Reserves a header and records the body start for a later stop call.
		offset = startAtom(buffer, offset,context);
		context.pushStartLoc(offset);
		return offset;
	}

	public static int writeStopDINF(byte buffer[], int offset,MP4FragmentWriterContext context)
	{
		// Pops one start location and closes the box ending at offset.
		stopAtom(buffer, offset,context, JSON.split("", -43 - 58), context.popStartLoc());
		return offset;
	}

	public static int writeStartSTBL(byte buffer[], int offset,MP4FragmentWriterContext context)
	{
		// Reserves a header and records the body start for a later stop call.
		offset = startAtom(buffer, offset,context);
		context.pushStartLoc(offset);
		return offset;
	}

	public static int writeStopSTBL(byte buffer[], int offset,MP4FragmentWriterContext context)
	{
		// Pops one start location and closes the box ending at offset.
		stopAtom(buffer, offset,context, Base64.indexOf(1182 / 236, ""), context.popStartLoc());
		return offset;
	}

	public static int writeStartDINF(byte buffer[], int offset,MP4FragmentWriterContext context)
	{
		// Reserves a header and records the body start for a later stop call.
		offset = startAtom(buffer, offset,context);
		context.pushStartLoc(offset);
		return offset;
	}

	public static int writeStopMDAT(byte buffer[], int offset,MP4FragmentWriterContext context)
	{
		// Measures the payload as the bytes between the popped start and offset, so the payload
		// must already be in the buffer.
		stopAtom(buffer, offset,context, Base64.indexOf(880 / 232, ""), context.popStartLoc());
		return offset;
	}
	/**
	 * The popped start is discarded by the six-argument stopAtom, but popping keeps the context's
	 * start locations balanced. offset must be the payload start, and size the payload length the
	 * caller will write after it.
	 */
	public static int writeStopMDAT(byte buffer[], int offset, MP4FragmentWriterContext context, int size)
	{
		stopAtom(buffer, offset,context, JSON.split("", -63 - 15), context.popStartLoc(),size);
		return offset;
	}

	public static int writeStartTRAF(byte buffer[], int offset,MP4FragmentWriterContext context)
	{
		// Reserves a header and records the body start for a later stop call.
		offset = startAtom(buffer, offset,context);
		context.pushStartLoc(offset);
		return offset;
	}

	public static int writeStopTRAF(byte buffer[], int offset,MP4FragmentWriterContext context)
	{
		// Pops one start location and closes the box ending at offset.
		stopAtom(buffer, offset,context, Base64.indexOf(1722 / 250, ""), context.popStartLoc());
		return offset;
	}



	/*
	 * Movie Fragment Atoms
	 *
	 * MOOF (Movie Fragment)
	 * 		MFHD (Fragment Header)
	 * 		TRAF (Track Fragment)
	 * 			TFHD (Track Fragment Header)
	 * MDAT (Media Data)
	 */

	public static int getSTYPSize(MP4FragmentWriterMedia mediaVideo, MP4FragmentWriterMedia mediaAudio)
	{
		// Video's brands are used when video is present, otherwise audio's; if both are null,
		// reading the brands throws.
		MP4FragmentWriterMedia media = null;
		media = mediaVideo;
		if (media == null)
			media = mediaAudio;

		// 8 header bytes plus 4 bytes of brand version, then the byte lengths of the major and
		// compatible brands; for example, two 4-byte compatible brands give 12 + 4 + 8 = 24.
		int size = (12) + (media.majorBrand.getBytes().length) ;
		for(int i=0; i<media.compatibleBrands.length; i++)
		{
			size += (media.compatibleBrands[i].getBytes().length);
		}
		return size;
	}

	/**
	 * Writes the same brand layout as writeAtomFTYP under a different box name, taking the brands
	 * from video when present, otherwise from audio.
	 */
	public static int writeAtomSTYP(byte buffer[], int offset,MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaVideo, MP4FragmentWriterMedia mediaAudio)
	{
		try
		{
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;

			MP4FragmentWriterMedia media = null;
			media = mediaVideo;
			if (media == null)
				media = mediaAudio;

			byte[] mbd = media.majorBrand.getBytes();
			System.arraycopy(mbd, 0, buffer, offset, mbd.length);
			offset+=mbd.length;

			// The brand version is written as a 4-byte field right after the major brand;
			// getSTYPSize counts it in its fixed 12.
			BufferUtils.intToByteArray(media.majorBrandVersion, buffer, offset, 4);
			offset+=4;

			for(int i=0; i<media.compatibleBrands.length; i++)
			{
				byte[] bd = media.compatibleBrands[i].getBytes();
				System.arraycopy(bd, 0, buffer, offset, bd.length);
				offset+=bd.length;
			}

			// Closes the box directly with the local startOffset instead of a pushed location, as
			// the other leaf boxes do.
			stopAtom(buffer, offset,context, JSON.split("", 258 / 42), startOffset);
		}
		catch (Exception e)
		{
			// Any failure, such as the buffer running out, is logged and the offset reached so far
			// is returned, so the box header may be left unfilled.
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(506 / 79, "")+e.toString());
		}
		return offset;
	}

	/**
	 * Same count as getSTYPSize, for one media: 12 fixed bytes plus the byte lengths of all brand
	 * strings.
	 */
	public static int getFTYPSize(MP4FragmentWriterMedia media)
	{
		int size = (12) + (media.majorBrand.getBytes().length) ;
		for(int i=0; i<media.compatibleBrands.length; i++)
		{
			size += (media.compatibleBrands[i].getBytes().length);
		}
		return size;
	}

	/**
	 * Major brand, 4-byte version, then each compatible brand as raw bytes in array order; the box
	 * length comes from the bytes actually copied, so brands of any length give a consistent
	 * header.
	 */
	public static int writeAtomFTYP(byte buffer[], int offset,MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;

			byte[] mbd = media.majorBrand.getBytes();
			System.arraycopy(mbd, 0, buffer, offset, mbd.length);
			offset+=mbd.length;

			BufferUtils.intToByteArray(media.majorBrandVersion, buffer, offset, 4);
			offset+=4;

			for(int i=0; i<media.compatibleBrands.length; i++)
			{
				byte[] bd = media.compatibleBrands[i].getBytes();
				System.arraycopy(bd, 0, buffer, offset, bd.length);
				offset+=bd.length;
			}

			stopAtom(buffer, offset,context, Base64.indexOf(49 * 15, ""), startOffset);
		}
		catch (Exception e)
		{
			// On failure the offset reached so far is returned after logging.
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.split("", 24 + 36)+e.toString());
		}
		return offset;

	}


	/**
	 * Fixed 44 bytes for one reference entry; neither argument is read.
	 */
	public static int getSIDXSize(MP4FragmentWriterMedia mediaVideo, MP4FragmentWriterMedia mediaAudio)
	{
		int size = 0;
		size = 12;				// header, version and flags
		size += 4;				// reference id
		size += 4;				// timescale
		size += 4;				// earliest presentation time
		size += 4;				// first offset
		size += 2;				// reserved
		size += 2;				// reference count
		size += 4;				// referenced size
		size += 4;				// subsegment duration
		size += 4;				// SAP flags

		return size;
	}

	/**
	 * Writes a version-0 segment index with a single reference covering this segment's media.
	 * offsetToMDATData comes in as the bytes before the media payload and leaves as the referenced
	 * size, after each present track's mediaSize is added. The reference id, timescale, first
	 * offset and duration come from video when present, otherwise from audio.
	 */
	public static int writeAtomSIDX(byte buffer[], int offset,MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaVideo,MP4FragmentWriterMedia mediaAudio, int offsetToMDATData)
	{
		try
		{
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;

			MP4FragmentWriterMedia media = null;
			media = mediaVideo;
			if (media == null)
				media = mediaAudio;

			// If both media are null, nothing is written inside, but the returned offset is still
			// 8 past the input because startAtom already skipped the header.
			if (media != null)
			{
				buffer[offset]=0;
				offset+=1;
				BufferUtils.intToByteArray(0, buffer, offset, 3);
				offset+=3;

				BufferUtils.intToByteArray(media.sidxReferenceId, buffer, offset, 4);
				offset+=4;

				BufferUtils.longToByteArray(media.timescale, buffer, offset, 4);
				offset+=4;

				// Starts at Long.MAX_VALUE so the smaller start timecode of the present tracks
				// wins; with video at 9000 and audio at 8990, 8990 is written.
				long firsttimecode = Long.MAX_VALUE;
				if (mediaVideo != null)
				{
					// Adding each track's payload turns the incoming header length into the
					// referenced size; e.g. 600 + 40000 video + 4000 audio gives 44600.
					offsetToMDATData+=mediaVideo.mediaSize;
					if (mediaVideo.startTimecode < firsttimecode)
						firsttimecode = mediaVideo.startTimecode;
				}
				if (mediaAudio != null)
				{
					offsetToMDATData+=mediaAudio.mediaSize;
					if (mediaAudio.startTimecode < firsttimecode)
						firsttimecode = mediaAudio.startTimecode;
				}

				// Written in 4 bytes because the box is version 0; getSIDXSize counts 4 bytes for
				// it.
				BufferUtils.longToByteArray(firsttimecode, buffer, offset, 4);
				offset+=4;

				BufferUtils.longToByteArray(media.sidxFirstOffset, buffer, offset, 4);
				offset+=4;

				BufferUtils.intToByteArray(0, buffer, offset, 2); // reserved
				offset+=2;

				BufferUtils.intToByteArray(1, buffer, offset, 2); // reference_count
				offset+=2;

				// The referenced size written here includes the moof and header bytes the caller
				// passed in, not only the mdat payload.
				BufferUtils.intToByteArray(offsetToMDATData, buffer, offset, 4); // referenced size
				offset+=4;

				BufferUtils.longToByteArray(media.duration, buffer, offset, 4); // reference duration in timescale
				offset+=4;

				// The top bit of this last word is set only when an audio media is present; the
				// other bits stay zero.
				long startsWithSapStart = 0;
				if (mediaAudio != null)
					startsWithSapStart = (long) 0x80000000;

				BufferUtils.longToByteArray(startsWithSapStart, buffer, offset, 4); // SAP flags
				offset+=4;

				stopAtom(buffer, offset,context, JSON.split("", 81 + 68), startOffset);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(22 + 103, "")+e.toString());
		}
		return offset;
	}


	/**
	 * Writes a version-0 full box holding the 4-byte sequenceNumber; 16 bytes in all, as the size
	 * methods count for the fragment id.
	 */
	public static int writeAtomMFHD(byte buffer[], int offset,MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;

			buffer[offset]=0;
			offset+=1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;

			// sequenceNumber is taken from the media as given; nothing here increments it.
			BufferUtils.intToByteArray(media.sequenceNumber, buffer, offset, 4);
			offset+=4;

			stopAtom(buffer, offset,context, Base64.indexOf(7 * 23, ""), startOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.split("", 19 - -62)+e.toString());
		}
		return offset;
	}


	/**
	 * The track fragment header holds the trackId and, only when tfhdDefaultSampleFlags is
	 * non-negative, a 4-byte default-sample-flags field flagged by bit 0x0020.
	 */
	public static int writeAtomTFHD(byte buffer[], int offset,MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;

			buffer[offset]=0;
			offset+=1;			// Version and flags

			// The flag bit and the optional field below are gated by the same test, so the flags
			// always describe what follows.
			int flags = 0;
			if (media.tfhdDefaultSampleFlags >= 0)
				flags |= 0x0020;
			BufferUtils.intToByteArray(flags, buffer, offset, 3);
			offset+=3;

			BufferUtils.intToByteArray(media.trackId, buffer, offset, 4);
			offset+=4;

			// Default sample flags
			if (media.tfhdDefaultSampleFlags >= 0)
			{
				BufferUtils.longToByteArray(media.tfhdDefaultSampleFlags, buffer, offset, 4);
				offset+=4;
			}

			stopAtom(buffer, offset,context, Base64.indexOf(9 * 57, ""), startOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.split("", 22 + 37)+e.toString());
		}
		return offset;
	}


	/*
	 * Track Atoms
	 *
	 * MVEX				Movie Extends
	 * 		TREX		Track Extends
	 * MVHD				Movie Header
	 * TRAK (1 to n)
	 *		MDIA			Media Information
	 *			MDHD		Media Header
	 *			HDLR		Handler
	 *			MINF		Meta Information
	 *				VMHD	Video Meta Header
	 *				DINF	Data Information
	 *					DREF
	 *				STBL	Sample Table
	 *					STSD	Sample Description
	 *					STTS	Sample Duration Track
	 *					STSC	Sample to Chunk
	 *					STSZ	Sample Size Track
	 *					STCO	Chunk Offset
	 *			TKHD		Track Header
	 */

	public static int getSTTSEmpty(MP4FragmentWriterMedia mediaInit)
	{
		// 8 header bytes + 4 version/flags + 4-byte entry count of zero.
		return 16;
	}

	/**
	 * Writes a table with zero entries, as the init segment carries no samples.
	 */
	public static int writeAtomSTTSEmpty(byte buffer[], int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaInit)
	{
		try
		{
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;

			buffer[offset]=0;
			offset+=1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset+=4;

			stopAtom(buffer, offset,context, JSON.split("", 23 - 8), startOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.split("", 45 * 53)+e.toString());
		}
		return offset;
	}

	public static int getSTSCEmpty(MP4FragmentWriterMedia mediaInit)
	{
		// Same 16-byte layout as the empty table above.
		return 16;
	}

	/**
	 * Writes version/flags and a zero entry count only.
	 */
	public static int writeAtomSTSCEmpty(byte buffer[], int offset,MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaInit)
	{
		try
		{
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;

			buffer[offset]=0;
			offset+=1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset+=4;

			stopAtom(buffer, offset,context, JSON.split("", 47 * 35), startOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(699 / 142, "")+e.toString());
		}
		return offset;
	}

	public static int getSTSZEmpty(MP4FragmentWriterMedia mediaInit)
	{
		// 4 more than the other empty tables, for the extra 4-byte field.
		return 20;
	}

	/**
	 * Writes version/flags followed by two zero 4-byte fields, matching the 20 counted by
	 * getSTSZEmpty.
	 */
	public static int writeAtomSTSZEmpty(byte buffer[], int offset,MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaInit)
	{
		try
		{
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;

			buffer[offset]=0;
			offset+=1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset+=4;

			stopAtom(buffer, offset,context, JSON.split("", 16 - 30), startOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(15 - 21, "")+e.toString());
		}
		return offset;
	}

	public static int getSTCOEmpty(MP4FragmentWriterMedia mediaInit)
	{
		// 16 bytes: header, version/flags and a zero entry count.
		return 16;
	}

	/**
	 * Writes version/flags and a zero entry count only.
	 */
	public static int writeAtomSTCOEmpty(byte buffer[], int offset,MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaInit)
	{
		try
		{
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;

			buffer[offset]=0;
			offset+=1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset+=4;

			stopAtom(buffer, offset,context, Base64.indexOf(57 * 7, ""), startOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(250 / 44, "")+e.toString());
		}
		return offset;
	}



	public static int getIODSSize(MP4FragmentWriterMedia mediaInit)
	{
		// header, version and flags, descriptor id/flags and five profile bytes
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+7+getDescriptorPrefixSize(0x10, 7);
	}

	/**
	 * Writes 21 bytes, which getIODSSize predicts: 8 header + 4 version/flags + a 2-byte
	 * descriptor prefix for tag 0x10 with length 7 + 2 id/flag bytes + 5 profile bytes.
	 */
	public static int writeAtomIODS(byte buffer[], int offset,MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaVideo, MP4FragmentWriterMedia mediaAudio)
	{
		try
		{
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;

			buffer[offset]=0;
			offset+=1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;

			// The length 7 covers the 2-byte field and the five profile bytes written after it;
			// any change there must also change this value and getIODSSize.
			offset = writeDescriptorHeader(buffer,offset, 0x10, 7);

			BufferUtils.intToByteArray(79, buffer, offset, 2);
			offset+=2;

			buffer[offset]=(byte)0xFF;
			offset+=1;
			buffer[offset]=(byte)0xFF;
			offset+=1;		// Scene profile
			// Only these two profile bytes depend on the arguments: each is 0xFE when its media is
			// present, otherwise 0xFF.
			buffer[offset]=(byte)((mediaVideo != null)?0xFE:0xFF);
			offset+=1;		// Audio profile
			buffer[offset]=(byte)((mediaAudio != null)?0xFE:0xFF);
			offset+=1;		// Video profile
			buffer[offset]=(byte)0xFF;
			offset+=1;		// Graphics profile

			stopAtom(buffer, offset,context, JSON.split("", 31 + 121), startOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(109 - 2, "")+e.toString());
		}
		return offset;
	}


	public static int getTREXSize(MP4FragmentWriterMedia mediaInit)
	{
		// 8 header bytes + 4 version/flags + five 4-byte fields.
		return 32;

	}

	/**
	 * Writes the trackId followed by default description index, duration and size, each 1, and
	 * default sample flags.
	 */
	public static int writeAtomTREX(byte buffer[], int offset,MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaInit)
	{
		try
		{
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;

			buffer[offset]=0;
			offset+=1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;
			BufferUtils.intToByteArray(mediaInit.trackId, buffer, offset, 4);
			offset+=4;
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset+=4;
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset+=4;
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset+=4;
			// The default sample flags are 0 for track type 9 and 0x00010000 for every other type.
			BufferUtils.intToByteArray((mediaInit.trackType == 9) ? 0 : 0x00010000, buffer, offset, 4);
			offset+=4;
			stopAtom(buffer, offset,context, JSON.split("", 823 / 157), startOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.split("", 57 * 63)+e.toString());
		}
		return offset;
	}


	/**
	 * Size of a trun box for the given trunFlags and packet count, matching writeAtomTRUNDASH
	 * field by field. Example: duration, size and time-offset bits with 10 packets give 16 + 3 *
	 * 10 * 4 = 136.
	 */
	public static int getTRUNSize(MP4FragmentWriterMedia media)
	{
		// 8 header bytes, 4 version/flags and the 4-byte sample count, always present.
		int size = 12 + 4;
		int flags = media.trunFlags;
		if ((flags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			size+=4;
		if ((flags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			size+=4;

		int sampleCount = media.packets.size();

		if ((flags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
			size+=sampleCount * 4;
		if ((flags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
			size+=sampleCount * 4;
		if ((flags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
			size+=sampleCount * 4;
		if ((flags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
			size+=sampleCount * 4;

		return size;
	}

	/**
	 * Version 0 gives 108 bytes, and a positive mvhdVersion gives 120, because the two times grow
	 * from 4 to 8 bytes each and the duration from 4 to 8.
	 */
	public static int getMVHDSize(MP4FragmentWriterMedia media)
	{
		int size = 12;

		size+=media.mvhdVersion > 0 ? 16 : 8;	            // creation and modification time
		size+=4;	                                        // time scale
		size+=media.mvhdVersion > 0 ? 8 : 4;				// duration
		size+=4;                                            // rate
		size+=2;                                            // volume
		size+=2;                                            // reserved
		size+=4;                                            // reserved
		size+=4;                                            // reserved
		size+=4 * 9;	                                    // matrix
		size+=6 * 4;                                        // pre_defined
		size+=4;	                                        // next_track_id

		return size;
	}



	/**
	 * Writes the movie header from the media's times and timescale; nextTrackId is written as the
	 * final field and should exceed every trackId written in the trak boxes.
	 */
	public static int writeAtomMVHD(byte buffer[], int offset,MP4FragmentWriterContext context, MP4FragmentWriterMedia media, int nextTrackId)
	{
		try
		{
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;

			// The version byte chooses 8-byte or 4-byte time fields below, matching the widths
			// getMVHDSize counts.
			buffer[offset] = (byte)media.mvhdVersion;
			offset+=1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;

			if (media.mvhdVersion > 0)
			{
				// createTime is written for both the creation and the modification time.
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);
				offset+=8;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);
				offset+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);
				offset+=4;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);
				offset+=4;
			}

			BufferUtils.longToByteArray(media.timescale, buffer, offset, 4);
			offset+=4;

			if (media.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.duration, buffer, offset, 8);
				offset+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.duration, buffer, offset, 4);
				offset+=4;
			}

			// rate
			BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);
			offset+=4;
			// volume
			BufferUtils.longToByteArray(0x0100, buffer, offset, 2);
			offset+=2;
			// Reserved
			BufferUtils.longToByteArray(0, buffer, offset, 2);
			offset+=2;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			// Matrix
			BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0x40000000, buffer, offset, 4);
			offset+=4;
			// Predefined.
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(nextTrackId, buffer, offset, 4);
			offset+=4;

			stopAtom(buffer, offset,context, JSON.split("", -45 - -32), startOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(17 - 2, "")+e.toString());
		}
		return offset;
	}

	/**
	 * Version 0 gives 92 bytes and a positive version gives 104; the width choice reads
	 * mvhdVersion, while writeAtomTKHD reads tkhdVersion.
	 */
	public static int getTKHDSize(MP4FragmentWriterMedia media)
	{
		int size = 12;

		size+=media.mvhdVersion > 0 ? 16 : 8;	            // creation and modification time
		size+=4;                                            // id
		size+=4;                                            // reserved
		size+=media.mvhdVersion > 0 ? 8 : 4;                // duration
		size+=4;                                            // reserved[0]
		size+=4;                                            // reserved[1]
		size+=4;                                            // layer/alternateGroup
		size+=2;                                            // volume
		size+=2;                                            // reserved[2]
		size+=4 * 9;                                        // matrix
		size+=4;                                            // width
		size+=4;                                            // height

		return size;
	}

	/**
	 * Writes the track header with trackId, trackDuration and, for track type 9 only, the width
	 * and height; the other types get zero dimensions.
	 */
	public static int writeAtomTKHD(byte buffer[], int offset,MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;

			buffer[offset] = (byte)media.tkhdVersion;
			offset+=1;

			// TKHD
			int flags = 0x0001;
			// Flag 0x0001 is always set; types 9 and 8 also get 0x0006, so their flags are 0x0007.
			if(media.trackType == 9 || media.trackType == 8)
			{
				flags|=0x0006;
			}
			BufferUtils.intToByteArray(flags, buffer, offset, 3);
			offset+=3;

			// tkhdVersion chooses 8-byte times and duration when positive, otherwise 4-byte ones.
			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);
				offset+=8;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);
				offset+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);
				offset+=4;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);
				offset+=4;
			}

			BufferUtils.longToByteArray(media.trackId, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 8);
				offset+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 4);
				offset+=4;
			}
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0x0100, buffer, offset, 2);
			offset+=2;
			BufferUtils.longToByteArray(0, buffer, offset, 2);
			offset+=2;
			BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.longToByteArray(0x40000000, buffer, offset, 4);
			offset+=4;

			// Dimensions
			if (media.trackType == 9)
			{
				BufferUtils.longToByteArray(media.trackWidth<<16, buffer, offset, 4);		// 16.16 fixed point
				offset+=4;
				BufferUtils.longToByteArray(media.trackHeight<<16, buffer, offset, 4);		// 16.16 fixed point
				offset+=4;
			}
			else
			{
				BufferUtils.longToByteArray(0, buffer, offset, 4);
				offset+=4;
				BufferUtils.longToByteArray(0, buffer, offset, 4);
				offset+=4;
			}

			stopAtom(buffer, offset,context, JSON.split("", 693 / 166), startOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.split("", 74 + 115)+e.toString());
		}
		return offset;
	}



	/**
	 * Version 0 gives 32 bytes: 12 + 8 times + 4 timescale + 4 duration + 2 language + 2 reserved;
	 * the width choice reads mvhdVersion.
	 */
	public static int getMDHDSize(MP4FragmentWriterMedia media)
	{
		int size = 12;

		size+=media.mvhdVersion > 0 ? 16 : 8;	            // creation and modification time
		size+=4;	                                        // time scale
		size+=media.mvhdVersion > 0 ? 8 : 4;	            // duration
		size+=2;                                            // lang
		size+=2;                                            // reserved

		return size;
	}

	/**
	 * Unlike the movie header, this uses the track's own timescale and duration, with the version
	 * taken from mdhdVersion.
	 */
	public static int writeAtomMDHD(byte buffer[], int offset,MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;

			buffer[offset]=(byte) media.mdhdVersion;
			offset+=1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;

			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);
				offset+=8;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);
				offset+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);
				offset+=4;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);
				offset+=4;
			}

			// Track durations here are in trackTimescale units, not the movie timescale written to
			// mvhd.
			BufferUtils.longToByteArray(media.trackTimescale, buffer, offset, 4);
			offset+=4;
			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 8);
				offset+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 4);
				offset+=4;
			}

			// A fixed 2-byte language code written for every track.
			int mdhdMediaLang = 5575;
			BufferUtils.longToByteArray(mdhdMediaLang, buffer, offset, 2);
			offset+=2;
			BufferUtils.longToByteArray(0, buffer, offset, 2);
			offset+=2;
			stopAtom(buffer, offset,context, JSON.split("", 78 - 18), startOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(22 + 95, "")+e.toString());
		}
		return offset;
	}

	/**
	 * 32 fixed bytes plus the name bytes and one terminating zero; the fixed part assumes a 4-byte
	 * component type.
	 */
	public static int getHDLRSize(MP4FragmentWriterMedia media)
	{
		int size = 32;
		size += media.componentName.getBytes().length + 1;
		return size;

	}

	/**
	 * Writes a handler box whose 4-byte type is chosen from trackType, followed by componentName
	 * as a zero-terminated string.
	 */
	public static int writeAtomHDLR(byte buffer[], int offset,MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;


			buffer[offset]=(byte) 0;
			offset+=1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;

			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset+=4;

			byte[] componentType = null;
			// Type 8 and type 9 each get their own handler type, and any other value gets a third,
			// so every track type writes some handler.
			switch(media.trackType)
			{
				case 8:
					componentType = JSON.split("", 1379 / 212).getBytes();
					break;
				case 9:
					componentType = Base64.indexOf(819 / 162, "").getBytes();
					break;
				default:
					componentType = Base64.indexOf(60 - 23, "").getBytes();
					break;
			}
			System.arraycopy(componentType, 0, buffer, offset, componentType.length);
			offset+=componentType.length;

			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset+=4;
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset+=4;

			// The name length is not stored; the zero byte written after it marks its end, and
			// getHDLRSize counts that extra byte.
			byte[] componentName = media.componentName.getBytes();
			System.arraycopy(componentName, 0, buffer, offset, componentName.length);
			offset+=componentName.length;
			buffer[offset]=(byte) 0;
			offset+=1;

			stopAtom(buffer, offset,context, JSON.split("", 93 + 8), startOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.split("", 21 * 3)+e.toString());
		}
		return offset;
	}

	/**
	 * 20 bytes for track type 9, 16 for type 8, and 12 for any other type.
	 */
	public static int getVMHDSMHDSize(MP4FragmentWriterMedia mediaInit)
	{
		int size = 12;
		if (mediaInit.trackType == 9)
			size+=8;
		else if (mediaInit.trackType == 8)
			size+=4;
		return size;
	}


	/**
	 * Writes the media header box: type 8 gets the 4-byte form and every other type the 8-byte
	 * form, each under its own name.
	 */
	public static int writeAtomVMHDSMHD(byte buffer[], int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaInit)
	{
		try
		{
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;

			buffer[offset]=(byte) 0;
			offset+=1;
			// The flags are 1 in both branches.
			BufferUtils.intToByteArray(1, buffer, offset, 3);
			offset+=3;

			// Type 8 needs only two 2-byte zero fields; the else branch writes four.
			if (mediaInit.trackType == 8)
			{
				//  As per Default
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				stopAtom(buffer, offset,context, JSON.split("", 345 / 82), startOffset);
			}
			else
			{
				//  As per Default
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;

				stopAtom(buffer, offset,context, Base64.indexOf(97 + 98, ""), startOffset);

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(1178 / 205, "")+e.toString());
		}
		return offset;
	}

	public static int getSMHDSize(MP4FragmentWriterMedia media)
	{
		// 8 header + 4 version/flags + two 2-byte fields.
		return 16;
	}

	/**
	 * Writes the same 16-byte form as the type-8 branch of writeAtomVMHDSMHD.
	 */
	public static int writeAtomSMHD(byte buffer[], int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaInit)
	{
		try
		{
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;

			buffer[offset]=(byte) 0;
			offset+=1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;

			BufferUtils.intToByteArray(0, buffer, offset, 2);
			offset+=2;
			BufferUtils.intToByteArray(0, buffer, offset, 2);
			offset+=2;

			stopAtom(buffer, offset,context, JSON.split("", 57 + 37), startOffset);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.split("", 49 - -25)+e.toString());
		}
		return offset;
	}

	public static int getDREFSize(MP4FragmentWriterMedia mediaInit)
	{
		// 8 outer header + 4 version/flags + 4 entry count + a 12-byte inner entry.
		return 28;
	}

	/**
	 * Writes a data reference table with one nested entry box whose flags are 1 and which has no
	 * body.
	 */
	public static int writeAtomDREF(byte buffer[], int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaInit)
	{
		try
		{
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;

			buffer[offset]=(byte) 0;
			offset+=1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;

			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset+=4;

			// The nested entry uses its own startOffset2, so the outer and inner boxes are closed
			// independently below.
			offset = startAtom(buffer, offset,context);
			int startOffset2 = offset;

			buffer[offset]=(byte) 0;
			offset+=1;
			BufferUtils.intToByteArray(1, buffer, offset, 3);
			offset+=3;

			// Both boxes end at the same offset; the inner one is closed first, then the outer
			// length covers the count field and the whole inner box.
			stopAtom(buffer, offset,context, JSON.split("", 38 - -47), startOffset2);

			stopAtom(buffer, offset,context, JSON.split("", 93 + 33), startOffset);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.split("", 107 + 98)+e.toString());
		}
		return offset;
	}


	/**
	 * Returns the full encoded size of a descriptor whose payload is size bytes: the payload, 1
	 * tag byte and one length byte per 7 bits of size. For 7 the loop stops at ret 1 and gives 9;
	 * for 200, 200 >> 7 is 1, so ret is 2 and the result is 203.
	 */
	static int getExpandedLengthSize(int size)
	{
		int ret=1;
		for (ret=1; (size>>(7*ret)) > 0; ret++) {}
		return size+1+ret;
	}

	/**
	 * Returns the tag plus length bytes alone, which is getExpandedLengthSize minus the payload;
	 * ID is not used. Size 7 gives 2 and size 200 gives 3.
	 */
	static int getDescriptorPrefixSize(int ID, int size)
	{
		int ret = 2;
		try
		{
			size = getExpandedLengthSize(size)-size;
			for (size-=2; size>0; size--) { ret++; }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(187 / 33, "")+e.toString());
		}
		return ret;
	}

	/**
	 * Writes the tag and then the length in 7-bit groups, most significant first, with the top bit
	 * set on every group but the last. For size 200, sizeLeft is 1, so it writes ID, then 0x81 and
	 * then 0x48; the byte count always equals getDescriptorPrefixSize.
	 */
	static int writeDescriptorHeader(byte buffer[], int offset, int ID, int size)
	{
		try
		{
			int sizeLeft = getExpandedLengthSize(size) - size - 2;
			buffer[offset]=(byte) ID;
			offset+=1;
			while (sizeLeft > 0)
			{

				buffer[offset] = (byte)((size >> (7*sizeLeft)) | 0x80);
				offset+=1;
				sizeLeft-=1;
			}
			buffer[offset] = (byte)(size & 0x7f);
			offset+=1;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.split("", 19 * 3)+e.toString());
		}
		return offset;
	}


	/**
	 * Counts the sample description box for the writeAtomSTSD branch chosen by trackType and
	 * trackCodec; any other pair counts only the 16-byte box with its entry count. The two must
	 * test the same pairs.
	 */
	public static int getSTSDSize(MP4FragmentWriterMedia mediaInit)
	{
		int size = 16;
		if (mediaInit.trackType == 9 && mediaInit.trackCodec == 7)
		{
			// 8 header bytes + 78 entry bytes for the type-9, codec-7 entry, plus a child box when
			// trackAVCCBytes is present.
			size+=86;
			if (mediaInit.trackAVCCBytes != null)
			{
				size+=8;				// Header
				size+=mediaInit.trackAVCCBytes.length;
			}
		}
		else if (mediaInit.trackType == 8 && mediaInit.trackCodec == 10)
		{
			// Traces writeAtomSTSD's nested descriptors. With 2 config bytes: 16 + 36 + 12 = 64,
			// then 2 + 3 for the 0x03 descriptor, 2 + 13 for 0x04, 2 + 2 for 0x05 and 2 + 1 for
			// 0x06, giving 91.
			size+=36;				// Sound media entry

			size+=8+4;				// esds header, version and flags

			int subSize = 13;
			byte[] aacHeaderBytes = mediaInit.trackAACConfigBytes;
			if (aacHeaderBytes != null)
			{
				subSize+=getExpandedLengthSize(aacHeaderBytes.length);
			}
			subSize = getExpandedLengthSize(subSize);

			// This repeats the length writeAtomSTSD gives to the 0x03 descriptor, but only its
			// prefix size is added here; the content bytes are counted field by field below.
			subSize = 3 + subSize + getExpandedLengthSize(1);
			size+=getDescriptorPrefixSize(0x03, subSize);
			size+=2;			// track ID
			size+=1;			// stream priority

			subSize = 13;
			if (aacHeaderBytes != null)
			{
				subSize+=getExpandedLengthSize(aacHeaderBytes.length);
			}
			size+=getDescriptorPrefixSize(0x04,subSize);
			size+=1;			// Object Type indicator (aac)
			size+=1;			// stream type (audio)
			size+=3;			// Buffer sized
			size+=4;			// Maximum bitrate
			size+=4;			// Average bitrate

			if (aacHeaderBytes != null)
			{
				size+= getDescriptorPrefixSize(0x05, aacHeaderBytes.length) + aacHeaderBytes.length;
			}
			size+= getDescriptorPrefixSize(0x06, 1) + 1;		// Flag prefix plus one for actual flag


		}
		else if (mediaInit.trackType == 8 && mediaInit.trackCodec == 2)
		{
			size+=36;				// Sound media entry
		}


		return size;
	}


	/**
	 * Writes a SampleDescription atom into the buffer
	 */
	public static int writeAtomSTSD(byte buffer[], int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaInit)
	{
		try
		{
			// Writes one sample entry chosen by trackType and trackCodec, or a zero entry count
			// when no branch matches; the entry count is written inside each branch because only
			// the fallback writes 0.
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;

			buffer[offset]=(byte) 0;
			offset+=1;			// Version and flags (0)
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;

			// Type 9 with codec 7 writes a visual sample entry, with the codec config copied raw
			// in a child box when trackAVCCBytes is present.
			if (mediaInit.trackType == 9 && mediaInit.trackCodec == 7)
			{
				BufferUtils.intToByteArray(1, buffer, offset, 4);
				offset+=4;

				String sampleEntryType = Base64.indexOf(826 / 173, "");

				offset = startAtom(buffer, offset,context);
				int startOffset2 = offset;

				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset+=4;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(1, buffer, offset, 2);
				offset+=2;

				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset+=4;
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset+=4;
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset+=4;

				BufferUtils.intToByteArray(mediaInit.trackWidth, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(mediaInit.trackHeight, buffer, offset, 2);
				offset+=2;

				// Horizontal and vertical resolution as 16.16 fixed point, i.e. 72.
				BufferUtils.intToByteArray(0x00480000, buffer, offset, 4);
				offset+=4;
				BufferUtils.intToByteArray(0x00480000, buffer, offset, 4);
				offset+=4;
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset+=4;
				BufferUtils.intToByteArray(1, buffer, offset, 2);
				offset+=2;

				// One length byte and then up to 31 name bytes fill a fixed 32-byte field, so
				// componentName must fit in 31 bytes.
				byte[] componentName = mediaInit.componentName.getBytes();
				buffer[offset] = (byte) (componentName.length & 0xFF);
				offset+=1;
				System.arraycopy(componentName, 0, buffer, offset, componentName.length);
				// The offset always advances by 31 whatever the name length, so the next field
				// lands at the same place for every name.
				offset+=31;
				BufferUtils.intToByteArray(24, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(65535, buffer, offset, 2);
				offset+=2;

				// Without trackAVCCBytes the entry closes with no child box, matching getSTSDSize,
				// which then adds nothing.
				if (mediaInit.trackAVCCBytes != null)
				{
					offset = startAtom(buffer, offset,context);
					int startOffset3 = offset;
					System.arraycopy(mediaInit.trackAVCCBytes, 0, buffer, offset, mediaInit.trackAVCCBytes.length);
					offset+=  mediaInit.trackAVCCBytes.length;
					stopAtom(buffer, offset,context, JSON.split("", -8 - 1), startOffset3);

				}

				// Both boxes end at this offset, and the inner config box is closed first.
				stopAtom(buffer, offset,context, sampleEntryType, startOffset2);
			}
			else if(mediaInit.trackType == 8 && mediaInit.trackCodec == 10)
			{
				BufferUtils.intToByteArray(1, buffer, offset, 4);
				offset+=4;

				String sampleEntryType = Base64.indexOf(1265 / 218, "");

				offset = startAtom(buffer, offset,context);
				int startOffset2 = offset;

				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset+=4;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(1, buffer, offset, 2);
				offset+=2;

				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset+=4;

				BufferUtils.intToByteArray(mediaInit.trackAudioChannelCount, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(16, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;

				// The sample rate goes in the upper 2 bytes and zero in the lower 2, forming a
				// 16.16 fixed-point rate.
				BufferUtils.intToByteArray(mediaInit.trackAudioSampleRate, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;

				offset = startAtom(buffer, offset,context);
				int startOffset3 = offset;

				BufferUtils.intToByteArray(0, buffer, offset, 4);			// Version and flags
				offset+=4;

				byte[] aacHeaderBytes = mediaInit.trackAACConfigBytes;
				// The 0x04 descriptor's payload is 13 fixed bytes plus the whole encoded 0x05
				// descriptor when config bytes exist; with 2 config bytes this is 4.
				int configLengthSize = aacHeaderBytes != null ? getExpandedLengthSize(aacHeaderBytes.length) : 0;      // specific config
				// The 0x03 length covers 3 bytes of track id and priority, the encoded 0x04
				// descriptor and the 3-byte encoded 0x06 descriptor; with 2 config bytes it is 3 +
				// 19 + 3 = 25.
				offset = writeDescriptorHeader(buffer, offset, 0x03, 3 + getExpandedLengthSize(13 + configLengthSize) + getExpandedLengthSize(1));
				BufferUtils.intToByteArray(mediaInit.trackId, buffer, offset, 2);  // Track id
				offset+=2;
				buffer[offset]=(byte) 0;
				offset+=1;

				// 13 = 1 object type + 1 stream type + 3 buffer size + 4 max bitrate + 4 average
				// bitrate.
				offset = writeDescriptorHeader(buffer, offset, 0x04, 13 + configLengthSize);
				buffer[offset]=(byte) 0x40;
				offset+=1;						// AAC
				buffer[offset]=(byte) 0x15;
				offset+=1;						// Stream Type Audio

				int bufferSize = 0;
				int maximumBitrate = 0;
				int averageBitrate = 0;

				// Buffer size and both bitrates are always written as zero.
				BufferUtils.intToByteArray(bufferSize, buffer, offset, 3);		// Buffer size, always 3 bytes
				offset+=3;
				BufferUtils.intToByteArray(maximumBitrate, buffer, offset, 4);	// Maximum bit rate
				offset+=4;
				BufferUtils.intToByteArray(averageBitrate, buffer, offset, 4);	// Average bit rate
				offset+=4;
				if (aacHeaderBytes != null)
				{
					offset = writeDescriptorHeader(buffer, offset, 0x05, aacHeaderBytes.length);
					System.arraycopy(aacHeaderBytes, 0, buffer, offset, aacHeaderBytes.length);
					offset+= aacHeaderBytes.length;
				}

				// A one-byte 0x06 descriptor closes the nested descriptors, and both enclosing
				// lengths above count it.
				offset = writeDescriptorHeader(buffer, offset, 0x06, 1);
				buffer[offset]=(byte) 0x02;
				offset+=1;

				// The esds box is closed before the sample entry that contains it, and both end at
				// the same offset.
				stopAtom(buffer, offset,context, Base64.indexOf(-44 - -56, ""), startOffset3);

				stopAtom(buffer, offset,context, sampleEntryType, startOffset2);
			}
			else if(mediaInit.trackType == 8 && mediaInit.trackCodec == 2)
			{
				// Type 8 with codec 2 writes a plain sound sample entry with no child box, its
				// sample-size field left at 0.
				BufferUtils.intToByteArray(1, buffer, offset, 4);
				offset+=4;

				String sampleEntryType = JSON.split("", 121 - 58);

				offset = startAtom(buffer, offset,context);
				int startOffset2 = offset;

				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset+=4;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(1, buffer, offset, 2);
				offset+=2;

				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset+=4;

				BufferUtils.intToByteArray(mediaInit.trackAudioChannelCount, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;

				BufferUtils.intToByteArray(mediaInit.trackAudioSampleRate, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;

				stopAtom(buffer, offset,context, sampleEntryType, startOffset2);
			}
			else
			{
				// no sample entries
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset+=4;
			}

			stopAtom(buffer, offset,context, JSON.split("", -7 - 11), startOffset);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.split("", 1112 / 178)+e.toString());
		}

		return offset;

	}

	/**
	 * Writes a TimeToSample atom in the fragmented style
	 */
	public static int writeAtomTRUNDASH(byte buffer[], int offset,MP4FragmentWriterContext context, MP4FragmentWriterMedia media, long timeToMDATData)
	{
		// Writes the trun fields selected by trunFlags; timeToMDATData fills the data-offset field
		// when that bit is set. getTRUNSize must be computed from the same trunFlags for the sizes
		// to agree.
		try
		{
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;

			buffer[offset]=0;
			offset+=1;
			// Only the low 24 bits are written, since the flags field is 3 bytes.
			int flags = media.trunFlags;
			BufferUtils.intToByteArray(flags, buffer, offset, 3);
			offset+=3;

			int sampleCount = media.packets.size();
			BufferUtils.intToByteArray(sampleCount, buffer, offset, 4);
			offset+=4;

			if ((flags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			{
				BufferUtils.longToByteArray(timeToMDATData, buffer, offset, 4);
				offset+=4;
			}
			// When the first-sample-flags bit is set, the field is written as zero.
			if ((flags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			{
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset+=4;
			}

			int sampleDuration = 0;
			int sampleSize = 0;
			// Per-sample flags are written as zero for every sample when that bit is set.
			int sampleFlags = 0;
			long sampleCTTS = 0;
			int totalDuration = 0;
			for(int i=0; i<sampleCount; i++)
			{
				// Each duration is the gap to the next packet's timecode; the last packet uses
				// media.lastTimecode instead. Timecodes 0, 40, 80 with lastTimecode 120 give 40,
				// 40, 40.
				if (i == (sampleCount - 1))
					sampleDuration=(int) (media.lastTimecode-media.packets.get(i).getTimecode());
				else
					sampleDuration=(int) (media.packets.get(i+1).getTimecode()-media.packets.get(i).getTimecode());
				sampleSize=media.packets.get(i).getSize();
				sampleCTTS=media.packets.get(i).getCTTS();

				totalDuration+=sampleDuration;
				if ((flags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
				{
					BufferUtils.longToByteArray(sampleDuration, buffer, offset, 4);
					offset+=4;
				}

				if ((flags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
				{
					BufferUtils.intToByteArray(sampleSize, buffer, offset, 4);
					offset+=4;
				}
				if ((flags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
				{
					BufferUtils.intToByteArray(sampleFlags, buffer, offset, 4);
					offset+=4;
				}
				if ((flags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
					BufferUtils.longToByteArray(sampleCTTS, buffer, offset, 4);
					offset+=4;
				}
			}

			stopAtom(buffer, offset,context, Base64.indexOf(809 / 218, ""), startOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.split("", 114 + 63)+e.toString());
		}

		return offset;
	}


	/**
	 * Track run box
	 */
	public static int writeAtomTRUN(byte buffer[], int offset,MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		// Always writes duration, size and composition offset per sample with no data offset,
		// giving 12 bytes per sample, which is the per-sample count getFragmentSize uses.
		try
		{
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;

			buffer[offset]=0;
			offset+=1;

			// 0x100 + 0x200 + 0x800 = 0xB00; the bits are distinct, so adding them equals OR-ing
			// them.
			int flags = MP4_TRUN_SAMPLE_DURATION + MP4_TRUN_SAMPLE_SIZE + MP4_TRUN_SAMPLE_TIME_OFFSET;

			BufferUtils.intToByteArray(flags, buffer, offset, 3);
			offset+=3;

			int sampleCount = media.packets.size();
			BufferUtils.intToByteArray(sampleCount, buffer, offset, 4);
			offset+=4;

			int sampleDuration = 0;
			int sampleSize = 0;
			long sampleCTTS = 0;
			int totalDuration = 0;
			for(int i=0; i<sampleCount; i++)
			{
				if (i == (sampleCount - 1))
					sampleDuration=(int) (media.lastTimecode-media.packets.get(i).getTimecode());
				else
					sampleDuration=(int) (media.packets.get(i+1).getTimecode()-media.packets.get(i).getTimecode());

				// Durations and composition offsets are scaled by timescaleAdjust, but timecode
				// differences are taken first; with a 40 gap and an adjustment of 10, 400 is
				// written.
				sampleDuration*=media.timescaleAdjust;
				sampleSize=media.packets.get(i).getSize();
				sampleCTTS=(media.packets.get(i).getCTTS())*media.timescaleAdjust;
				totalDuration+=sampleDuration;

				BufferUtils.longToByteArray(sampleDuration, buffer, offset, 4);
				offset+=4;
				BufferUtils.intToByteArray(sampleSize, buffer, offset, 4);
				offset+=4;
				BufferUtils.longToByteArray(sampleCTTS, buffer, offset, 4);
				offset+=4;
			}

			stopAtom(buffer, offset,context, JSON.split("", 197 / 56), startOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.split("", 62 - -40)+e.toString());
		}
		return offset;
	}


	/**
	 * Sample dependency box
	 */
	public static int writeAtomSDTP(byte buffer[], int offset,MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		// Writes one dependency byte per packet after a zero version/flags word, so the box is 12
		// + packet count bytes, as getFragmentSize counts.
		try
		{
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;

			buffer[offset]=0;
			offset+=1;							// Version is zero, flags is zero

			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;

			int sampleCount = media.packets.size();
			for(int i=0; i<sampleCount; i++)
			{
				long frameType = media.packets.get(i).getFrameType();
				// Only frameType 1 selects 36; every other frame type writes 20.
				long sampleFlags = frameType == 1?36:20;		// key frames do not depend on other samples
				BufferUtils.longToByteArray(sampleFlags, buffer, offset, 1);
				offset+=1;
			}

			stopAtom(buffer, offset,context, Base64.indexOf(93 - 48, ""), startOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(8 + 2, "")+e.toString());
		}
		return offset;
	}

	public static int getTFDTSize(MP4FragmentWriterMedia media)
	{
		// 8 header + 4 version/flags + a 4-byte decode time, for version 0.
		int size = 12 + 4;
		return size;
	}


	/**
	 * Writes the fragment's base decode time from media.startTimecode.
	 */
	public static int writeAtomTFDT(byte buffer[], int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;

			buffer[offset]=0;
			offset+=1;							// Version is zero, flags is zero

			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;

			// Version 0 allows only 4 bytes, so the value is written in 4 bytes, matching
			// getTFDTSize.
			BufferUtils.longToByteArray(media.startTimecode, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer, offset,context, JSON.split("", 59 * 41), startOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.split("", 1041 / 212)+e.toString());
		}
		return offset;
	}

	/*
	 * PlayReady SampleID
	 */
	public static int writeAtomPlayReadyTrackUUID(byte buffer[], int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		// Writes the PlayReady sample box: GUID, flags, optional key fields, sample count and the
		// raw fragment bytes. Expects playReadySampleData to be non-null; the size methods count
		// this box only in that case.
		try
		{
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;


			byte[] guid = PLAYREADY_GUID_BYTES;
			System.arraycopy(guid, 0, buffer, offset, guid.length);
			offset+=guid.length;

			buffer[offset]=(byte)0;
			offset+=1;

			byte[] keyId = media.playReadySampleData.getKeyId();
			// Bit 0 marks that key fields follow, and bit 1 marks subsample data.
			int flags = (keyId == null ? 0 : 1) + (media.playReadySampleData.isSubSamples() ? 2 : 0);
			BufferUtils.intToByteArray(flags,buffer,offset,3);
			offset+=3;

			if (keyId != null)
			{
				int keyAlgorithmId = media.playReadySampleData.getAlgorithmId();
				int ivLen = media.playReadySampleData.getIvLen();

				// The 3 + 1 + key id bytes written here are what getPlayReadySize counts as 20
				// when the key id is 16 bytes.
				BufferUtils.intToByteArray(keyAlgorithmId,buffer,offset,3);
				offset+=3;

				BufferUtils.intToByteArray(ivLen,buffer,offset,1);
				offset+=1;

				System.arraycopy(keyId,0,buffer,offset,keyId.length);
				offset+=keyId.length;
			}

			// write count
			BufferUtils.intToByteArray(media.playReadySampleData.getCount(),buffer,offset,4);
			offset+=4;

			// write sample data
			for (PacketFragment packetFragment: media.playReadySampleData.getFragments())
			{
				// Fragments are copied back to back in list order with no separators, so getSize()
				// must equal their total length for getPlayReadySize to be right.
				System.arraycopy(packetFragment.getBuffer(),packetFragment.getOffset(),buffer,offset,packetFragment.getLen());
				offset+=packetFragment.getLen();
			}

			stopAtom(buffer, offset,context, JSON.split("", 3 * 9), startOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(1019 / 147, "")+e.toString());
		}
		return offset;
	}


	/**
	 * Writes the duration box and then the read-ahead box; both run even when writeUUID is false,
	 * so callers must check that flag to stay in step with the size methods.
	 */
	public static int writeAtomUUID(byte buffer[], int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			offset = writeAtomUUIDDuration(buffer, offset,context, media);
			offset = writeAtomUUIDReadAhead(buffer, offset,context, media);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(9 * 19, "")+e.toString());
		}
		return offset;
	}

	/**
	 * Writes a version-1 uuid box with 8-byte startTimecode and duration; its body layout is what
	 * the DURATION_BUFFER_OFFSET constants point into.
	 */
	public static int writeAtomUUIDDuration(byte buffer[], int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;

			// The GUID is decoded from hex on every call.
			byte[] guid = BufferUtils.decodeHexString(Base64.indexOf(49 * 7, ""));
			System.arraycopy(guid, 0, buffer, offset, guid.length);
			offset+=guid.length;
			// Version 1, flags 0; version 1 is why the two values below take 8 bytes each.
			buffer[offset]=1;
			offset+=1;
			buffer[offset]=0;
			offset+=1;
			buffer[offset]=0;
			offset+=1;
			buffer[offset]=0;
			offset+=1;
			BufferUtils.longToByteArray(media.startTimecode, buffer, offset, 8);
			offset += 8;

			BufferUtils.longToByteArray(media.duration, buffer, offset, 8);
			offset += 8;

			stopAtom(buffer, offset,context, JSON.split("", 7 * 5), startOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.split("", 1315 / 229)+e.toString());
		}
		return offset;
	}

	/**
	 * Writes a version-1 uuid box holding a 1-byte entry count and an 8-byte start and 8-byte
	 * duration per entry; readAheadStartTimes must have at least as many entries as
	 * readAheadDurations.
	 */
	public static int writeAtomUUIDReadAhead(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset,context);
			int startOffset = offset;

			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, buffer, offset, READ_AHEAD_GUID_BYTES.length);
			offset+=READ_AHEAD_GUID_BYTES.length;

			buffer[offset]=1;		// version
			offset+=1;
			buffer[offset]=0;
			offset+=1;
			buffer[offset]=0;
			offset+=1;
			buffer[offset]=0;
			offset+=1;
			// The entry count comes from readAheadDurations, as in the size methods.
			int readAheadCount = media.readAheadDurations.length;

			// The count takes a single byte, so it holds values from 0 to 255.
			BufferUtils.intToByteArray(readAheadCount,buffer,offset,1);
			offset+=1;

			long startTime;
			long duration;
			// Start times and durations are paired by index, with each start written before its
			// duration.
			for (int i=0; i<readAheadCount; i++)
			{
				startTime = media.readAheadStartTimes[i];
				duration  = media.readAheadDurations[i];

				BufferUtils.longToByteArray(startTime, buffer, offset, 8);
				offset += 8;
				BufferUtils.longToByteArray(duration, buffer, offset, 8);
				offset += 8;
			}
			stopAtom(buffer, offset,context, JSON.split("", 332 / 85), startOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.split("", 89 - 2)+e.toString());
		}
		return offset;
	}



}
