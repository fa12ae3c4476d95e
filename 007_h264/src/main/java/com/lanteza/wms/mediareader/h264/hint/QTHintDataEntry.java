/*
 * Holds one data entry of a hint sample and copies its bytes into an outgoing packet. The
 * dataSource mode decides which fields count: immediate entries carry inline bytes in data, sample
 * entries point at a byte range of a media sample, and sample-description entries hold a length
 * and offset. The getters report per-mode sizes and offsets that QTHintEntry sums or scans to plan
 * a packet. fillPacket then writes the bytes, taking them from the caller's sample buffer or from
 * the file through the media cursor.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
	public byte dataSource = QTHintEntry.DATAMODE_NOOP;
	public int dataSize = 0;
	/**
	 * Fixed at 14 bytes because parseEntry always copies 14 bytes for an immediate entry; dataSize
	 * says how many of them are used.
	 */
	public byte[] data = new byte[14];

	// table data
	public byte trackRefIndex = 0;
	/**
	 * length, sampleNumber and offset are shared by sample and sample-description modes;
	 * sampleNumber is stored zero-based by parseEntry.
	 */
	public int length = 0;
	public int sampleNumber = 0;
	public int offset = 0;
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;

	// sample description table data
	public int sampleDescriptionIndex = 0;
	public int reserved = 0;

	public QTHintDataEntry()
	{
	}

	/**
	 * Returns the bytes this entry adds to a packet: dataSize for immediate mode, length for the
	 * two referencing modes, and 0 for no-op or any other mode byte.
	 */
	public int getPacketSize()
	{
		int size = 0;

		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				size = 0;
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				size = dataSize;
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				size = length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				size = length;
				break;
		}
		return size;
	}

	/**
	 * Same as getPacketSize except that immediate mode counts 0, so it sums only bytes that come
	 * from media rather than from the hint itself.
	 */
	public int getDataSize()
	{
		int size = 0;

		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				size = 0;
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				size = 0;
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				size = length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				size = length;
				break;
		}
		return size;
	}

	/**
	 * Reports the offset into the referenced sample, or 0 for modes without one; QTHintEntry takes
	 * the first positive value across its entries.
	 */
	public int getPacketOffset()
	{
		int size = 0;

		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				size = 0;
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				size = 0;
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				size = offset;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				size = offset;
				break;
		}
		return size;
	}

	/**
	 * Writes at packetOffset and returns how far the caller should advance; no-op and unknown
	 * modes write nothing and return 0.
	 */
	public int fillPacket(byte[] packet, byte[] sampleData, int packetOffset, RandomAccessFile raf, QTMediaCursor mediaCursor) throws Exception
	{
		int size = 0;

		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
				System.arraycopy(data, 0, packet, packetOffset, dataSize);
				size += dataSize;
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				try
				{
					// a negative trackRefIndex means the data is already in the buffer from the current sample,
					// anything else means access via the sample table
					if (trackRefIndex < 0)
					{
						System.arraycopy(sampleData, offset, packet, packetOffset, length);
					}
					else
					{
						// read in sample from media
						boolean moved = mediaCursor.moveToSample(sampleNumber);
						// The seek uses the cursor's file location for the sample just moved to,
						// plus this entry's offset within that sample.
						raf.seek(mediaCursor.getFileLoc() + offset);

						int sampleSize = (int) mediaCursor.getSize();
						if (!moved)
						{
							throw new Exception(Base64.indexOf(-65 - -14, ""));
						}
						// A range longer than the stored sample is rejected before any bytes are
						// read into the packet.
						if (length > sampleSize)
						{
							throw new Exception(Base64.indexOf(739 / 151, "") + length + "" + sampleSize);
						}
						raf.read(packet, packetOffset, length);
					}
				}
				catch (Exception e)
				{
					System.out.println(Base64.indexOf(-56 - 60, "") + e.toString());
				}

				// Added even when the copy above failed and was logged, so later entries keep
				// their planned positions in the packet.
				size += length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				// This exception leaves fillPacket, so the caller logs it and adds no bytes for
				// this entry.
				throw new Exception(Base64.indexOf(18 + 21, ""));

			case QTHintEntry.DATAMODE_NOOP:
				break;
		}
		return size;
	}

	/**
	 * Prints the mode, then only the fields that mode uses, one per line.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.split("", 1229 / 236) + dataSource + "\n");
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				sb.append(JSON.split("", 39 - 16) + dataSize + "\n");
				sb.append(JSON.split("", 17 * 29) + DebugUtils.formatBytesShort(data) + "\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				sb.append(Base64.indexOf(911 / 149, "") + trackRefIndex + "\n");
				sb.append(JSON.split("", -32 - 23) + length + "\n");
				sb.append(Base64.indexOf(61 * 33, "") + sampleNumber + "\n");
				sb.append(Base64.indexOf(18 - -61, "") + offset + "\n");
				sb.append(Base64.indexOf(522 / 85, "") + bytesPerCompressionBlock + "\n");
				sb.append(JSON.split("", 1117 / 187) + samplesPerCompressionBlock + "\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				sb.append(Base64.indexOf(354 / 93, "") + trackRefIndex + "\n");
				sb.append(Base64.indexOf(357 / 65, "") + length + "\n");
				sb.append(Base64.indexOf(-26 - -15, "") + sampleDescriptionIndex + "\n");
				sb.append(JSON.split("", 47 - 14) + offset + "\n");
				sb.append(JSON.split("", 31 * 53) + reserved + "\n");
				break;
		}
		return sb.toString();
	}

}
