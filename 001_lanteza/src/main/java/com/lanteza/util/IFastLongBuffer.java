/*
 * Contract for an entry table whose fields come back as long; FastBufferBase supplies the setters,
 * allocateBuffer and getEntryCount, while generateIndex and get come from the implementing class.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

public interface IFastLongBuffer
{
	public void setName(String name);
	public void setEntrySize(int entrySize);
	public void setDataSize(int dataSize);
	public void setData(byte[] data);
	public void setBufferSize(int bufferSize);
	public void setRandomAccessReader(IRandomAccessReader reader);
	public void setRandomAccessReaderStartPos(long readerStartPos);
	public void setTotalSize(int totalSize);
	public void allocateBuffer();
	public void generateIndex();
	public int getEntryCount();
	public long get(int entry, int field);
}
