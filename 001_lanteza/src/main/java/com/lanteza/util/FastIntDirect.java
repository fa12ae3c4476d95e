/*
 * Returns table fields as int, keeping the low 32 bits.
 */
package com.lanteza.util;

public class FastIntDirect extends FastBufferBase implements IFastIntBuffer
{
	public int get(int entry, int field)
	{
		return (int) value(entry, field);
	}
}
