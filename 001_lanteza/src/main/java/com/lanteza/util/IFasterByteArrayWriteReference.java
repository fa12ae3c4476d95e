package com.lanteza.util;

/**
 * FasterByteArrayOutputStream keeps such arrays as segments until reset.
 */
public interface IFasterByteArrayWriteReference
{
	// byReference: keep a reference to buf instead of copying it (the caller leaves those bytes unchanged)
	public void write(byte[] buf, int off, int len, boolean byReference);
}
