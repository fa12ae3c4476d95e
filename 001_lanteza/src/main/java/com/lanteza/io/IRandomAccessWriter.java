/*
 * Contract for writing readLen bytes at destPointer, limited to a byte range, into a stream.
 */
package com.lanteza.io;

import com.lanteza.util.IFasterByteArrayOutputStream;

public interface IRandomAccessWriter
{
	public int write(IFasterByteArrayOutputStream out, int destPointer, int readLen, int byteRangeStart, int byteRangeEnd);
}
