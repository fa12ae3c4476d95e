/*
 * Contract for registering reads, each an offset and length with a destination buffer and offset,
 * to be completed by flushReads through a settable reader.
 */
package com.lanteza.io;

public interface IRandomAccessReadOptimizer
{
	public void addRequest(long offset, int length, byte[] buffer, int bufferOffset);
	public void flushReads();
	public String getContextStr();
	public void setContextStr(String contextStr);
	public int getBufferSize();
	public void setBufferSize(int bufferSize);
	public IRandomAccessReader getReader();
	public void setReader(IRandomAccessReader reader);
}
