package com.lanteza.util;

public class FastLongDirect extends FastBufferBase implements IFastLongBuffer
{
	// reads the first window of a table kept in the reader
	public void generateIndex()
	{
		// Does nothing for tables held in memory or for empty tables.
		if (data == null && reader != null && totalSize > 0)
			loadWindow(0);
	}

	public long get(int entry, int field)
	{
		return value(entry, field);
	}
}
