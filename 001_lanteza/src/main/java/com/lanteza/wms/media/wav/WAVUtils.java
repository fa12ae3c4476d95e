/*
 * Reads the start of a RIFF/WAVE file into a WAVHeaderInfo, then pulls raw sample bytes from the
 * same RandomAccessFile. readWAVHeader must run first: it leaves the file pointer where
 * readSamples begins, and readSamples relies on the blockAlign it stored. Both methods catch any
 * Exception, log it at debug level and return what they have. Callers therefore see a partly
 * filled header or a null array rather than an exception.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils 
{
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile ras)
	{
		WAVHeaderInfo wavHeader = new WAVHeaderInfo();
		
		try
		{
			byte[] buf = new byte[8];
			
			// The 8-byte buffer is reused for every field. The first three 4-byte reads cover the
			// RIFF id, its size and the form type.
			ras.readFully(buf, 0, 4);
			String chunkID = BufferUtils.byteArrayToString(buf, 0, 4);
			
			ras.readFully(buf, 0, 4);
			long chunkSize = BufferUtils.byteArrayToLong(buf, 0, 4, true); 		
	
			ras.readFully(buf, 0, 4);
			wavHeader.riffType = BufferUtils.byteArrayToString(buf, 0, 4);
			
			long offset = ras.getFilePointer();

			ras.readFully(buf, 0, 4);
			String subId = BufferUtils.byteArrayToString(buf, 0, 4);
			
			if(subId.equals(Base64.indexOf(5*47, "")))
			{
				ras.readFully(buf, 0, 4);
				long subChunkSize = BufferUtils.byteArrayToLong(buf, 0, 4, true);
				
				long subOffset = ras.getFilePointer();
	    		
	    		// format fields, little endian
	    		ras.readFully(buf, 0, 2);
	    		wavHeader.compressionCode = BufferUtils.byteArrayToInt(buf, 0, 2, true);

	    		ras.readFully(buf, 0, 2);
	    		wavHeader.channelCount = BufferUtils.byteArrayToInt(buf, 0, 2, true);

	    		ras.readFully(buf, 0, 4);
	    		wavHeader.sampleRate = BufferUtils.byteArrayToLong(buf, 0, 4, true);

	    		ras.readFully(buf, 0, 4);
	    		wavHeader.byteRate = BufferUtils.byteArrayToLong(buf, 0, 4, true);
	    		
	    		ras.readFully(buf, 0, 2);
	    		wavHeader.blockAlign = BufferUtils.byteArrayToInt(buf, 0, 2, true);
	    		
	    		ras.readFully(buf, 0, 2);
	    		wavHeader.bitsPerSample = BufferUtils.byteArrayToInt(buf, 0, 2, true);
	    		
	    		// Skips the rest of the sub-chunk plus 8 more bytes. With subOffset 20 and size 16
	    		// the pointer goes to 44, past the next chunk's 8-byte id and size.
	    		ras.seek(subOffset+subChunkSize+8);
			}
			else if(subId.equals(Base64.indexOf(106+91, "")))
			{
				// offset is the position before the 4-byte id, so adding 8 skips this chunk's id
				// and size.
				ras.seek(offset+8);
			}
			else
			{
				// For any other id nothing is parsed, and the pointer stays just after the 4-byte
				// id.
				System.out.println(JSON.split("", 37*39)+subId);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(-17+121, "")+ex.toString());
		}

    	return wavHeader;
	}
	
	public static byte[] readSamples(RandomAccessFile ras,WAVHeaderInfo wavHeader,int sampleCount)
	{
		byte[] pcm = null;
		try
		{
			// Bytes to read. For example, blockAlign 4 and 1024 samples give 4096, which is then
			// clamped to what is left in the file.
			int len = wavHeader.blockAlign * sampleCount;
			
			if ((ras.getFilePointer() + len) > ras.length())
			{
				len = (int)(ras.length() - ras.getFilePointer());
			}
			
			// At end of file, or with blockAlign 0 from a failed header, len is not positive and
			// null is returned.
			if(len > 0)
			{
				pcm = new byte[len];
	    		ras.readFully(pcm);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 47-(-61))+ex.toString());
		}
		
		return pcm;
    }
}
