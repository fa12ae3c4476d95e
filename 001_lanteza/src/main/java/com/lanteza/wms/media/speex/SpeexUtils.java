/*
 * Checks that a byte range holds well-formed Speex frames by walking it bit by bit. validateFrame
 * skips any wideband layers, reads a 4-bit mode, and handles the terminator (15), in-band signal
 * (14) and user in-band (13) codes. It then skips a narrowband frame sized from NB_SKIP_TABLE and
 * returns one of the VALIDFRAMERESULT codes. validatePacket wraps the bytes in a BitReaderFast and
 * calls validateFrame in a loop until fewer than 43 bits remain.
 */
package com.lanteza.wms.media.speex;

import com.lanteza.util.BitReaderFast;
import com.lanteza.util.IBitReader;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class SpeexUtils
{
	public static final int SPEEX_MODES_NARROWBAND			= 0;
	public static final int SPEEX_MODES_WIDEBAND			= 1;
	public static final int SPEEX_MODES_ULTRAWIDEBAND		= 2;
	public static final int SPEEX_SAMPLESPERFRAME_WIDEBAND	= 320;
	public static final int SPEEX_SAMPLEFREQUENCY_WIDEBAND	= 16000;
	public static final int SPEEX_CHANNELS_MONO				= 1;

	public static final int NB_SUBMODES			= 16;	
	public static final int NB_SUBMODE_BITS		= 4;	
	public static final int SB_SUBMODES			= 8;	
	public static final int SB_SUBMODE_BITS		= 3;	

	public static final int INBAND_SKIP_TABLE[] = new int[] {};

	public static final int WB_SKIP_TABLE[] = new int[] {};

	public static final int NB_SKIP_TABLE[] = new int[] {};
	
	public static final int VALIDFRAMERESULT_ERROR = -1;
	public static final int VALIDFRAMERESULT_OK = 0;
	public static final int VALIDFRAMERESULT_GOODFRAME = 1;
	public static final int VALIDFRAMERESULT_ENDSEQUENCE = 2;

	public static int validateFrame(IBitReader reader)
	{
		if (reader.remaining() < 5)
			return VALIDFRAMERESULT_ERROR;
		
		int frameCount = 0;
		while(reader.remaining() >= 5)
		{
	        int subModeBits = 0, subModeId = 0, skip = 0;
			// A leading 1 bit marks a wideband layer; its 3-bit submode picks a total size from
			// WB_SKIP_TABLE, and the 4 bits already read are taken off that size.
			while (reader.remaining() >= 4 && reader.getInt(1) != 0)
			{
				int size;
				int wb_skip = SpeexUtils.WB_SKIP_TABLE[reader.getInt(3)];
				if (wb_skip < 0)
					return VALIDFRAMERESULT_ERROR;
				size = wb_skip - 4;
				if (reader.remaining() < size)
					return VALIDFRAMERESULT_ERROR;
				
				reader.skip(size);
		        // A frame may carry at most two wideband layers; a third is an error.
		        if (++skip > 2)
		        	return VALIDFRAMERESULT_ERROR;
	        	// peekInt leaves the bit in place, so the next read still sees it.
	        	if (reader.remaining() < 1 || reader.peekInt(1) == 0)
	        		break;
			}
	 
	        // Reached after wideband layers that follow an already counted narrowband frame, which
	        // makes the frame complete.
	        if (frameCount > 0)
	        	return VALIDFRAMERESULT_GOODFRAME;
	        
	        if(reader.remaining() < 4)
	        	return VALIDFRAMERESULT_ERROR;
	    	
			int wideband_bit = reader.getInt(4);
	        
	        if(wideband_bit == 15) // Terminator code
	        	return VALIDFRAMERESULT_ENDSEQUENCE;

	        // Mode 14 reads a 4-bit id, skips the number of bits INBAND_SKIP_TABLE gives for it,
	        // and continues without counting a frame.
	        if(wideband_bit == 14)  // in-band signal
	        {
				if(reader.remaining() < 4)
					return VALIDFRAMERESULT_ERROR;
				
				subModeId = reader.getInt(4);
				skip = SpeexUtils.INBAND_SKIP_TABLE[subModeId];
				if(reader.remaining() < skip)
					return VALIDFRAMERESULT_ERROR;
				
				reader.skip(skip);
	            continue;
	        }
	        
			if (wideband_bit == 13) // user in-band
	        {
				if(reader.remaining() < 5)
					return VALIDFRAMERESULT_ERROR;
				
				// The 5-bit value counts bytes, so shifting by 3 gives bits; for example, 3 gives
				// 24 bits to skip.
				int len = reader.getInt(5) << 3;
				
				if(reader.remaining() < len)
					return VALIDFRAMERESULT_ERROR;
				
				reader.skip(len);
	            continue;
	        }
	        
			// Modes 9 to 12 are rejected here, since 13, 14 and 15 returned or continued above.
			if (wideband_bit > 8)
				return VALIDFRAMERESULT_ERROR;
			
			int narrowskip = SpeexUtils.NB_SKIP_TABLE[wideband_bit];
			// Five is taken off the table entry before skipping, so an entry of 160 skips 155
			// bits.
			narrowskip -= 5;
			
			if(reader.remaining() < narrowskip)
				return VALIDFRAMERESULT_ERROR;
			
			reader.skip(narrowskip);
	        frameCount++;
	        
			if(reader.remaining() < 1) // no bits left
				return VALIDFRAMERESULT_GOODFRAME;
			
			// A following 0 bit means no wideband layer comes after this frame.
			if(reader.peekInt(1) == 0)
				return VALIDFRAMERESULT_GOODFRAME;
		}
		
		// The outer loop ends once fewer than 5 bits remain after a 13 or 14 code.
		return VALIDFRAMERESULT_OK;
	}

	public static boolean validatePacket(byte data[], int off, int len)
	{
		boolean isValid = true;
		
		try
		{
			IBitReader reader = new BitReaderFast(data, off, len);
	
			{
				int frameCount = 0;
	
				while(true)
				{
					// Under 43 remaining bits ends the walk; up to 8 leftover bits are accepted,
					// but more mark the packet invalid.
					if (reader.remaining() < 43)
					{
						if(reader.remaining() > 8)
							isValid = false;
						break;
					}
					
					int fmr = validateFrame(reader);
					
					if(fmr == VALIDFRAMERESULT_ERROR)
						return false;
					
					// After a terminator, the walk goes on with the next bits rather than
					// stopping.
					if(fmr == VALIDFRAMERESULT_ENDSEQUENCE)
						continue;
					
					if(fmr == VALIDFRAMERESULT_GOODFRAME)
						frameCount++;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SpeexUtils.class).error(JSON.split("", 49*21)+e.toString());
			e.printStackTrace();
		}
			
		return isValid;
	}
}
