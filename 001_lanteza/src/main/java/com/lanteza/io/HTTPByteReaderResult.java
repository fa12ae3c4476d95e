/*
 * Plain public holder for a byte buffer plus content and header lengths.
 */
package com.lanteza.io;

public class HTTPByteReaderResult
{
	public byte[] buffer = null;
	public long contentLength = 0L;
	public long headerLength = 0L;
}
