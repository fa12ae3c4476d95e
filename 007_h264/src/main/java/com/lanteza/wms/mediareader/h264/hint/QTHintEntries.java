/*
 * Parses a hint sample's payload into a pool of QTHintEntry objects that is reused across calls.
 * parseEntry reads the entry count and grows the pool through setEntryCount. For each entry it
 * reads the transmission time, header bytes, sequence number, flags, an optional TLV block and the
 * data entries. Immediate, sample and sample-description data entries each take 16 bytes including
 * the mode byte; for any other mode only the mode byte is consumed. Only the first entryCount
 * slots hold data from the latest parse.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTHintEntries
{
	/**
	 * Bit masks tested against the second byte of each entry's flags.
	 */
	public static final int FLAG_ISRFRAME = 0x01;
	public static final int FLAG_ISBFRAME = 0x02;
	public static final int FLAG_HASTLV = 0x04;
   
   public int entryCount = 0;
   public QTHintEntry[] hintEntries = null;

   public QTHintEntries()
   {
      hintEntries = new QTHintEntry[8];
      for (int c = 0; c < this.hintEntries.length; c++)
         this.hintEntries[c] = new QTHintEntry();
   }   
   
   /**
    * Grows only. With 8 slots and entryCount 11, the new array keeps the 8 existing objects and
    * adds 3 new ones. A smaller count leaves the array as it is, so objects and their old field
    * values are kept.
    */
   private final void resizeHintEntries()
   {
      if (this.entryCount > this.hintEntries.length)
      {
         QTHintEntry[] hintEntryTmp = new QTHintEntry[this.entryCount];
         for(int c=0; c<hintEntryTmp.length; c++)
         {
            if(c < this.hintEntries.length)
               hintEntryTmp[c] = this.hintEntries[c];
            else
               hintEntryTmp[c] = new QTHintEntry();
         }
         this.hintEntries = hintEntryTmp;   
      }
   }   
   
   public void setEntryCount(int entryCount)
   {
	  this.entryCount = entryCount;
      this.resizeHintEntries();
   }

   /**
    * index walks forward through data from offset. Reading depends on the exact byte layout, and a
    * malformed count or length surfaces as an array index exception.
    */
   public void parseEntry(byte[] data, int offset, int size)
   {
	   int index=offset;
	   
	   // entry count followed by two reserved bytes
	   int entryCount = BufferUtils.byteArrayToInt(data,index,2);
	   index+=4;
	   
	   // Must run before the loop so hintEntries has at least entryCount slots to index.
	   this.setEntryCount(entryCount);
	   for(int i=0; i<entryCount; i++)
	   {
		   QTHintEntry hintEntry = this.hintEntries[i];
		   hintEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(data,index,4);
		   index+=4;

		   System.arraycopy(data, index, hintEntry.headerInfo, 0, 2);
		   index+=2;
		   // Setting the top bit of the first RTP header byte makes the version field 2 when the
		   // stored top two bits are zero.
		   hintEntry.headerInfo[0] |= 0x80;

		   hintEntry.seqNum = BufferUtils.byteArrayToInt(data,index,2);
		   index+=2;

		   System.arraycopy(data, index, hintEntry.flags, 0, 2);
		   index+=2;

		   int dataCount = BufferUtils.byteArrayToInt(data,index,2);
		   index+=2;

		   // Grows the entry's data-entry pool before the inner loop indexes dataEntries.
		   hintEntry.setDataCount(dataCount);
		   
		   hintEntry.hasTLV = (hintEntry.flags[1] & FLAG_HASTLV) == FLAG_HASTLV;
		   hintEntry.isBFrame = (hintEntry.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME;
		   hintEntry.isRFrame = (hintEntry.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME;
		   
		   // Reset because entry objects are reused, and an entry without a matching TLV atom
		   // would otherwise keep an earlier value.
		   hintEntry.timecodeOffset = 0;
		   // Process optional TLV
		   if(hintEntry.hasTLV)
		   {
			   int tlvLen = BufferUtils.byteArrayToInt(data,index,4);
			   index+=4;
			   
			   byte tmpName[] = new byte[4];
			   
			   // tlvLen counts its own 4-byte length field, so the running total starts at 4. Each
			   // atom is a 4-byte length, a 4-byte name and a body of length minus 8. For example,
			   // with tlvLen 20 and one 16-byte atom, the check passes because 16 <= 20-4, the
			   // total reaches 20, and the loop ends.
			   int totalTLVSize = 4;
			   do
			   {
				   int tlvAtomLen = BufferUtils.byteArrayToInt(data,index,4);
				   if(tlvAtomLen < 8 || tlvAtomLen > tlvLen - totalTLVSize)
					   throw new IndexOutOfBoundsException();
				   index+=4;
				   totalTLVSize+=4;
				   
				   System.arraycopy(data, index, tmpName, 0, 4);
				   index+=4;
				   totalTLVSize+=4;
				   
				   String tlvAtomName = new String(tmpName);
				   // On a match the first 4 body bytes become timecodeOffset; a later matching
				   // atom overwrites it.
				   if(tlvAtomName.equals(JSON.split("", 98 - 57)))
				   {
					   hintEntry.timecodeOffset = BufferUtils.byteArrayToInt(data,index,4);
				   }
				   
				   // Skips the whole body whether or not the atom matched, which keeps index
				   // aligned with the next atom.
				   index+=tlvAtomLen-8;
				   totalTLVSize+=tlvAtomLen-8;
				   
			   }
			   while(totalTLVSize < tlvLen);
		   }
		   
		   for(int entryIndex=0; entryIndex<dataCount; entryIndex++)
		   {

			   QTHintDataEntry hintDataEntry = hintEntry.dataEntries[entryIndex];
			   
			   hintDataEntry.dataSource = data[index++];
			   switch (hintDataEntry.dataSource)
			   {
			   	case QTHintEntry.DATAMODE_IMMEDIATE:
					// Only one byte gives the used size, yet all 14 inline bytes are copied, so
					// data always holds a full block.
					hintDataEntry.dataSize = BufferUtils.byteArrayToShort(data,index,1);
					index+=1;
					System.arraycopy(data, index, hintDataEntry.data, 0, 14);
					index+=14;
					break;
				case QTHintEntry.DATAMODE_SAMPLE:
					hintDataEntry.trackRefIndex = data[index++];
					hintDataEntry.length = BufferUtils.byteArrayToInt(data,index,2);
					index+=2;
					hintDataEntry.sampleNumber = BufferUtils.byteArrayToInt(data,index,4);
					index+=4;
					// Converts to a zero-based sample number for moveToSample, so 5 becomes 4; 0
					// stays 0.
					if(hintDataEntry.sampleNumber>0) hintDataEntry.sampleNumber--;
					hintDataEntry.offset = BufferUtils.byteArrayToInt(data,index,4);
					index+=4;
					hintDataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(data,index,2);
					index+=2;
					hintDataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(data,index,2);
					index+=2;
					break;
				case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
					hintDataEntry.trackRefIndex = data[index++];
					hintDataEntry.length = BufferUtils.byteArrayToInt(data,index,2);
					index+=2;
					hintDataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(data,index,4);
					index+=4;
					hintDataEntry.offset = BufferUtils.byteArrayToInt(data,index,4);
					index+=4;
					hintDataEntry.reserved = BufferUtils.byteArrayToInt(data,index,4);
					index+=4;
					break;
			   }
		   }
	   }
   }   

	/**
	 * Lists only the first entryCount entries, each headed by its index.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.split("", 115 + 121) + entryCount + "\n");
		for(int entryIndex=0; entryIndex<entryCount; entryIndex++)
		{
			sb.append(JSON.split("", 41 * 51) + entryIndex + "\n");
			sb.append(this.hintEntries[entryIndex].toString());
		}
		return sb.toString();
	}

}
