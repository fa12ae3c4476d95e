/*
 * Contract for a positioned reader over one media item: init records where the media lives, open
 * and close manage access, and seek and read move through it.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.EOFException;
import java.io.IOException;

public interface IRandomAccessReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);
	public void open() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public boolean exists();
	public long length();
	public long lastModified();
	public String getPath();
	public String getBasePath();
	public String getMediaName();
	public String getMediaExtension();
	public long getFilePointer() throws IOException;
	public void seek(long pos) throws IOException;
	public int read(byte[] buf, int off, int len) throws IOException;
	public int getDirecton();
	public void setDirecton(int direction);

	// reads exactly len bytes or throws EOFException
	public default void readFully(byte[] buf, int off, int len) throws IOException
	{
		// Loops because one read may return fewer bytes than asked; bytes already read stay in buf
		// if it throws.
		int done = 0;
		while (done < len)
		{
			int ret = read(buf, off + done, len - done);
			// A result of 0 counts as end of data, so a source that stops delivering ends in
			// EOFException instead of an endless loop.
			if (ret <= 0)
				throw new EOFException();
			done += ret;
		}
	}
}
