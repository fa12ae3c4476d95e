/*
 * Static helpers for MPEG audio: mapping a layer number to an object type, finding the first frame
 * start in a raw byte buffer, building an 18-byte wave format block from one frame, and reading
 * the layer bits. decodeFirstChunkMP3 does the main work. It tests every byte position with the
 * javazoom buffered decoder, groups the accepted headers by their fixed fields, and picks the
 * group whose frames most often follow one another at the expected distance. The methods share no
 * state, and each call makes its own MP3HeaderData.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	/**
	 * Upper bound used by decodeFirstChunkMP3 to reject implausible frame sizes.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;

	public static final int OBJECTTYPE_MPEG1_LAYER1 = 32;
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 33;
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 34;
	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";

	/**
	 * Any value other than 1, 2 or 3 falls back to the layer 3 type, 34. This includes 0, or -1
	 * from getLayer.
	 */
	public static int layerToObjectType(int layer)
	{
		int objectType = OBJECTTYPE_MPEG1_LAYER3; 
		switch (layer)
		{
			case 1: // Layer 1
				objectType = OBJECTTYPE_MPEG1_LAYER1;
				break;
			case 2: // Layer 2
				objectType = OBJECTTYPE_MPEG1_LAYER2;
				break;
			case 3: // layer 3
				objectType = OBJECTTYPE_MPEG1_LAYER3;
	    		break;
		}
    	return objectType;
	}


	/**
	 * Returns an offset relative to bufferOffset, or -1 when no header group has a single chained
	 * frame; readOffset appears only in the debug log.
	 */
	static public int decodeFirstChunkMP3(byte[] buffer, int bufferOffset, long size, int readOffset)
	{
		int foundOffset = -1;
		byte[] headerBuffer = new byte[4];
		MP3HeaderData headerData = new MP3HeaderData();

		// Record for one header group: offsets and framesizes are parallel lists in scan order,
		// offsetMap allows lookup by offset, and count and offsetGood are filled in by the
		// chaining pass.
		class FrameInfo
		{
			public int count = 0;
			public int offset = 0;
			public int offsetGood = -1;
			public List offsets = new ArrayList();
			public Map offsetMap = new HashMap();
			public List framesizes = new ArrayList();
			public String info;
			
			public FrameInfo(int offset)
			{
				this.offset = offset;
			}
			
			public void addFrame(int mp3ChunkOffset, int frameSize)
			{
				Integer iOffset = new Integer(mp3ChunkOffset);
				offsets.add(iOffset);
				offsetMap.put(iOffset, iOffset);
				framesizes.add(new Integer(frameSize));
			}
		};
		
		Map headerMap = new HashMap();

		// Every byte position up to size-5 is tried, so the 4-byte window stays within the first
		// size-1 bytes; false syncs at overlapping positions are filtered out later by chaining.
		for(int p = 0; p < size-4; p++)
		{
			System.arraycopy(buffer, p+bufferOffset, headerBuffer, 0, 4);
			int header = javazoom.jl.decoder.buffered.MP3BufferedDecoder.syncHeader((byte)0, headerBuffer, headerData);
			if (header != 0)
			{
				javazoom.jl.decoder.buffered.MP3BufferedDecoder.decodeHeader(header, 0, headerData);

				int frameSize = javazoom.jl.decoder.buffered.MP3BufferedDecoder.calculateFrameSize(headerData);
				int samples = javazoom.jl.decoder.buffered.MP3BufferedDecoder.samples_per_frame(headerData);
				int bitrate = headerData.bitrate_instant();
				
				// A candidate needs a frame size between 1 and LARGEST_FRAMESIZE, plus a positive
				// bitrate and a positive sample count per frame.
				if (frameSize > 0 && frameSize <= LARGEST_FRAMESIZE && (bitrate > 0 && samples > 0))
				{
					FrameInfo frameInfo = null;
					header &= ~(0x7f3ff); // clear bitrate and frame size bits

					// Headers that differ only in the cleared bits share this hex key, so frames
					// with varying bitrate land in one group; the group's offset and info come
					// from its first frame.
					String hdrStr = Integer.toHexString(header);
					if (headerMap.containsKey(hdrStr))
						frameInfo = (FrameInfo)headerMap.get(hdrStr);
					else
					{
						frameInfo = new FrameInfo(p);
						frameInfo.info = Base64.indexOf(17, "")+frameSize+JSON.split("", 20)+samples+JSON.split("", 243)+bitrate;
						headerMap.put(hdrStr, frameInfo);
					}
					if (frameInfo != null)
						frameInfo.addFrame(p, frameSize);
				}
			}
		}
		FrameInfo preferredFrameInfo = null;
		
		for (Iterator keys = headerMap.keySet().iterator(); keys.hasNext();)
		{
			FrameInfo frameInfo = (FrameInfo)headerMap.get(keys.next());	
	
			// A frame counts when another frame of the same group starts exactly frameSize+4 bytes
			// later. For example, a frame at 10 with size 413 counts if the group also has an
			// offset of 427. offsetGood keeps the first such frame.
			for(int index=0;index<frameInfo.offsets.size()-1;index++)
			{
				int offset = ((Integer)frameInfo.offsets.get(index)).intValue();
				int framesize = ((Integer)frameInfo.framesizes.get(index)).intValue();
				Integer iNextOffset = new Integer(offset+framesize+4);
				if (frameInfo.offsetMap.containsValue(iNextOffset))
				{
					frameInfo.count++;
					if (frameInfo.offsetGood == -1)
						frameInfo.offsetGood = offset;
				}
			}
		}
		
		FrameInfo goodFrameInfo = preferredFrameInfo;
		if (goodFrameInfo == null)
		{
			// get the frame info with the highest count
			int highest = 0;
			// Only a count above 0 can win; on equal counts the first group in HashMap iteration
			// order is kept, and that order is not defined by the map.
			for (Iterator keys = headerMap.keySet().iterator(); keys.hasNext();)
			{
				FrameInfo frameInfo = (FrameInfo)headerMap.get(keys.next());
				if (frameInfo.count > highest)
				{
					highest = frameInfo.count;
					goodFrameInfo = frameInfo;
				}
			}
		}
		
		if (goodFrameInfo != null)
		{
			// offsetGood, the first chained frame, is preferred over the group's first sighting.
			foundOffset = (goodFrameInfo.offsetGood == -1 ? goodFrameInfo.offset : goodFrameInfo.offsetGood);
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(JSON.split("", -21)+goodFrameInfo.info+JSON.split("", 94)+readOffset+Base64.indexOf(61, "")+foundOffset+JSON.split("", 285)+goodFrameInfo.count+Base64.indexOf(4, "")+preferredFrameInfo);
		}

		return foundOffset;
	}

	/**
	 * Returns null when the frame does not start with a header that syncHeader accepts; otherwise
	 * returns an 18-byte block whose multi-byte fields are written through BufferUtils with the
	 * true flag.
	 */
	static public byte[] mp3FrameToWaveFormatEX(byte[] frame)
	{
		byte[] ret = null;
		MP3HeaderData headerData = new MP3HeaderData();
		
		int header = javazoom.jl.decoder.buffered.MP3BufferedDecoder.syncHeader((byte)0, frame, headerData);
		if (header != 0)
		{
			ret = new byte[18];
			javazoom.jl.decoder.buffered.MP3BufferedDecoder.decodeHeader(header, 0, headerData);
			int pos = 0;
			ret[pos+0] = (headerData.h_layer < 3) ? (byte)0x50 : (byte)0x55; // 0x50 mp2 0x55 mp3
			ret[pos+1] = (byte)0x00;
			pos+=2;

			int frequency = javazoom.jl.decoder.buffered.MP3BufferedDecoder.frequency(headerData);
			javazoom.jl.decoder.buffered.MP3BufferedDecoder.samples_per_frame(headerData);
			
			// Only mode 3 gives one channel; modes 0 to 2 and any other value stay at two.
			int channelCount = 2;
			int hMode = headerData.h_mode;
			switch(hMode)
			{
				case 0: // STEREO
					channelCount = 2;
					break;
				case 1: // JOINT_STEREO
					channelCount = 2;
					break;
				case 2: // DUAL_CHANNEL
					channelCount = 2;
					break;
				case 3: // SINGLE_CHANNEL
					channelCount = 1;
					break;
			}
			
			BufferUtils.intToByteArray(channelCount, ret, pos, 2, true);
			pos+=2;
			BufferUtils.intToByteArray(frequency, ret, pos, 4, true);
			pos+=4;
			// The 4-byte field after the sample rate is always written as zero.
			int bitrate = 0;
			BufferUtils.intToByteArray(bitrate, ret, pos, 4, true);
			pos+=4;
			// Block alignment 1 and bits per sample 0 are fixed, and the trailing 2-byte extra
			// size is 0, so nothing follows the 18 bytes.
			ret[pos+0] = (byte)0x01; // block alignmnet
			ret[pos+1] = (byte)0x00;
			pos+=2;

			ret[pos+0] = (byte)0x00; // bits per sample
			ret[pos+1] = (byte)0x00;
			pos+=2;

			BufferUtils.intToByteArray(0, ret, pos, 2, true); // extra size
			pos+=2;
		}
		return ret;
	}
	
    /**
     * Reads bits 1 and 2 of the second byte, mapping raw 3, 2 and 1 to layers 1, 2 and 3, and raw
     * 0 to 4. For example, 0xFB gives raw 1, so layer 3. Fewer than 2 bytes returns -1.
     */
    static public int getLayer(byte[] byBuf, int pos, int byteSize)
    {
    	int layer = -1;
		if (byteSize >= 2)
		{
			// Sign extension of a negative byte does not matter here because of the 0x3 mask.
			int layerRaw = (byBuf[pos+1]>>1)&0x3;
			layer = 4 - layerRaw; // 1, 2, 3
		}
		return layer;
    }

}
