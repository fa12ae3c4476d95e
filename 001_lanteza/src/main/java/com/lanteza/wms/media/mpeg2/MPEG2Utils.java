/*
 * Scans MPEG-2 video bytes for 00 00 01 start codes and acts on the code byte that follows.
 * decodeConfigBytes fills an MPEG2CodecConfigInfo, extractCodecBytes copies header units,
 * debugPacket prints start-code positions, and both formatPacket methods set frame type 1 (intra),
 * 2 (inter) or 3 (B or D) and replace the packet's fragments. No state persists between calls.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils 
{
	/**
	 * Codes 0 and 1 give a zero numerator, so no aspect correction is applied. Code 2 gives 4:3, 3
	 * gives 16:9 and 4 gives 221:100.
	 */
	public static final int[][] ff_mpeg2_aspect = 
	{
		{0, 1}, {0, 1}, {4, 3}, {16, 9}, {221, 100}
	};

	public static final double[] ff_mpeg1_aspect =
	{
		0,
		1.0,
		0.6735,
		0.7031,
		0.7615,
		0.8055,
		0.8437,
		0.8935,
		0.9157,
		0.9815,
		1.0255,
		1.0695,
		1.0950,
		1.1575,
		1.2015,
	};
	    	
	/**
	 * Entry 0 is 0/0 and never yields a rate. Entry 4 gives 30000/1001, about 29.97.
	 */
	public static final int[][] ff_frame_rate_tab = 
	{
		{0, 0}, {24000, 1001}, {24, 1}, {25, 1}, {30000, 1001}, {30, 1}, {50, 1}, {60000, 1001}, {60, 1}
	};
	
	/**
	 * Scanning continues after a header is parsed, so a later header overwrites an earlier one. If
	 * no header is found, the result keeps its zero defaults.
	 */
	static public MPEG2CodecConfigInfo decodeConfigBytes(byte[] b, int offset, int size)
	{
		MPEG2CodecConfigInfo codecInfo = new MPEG2CodecConfigInfo();
		
		for (int p=0;p<size-5;p++) 
		{
			if(b[p+offset+0]==0)
			{
				if(b[p+offset+1]==0 && b[p+offset+2]==1 && (b[p+offset+3]&0xff)==0xb3) // looks like a MPEG2 sequence header
				{
					int seqHdrSize = size-(p+4);
					if(seqHdrSize <= 0)
						break;
					
					byte[] seqb = new byte[seqHdrSize];
					System.arraycopy(b, p+offset+4, seqb, 0, seqb.length);
							
					BitReader sbr = new BitReader(seqb);
					
					codecInfo.frameWidth = sbr.getInt(12);
					codecInfo.frameHeight = sbr.getInt(12);

					codecInfo.aspect_ratio_info = sbr.getInt(4);
					if (codecInfo.aspect_ratio_info < ff_mpeg2_aspect.length)
					{
						codecInfo.aspect_num = ff_mpeg2_aspect[codecInfo.aspect_ratio_info][0];
						codecInfo.aspect_den = ff_mpeg2_aspect[codecInfo.aspect_ratio_info][1];
					}
					
					codecInfo.frame_rate_index = sbr.getInt(4);
					if (codecInfo.frame_rate_index < ff_frame_rate_tab.length && ff_frame_rate_tab[codecInfo.frame_rate_index][1] > 0)
						codecInfo.frameRate = (double)ff_frame_rate_tab[codecInfo.frame_rate_index][0] / (double)ff_frame_rate_tab[codecInfo.frame_rate_index][1];

					sbr.skip(18+11); // bit rate + unused
					
					sbr.skip(1); // constrained parameters flag
					
					// When a quantiser matrix flag is set, 64 8-bit entries follow and must be
					// skipped to reach the extension.
					int loadIntraMatrix = sbr.getInt(1);
					if(loadIntraMatrix > 0)
						sbr.skip(8*64);
					
					int loadNonIntraMatrix = sbr.getInt(1);
					if(loadNonIntraMatrix > 0)
						sbr.skip(8*64);

					if(sbr.remaining() <= 0)
						break;
					
					// Reads the extension start code as two 16-bit halves. If the second half is
					// not 0x1b5, scanning moves to the next byte and keeps the basic fields
					// already read.
					int seqHdrExtStartCode1 = sbr.getInt(16);
					int seqHdrExtStartCode2 = sbr.getInt(16); // should be 0x1b5
					
					// looks like this may not be an extended sequence header
					if(seqHdrExtStartCode2 != 0x1b5)
						continue;
					
					// After the 4-bit extension id, profile-and-level splits into 1 escape bit, 3
					// profile bits and 4 level bits.
					sbr.skip(4); // extension id
					codecInfo.escx = sbr.getInt(1); 
					codecInfo.profile = sbr.getInt(3);
					codecInfo.level = sbr.getInt(4);
					codecInfo.progressive = sbr.getInt(1)>0;
																															
					sbr.skip(2); // chroma_format
					
					// The extension bits become bits 12 and 13 of the size: width_ext 1 with base
					// width 0x780 gives 0x1780.
					int width_ext = sbr.getInt(2);
					if(width_ext>0)
						codecInfo.frameWidth = width_ext<<12 | codecInfo.frameWidth;

					int height_ext = sbr.getInt(2);
					if(height_ext>0)
						codecInfo.frameHeight = height_ext<<12 | codecInfo.frameHeight;
				}
			}
		}
		
		codecInfo.displayWidth = codecInfo.frameWidth;
		codecInfo.displayHeight = codecInfo.frameHeight;

		// Uses integer arithmetic: height 576 at 16:9 gives 1024, and 480 at 4:3 gives 640.
		if(codecInfo.aspect_num>0 && codecInfo.aspect_den>0)
			codecInfo.displayWidth = (int)(codecInfo.displayHeight * codecInfo.aspect_num / codecInfo.aspect_den);
		
		return codecInfo;
	}

	/**
	 * Splits the packet at start codes 0xB0 to 0xBF, 0x00, 0x01 or 0xAF; the last unit runs to the
	 * packet end. It keeps each 0xB3 unit plus a 0xB5 unit directly after it, concatenated with
	 * their start codes, and returns null if no 0xB3 unit is present.
	 */
	static public byte[] extractCodecBytes(RTPPacket packet)
	{
		byte[] b = null;
		int size = packet.getSize();
		byte[] cb = packet.toArray();

		if(cb == null)
			return b;
		
		boolean foundSequenceHeader = false;
		
		int first = -1;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();
		boolean lastFragmentIsSeq = false;
		int totalSize = 0;
		for (int p=0;p<size-5;p++) 
		{
			if(cb[p+0]==0 && cb[p+1]==0 && cb[p+2]==1 && ((cb[p+3]&0xf0)==0xb0 || cb[p+3]==0 || cb[p+3]==1 || cb[p+3]==((byte)0xaf)))
			{
				if(first >= 0)
				{
					if(cb[first+0]==0 && cb[first+1]==0 && cb[first+2]==1 && (cb[first+3]==((byte)0xb3) || cb[first+3]==((byte)0xb5)))
					{
						if(cb[first+3]==((byte)0xb3))
							foundSequenceHeader = true;
						
						// Only a 0xB3 unit sets lastFragmentIsSeq, so for 0xB3, 0xB5, 0xB5 only
						// the first two units are copied.
						if(cb[first+3]==((byte)0xb3) || lastFragmentIsSeq)
						{
							fragments.add(new PacketFragment(cb, first, p-first));
							totalSize+=(p-first);
						}
						
						if(cb[first+3]==((byte)0xb3))
							lastFragmentIsSeq = true;
						else
							lastFragmentIsSeq = false;
					}
					else
					{
						lastFragmentIsSeq = false;
						
					}
				}
				
				first = p;
			}
		}
		
		if(first >= 0)
		{
			int last = size;
			if(cb[first+0]==0 && cb[first+1]==0 && cb[first+2]==1 && (cb[first+3]==((byte)0xb3) || cb[first+3]==((byte)0xb5)))
			{
				if(cb[first+3]==((byte)0xb3))
					foundSequenceHeader = true;

				if(cb[first+3]==((byte)0xb3) || lastFragmentIsSeq)
				{
					fragments.add(new PacketFragment(cb, first, last-first));
					totalSize+=(last-first);
				}
			}
		}
		
		if(foundSequenceHeader && fragments.size() >= 1)
		{
			b = new byte[totalSize];
			int off = 0;
			for(int i=0; i<fragments.size(); i++)
			{
				PacketFragment fragment = fragments.get(i);
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), b, off, fragment.getLen());
				off+=fragment.getLen();
			}
		}
		
		return b;
	}
	
	public static void debugPacket(RTPPacket packet)
	{
		int size = packet.getSize();
		byte[] cb = packet.toArray();
	
		if(cb == null)
			return;
		
		// MPEG-2 start codes
		Map<Long, String> handlerInfo = new HashMap<Long, String>();
		handlerInfo.put(new Long(0x1b7L), Base64.indexOf(47 * 5, ""));
		handlerInfo.put(new Long(0x1b3L), JSON.split("", 284 / 71));
		handlerInfo.put(new Long(0x1b8L), JSON.split("", 31 - 8));
		handlerInfo.put(new Long(0x100L), JSON.split("", 3 * 51));
		handlerInfo.put(new Long(0x101L), Base64.indexOf(1082 / 207, ""));
		handlerInfo.put(new Long(0x1afL), JSON.split("", 15 * 49));
		handlerInfo.put(new Long(0x1b5L), Base64.indexOf(889 / 192, ""));
		handlerInfo.put(new Long(0x1b2L), Base64.indexOf(13 + 73, ""));
		
		StringBuffer s = new StringBuffer();
		s.append(Base64.indexOf(36 - 59, "")+packet.getTimecode()+JSON.split("", 57 * 11)+packet.getTimeoffset()+JSON.split("", 1167 / 253));
		// Only coding type 1 sets 1, and only types 3 or 4 set 3, so the last such picture
		// decides; P pictures never reset the value.
		int frameType = 2;
		for(int i=0; i<size-3;i++)
		{
			long l = BufferUtils.byteArrayToLong(cb, i, 4);
			String code = handlerInfo.get(new Long(l));
			if(code!= null)
			{
				s.append(code+JSON.split("", 924 / 246)+i+"\n");
			}
			
			if(cb[i+0]==0 && cb[i+1]==0 && cb[i+2]==1)
			{
				if(cb[i+3]==0)	// picture start
				{
					BitReader br = new BitReader(cb, i+4, cb.length-(i+4));
					br.skip(10); // temporal_reference
					int picture_type = br.getInt(3); // picture_coding_type

					if(picture_type == 1)
						frameType = 1;
					else if(picture_type == 3 || picture_type == 4)
						frameType = 3;
					
				}
			}
		}
			
		s.append(JSON.split("", 21 - 60));
		
		// Replaces a fixed marker in the text with FLVUtils' name for the frame type.
		System.out.println(s.toString().replace(JSON.split("", 123 - 32), FLVUtils.frameTypeToString(frameType)));
	}
	
	/**
	 * Emits one cloned packet per picture, each with a single fragment and its frame type. A
	 * single picture reuses the input packet; with no pictures the list is empty.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket packet, long startTimecode)
	{
		List<RTPPacket> packets = new ArrayList<RTPPacket>();
		
		int size = packet.getSize();
		byte[] cb = packet.toArray();

		if(cb == null)
			return packets;
		
		int frameRate = 0;
		int frameDuration = 0;
		int frameType = 2;
		int frameCount = 0;
		
		int first = -1;
		int last = 0;
		// A 3-byte start code always covers some multiple of 3, and that byte must be 0 or 1. The
		// look-back then moves p to where the code begins.
		for (int p=0;p<size-3;p+=3)	// step by 3 and look back for a start code
		{
			if((cb[p]&0xff)>1) // start code bytes are 0 or 1
				continue;

			boolean foundStart = false;
			for (int j=0;j<=2;j++) 
			{
				if(p-j < 0)
					break;
				if(cb[p-j+0]==0 && cb[p-j+1]==0 && cb[p-j+2]==1)
				{
					foundStart = true;
					p-=j;
					break;
				}
			}
			
			if(!foundStart)
				continue;
			
			if(cb[p+0]==0 && cb[p+1]==0 && cb[p+2]==1 && cb[p+3]==((byte)0xb3))	// sequence header
			{
				if(size-p>=8)
				{
					// The low nibble of byte 7 is the frame rate code. Codes 9 to 15 leave the
					// rate unset.
					int fpsIn = cb[p+7];
					fpsIn&=0x0f;
					
					if(fpsIn < ff_frame_rate_tab.length)
					{
						frameRate = ff_frame_rate_tab[fpsIn][0];
						frameDuration = ff_frame_rate_tab[fpsIn][1];
					}
				}
				
				// With a header at 0, picture A at a and picture B at b, the first clone spans 0
				// to b and carries A's type.
				first = p;
			}
			
			if(cb[p+0]==0 && cb[p+1]==0 && cb[p+2]==1 && cb[p+3]==0)	// picture start code
			{
				int thisFrameType = 2;
				
				if(size-p>=6)
				{
					int picType = cb[p+5];
					picType>>=3;
					picType&=0x07;
					if(picType == 1)
						thisFrameType = 1;
					else if(picType == 3 || picType == 4)
						thisFrameType = 3;
				}
				
				frameCount++;
				// Each picture start closes the previous picture, so clones begin at the second
				// picture and carry the previous picture's type.
				if(frameCount>1)
				{
					RTPPacket clonePacket = (RTPPacket)packet.clone();
					
					if(first >= 0)
						last = first;
					first = -1;

					clonePacket.setFrameType(frameType);
					clonePacket.clearFragments();
					clonePacket.addFragment(new PacketFragment(cb, last, p-last));
					packets.add(clonePacket);
				}

				frameType = thisFrameType;
				
				last = p;
			}
		}

		if(frameCount==1)
		{
			packet.setFrameType(frameType);
			packet.clearFragments();
			packet.addFragment(new PacketFragment(cb, 0, size));
			
			packets.add(packet);
		}
		else if(frameCount>1)
		{
			RTPPacket clonePacket = (RTPPacket)packet.clone();

			clonePacket.setFrameType(frameType);
			clonePacket.clearFragments();
			clonePacket.addFragment(new PacketFragment(cb, last, size-last));
			packets.add(clonePacket);
			
			if(frameRate<=0 || frameDuration<=0)
			{
				frameRate = 25;
				frameDuration = 1;
			}
			
			int skippedBCount = 0;
			// Walks backwards so that runs of B pictures are counted before the reference picture
			// they follow. Index 0 is skipped, so its timecode is not set here.
			for(int i=packets.size()-1; i>=1; i--)
			{
				RTPPacket tmpPacket = packets.get(i);
				int tmpFrameType = tmpPacket.getFrameType();
				
				// At 30000/1001, index 2 gives 2002000/30000 = 66 ms.
				long thisTimeStamp = startTimecode+((1000*frameDuration)*i)/frameRate;
				long newTimeStamp = thisTimeStamp;
				if(tmpFrameType==3)
				{
					skippedBCount++;
				}
				else
				{
					// At 25 fps with I P B B, the P is decoded at 40 ms with offset 160-40 = 120,
					// and each B has offset 0.
					newTimeStamp = startTimecode+((1000*frameDuration)*(i+(skippedBCount > 0 ? skippedBCount+1 : 0)))/frameRate;
					skippedBCount = 0;
				}
				
				tmpPacket.setTimecodeMillis(thisTimeStamp);
				tmpPacket.setTimeoffset(newTimeStamp-thisTimeStamp);
			}
		}
		
		return packets;
	}

	/**
	 * Only the first picture start code decides the frame type. The method returns false only when
	 * the packet has no byte array.
	 */
	public static boolean formatPacket(RTPPacket packet, byte[] headerBytes)
	{
		int size = packet.getSize();
		byte[] cb = packet.toArray();

		if(cb == null)
			return false;
		
		int frameType = 0x02;	// inter frame unless a picture header says otherwise
		
		for (int p=0;p<size-5;p++) 
		{
			if(cb[p+0]==0 && cb[p+1]==0 && cb[p+2]==1 && cb[p+3]==0)
			{
				if(size-p>=6)
				{
					int picType = cb[p+5];
					picType>>=3;
					picType&=0x07;
					if(picType == 1)
						frameType = 0x01;
					else if(picType == 3 || picType == 4)
						frameType = 0x03;
				}

				break;
			}
		}
		
		packet.setFrameType(frameType);
		packet.clearFragments();
		packet.addFragment(new PacketFragment(cb, 0, size));
		
		return true;
	}
}
