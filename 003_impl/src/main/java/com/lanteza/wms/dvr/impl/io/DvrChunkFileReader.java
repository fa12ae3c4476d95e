/*
 * Streams a chunk file's bytes. init records the file system and relative name, open resolves the
 * absolute path and opens the file, read fills the caller's buffer, and close releases the stream.
 * Calling read before open, or after close, throws IOException.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a chunk's bytes from its file in the DVR file system.
 */
public class DvrChunkFileReader implements IDvrChunkReader
{
	protected IDvrFileSystem fileSystem;
	protected String readFrom;
	protected InputStream in = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String readFrom)
	{
		this.fileSystem = fileSystem;
		this.readFrom = readFrom;
	}

	public String getMediaName()
	{
		return readFrom;
	}

	public void open() throws IOException
	{
		in = new FileInputStream(new File(fileSystem.getAbsolutePath(readFrom)));
	}

	public long length()
	{
		// The size comes from the file system, so it works without open.
		return fileSystem.getSize(readFrom);
	}

	// reads until len bytes are in or the file ends
	public int read(byte[] buf, int off, int len) throws IOException
	{
		if (in == null)
			throw new IOException("DvrChunkFileReader: not open: " + readFrom);
		int total = 0;
		// A single InputStream.read may return fewer bytes than asked for, so the loop keeps
		// reading. For len 100, reads of 60 then 40 return 100, and end of file after 60 returns
		// 60. At end of file the method returns 0, not -1.
		while (total < len)
		{
			int n = in.read(buf, off + total, len - total);
			if (n < 0)
				break;
			total += n;
		}
		return total;
	}

	public void close() throws IOException
	{
		if (in != null)
			in.close();
		in = null;
	}
}
