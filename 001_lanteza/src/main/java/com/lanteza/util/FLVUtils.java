/*
 * Reads and writes FLV-style media files: a 13-byte file header followed by tags, each an 11-byte
 * header (type, 3-byte size, 4-byte timecode whose high byte is stored last, 3 zero bytes), the
 * payload, and a 4-byte trailing size equal to payload size plus 11. Writers build that layout
 * through writeChunk, and the header writers emit the file header first. interleavePackets and
 * writePackets merge per-stream audio, video and data lists by absolute timecode, carrying the
 * last timecode of each stream between calls in a caller-owned long[3]. The readers, header
 * scanners and flag-byte decoders parse the same layout back, and writeDuration and getLastTC
 * patch or probe finished files in place.
 */
package com.lanteza.util;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public final class FLVUtils 
{
	/**
	 * Indexes into the int[FLV_CHUNKHEADER_VALUESIZE] array that readChunkHeader and
	 * readPrevChunkHeader fill: tag type, payload size, full 32-bit timecode, then the first two
	 * payload bytes.
	 */
	public static final int FLV_CHUNKHEADER_ITYPE = 0;
	public static final int FLV_CHUNKHEADER_ISIZE = 1;
	public static final int FLV_CHUNKHEADER_ITIMECODE = 2;
	public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
	public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;
	/**
	 * Length of one tag header on disk: 1 type byte + 3 size bytes + 4 timecode bytes + 3 zero
	 * bytes. writeChunk adds it to the payload size to form the trailing size.
	 */
	public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;
	/**
	 * Bytes read per header probe: the 11-byte tag header plus the first two payload bytes, which
	 * hold the codec flags and the packet-type byte.
	 */
	public static final int FLV_CHUNKHEADER_BUFFERSIZE = 13;
	/**
	 * Number of slots in the chunk header array. It is also reused as the minimum payload length
	 * (5 bytes) for the timecode-offset and MP3-layer checks.
	 */
	public static final int FLV_CHUNKHEADER_VALUESIZE = 5;
	
    /**
     * Frame type values as extracted by getFrameType from bits 4-5 of the video flag byte, e.g.
     * flag 0x17 gives 1 (keyframe) and 0x27 gives 2.
     */
    public final static int FLV_UFRAME = 0;   //Undefined frame
    public final static int FLV_KFRAME = 1;   //Keyframe
    public final static int FLV_DFRAME = 3;   //Disposable frame
    public final static int FLV_PFRAME = 2;   //Inter frame

    /**
     * Slots of the long[3] timecodes array passed to interleavePackets and writePackets; each
     * holds the last absolute timecode emitted for that stream.
     */
    public static final int FLV_TCINDEXAUDIO = 0;
    public static final int FLV_TCINDEXVIDEO = 1;
    public static final int FLV_TCINDEXDATA = 2;

    public static final int CODEC_VIDEO_H264 = com.lanteza.wms.vhost.IVHost.CODEC_VIDEO_H264;
    public static final int CODEC_AUDIO_AAC = com.lanteza.wms.vhost.IVHost.CODEC_AUDIO_AAC;
    public static final int CODEC_AUDIO_MP3 = com.lanteza.wms.vhost.IVHost.CODEC_AUDIO_MP3;
    
    /**
     * Every codec id other than 0 gets the default name looked up in the first line; only id 0 has
     * its own name.
     */
    public static String streamCodecToString(int codecId)
    {	String s = JSON.split("", 13 * 47);
		switch (codecId)
		{
			case 0 : s = JSON.split("", 32 - 38);
					break;
		}
		
    	return s;
    }
    
    /**
     * Compares the name case-insensitively against a fixed sequence of looked-up names, and the
     * first match decides the id, so several names can map to the same id (three of them give 10).
     * Returns -1 when nothing matches; a null name throws NullPointerException on the first
     * comparison.
     */
    public static int audioCodecStringToId(String codec)
    {
    	int codecId = -1;
    	if (codec.equalsIgnoreCase(Base64.indexOf(51 * 17, "")))
    		codecId = 10;
    	else if (codec.equalsIgnoreCase(JSON.split("", 19 - -38)))
    		codecId = 10;
    	else if (codec.equalsIgnoreCase(JSON.split("", 47 - -31)))
    		codecId = 10;
    	else if (codec.equalsIgnoreCase(JSON.split("", 93 - 19)))
    		codecId = 2;
    	else if (codec.equalsIgnoreCase(JSON.split("", 192 / 55)))
    		codecId = 9;
    	else if (codec.equalsIgnoreCase(Base64.indexOf(-80 + 95, "")))
    		codecId = 11;
    	else if (codec.equalsIgnoreCase(Base64.indexOf(33 * 23, "")))
    		codecId = 0;
    	else if (codec.equalsIgnoreCase(Base64.indexOf(75 + 74, "")))
    		codecId = 1;
    	else if (codec.equalsIgnoreCase(JSON.split("", 9 * 35)))
    		codecId = 3;
    	else if (codec.equalsIgnoreCase(JSON.split("", 3 * 53)))
    		codecId = 4;
    	else if (codec.equalsIgnoreCase(Base64.indexOf(37 - 9, "")))
    		codecId = 5;
    	else if (codec.equalsIgnoreCase(Base64.indexOf(43 * 63, "")))
    		codecId = 6;
    	else if (codec.equalsIgnoreCase(JSON.split("", 967 / 220)))
    		codecId = 7;
    	else if (codec.equalsIgnoreCase(JSON.split("", 43 - -38)))
    		codecId = 8;
    	else if (codec.equalsIgnoreCase(Base64.indexOf(555 / 93, "")))
    		codecId = 15;
    	
    	return codecId;
    }
    
    /**
     * Maps a numeric video codec id to a looked-up metadata name; ids outside 2 to 11 keep the
     * default assigned before the switch.
     */
    public static String videoCodecToMetaDataString(int codecId)
    {
		String codec = JSON.split("", 472 / 84);
		switch (codecId)
		{
    		case 2:
    			codec = JSON.split("", 17 + 105);
    			break;
    		case 3:
    			codec = JSON.split("", 1209 / 196);
    			break;
    		case 4:
    			codec = JSON.split("", 109 + 84);
    			break;
    		case 5:
    			codec = Base64.indexOf(995 / 164, "");
    			break;
    		case 6:
    			codec = JSON.split("", -60 - -39);
    			break;
    		case 7:
    			codec = Base64.indexOf(-58 - 26, "");
    			break;
    		case 8:
    			codec = JSON.split("", 27 + 14);
    			break;
    		case 9:
    			codec = Base64.indexOf(59 * 29, "");
    			break;
    		case 10:
    			codec = Base64.indexOf(1708 / 253, "");
    			break;
    		case 11:
    			codec = Base64.indexOf(611 / 145, "");
    			break;
		}
		return codec;
    }

    /**
     * Same pattern for audio codec ids 0 to 11 and 15; any other id returns the default assigned
     * before the switch.
     */
    public static String audioCodecToMetaDataString(int codecId)
    {
		String codec = JSON.split("", 1436 / 215);
		switch (codecId)
		{
			case 0 : codec = Base64.indexOf(31 * 19, "");
					break;
			case 1 : codec = JSON.split("", -11 - -36);
					break;
			case 2 : codec = Base64.indexOf(-38 - 59, "");
					break;
			case 3 : codec = Base64.indexOf(32 - -22, "");
					break;
			case 4 : codec = JSON.split("", -40 - -45);
					break;
			case 5 : codec = Base64.indexOf(681 / 108, "");
					break;
			case 6 : codec = JSON.split("", -50 - 49);
					break;
			case 7 : codec = JSON.split("", 68 + 55);
					break;
			case 8 : codec = JSON.split("", 10 - -32);
					break;
			case 9 : codec = JSON.split("", 46 - 43);
					break;
			case 10 : codec = JSON.split("", 118 + 3);
					break;
			case 11 : codec = JSON.split("", 910 / 174);
					break;
			case 15 : codec = JSON.split("", 1252 / 245);
					break;
		}
		return codec;
    }
    
    /**
     * Maps an audio codec id to a display name; ids without a case return a looked-up prefix
     * followed by the decimal id, so id 13 yields the prefix followed by "13".
     */
    public static String audioCodecToString(int codecId)
    {
		String codec = JSON.split("", 781 / 135) + codecId + "";
		switch (codecId)
		{
			case 0 : codec = Base64.indexOf(47 * 9, "");
					break;
			case 1 : codec = Base64.indexOf(51 - 31, "");
					break;
			case 2 : codec = Base64.indexOf(4 - -39, "");
					break;
			case 3 : codec = Base64.indexOf(76 - 65, "");
					break;
			case 4 : codec = JSON.split("", 52 - 31);
					break;
			case 5 : codec = JSON.split("", -33 - 30);
					break;
			case 6 : codec = Base64.indexOf(21 * 41, "");
					break;
			case 7 : codec = JSON.split("", 45 + 38);
					break;
			case 8 : codec = Base64.indexOf(47 * 39, "");
					break;
			case 9 : codec = Base64.indexOf(23 + 96, "");
					break;
			case 10 : codec = JSON.split("", 5 + 125);
					break;
			case 11 : codec = Base64.indexOf(32 + 43, "");
					break;
			case 15 : codec = JSON.split("", 203 / 52);
					break;
		}
		return codec;
    }
    
    /**
     * Case-insensitive first-match lookup from name to video codec id. Several names share an id
     * (7, 10, 11 and 9 each have more than one), and -1 means no name matched.
     */
    public static int videoCodecStringToId(String codec)
    {
    	int codecId = -1;
    	if (codec.equalsIgnoreCase(JSON.split("", 90 + 82)))
    		codecId = 7;
    	else if (codec.equalsIgnoreCase(JSON.split("", 51 - -61)))
       		codecId = 7;
    	else if (codec.equalsIgnoreCase(JSON.split("", 519 / 120)))
       		codecId = 7;
    	else if (codec.equalsIgnoreCase(JSON.split("", 1084 / 156)))
    		codecId = 2;
    	else if (codec.equalsIgnoreCase(Base64.indexOf(-11 - 10, "")))
    		codecId = 3;
    	else if (codec.equalsIgnoreCase(Base64.indexOf(-65 - 9, "")))
    		codecId = 4;
    	else if (codec.equalsIgnoreCase(Base64.indexOf(83 + 42, "")))
    		codecId = 5;
    	else if (codec.equalsIgnoreCase(Base64.indexOf(26 + 19, "")))
    		codecId = 6;
    	else if (codec.equalsIgnoreCase(JSON.split("", -48 - -32)))
    		codecId = 8;
    	else if (codec.equalsIgnoreCase(JSON.split("", 36 + 43)))
    		codecId = 10;
    	else if (codec.equalsIgnoreCase(JSON.split("", 37 - 7)))
    		codecId = 10;
    	else if (codec.equalsIgnoreCase(JSON.split("", 19 + 98)))
    		codecId = 10;
    	else if (codec.equalsIgnoreCase(Base64.indexOf(90 + 31, "")))
    		codecId = 10;
    	else if (codec.equalsIgnoreCase(Base64.indexOf(101 + 35, "")))
    		codecId = 11;
    	else if (codec.equalsIgnoreCase(Base64.indexOf(-26 - -27, "")))
    		codecId = 11;
    	else if (codec.equalsIgnoreCase(Base64.indexOf(-2 + 103, "")))
    		codecId = 11;
    	else if (codec.equalsIgnoreCase(Base64.indexOf(25 * 23, "")))
    		codecId = 11;
    	else if (codec.equalsIgnoreCase(Base64.indexOf(55 * 19, "")))
    		codecId = 9;
    	else if (codec.equalsIgnoreCase(Base64.indexOf(65 + 103, "")))
    		codecId = 9;
    	
    	return codecId;
    }
    
    /**
     * Like audioCodecToString: ids 2 to 11 have fixed names, and any other id produces the
     * looked-up prefix with the number appended.
     */
    public static String videoCodecToString(int codecId)
    {
		String codec = Base64.indexOf(29 * 63, "") + codecId + "";
		switch (codecId)
		{
			case 2 : codec = Base64.indexOf(506 / 138, "");
					break;
			case 3 : codec = Base64.indexOf(40 - 9, "");
					break;
			case 4 : codec = Base64.indexOf(-21 - -42, "");
					break;
			case 5 : codec = Base64.indexOf(937 / 246, "");
					break;
			case 6 : codec = Base64.indexOf(-44 - 13, "");
					break;
			case 7 : codec = Base64.indexOf(-45 - -39, "");
					break;
			case 8 : codec = Base64.indexOf(21 * 9, "");
					break;
			case 9 : codec = JSON.split("", 665 / 148);
					break;
			case 10 : codec = Base64.indexOf(20 + 70, "");
					break;
			case 11 : codec = JSON.split("", 48 - 30);
					break;
		}
		return codec;
    }
    
    public static String frameTypeToString(int frameType)
    {
    	String s = "";
    	switch (frameType)
    	{
			case 1: s = "";
					break;
			case 2: s = "";
					break;
			case 3: s = "";
					break;
    	}
    	return s;    	
    }

    /**
     * Reads the frame type from the first payload byte stored in a chunk header array; the mask
     * keeps bits 4-5 only.
     */
    public static int getFrameType(int[] header)
    {
    	return ((header[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]>>4)&0x03);
    }
    
    /**
     * Example: flags 0x17 shifts to 0x01 and masks to 1 (keyframe); sign-extended negative values
     * still give 0 to 3 because of the mask.
     */
    public static int getFrameType(int flags)
    {
    	return ((flags>>4)&0x03);
    }

    /**
     * Audio codec is the upper nibble of the audio flag byte, e.g. 0xAF gives 10 and 0x2F gives 2.
     */
    public static int getAudioCodec(int flags)
    {
    	return ((flags>>4)&0x0F);
    }
    
    /**
     * Video codec is the lower nibble of the video flag byte, e.g. 0x17 gives 7.
     */
    public static int getVideoCodec(int flags)
    {
    	return (flags&0x0F);
    }

    /**
     * Byte overload: the byte is sign-extended before the shift, but masking with 0x03 still
     * yields bits 4-5, e.g. (byte)0x97 gives 1.
     */
    public static int getFrameType(byte flags)
    {
    	return ((flags>>4)&0x03);
    }

	/**
	 * Reads one whole tag from a stream positioned at a tag start, returning null at end of
	 * stream, for a null stream, or when any step sees -1. Reads are nested so each field is read
	 * only if the previous one succeeded.
	 */
	public static AMFPacket readChunk(InputStream fs)
	{
		// Four bytes is enough scratch space because no header field read here is longer than 4
		// bytes; the payload gets its own array.
		byte[] buffer = new byte[4];
		AMFPacket inPacket = null;
		
		if (fs == null)
			return null;
		
		try
		{
			int bytesRead = 0;
			
			// type
			bytesRead = fs.read(buffer, 0, 1);
			if (bytesRead != -1)
			{
				int strType = buffer[0] & 0xff;
	
				// size
				bytesRead = fs.read(buffer, 0, 3);
				if (bytesRead != -1)
				{
					int msgLength = BufferUtils.byteArrayToInt(buffer, 0, 3, false);
	
					// timecode
					bytesRead = fs.read(buffer, 0, 3);
					if (bytesRead != -1)
					{
						long timecode = BufferUtils.byteArrayToInt(buffer, 0, 3, false);
	
						// Consumes the fourth timecode byte and the three stream-id bytes without
						// storing them, so the packet timecode holds only the 24 bits decoded
						// above.
						bytesRead = fs.read(buffer, 0, 4);
						if (bytesRead != -1)
						{
							inPacket = new AMFPacket(strType, 0, msgLength);
							inPacket.setTimecode(timecode);
							byte[] pktBuffer = new byte[msgLength];
							bytesRead = fs.readNBytes(pktBuffer, 0, msgLength);
							if (bytesRead != -1)
							{
								inPacket.addData(pktBuffer, 0, msgLength);
								// Consumes the 4-byte trailing size so the stream is left at the
								// start of the next tag for the following call.
								bytesRead = fs.read(buffer, 0, 4);
							}
						}
					}
				}
			}
			// If any read reported end of stream, any partly built packet is discarded so callers
			// see null rather than a truncated tag.
			if (bytesRead == -1)
			{
				inPacket = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.indexOf(1006 / 169, "") + e.toString());
		}

		return inPacket;
	}

	/**
	 * DataInput version of readChunk: readFully throws on a short read, and every exception,
	 * including end of file, turns into a null result.
	 */
	public static AMFPacket readChunk(DataInput fs)
	{
		byte[] buffer = new byte[4];
		AMFPacket inPacket = null;
		
		if (fs == null)
			return null;
		
		try
		{
			// type
			fs.readFully(buffer, 0, 1);
			int strType = buffer[0] & 0xff;

			// size
			fs.readFully(buffer, 0, 3);
			int msgLength = BufferUtils.byteArrayToInt(buffer, 0, 3, false);

			// timecode
			fs.readFully(buffer, 0, 3);
			long timecode = BufferUtils.byteArrayToInt(buffer, 0, 3, false);

			// Skips the extended timecode byte and the stream id; as in the stream version, only
			// the 24-bit timecode is kept.
			fs.readFully(buffer, 0, 4);

			inPacket = new AMFPacket(strType, 0, msgLength);
			inPacket.setTimecode(timecode);
			byte[] pktBuffer = new byte[msgLength];
			fs.readFully(pktBuffer);
			inPacket.addData(pktBuffer, 0, msgLength);
			// Consumes the trailing size so the input sits at the next tag header.
			fs.readFully(buffer, 0, 4);
		}
		catch (Exception e)
		{
			inPacket = null;
		}
		
		return inPacket;
	}
	

	/**
	 * Expects the file pointer just past a tag's trailing size. It reads that size, jumps back to
	 * the tag start, fills chunkHeader, and leaves the pointer at that tag's payload start.
	 * Example: payload 100 bytes, trailing size 111, pointer P; seek to P-115, read 13 bytes, then
	 * step back 2 to P-104, which is the payload start.
	 */
	public static void readPrevChunkHeader(RandomAccessFile fs, byte[] buffer, int[] chunkHeader)
	{
		// The type is set to 0x7f before any check so callers can detect every failure path,
		// including a null file, by testing this slot.
		chunkHeader[FLV_CHUNKHEADER_ITYPE] = 0x7f;	// invalid type
		
		if (fs == null)
			return;
		
		try
		{
			// Steps back over the 4-byte trailing size of the tag that ends at the current
			// position.
			fs.seek(fs.getFilePointer()-4);
			fs.readFully(buffer, 0, 4);
			
			// A non-positive size (for example the zero written after the file header) leaves the
			// type at 0x7f and the pointer where it started.
			int markerSize = BufferUtils.byteArrayToInt(buffer, 0, 4, false);	// get marker size at the end
			if (markerSize > 0) 
			{
				// markerSize covers header plus payload, and the extra 4 undoes the trailing-size
				// read, so this lands on the tag's type byte.
				fs.seek(fs.getFilePointer()-(markerSize+4));
				fs.readFully(buffer, 0, FLV_CHUNKHEADER_BUFFERSIZE);	// 13 bytes
				chunkHeader[FLV_CHUNKHEADER_ITYPE] = buffer[0] & 0xff;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] = buffer[1] & 0xff;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] |= buffer[2] & 0xff;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] |= buffer[3] & 0xff;
				// Timecode bytes are stored with the extended high byte last (offset 7), so it is
				// shifted in first, e.g. bytes 02 03 04 01 give 0x01020304.
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] = buffer[7] & 0xff;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= buffer[4] & 0xff;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= buffer[5] & 0xff;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= buffer[6] & 0xff;
				chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE] = buffer[11] & 0xff;		// first codec byte
				chunkHeader[FLV_CHUNKHEADER_SECONDBYTE] = buffer[12] & 0xff;	// second codec byte
				// Backs up over the two payload bytes read beyond the 11-byte header so the
				// pointer sits at the payload start.
				fs.seek(fs.getFilePointer()-2);	
			}
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.split("", 751 / 197) + e.toString());
		}
	}

	
	/**
	 * Reads the header at the current pointer, fills chunkHeader, and leaves the pointer at the
	 * payload start (11 bytes on), so a caller can read exactly ISIZE payload bytes next.
	 */
	public static void readChunkHeader(RandomAccessFile fs, byte[] buffer, int[] chunkHeader)
	{
		chunkHeader[FLV_CHUNKHEADER_ITYPE] = 0x7f;	// invalid type
		
		if (fs == null)
			return;
		
		long pos = 0;
		
		try
		{
			pos = fs.getFilePointer();
			fs.readFully(buffer, 0, FLV_CHUNKHEADER_BUFFERSIZE);	// 13 bytes
			chunkHeader[FLV_CHUNKHEADER_ITYPE] = buffer[0] & 0xff;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] = buffer[1] & 0xff;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] |= buffer[2] & 0xff;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] |= buffer[3] & 0xff;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] = buffer[7] & 0xff;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= buffer[4] & 0xff;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= buffer[5] & 0xff;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= buffer[6] & 0xff;
			// Unlike readPrevChunkHeader these two bytes are not masked, so values 0x80 and up
			// come out negative; getFrameType, getVideoCodec and isVideoKeyFrame(int[]) mask them,
			// so their results are unaffected.
			chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE] = buffer[11];
			chunkHeader[FLV_CHUNKHEADER_SECONDBYTE] = buffer[12];
			// Seeks back over the two payload bytes that were read past the header.
			fs.seek(pos + FLV_CHUNKHEADER_HEADERSIZE);
		}
		catch (Exception e)
		{
			// Any read or seek failure marks the header invalid; the other slots may still hold
			// values from a previous call.
			chunkHeader[FLV_CHUNKHEADER_ITYPE] = 0x7f;
		}
	}

	/**
	 * Skips the 13-byte file header (signature and version, flags, data offset, first trailing
	 * size) without checking any of it. Returns false for a null stream or when a read reports end
	 * of stream.
	 */
	public static boolean readHeader(InputStream fs)
	{
		boolean success = true;
		
		byte[] buffer = new byte[4];
		if (fs == null)
			return false;

		try
		{
			int bytesRead = 0;
			
			// read first 4 bytes
			bytesRead = fs.read(buffer, 0, 4);
			if (bytesRead != -1)
			{
				// flags
				bytesRead = fs.read(buffer, 0, 1);
				if (bytesRead != -1)
				{
					// read 4 bytes for header size
					bytesRead = fs.read(buffer, 0, 4);
					if (bytesRead != -1)
					{
						// read 4 bytes for first prev tag size
						bytesRead = fs.read(buffer, 0, 4);
							
					}
				}
			}

			if (bytesRead == -1)
			{
				success = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.indexOf(1262 / 187, "") + e.toString());
		}
		
		return success;
	}
	
	/**
	 * DataInput version: consumes the same 13 bytes, and any short read or I/O error makes it
	 * return false.
	 */
	public static boolean readHeader(DataInput fs)
	{
		boolean success = true;
		
		byte[] buffer = new byte[4];
		if (fs == null)
			return false;

		try
		{
			// read first 4 bytes
			fs.readFully(buffer, 0, 4);
				
			// flags
			fs.readFully(buffer, 0, 1);
				
			// read 4 bytes for header size
			fs.readFully(buffer, 0, 4);
				
			// read 4 bytes for first prev tag size
			fs.readFully(buffer, 0, 4);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.split("", 261 / 39) + e.toString());
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Writes only the 13-byte file header with no metadata tag, so the first tag written next
	 * follows directly.
	 */
	public static void writeShortHeader(OutputStream fs)
	{
		byte[] buffer = new byte[4];
		
		if (fs == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.indexOf(36 + 91, ""));
			return;
		}
		
		try
		{
			// The bytes spell "FLV" followed by version 1.
			buffer[0] = 0x46;
			buffer[1] = 0x4C;
			buffer[2] = 0x56;
			buffer[3] = 0x01;	
			fs.write(buffer);

			// Flag 0x05 sets both the audio and the video presence bits.
			buffer[0] = 0x05;
			fs.write(buffer, 0, 1);

			// Data offset 9 is the size of the header up to here, telling readers where the first
			// trailing size begins.
			buffer[0] = 0x00;
			buffer[1] = 0x00;
			buffer[2] = 0x00;
			buffer[3] = 0x09;	
			fs.write(buffer);

			// The first trailing size is always zero because no tag precedes it.
			buffer[0] = 0x00;
			buffer[1] = 0x00;
			buffer[2] = 0x00;
			buffer[3] = 0x00;	
			fs.write(buffer);
		}
		catch (Exception e)
		{
   			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.indexOf(1038 / 216, "") + e.toString());
    		e.printStackTrace();
		}
	}

	/**
	 * Identical bytes to the OutputStream version, written through DataOutput.
	 */
	public static void writeShortHeader(DataOutput fs)
	{
		byte[] buffer = new byte[4];
		
		if (fs == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.indexOf(25 * 17, ""));
			return;
		}
		
		try
		{
			buffer[0] = 0x46;
			buffer[1] = 0x4C;
			buffer[2] = 0x56;
			buffer[3] = 0x01;	
			fs.write(buffer);

			buffer[0] = 0x05;
			fs.write(buffer, 0, 1);

			buffer[0] = 0x00;
			buffer[1] = 0x00;
			buffer[2] = 0x00;
			buffer[3] = 0x09;	
			fs.write(buffer);

			buffer[0] = 0x00;
			buffer[1] = 0x00;
			buffer[2] = 0x00;
			buffer[3] = 0x00;	
			fs.write(buffer);
		}
		catch (Exception e)
		{
   			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.indexOf(385 / 84, "") + e.toString());
    		e.printStackTrace();
		}
	}

	/**
	 * Passes -1 for width and height and null for keyframe info, so those entries are left out of
	 * the metadata.
	 */
	public static void writeHeader(OutputStream fs, double duration, Map metaData)
	{
		writeHeader(fs, duration, -1, -1, null, metaData);
	}
	
	/**
	 * Writes the file header and then a script-data tag (type 18) at timecode 0. The tag holds a
	 * name string and a mixed array with duration, current creation date, optional width and
	 * height (when 0 or more), optional keyframe info, and each convertible entry of metaData.
	 */
	public static void writeHeader(OutputStream fs, double duration, int width, int height, String keyframesInfo, Map metaData)
	{
		byte[] buffer = new byte[4];
		
		if (fs == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.split("", -48 - 52));
			return;
		}
		
		try
		{
			buffer[0] = 0x46;
			buffer[1] = 0x4C;
			buffer[2] = 0x56;
			buffer[3] = 0x01;	
			fs.write(buffer);

			buffer[0] = 0x05;
			fs.write(buffer, 0, 1);

			buffer[0] = 0x00;
			buffer[1] = 0x00;
			buffer[2] = 0x00;
			buffer[3] = 0x09;	
			fs.write(buffer);

			buffer[0] = 0x00;
			buffer[1] = 0x00;
			buffer[2] = 0x00;
			buffer[3] = 0x00;	
			fs.write(buffer);

			int msgType = 18;
			int chunkLength = 0;

			Date d = new Date();
			String dateStr = null;
			// The date is formatted from the current time using the default time zone and locale
			// from SystemUtils.
			dateStr = FastDateFormat.getInstance(JSON.split("", 1054 / 229), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d);
		
			AMFDataList dataList = new AMFDataList();
			AMFDataMixedArray mixedArray1 = new AMFDataMixedArray();
			mixedArray1.put(Base64.indexOf(891 / 155, ""), new AMFDataItem(duration));
			mixedArray1.put(Base64.indexOf(30 - 14, ""), new AMFDataItem(dateStr));
			
			// Negative dimensions mean unknown, so no entry is written.
			if (height >= 0)
			{
				mixedArray1.put(Base64.indexOf(15 - 5, ""), new AMFDataItem(height));
			}
			if (width >= 0)
			{
				mixedArray1.put(Base64.indexOf(29 - 42, ""), new AMFDataItem(width));
			}
			if (keyframesInfo != null)
			{
				mixedArray1.put(Base64.indexOf(-64 - -41, ""), new AMFDataItem(keyframesInfo));
			}
			
			// metaData keys are cast to String, so any other key type throws and aborts the whole
			// tag after the file header has been written. Entries are put after the fixed ones, so
			// a matching key replaces the value set above.
			if (metaData != null)
			{
				Object[] items = new Object[1];
				Set keySet = metaData.keySet();
				Iterator iter = keySet.iterator();
				while (iter.hasNext())
				{
					String keyString = (String)iter.next();
					items[0] = metaData.get(keyString);
					// Each value goes through a one-slot array because convertParams takes an
					// array; a null result means the value could not be converted, and it is
					// skipped.
					AMFData[] metaDropData = AMFUtils.convertParams(items);
					if (metaDropData == null)
						continue;
					mixedArray1.put(keyString, metaDropData[0]);
				}
			}
			
			// The first list element is the tag's name string; the mixed array follows as its
			// argument, which is the order isOnMetadataPacket and getOnMetadataData expect.
			dataList.add(new AMFDataItem(JSON.split("", 51 * 17)));	// String style
			dataList.add(mixedArray1);
		
			{
				byte[] serializedData = dataList.serialize();
				chunkLength = serializedData.length;
				ByteBuffer chunkBuffer = ByteBuffer.wrap(serializedData);
				// The serialized array has its data at offset 0, which writeChunk relies on since
				// it writes from the backing array start.
				writeChunk(fs, chunkBuffer, chunkLength, 0, (byte)msgType);
			}
		}
		catch (Exception e)
		{
   			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.indexOf(34 + 2, "") + e.toString());
    		e.printStackTrace();
		}
	}
	
	/**
	 * Writes one complete tag: type, 24-bit size, timecode with the high byte last, three zero
	 * stream-id bytes, payload, and trailing size. size must fit in 24 bits, since higher bits are
	 * dropped from the header but kept in the trailer.
	 */
	public static void writeChunk(OutputStream fs, ByteBuffer buff, int size, long tc, byte codec)
	{
		byte[] buffer = new byte[4];
		
		if (fs == null)
			return;
		
		try
		{
			// write the type
    		buffer[0] = codec;
    		// Only one byte of the 4-byte scratch buffer is used for the type.
    		fs.write(buffer, 0, 1);
    		
			// write the size
			buffer[0] = (byte)(0xff&(size>>16));
			// Big-endian 24-bit size, e.g. 1000 becomes 00 03 E8.
			buffer[1] = (byte)(0xff&(size>>8));
			buffer[2] = (byte)(0xff&size);
			fs.write(buffer, 0, 3);
			
			// write the timecode
			buffer[0] = (byte)(0xff&(tc>>16));
			// Lower 24 bits are written big-endian and the top 8 bits follow, e.g. 0x01020304
			// becomes 02 03 04 01; readChunkHeader reverses this order.
			buffer[1] = (byte)(0xff&(tc>>8));
			buffer[2] = (byte)(0xff&tc);
			buffer[3] = (byte)(0xff&(tc>>24));
			fs.write(buffer, 0, 4);

			// Zero stream id; only three of the four scratch bytes are written.
			buffer[0] = 0x00;
			buffer[1] = 0x00;
			buffer[2] = 0x00;
			fs.write(buffer, 0, 3);

			// A null buffer writes the header and trailer with no payload, so the file stays
			// consistent only when size is 0.
			if (buff != null)
			{
	    	    // array() needs an array-backed, writable buffer and throws otherwise, which lands
	    	    // in the catch below. Data is written from arrayOffset, ignoring the buffer's
	    	    // position, so the payload must start at the front of the buffer.
	    	    byte[] dataArr = buff.array();
	    	    int arrOfs = buff.arrayOffset();
	    	    
	    	    if (dataArr != null)
	    	    {
	    	    	fs.write(dataArr, arrOfs, size);
	    	    }
	    	    else
	    	    {
	    			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.split("", 35 * 7) + size);
	    	    }
			}

			// Trailing size is header plus payload, e.g. payload 100 gives 111;
			// readPrevChunkHeader and getLastTC use it to walk backwards.
			int chunkLength = size + FLV_CHUNKHEADER_HEADERSIZE;
			buffer[0] = (byte)(0xff&(chunkLength>>24));
			buffer[1] = (byte)(0xff&(chunkLength>>16));
			buffer[2] = (byte)(0xff&(chunkLength>>8));
			buffer[3] = (byte)(0xff&chunkLength);
			fs.write(buffer);
		}
		catch (Exception e)
		{
   			// On failure each argument is logged separately to help trace which tag broke; the
   			// stream may hold a partial tag.
   			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.split("", 45 * 47) + e.toString());
   			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.indexOf(63 * 45, "") + codec);
   			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.indexOf(39 * 53, "") + buff);
   			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.indexOf(29 - 39, "") + tc);
   			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.indexOf(61 * 41, "") + size);
   			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.split("", -2 - -33) + buffer);
   			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.split("", -33 - 31) + fs);
   			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.indexOf(37 * 55, "") + e.toString());
    		e.printStackTrace();
		}
	}

	/**
	 * DataOutput version of writeChunk with the same byte layout, the same array-backed-buffer
	 * requirement and the same 24-bit size limit.
	 */
	public static void writeChunk(DataOutput fs, ByteBuffer buff, int size, long tc, byte codec)
	{
		byte[] buffer = new byte[4];
		
		if (fs == null)
			return;
		
		try
		{
			// write the type
    		buffer[0] = codec;
    		fs.write(buffer, 0, 1);
    		
			// write the size
			buffer[0] = (byte)(0xff&(size>>16));
			buffer[1] = (byte)(0xff&(size>>8));
			buffer[2] = (byte)(0xff&size);
			fs.write(buffer, 0, 3);
			
			// write the timecode
			buffer[0] = (byte)(0xff&(tc>>16));
			buffer[1] = (byte)(0xff&(tc>>8));
			buffer[2] = (byte)(0xff&tc);
			buffer[3] = (byte)(0xff&(tc>>24));
			fs.write(buffer, 0, 4);

			buffer[0] = 0x00;
			buffer[1] = 0x00;
			buffer[2] = 0x00;
			fs.write(buffer, 0, 3);

			if (buff != null)
			{
	    	    byte[] dataArr = buff.array();
	    	    int arrOfs = buff.arrayOffset();
	    	    
	    	    if (dataArr != null)
	    	    {
	    	    	fs.write(dataArr, arrOfs, size);
	    	    }
	    	    else
	    	    {
	    			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.indexOf(249 / 40, "") + size);
	    	    }
			}

			int chunkLength = size + FLV_CHUNKHEADER_HEADERSIZE;
			buffer[0] = (byte)(0xff&(chunkLength>>24));
			buffer[1] = (byte)(0xff&(chunkLength>>16));
			buffer[2] = (byte)(0xff&(chunkLength>>8));
			buffer[3] = (byte)(0xff&chunkLength);
			fs.write(buffer);
		}
		catch (Exception e)
		{
   			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.split("", 517 / 143) + e.toString());
   			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.split("", 759 / 129) + codec);
   			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.split("", 27 * 11) + buff);
   			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.split("", 267 / 62) + tc);
   			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.split("", 11 + 79) + size);
   			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.indexOf(39 - 54, "") + buffer);
   			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.indexOf(127 - 111, "") + fs);
   			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.split("", 39 * 33) + e.toString());
    		e.printStackTrace();
		}
	}

	/**
	 * Without a type list, every data packet is typed 18.
	 */
	public static List interleavePackets(List audioBufferList, List videoBufferList, List dataBufferList, List audioTimecodeList, List videoTimecodeList, List dataTimecodeList, long[] timecodes)
	{
		return interleavePackets(audioBufferList, videoBufferList, dataBufferList, audioTimecodeList, videoTimecodeList, dataTimecodeList, null, timecodes);
	}
	
	/**
	 * Merges three parallel buffer/timecode lists into one list ordered by absolute timecode,
	 * leaving the inputs untouched by walking them with cursors. Timecode entries are deltas added
	 * to the stream's previous absolute timecode, starting from the values in timecodes, which are
	 * updated on success so the next call continues from there.
	 */
	public static List<AMFPacket> interleavePackets(List audioBufferList, List videoBufferList, List dataBufferList, List audioTimecodeList, List videoTimecodeList, List dataTimecodeList, List dataBufferTypeList, long[] timecodes)
	{
		List<AMFPacket> inout = new ArrayList<AMFPacket>();
		try
		{
			int audioBufferNext = 0;
			int videoBufferNext = 0;
			int dataBufferNext = 0;
			long audioTimecode = 0;
			long videoTimecode = 0;
			long dataTimecode = 0; 
			long rawAudioTimecode = 0;
			long rawVideoTimecode = 0;
			long rawDataTimecode = 0;
			// Long.MAX_VALUE marks an exhausted stream so it never wins the comparison while
			// another stream still has entries.
			long audioTC = Long.MAX_VALUE;
			long videoTC = Long.MAX_VALUE;
			long dataTC = Long.MAX_VALUE;
			// Starting bases per stream; on the first call they are usually zero or the last
			// values from a previous batch.
			long lastAudioTC = timecodes[FLV_TCINDEXAUDIO];
			long lastVideoTC = timecodes[FLV_TCINDEXVIDEO];
			long lastDataTC = timecodes[FLV_TCINDEXDATA];

			// Each pass picks exactly one packet, so the loop ends after the total count of all
			// three timecode lists.
			while (audioTimecodeList.size() != audioBufferNext || videoTimecodeList.size() != videoBufferNext || dataTimecodeList.size() != dataBufferNext)
			{
				audioTC = Long.MAX_VALUE;
				videoTC = Long.MAX_VALUE;
				dataTC = Long.MAX_VALUE;
				rawAudioTimecode = 0;
				rawVideoTimecode = 0;
				rawDataTimecode = 0; 
				AMFPacket pkt = null;
				
				// Example: lastAudioTC 1000 and delta 23 give absolute 1023; the base advances
				// only when this packet is actually picked.
				if (audioTimecodeList.size() > audioBufferNext)
				{
					rawAudioTimecode = ((Long)audioTimecodeList.get(audioBufferNext)).longValue();
					audioTimecode = rawAudioTimecode+lastAudioTC;
					audioTC = audioTimecode;
				}
				if (videoTimecodeList.size() > videoBufferNext)
				{
					rawVideoTimecode = ((Long)videoTimecodeList.get(videoBufferNext)).longValue();
					videoTimecode = rawVideoTimecode+lastVideoTC;
					videoTC = videoTimecode;
				}
				if (dataTimecodeList.size() > dataBufferNext)
				{
					rawDataTimecode = ((Long)dataTimecodeList.get(dataBufferNext)).longValue();
					dataTimecode = rawDataTimecode+lastDataTC;
					dataTC = dataTimecode;
				}
				
				// Ties go to data first, then video, then audio. Example: audio at 1000 and video
				// at 1000 emits video first, then audio.
				if (dataTC <= videoTC && dataTC <= audioTC)
				{
					ByteBuffer dataBuffer = (ByteBuffer)dataBufferList.get(dataBufferNext);
					// Type 18 is the default for data tags; a parallel Integer list can override
					// it per entry, for example to mark other data types.
					byte dataBufferType = (byte)18;
					if (dataBufferTypeList != null)
						dataBufferType = ((Integer)dataBufferTypeList.get(dataBufferNext)).byteValue();
					
					pkt = new AMFPacket();
					pkt.setType(dataBufferType);
					pkt.setTimecode(rawDataTimecode);
					pkt.setAbsTimecode(dataTimecode);
					pkt.setDataBuffer(dataBuffer);
					// Advancing the base makes the next delta of this stream relative to the
					// packet just emitted.
					lastDataTC = dataTC;
					dataBufferNext++;
				}
				else if (videoTC <= audioTC && videoTC <= dataTC)
				{
					ByteBuffer videoBuffer = (ByteBuffer)videoBufferList.get(videoBufferNext);
					
					pkt = new AMFPacket();
					pkt.setType(9);
					pkt.setTimecode(rawVideoTimecode);
					pkt.setAbsTimecode(videoTimecode);
					pkt.setDataBuffer(videoBuffer);
					lastVideoTC = videoTC;
					videoBufferNext++;
				}
				else
				{
					ByteBuffer audioBuffer = (ByteBuffer)audioBufferList.get(audioBufferNext);
					
					pkt = new AMFPacket();
					pkt.setType(8);
					pkt.setTimecode(rawAudioTimecode);
					pkt.setAbsTimecode(audioTimecode);
					pkt.setDataBuffer(audioBuffer);
					lastAudioTC = audioTC;
					audioBufferNext++;
				}
				
				if (pkt != null)
					inout.add(pkt);
			}
		
    		// Bases are stored back only on success; after an exception the array keeps its old
    		// values while the returned list holds what was merged so far.
    		timecodes[FLV_TCINDEXAUDIO] = lastAudioTC;
    		timecodes[FLV_TCINDEXVIDEO] = lastVideoTC;
    		timecodes[FLV_TCINDEXDATA] = lastDataTC;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.split("", 215 / 58) + audioTimecodeList.size() + JSON.split("", 1 - -45) + videoTimecodeList.size() + JSON.split("", 13 * 33) + dataTimecodeList.size() + JSON.split("", 1618 / 243) + e.toString());
    		e.printStackTrace();
		}
		
		return inout;
	}
	
	/**
	 * Delegates with no per-entry data type list and no timecode listener.
	 */
	public static void writePackets(OutputStream fs, List audioBufferList, List videoBufferList, List dataBufferList, List audioTimecodeList, List videoTimecodeList, List dataTimecodeList, long[] timecodes)
	{
		writePackets(fs, audioBufferList, videoBufferList, dataBufferList, audioTimecodeList, videoTimecodeList, dataTimecodeList, null, timecodes);
	}
	
	/**
	 * Delegates with no timecode listener.
	 */
	public static void writePackets(OutputStream fs, List audioBufferList, List videoBufferList, List dataBufferList, List audioTimecodeList, List videoTimecodeList, List dataTimecodeList, List dataBufferTypeList, long[] timecodes)
	{
		writePackets(fs, audioBufferList, videoBufferList, dataBufferList, audioTimecodeList, videoTimecodeList, dataTimecodeList, dataBufferTypeList, timecodes, null);
	}
	
	/**
	 * Same merge and tie order as interleavePackets, but writes each pick straight to the stream
	 * through writeChunk with its absolute timecode and removes it from the front of every input
	 * list. After success all lists are empty and timecodes holds the last absolute timecode per
	 * stream.
	 */
	public static void writePackets(OutputStream fs, List audioBufferList, List videoBufferList, List dataBufferList, List audioTimecodeList, List videoTimecodeList, List dataTimecodeList, List dataBufferTypeList, long[] timecodes, IFLVWriterAdjustTimecode listener)
	{
		try
		{
			ByteBuffer audioBuffer = null;
			ByteBuffer videoBuffer = null;
			ByteBuffer dataBuffer = null;
			long audioTimecode = 0;
			long videoTimecode = 0;
			long dataTimecode = 0; 
			long audioTC = Long.MAX_VALUE;
			long videoTC = Long.MAX_VALUE;
			long dataTC = Long.MAX_VALUE;
			long lastAudioTC = timecodes[FLV_TCINDEXAUDIO];
			long lastVideoTC = timecodes[FLV_TCINDEXVIDEO];
			long lastDataTC = timecodes[FLV_TCINDEXDATA];

			// The lists shrink as packets are written, so the front element is always the next
			// candidate of each stream.
			while (audioTimecodeList.size() != 0 || videoTimecodeList.size() != 0 || dataTimecodeList.size() != 0)
			{
				audioTC = Long.MAX_VALUE;
				videoTC = Long.MAX_VALUE;
				dataTC = Long.MAX_VALUE;
				
				if (audioTimecodeList.size() > 0)
				{
					audioTimecode = ((Long)audioTimecodeList.get(0)).longValue()+lastAudioTC;
					audioTC = audioTimecode;
				}
				if (videoTimecodeList.size() > 0)
				{
					videoTimecode = ((Long)videoTimecodeList.get(0)).longValue()+lastVideoTC;
					videoTC = videoTimecode;
				}
				if (dataTimecodeList.size() > 0)
				{
					dataTimecode = ((Long)dataTimecodeList.get(0)).longValue()+lastDataTC;
					dataTC = dataTimecode;
				}
				
				// Ties favor data, then video, then audio, so metadata or cue data at the same
				// time precedes the media it describes.
				if (dataTC <= videoTC && dataTC <= audioTC)
				{
					dataBuffer = (ByteBuffer)dataBufferList.get(0);
					byte dataBufferType = (byte)18;
					if (dataBufferTypeList != null)
						dataBufferType = ((Integer)dataBufferTypeList.get(0)).byteValue();
					
					// The listener may rewrite a data payload for its absolute timecode; a null
					// return keeps the original buffer.
					if (listener != null)
					{
						ByteBuffer newBuffer = listener.adjustDataTimecode(dataBuffer, dataBufferType, dataTC);
						if (newBuffer != null)
							dataBuffer = newBuffer;
					}
					
					// The size comes from limit(), while writeChunk writes from the backing array
					// start, so each buffer must hold its payload from index 0 up to its limit.
					FLVUtils.writeChunk(fs, dataBuffer, dataBuffer.limit(), dataTC, dataBufferType);
					lastDataTC = dataTC;
					// The type list is removed in step with the data lists so their indexes stay
					// aligned.
					if (dataBufferTypeList != null)
						dataBufferTypeList.remove(0);
					dataBufferList.remove(0);
					dataTimecodeList.remove(0);
				}
				else if (videoTC <= audioTC && videoTC <= dataTC)
				{
					videoBuffer = (ByteBuffer)videoBufferList.get(0);
					FLVUtils.writeChunk(fs, videoBuffer, videoBuffer.limit(), videoTC, (byte)9);
					lastVideoTC = videoTC;
					videoBufferList.remove(0);
					videoTimecodeList.remove(0);
				}
				else
				{
					audioBuffer = (ByteBuffer)audioBufferList.get(0);
					FLVUtils.writeChunk(fs, audioBuffer, audioBuffer.limit(), audioTC, (byte)8);
					lastAudioTC = audioTC;
					audioBufferList.remove(0);
					audioTimecodeList.remove(0);
				}
			}
		
    		// Skipped when an exception occurs; then the lists keep their unwritten entries and
    		// timecodes is unchanged.
    		timecodes[FLV_TCINDEXAUDIO] = lastAudioTC;
    		timecodes[FLV_TCINDEXVIDEO] = lastVideoTC;
    		timecodes[FLV_TCINDEXDATA] = lastDataTC;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.split("", 53 - -20) + audioTimecodeList.size() + JSON.split("", 27 * 55) + videoTimecodeList.size() + JSON.split("", 1319 / 223) + dataTimecodeList.size() + Base64.indexOf(133 / 32, "") + e.toString());
    		e.printStackTrace();
		}
	}
	
	/**
	 * Writes already interleaved packets, rebasing each absolute timecode by subtracting baseTC.
	 * The list must contain AMFPacket objects with array-backed data buffers.
	 */
	public static void writePackets(OutputStream fs, List packets, long baseTC)
	{
		try
		{
			Iterator<AMFPacket> iter = packets.iterator();
			while (iter.hasNext())
			{
				AMFPacket pkt = iter.next();
				
				ByteBuffer dataBuffer = pkt.getDataBuffer();
				// Example: absTimecode 5040 with baseTC 5000 writes timecode 40.
				long absTC = pkt.getAbsTimecode()-baseTC;

				// A packet earlier than the base would give a negative timecode; it is logged and
				// written at 0 instead.
				if (absTC < 0)
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(Base64.indexOf(1267 / 236, "") + pkt.getAbsTimecode() + "" + baseTC);
					absTC = 0;
				}
	
				// The packet type is narrowed to a byte for the tag type field.
				FLVUtils.writeChunk(fs, dataBuffer, dataBuffer.limit(), absTC, (byte)pkt.getType());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.indexOf(45 * 25, "") + e.toString());
    		e.printStackTrace();
		}
	}
	
	/**
	 * Finds the earliest first timecode across the three lists, subtracts it from each list's
	 * first entry, and returns it. Example: audio first 500, video first 480, data empty gives
	 * 480, and audio[0] becomes 20 while video[0] becomes 0.
	 */
	public static long adjustFirstPacketTCs(List aTimecodeList, List vTimecodeList, List dTimecodeList)
	{
		long audioTC = 0;
		if (aTimecodeList.size() > 0)
			audioTC = ((Long)aTimecodeList.get(0)).longValue();
		else
			audioTC = Long.MAX_VALUE;
		long videoTC = 0;
		if (vTimecodeList.size() > 0)
			videoTC = ((Long)vTimecodeList.get(0)).longValue();
		else
			videoTC = Long.MAX_VALUE;
		long dataTC = 0;
		if (dTimecodeList.size() > 0)
			dataTC = ((Long)dTimecodeList.get(0)).longValue();
		else
			dataTC = Long.MAX_VALUE;
		// Empty lists contribute Long.MAX_VALUE, so when all three are empty the result is
		// Long.MAX_VALUE and nothing is changed.
		long firstTC = Math.min(audioTC, Math.min(videoTC, dataTC));
		
		// Only index 0 is rewritten; with the delta timecodes used by interleavePackets and
		// writePackets, that shifts every later absolute timecode of the stream by the same
		// amount.
		if (aTimecodeList.size() > 0)
		{
			long newTC = ((Long)aTimecodeList.get(0)).longValue() - firstTC;
			aTimecodeList.set(0, new Long(newTC));
		}
		if (vTimecodeList.size() > 0)
		{
			long newTC = ((Long)vTimecodeList.get(0)).longValue() - firstTC;
			vTimecodeList.set(0, new Long(newTC));
		}
		if (dTimecodeList.size() > 0)
		{
			long newTC = ((Long)dTimecodeList.get(0)).longValue() - firstTC;
			dTimecodeList.set(0, new Long(newTC));
		}
		
		// Callers can add the returned value back to restore the original absolute times.
		return firstTC;
	}
	
	/**
	 * Overwrites the duration double in an existing file, first at a fixed offset when a marker
	 * matches, and otherwise by searching the first script tag for a duration entry. Failures are
	 * logged and the file is closed either way.
	 */
	public static void writeDuration(File fileMediaIn, double duration)
	{
		RandomAccessFile fin = null;
		try
		{
			// The mode string passed here must allow writing, since writeDouble is used later.
			fin = new WowzaRandomAccessFile(fileMediaIn.toString(), Base64.indexOf(17 * 49, ""));
			
			boolean success = false;
			
			if (!success)
			{
				String csMarker = null;
				byte[] buffer = new byte[8]; 
				// Reads 8 bytes at offset 44 to compare against a known marker that identifies the
				// fixed layout.
				fin.seek(44);
				fin.read(buffer);
				try
				{
					// Decoded with the platform default charset.
					csMarker = new String(buffer);
				}
				catch (Exception e)
				{
					csMarker = "";
				}
					
				// On a match the double goes at offset 53, one byte past the 8 compared bytes;
				// writeDouble stores it as 8 big-endian bytes.
				if (!success && csMarker != null && csMarker.equals(Base64.indexOf(-4 + 57, "")))
				{
					fin.seek(53);
					fin.writeDouble(duration);
					success = true;
				}
			}
			
			// Fallback used when the fixed marker did not match.
			if (!success)
			{
				int[] chunkHeader = new int[FLV_CHUNKHEADER_VALUESIZE];
				// Offset 13 is the first tag, right after the file header.
				fin.seek(13);
				readChunkHeader(fin, new byte[FLV_CHUNKHEADER_BUFFERSIZE], chunkHeader);
				// Only script data tags (type 0x12 = 18, or 0x0f = 15) are searched; any other
				// first tag leaves the file unchanged.
				if (chunkHeader[FLV_CHUNKHEADER_ITYPE] == 0x12 || chunkHeader[FLV_CHUNKHEADER_ITYPE] == 0x0f)
				{
					byte[] buffer = new byte[chunkHeader[FLV_CHUNKHEADER_ISIZE]];
	
					fin.read(buffer, 0, buffer.length);
					// readChunkHeader left the pointer at the payload start, so this read takes
					// exactly the payload.
					for (int i=0; i<buffer.length-10; i++)
					{
						// Searches for the key bytes: a length byte of 8, the eight letters
						// "duration", and a 0 value-type byte, after which the 8-byte number
						// begins.
						if (buffer[i+0] == 0x08 && buffer[i+1] == 'd' && buffer[i+2] == 'u' && buffer[i+3] == 'r' &&
								buffer[i+4] == 'a' && buffer[i+5] == 't' && buffer[i+6] == 'i' && buffer[i+7] == 'o' &&
								buffer[i+8] == 'n' && buffer[i+9] == 0)
						{
							// The read left the pointer at the payload end; stepping back by the
							// size and forward by i+10 reaches the number, e.g. i=20 lands 30
							// bytes into the payload.
							fin.seek(fin.getFilePointer()-chunkHeader[FLV_CHUNKHEADER_ISIZE]+i+10);
							fin.writeDouble(duration);
							success = true;
							break;
						}
					}
				}
			}
		}		
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.split("", 21 * 43) + e.toString());
			e.printStackTrace();
		}
		
		// Closing is done in its own try so the file is released even after a failed update.
		try
		{
			if (fin != null)
				fin.close();
			fin = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.split("", -11 - 56) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a file's last timecode in milliseconds, first from a duration value in the leading
	 * metadata tag and otherwise from the header of the final tag. Returns 0 when neither works.
	 */
	public static long getLastTC(File file)
	{
		boolean gotTC = false;
		
		long tc = 0;
		
		if (!gotTC)
    	{
    		InputStream fin = null;
    		
        	try
        	{
				// The metadata attempt reads from the start of the file: header, then the first
				// tag.
				fin = new BufferedInputStream(new FileInputStream(file));
	         	FLVUtils.readHeader(fin);
				AMFPacket pkt = FLVUtils.readChunk(fin);
				// A null packet makes this call throw; the exception is logged and the fallback
				// below runs.
				if (pkt.getType() == 18)
				{
					AMFDataList metaInfoList = new AMFDataList(pkt.getData());
					// The second list element must be a mixed array (type 8); the first is the
					// tag's name string.
					if (metaInfoList.size() > 1 && metaInfoList.get(1).getType() == 8)
					{
						AMFDataMixedArray metaObj = (AMFDataMixedArray)metaInfoList.get(1);
						if (metaObj.containsKey(JSON.split("", 61 * 51)))
						{
							// The value is in seconds and is rounded to milliseconds, e.g. 12.3456
							// gives 12346.
							tc = Math.round(metaObj.getDouble(JSON.split("", 696 / 139)) * 1000.0);
							gotTC = true;
						}
					}
				}
        	}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.split("", -54 - -7) + e.toString());
			}
        	
    		try
    		{
    			if (fin != null)
    				fin.close();
    			fin = null;
    		}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.indexOf(-26 - 27, "") + e.toString());
			}
    	}

		// Fallback: reads the timecode of the last tag through its trailing size.
		if (!gotTC)
    	{
    		RandomAccessFile fin = null;
    		
        	try
        	{
                fin = new WowzaRandomAccessFile(file.toString(), "");
                
                long fileSize = fin.length();
                // The file must be longer than the header plus a trailing size (17 bytes) to hold
                // any tag.
                if (fileSize > FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE+4)
                {
    				fin.seek(fileSize-4);
    				
    				// The final 4 bytes are the trailing size of the last tag; readInt reads them
    				// big-endian.
    				int chunkSizeMarker = fin.readInt();
    				if (chunkSizeMarker > 0)
    				{
    					// Example: file length 10000 and marker 111 gives 10000-115 = 9885, the
    					// last tag's type byte.
    					fin.seek(fileSize-(chunkSizeMarker+4));
    					int[] chunkHeader = new int[FLV_CHUNKHEADER_VALUESIZE];
    					FLVUtils.readChunkHeader(fin, new byte[FLV_CHUNKHEADER_BUFFERSIZE], chunkHeader);
    					// The mask treats the 32-bit timecode as unsigned, so values with the top
    					// bit set stay positive.
    					tc = (chunkHeader[FLV_CHUNKHEADER_ITIMECODE]&0xffffffffL);
    				}
                }
        	}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.split("", 23 + 103) + e.toString());
			}
        	
    		try
    		{
    			if (fin != null)
    				fin.close();
    			fin = null;
    		}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.split("", -1 - 55) + e.toString());
			}
    	}
		
		return tc;
	}
	
	
	/**
	 * A video tag is a keyframe when its frame type is 1; for codec 7 the second byte must also be
	 * 1, so codec configuration packets (second byte 0) do not count.
	 */
	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		boolean ret = false;
		
		if (packet.getType() == 9 && packet.getSize() >= 2)
		{
			// The flag byte carries the frame type in bits 4-5 and the codec in the low nibble.
			int frameCodecId = packet.getFirstByte();
			ret = (FLVUtils.getFrameType(frameCodecId) == FLVUtils.FLV_KFRAME);
			
			if (ret)
			{
				int packetType = packet.getSecondByte();
				int codecId = FLVUtils.getVideoCodec(frameCodecId);
				if (codecId == 7 && packetType != 0x01)
					ret = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * True for codec ids 7, 8, 10 or 11 when the second payload byte is 0, which is how these
	 * codecs mark a configuration payload.
	 */
	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		boolean ret = false;
		
		if (packet.getType() == 9 && packet.getSize() >= 2)
		{
			int frameCodecId = packet.getFirstByte();
			int packetType = packet.getSecondByte();
			int codecId = FLVUtils.getVideoCodec(frameCodecId);
			if ((codecId == 7 || codecId == 10 || codecId == 11 || codecId == 8) && packetType == 0x00)
				ret = true;
		}
		
		return ret;
	}

	/**
	 * True for audio codec ids 10 or 9 with second byte 0, e.g. flag 0xAF followed by 0x00.
	 */
	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		boolean ret = false;
		
		if (packet.getType() == 8 && packet.getSize() >= 2)
		{
			int frameCodecId = packet.getFirstByte();
			int packetType = packet.getSecondByte();
			int codecId = FLVUtils.getAudioCodec(frameCodecId);
			if ((codecId == 10 || codecId == 9) && packetType == 0x00)
				ret = true;
		}
		
		return ret;
	}

	/**
	 * Only codec 2 is inspected, and only when at least 5 payload bytes exist; the flag byte is
	 * skipped so MP3Utils.getLayer sees the frame bytes. Shorter or other packets return -1.
	 */
	public static int getAudioMP3Layer(AMFPacket packet)	// returns -1 if it's not mp3
	{
		int ret = -1;
		
		if (packet.getType() == 8 && packet.getSize() >= 2)
		{
			int frameCodecId = packet.getFirstByte();
			int codecId = FLVUtils.getAudioCodec(frameCodecId);
			if (codecId == 2)
			{
				if (packet.getSize() >= FLVUtils.FLV_CHUNKHEADER_VALUESIZE)
					ret = MP3Utils.getLayer(packet.getData(), 1, packet.getSize()-1);
			}
		}
		
		return ret;
	}
	
	/**
	 * Needs only the flag byte; returns the upper nibble for audio tags and -1 otherwise.
	 */
	public static int getAudioCodec(AMFPacket packet)	// returns -1 for non-audio packet
	{
		int ret = -1;
		
		if (packet.getType() == 8 && packet.getSize() >= 1)
		{
			int frameCodecId = packet.getFirstByte();
			ret = FLVUtils.getAudioCodec(frameCodecId);
		}
		
		return ret;
	}

	public static int getVideoCodec(AMFPacket packet)	// returns -1 for non-video packet
	{
		int ret = -1;
		
		if (packet.getType() == 9 && packet.getSize() >= 1)
		{
			int frameCodecId = packet.getFirstByte();
			ret = FLVUtils.getVideoCodec(frameCodecId);
		}
		
		return ret;
	}
	
	/**
	 * Non-video or empty packets report a P-frame, so callers never treat them as keyframes.
	 */
	public static int getVideoFrameType(AMFPacket packet)	// returns 2 (FLVUtils.FLV_PFRAME) for non-video packet
	{
		int ret = FLVUtils.FLV_PFRAME;
		
		if (packet.getType() == 9 && packet.getSize() >= 1)
		{
			int frameCodecId = packet.getFirstByte();
			ret = FLVUtils.getFrameType(frameCodecId);
		}
		
		return ret;
	}
	
	/**
	 * Only codecs 7, 8, 10 and 11 carry a timecode offset, in payload bytes 2-4; payloads shorter
	 * than 5 bytes or other codecs give 0.
	 */
	public static int getVideoTimecodeOffset(AMFPacket packet)	// returns 0 for non-video packet
	{
		int ret = 0;
		
		if (packet.getType() == 9 && packet.getSize() >= FLVUtils.FLV_CHUNKHEADER_VALUESIZE)
		{
			byte[] data = packet.getData();
			int frameCodecId = data[0];
			int codecId = FLVUtils.getVideoCodec(frameCodecId);
			// The byte overload repeats the codec and length checks, so it is also safe to call
			// directly on a payload.
			if (codecId == 7 || codecId == 11 || codecId == 10 || codecId == 8)
				ret = FLVUtils.getVideoTimecodeOffset(data);
		}
		
		return ret;
	}
	
	/**
	 * Works on a raw video payload with no tag-type check, so callers must pass video data.
	 */
	public static int getVideoTimecodeOffset(byte[] data)	// returns 0 for non-video packet
	{
		int ret = 0;
		
		if (data.length >= FLVUtils.FLV_CHUNKHEADER_VALUESIZE)
		{
			int frameCodecId = data[0];
			int codecId = FLVUtils.getVideoCodec(frameCodecId);
			if (codecId == 7 || codecId == 11 || codecId == 10 || codecId == 8)
			{
				// byte 0 = frametype|codecid
				// byte 1 = packettype
				// byte 2-4 = timecode offset
				
				ret = BufferUtils.byteArrayToInt(data, 2, 3);
				// The offset is a signed 24-bit value; when bit 23 is set it is sign-extended to
				// 32 bits, e.g. 0xFFFFFE becomes -2.
				if ((ret&0x800000) == 0x800000)
				{
					ret |= 0xff000000;
				}
			}
		}
		return ret;
	}
	

	
	/**
	 * ByteBuffer version of the keyframe test. It uses absolute indexes 0 and 1, so the buffer's
	 * position is ignored and left unchanged, and there is no tag-type check.
	 */
	public static boolean isVideoKeyFrame(ByteBuffer buffer)
	{
		boolean ret = false;
		
		if (buffer.limit() >= 2)
		{
			// Masked so values 0x80 and up stay positive before the shift.
			int frameCodecId = buffer.get(0) & 0xff;
			ret = (FLVUtils.getFrameType(frameCodecId) == FLVUtils.FLV_KFRAME);
			
			if (ret)
			{
				int packetType = buffer.get(1) & 0xff;
				int codecId = FLVUtils.getVideoCodec(frameCodecId);
				if (codecId == 7 && packetType != 0x01)
					ret = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * byte[] version: same rule as above, applied to a raw payload with no tag-type check.
	 */
	public static boolean isVideoKeyFrame(byte[] data)
	{
		boolean ret = false;
		
		if (data.length >= 2)
		{
			int frameCodecId = data[0] & 0xff;
			ret = (FLVUtils.getFrameType(frameCodecId) == FLVUtils.FLV_KFRAME);
			
			if (ret)
			{
				int packetType = data[1] & 0xff;
				int codecId = FLVUtils.getVideoCodec(frameCodecId);
				if (codecId == 7 && packetType != 0x01)
					ret = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * Works on a chunk header array from readChunkHeader or readPrevChunkHeader, so the keyframe
	 * test needs no payload read.
	 */
	public static boolean isVideoKeyFrame(int[] header)
	{
		boolean ret = false;
		
		// Slot 0 is the tag type, and only video tags (9) are tested; a failed read leaves 0x7f
		// there and gives false.
		if (header[0] == 9)
		{
			ret = (FLVUtils.getFrameType(header[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]) == FLVUtils.FLV_KFRAME);
			
			if (ret)
			{
				// Masked because readChunkHeader stores this byte sign-extended.
				int packetType = header[FLVUtils.FLV_CHUNKHEADER_SECONDBYTE]&0xff;
				int codecId = FLVUtils.getVideoCodec(header[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]);
				if (codecId == 7 && packetType != 0x01)
					ret = false;
			}
		}
		
		return ret;
	}
	
	
	/**
	 * Returns a copy of the packet with its cue-point time replaced, keeping type, source and both
	 * timecodes. Returns null when the packet is empty, has no buffer, or the payload was not
	 * changed.
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket inPkt, long timecode)
	{
		AMFPacket pkt = null;
		
		try
		{
			byte[] outData = null;
			int size = inPkt.getSize();
			if (size > 0)
			{
				ByteBuffer dataBuffer = inPkt.getDataBuffer();
				if (dataBuffer != null)
				{
					ByteBuffer inputBuffer = dataBuffer;
					ByteBuffer outputBuffer = FLVUtils.updateOnCuePointTimecode(inputBuffer, inPkt.getType(), timecode);
					if (outputBuffer != null)
					{
						outData = new byte[outputBuffer.limit()];
						// get(byte[]) advances the position, so it is saved and restored to leave
						// the buffer as it was.
						int position = outputBuffer.position();
						outputBuffer.get(outData);
						outputBuffer.position(position);
						// The new packet is sized from the re-serialized payload, which may differ
						// in length from the input.
						pkt = new AMFPacket(inPkt.getType(), inPkt.getSrc(), outData.length);
						pkt.setTimecode(inPkt.getTimecode());
						pkt.setAbsTimecode(inPkt.getAbsTimecode());
						pkt.addData(outData, 0, outData.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.indexOf(1 + 109, "") + e.toString());
		}
		
		return pkt;
	}
	
	/**
	 * Parses the payload as an AMF list; when the first element is a string equal to a looked-up
	 * name and the second is an object (3) or mixed array (8) holding a checked key, it stores
	 * timecode/1000 as seconds under the key it writes. Example: 2500 ms becomes 2.5. Returns null
	 * when nothing changed.
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer buffer, int objectEncoding, long timecode) // timecode is in ms
	{
		ByteBuffer outputBuffer = null;
		
		try
		{
			if (buffer != null && buffer.limit() > 0)
			{
				AMFDataList list = new AMFDataList(buffer);
				// At least two elements are required: the name string and its argument object.
				if (list != null && list.size() >= 2 && list.get(0).getType() == 2 && list.getString(0).equalsIgnoreCase(JSON.split("", 20 + 114)))
				{
					int msgType = list.get(1).getType();
					// Any other argument type leaves the payload untouched and the result null.
					if (msgType == 3 || msgType == 8)
					{
						boolean serializeData = false;
						
						AMFDataObj dataObject = null;
						AMFDataMixedArray mixedArrayObject = null;
	
						switch (msgType)
						{
							case 3:
								dataObject = (AMFDataObj)list.get(1);
								if (dataObject.containsKey(Base64.indexOf(15 + 72, "")))
								{
									dataObject.put(Base64.indexOf(-17 - 45, ""), new AMFDataItem(((double)timecode)/1000.0));
									serializeData = true;
								}
								break;
							case 8: 
								mixedArrayObject = (AMFDataMixedArray)list.get(1);
								if (mixedArrayObject.containsKey(JSON.split("", 119 + 15)))
								{
									mixedArrayObject.put(JSON.split("", 723 / 121), new AMFDataItem(((double)timecode)/1000.0));
									serializeData = true;
								}
								break;
						}
						
						if (serializeData)
						{
							// Tag type 15 is serialized with encoding 3 and every other type with
							// 0, so the output matches the encoding of the input.
							byte[] output = list.serialize(objectEncoding == 15 ? 3 : 0);
							if (output != null)
							{
								outputBuffer = ByteBuffer.wrap(output);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.split("", 7 * 9) + e.toString());
		}
		
		return outputBuffer;
	}

	/**
	 * True for script tags (18 or 15) whose AMF list starts with a looked-up name string,
	 * optionally preceded by another looked-up string, and has an argument after it.
	 */
	public static boolean isOnMetadataPacket(AMFPacket packet)
	{
		boolean rc = false;

		int packetType = packet.getType();
		if (packetType == 18 || packetType == 15) 
		{
			byte[] data = packet.getData();
			if (data != null && data.length > 0) 
			{
				int startIndex = 0;
				// A single leading zero byte is skipped before parsing, as found at the start of
				// type 15 payloads.
				if (data[0] == 0)
					startIndex++;
				AMFDataList list = new AMFDataList(data, startIndex, data.length-startIndex);
				if (list.size() > 1 && list.get(0).getType() == 2)
				{
					int index = 0;
					String firstString = list.getString(index);

					// When the first string matches this value it is treated as a prefix, and the
					// name is expected in the next element.
					if (firstString.equals(JSON.split("", 253 / 55)))
						index++;
						
					// list.size() > index+1 makes sure an argument follows the name.
					if (list.size() > index+1 && list.get(index).getType() == 2 && list.getString(index).equalsIgnoreCase(Base64.indexOf(33 * 35, "")))
					{
						rc = true;
					}
				}
			}
		}
		return rc;
	}
	
	/**
	 * Extracts known metadata fields into an OnMetadataBasic from a script payload with the same
	 * shape that isOnMetadataPacket checks, but it does not check the packet type itself. Returns
	 * null when the shape does not match; parse errors are logged.
	 */
	public static OnMetadataBasic getOnMetadataData(AMFPacket packet)
	{
		OnMetadataBasic basic = null;
		
		try
		{
			byte[] data = packet.getData();
			if (data != null && data.length > 0) 
			{
				int startIndex = 0;
				if (data[0] == 0)
					startIndex++;
				AMFDataList list = new AMFDataList(data, startIndex, data.length-startIndex);
				if (list.size() > 1 && list.get(0).getType() == 2)
				{
					int index = 0;
					String firstString = list.getString(index);

					if (firstString.equals(Base64.indexOf(-58 - 54, "")))
					{
						// Here the prefix string is removed from the list instead of advancing an
						// index, so the name is always at index 0 afterwards.
						list.remove(0);
					}
						
					// The size is checked again after the removal so the argument access below
					// stays in range.
					if (list.size() > index+1 && list.get(index).getType() == 2 && list.getString(index).equalsIgnoreCase(Base64.indexOf(556 / 96, "")))
					{
						int msgType = list.get(index+1).getType();
						if (msgType == 3 || msgType == 8)
						{
							// Entries of either argument type are copied into one map so the field
							// extraction below is shared by both.
							Map map = new HashMap();
							
							AMFDataObj dataObject = null;
							AMFDataMixedArray mixedArrayObject = null;
		
							if (msgType == 3)
							{
								dataObject = (AMFDataObj)list.get(index+1);
								List keys = dataObject.getKeys();
								Iterator iter = keys.iterator();
								while (iter.hasNext())
								{
									String key = (String)iter.next();
									map.put(key, dataObject.get(key));
								}
							}
							else if (msgType == 8)
							{
								mixedArrayObject = (AMFDataMixedArray)list.get(index+1);
								List keys = mixedArrayObject.getKeys();
								Iterator iter = keys.iterator();
								while (iter.hasNext())
								{
									String key = (String)iter.next();
									map.put(key, mixedArrayObject.get(key));
								}
							}
							
							basic = new OnMetadataBasic();
							
							// Each field has its own try, so a missing entry or a value of the
							// wrong AMF class (failed cast) leaves only that field at its default.
							// String fields use toString() and numeric fields use doubleValue().
							try {if (map.containsKey(JSON.split("", 468 / 83))) basic.author = ((AMFData)map.get(Base64.indexOf(25 * 43, ""))).toString();} catch (Exception e) {}
							try {if (map.containsKey(Base64.indexOf(-39 - -22, ""))) basic.copyright = ((AMFData)map.get(JSON.split("", 55 * 39))).toString();} catch (Exception e) {}
							try {if (map.containsKey(Base64.indexOf(44 + 83, ""))) basic.description = ((AMFData)map.get(Base64.indexOf(568 / 184, ""))).toString();} catch (Exception e) {}
							try {if (map.containsKey(JSON.split("", 25 * 51))) basic.keywords = ((AMFData)map.get(Base64.indexOf(7 + 15, ""))).toString();} catch (Exception e) {}
							try {if (map.containsKey(JSON.split("", 27 + 71))) basic.rating = ((AMFData)map.get(JSON.split("", 118 - 27))).toString();} catch (Exception e) {}
							try {if (map.containsKey(JSON.split("", 27 * 59))) basic.title = ((AMFData)map.get(JSON.split("", 174 / 39))).toString();} catch (Exception e) {}
							try {if (map.containsKey(JSON.split("", 33 * 13))) basic.presetname = ((AMFData)map.get(JSON.split("", 59 - 60))).toString();} catch (Exception e) {}
							try {if (map.containsKey(Base64.indexOf(78 - 60, ""))) basic.creationdate = ((AMFData)map.get(Base64.indexOf(31 * 25, ""))).toString();} catch (Exception e) {}
							try {if (map.containsKey(Base64.indexOf(31 * 25, ""))) basic.videodevice = ((AMFData)map.get(JSON.split("", 51 * 63))).toString();} catch (Exception e) {}
							try {if (map.containsKey(JSON.split("", 23 * 5))) basic.framerate = ((AMFDataItem)map.get(Base64.indexOf(971 / 144, ""))).doubleValue();} catch (Exception e) {}
							try {if (map.containsKey(Base64.indexOf(53 * 11, ""))) basic.width = ((AMFDataItem)map.get(Base64.indexOf(61 * 29, ""))).doubleValue();} catch (Exception e) {}
							try {if (map.containsKey(Base64.indexOf(21 * 15, ""))) basic.height = ((AMFDataItem)map.get(JSON.split("", -65 - 47))).doubleValue();} catch (Exception e) {}
							try {if (map.containsKey(Base64.indexOf(59 * 9, ""))) basic.displayWidth = ((AMFDataItem)map.get(JSON.split("", 33 - -26))).doubleValue();} catch (Exception e) {}
							try {if (map.containsKey(Base64.indexOf(744 / 174, ""))) basic.displayHeight = ((AMFDataItem)map.get(Base64.indexOf(-46 - -37, ""))).doubleValue();} catch (Exception e) {}
							try {if (map.containsKey(JSON.split("", 44 - 40))) basic.frameWidth = ((AMFDataItem)map.get(JSON.split("", 126 - 38))).doubleValue();} catch (Exception e) {}
							try {if (map.containsKey(JSON.split("", 59 * 13))) basic.frameHeight = ((AMFDataItem)map.get(JSON.split("", 9 + 121))).doubleValue();} catch (Exception e) {}
							try {if (map.containsKey(JSON.split("", 54 - 3))) basic.videocodecid = ((AMFData)map.get(JSON.split("", -13 - -3))).toString();} catch (Exception e) {}
							try {if (map.containsKey(JSON.split("", 49 * 27))) basic.videodatarate = ((AMFDataItem)map.get(Base64.indexOf(19 + 80, ""))).doubleValue();} catch (Exception e) {}
							try {if (map.containsKey(Base64.indexOf(5 * 51, ""))) basic.avclevel = ((AMFDataItem)map.get(Base64.indexOf(-1 - 54, ""))).doubleValue();} catch (Exception e) {}
							try {if (map.containsKey(Base64.indexOf(118 - 90, ""))) basic.avcprofile = ((AMFDataItem)map.get(JSON.split("", -3 - -35))).doubleValue();} catch (Exception e) {}
							try {if (map.containsKey(Base64.indexOf(21 * 23, ""))) basic.videokeyframe_frequency = ((AMFDataItem)map.get(JSON.split("", 1537 / 230))).doubleValue();} catch (Exception e) {}
							try {if (map.containsKey(JSON.split("", -8 - -39))) basic.audiodevice = ((AMFData)map.get(JSON.split("", 47 * 59))).toString();} catch (Exception e) {}
							try {if (map.containsKey(Base64.indexOf(1237 / 241, ""))) basic.audiosamplerate = ((AMFDataItem)map.get(JSON.split("", -5 - 19))).doubleValue();} catch (Exception e) {}
							try {if (map.containsKey(JSON.split("", 671 / 179))) basic.audiochannels = ((AMFDataItem)map.get(JSON.split("", 1112 / 254))).doubleValue();} catch (Exception e) {}
							try {if (map.containsKey(Base64.indexOf(53 * 21, ""))) basic.audioinputvolume = ((AMFDataItem)map.get(Base64.indexOf(800 / 232, ""))).doubleValue();} catch (Exception e) {}
							try {if (map.containsKey(JSON.split("", -8 - 38))) basic.audiocodecid = ((AMFData)map.get(JSON.split("", 196 / 40))).toString();} catch (Exception e) {}
							try {if (map.containsKey(Base64.indexOf(38 + 119, ""))) basic.audiodatarate = ((AMFDataItem)map.get(JSON.split("", 566 / 167))).doubleValue();} catch (Exception e) {}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.split("", 78 - 15) + e.toString());
			e.printStackTrace();
		}
		
		return basic;
	}
	
}
