/*
 * Represents one hint packet and builds the RTP packet it describes. It holds the first two header
 * bytes, the sequence number, flags and a growable pool of QTHintDataEntry objects, of which only
 * the first dataCount are live. getPacketSize and getPacketOffset let a caller size a buffer and
 * locate sample data. fillPacket then writes a 12-byte header followed by each data entry's bytes
 * in order. QTHintEntries.parseEntry sets the fields and calls setDataCount before filling the
 * data entries.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	/**
	 * Mode values matching the first byte of each data entry in the hint payload.
	 */
	public static final byte DATAMODE_NOOP = 0x00;
	public static final byte DATAMODE_IMMEDIATE = 0x01;
	public static final byte DATAMODE_SAMPLE = 0x02;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 0x03;

	public QTHintDataEntry[] dataEntries = null;
	public int dataCount = 0;
	public int relativeTransmissionTime = 0;
	public int timecodeOffset = 0;
	/**
	 * The first two RTP header bytes as stored in the hint, copied unchanged into every packet
	 * built from this entry.
	 */
	public byte[] headerInfo = new byte[2];
	public int seqNum = 0;
	public byte[] flags = new byte[2];
	
	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;

	public QTHintEntry()
	{
		this.dataEntries = new QTHintDataEntry[8];
		for (int c = 0; c < this.dataEntries.length; c++)
		{
			this.dataEntries[c] = new QTHintDataEntry();
		}
	}

	/**
	 * Grows only; existing data-entry objects are kept and extra ones are created, so a smaller
	 * count leaves stale slots beyond dataCount.
	 */
	private final void resizeDataEntries()
	{
		if (this.dataCount > this.dataEntries.length)
		{
			QTHintDataEntry[] dataEntryTmp = new QTHintDataEntry[this.dataCount];
			for (int c = 0; c < dataEntryTmp.length; c++)
			{
				if (c < this.dataEntries.length)
					dataEntryTmp[c] = this.dataEntries[c];
				else
					dataEntryTmp[c] = new QTHintDataEntry();
			}
			this.dataEntries = dataEntryTmp;
		}
	}

	public void setDataCount(int dataCount)
	{
		this.dataCount = dataCount;
		this.resizeDataEntries();
	}
	
	// Return the max size of the packet this entry references
	public int getPacketSize()
	{
		int packetSize = 8 + 4;	// size includes the 12-byte rtp header
		// For example, one immediate entry of 6 bytes and one sample entry of length 1000 give 12
		// + 6 + 1000 = 1018.
		for(int i=0; i<this.dataCount; i++)
		{
			packetSize += this.dataEntries[i].getPacketSize();
		}
		return packetSize;
	}
	
	/**
	 * Returns the first positive offset among the live entries, or 0 when none has one.
	 */
	public int getPacketOffset()
	{
		int offset = 0;
		for(int i=0; i<this.dataCount; i++)
		{
			int tmp = this.dataEntries[i].getPacketOffset();
			if(tmp>0)
			{
				offset = tmp;
				break;
			}
		}
		return offset;
	}

	/**
	 * The packet must have room from offset for getPacketSize() bytes. The bytes written are the
	 * header, the sequence number, the timestamp, the SSRC, then the data entries.
	 */
	public void fillPacket(byte[] packet, byte[] sampleBuffer, int offset, long rtpNumber, int ssrc, RandomAccessFile raf, QTMediaCursor mediaCursor)
	{
		int index = offset;
		System.arraycopy(headerInfo, 0, packet, index, headerInfo.length);
		index += headerInfo.length;
		
		packet[index+0] = (byte) (0xff & (seqNum >> 8));
		packet[index+1] = (byte) (0xff & (seqNum));
		index+=2;

		// Only the low 32 bits of rtpNumber fit in the timestamp field and are written big-endian.
		packet[index+0] = (byte) (0xff & ((rtpNumber >> 24)));
		packet[index+1] = (byte) (0xff & ((rtpNumber >> 16)));
		packet[index+2] = (byte) (0xff & ((rtpNumber >> 8)));
		packet[index+3] = (byte) (0xff & ((rtpNumber)));
		index+=4;

		packet[index+0] = (byte) (0xff & (ssrc >> 24));
		packet[index+1] = (byte) (0xff & (ssrc >> 16));
		packet[index+2] = (byte) (0xff & (ssrc >> 8));
		packet[index+3] = (byte) (0xff & (ssrc));
		index+=4;

		for(int i=0; i<this.dataCount; i++)
		{
			try
			{
				// Each data entry returns the bytes it wrote. If one throws, the error is logged,
				// index does not advance, and the next entries are written where that entry's
				// bytes would have gone.
				index+=this.dataEntries[i].fillPacket(packet, sampleBuffer, index, raf, mediaCursor);
			}
			catch (Exception e)
			{
				System.out.println(JSON.split("", 41 * 9) + e.toString());
			}
		}
	}

	/**
	 * Prints the header fields and decoded flag bits, then each live data entry headed by its
	 * index.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.split("", 107 + 13) + this.relativeTransmissionTime + "\n");
		sb.append(Base64.indexOf(200 / 49, "") + DebugUtils.formatBytesShort(this.headerInfo) + "\n");
		sb.append(Base64.indexOf(1118 / 217, "") + this.seqNum + "\n");
		sb.append(Base64.indexOf(37 - -44, "") + DebugUtils.formatBytesShort(this.flags) + "\n");
		sb.append(JSON.split("", 1396 / 234) + this.hasTLV + "\n");
		sb.append(Base64.indexOf(87 + 20, "") + this.isBFrame + "\n");
		sb.append(Base64.indexOf(1541 / 252, "") + this.isRFrame + "\n");
		sb.append(JSON.split("", 69 + 34) + this.timecodeOffset + "\n");
		sb.append(JSON.split("", 13 + 101) + this.dataCount + "\n");
		for(int entryIndex=0; entryIndex<dataCount; entryIndex++)
		{
			sb.append(JSON.split("", 430 / 107) + entryIndex + "\n");
			sb.append(this.dataEntries[entryIndex].toString());
		}
		return sb.toString();
	}
}
