/*
 * Loads a whole text file into memory at open and then serves it from that char array. length
 * reports the number of chars, read copies the next slice and advances pos, and close drops the
 * array. Every read needs a prior open.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads manifest text (UTF-8) from a file in the DVR file system; length() is the text's length in chars.
 */
public class DvrTextFileReader implements IDvrTextReader
{
	protected IDvrFileSystem fileSystem;
	protected String readFrom;
	protected char[] text = null;
	protected int pos = 0;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String readFrom)
	{
		this.fileSystem = fileSystem;
		this.readFrom = readFrom;
	}

	public boolean exists()
	{
		return fileSystem.exists(readFrom);
	}

	public void open() throws IOException
	{
		// Bytes are decoded as UTF-8, so length counts chars rather than file bytes.
		Reader in = new InputStreamReader(new FileInputStream(fileSystem.getAbsolutePath(readFrom)), "UTF-8");
		try
		{
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				sb.append(buf, 0, n);
			text = sb.toString().toCharArray();
			// Opening again rereads the file and restarts at position 0.
			pos = 0;
		}
		finally
		{
			in.close();
		}
	}

	public long length()
	{
		return text == null ? 0 : text.length;
	}

	public int read(char[] buf, int off, int len) throws IOException
	{
		if (text == null)
			throw new IOException("DvrTextFileReader: not open: " + readFrom);
		// A request for 0 chars returns 0, even at the end of the text, because this check comes
		// before the end check.
		if (len == 0)
			return 0;
		// With 10 chars, pos 8 and len 5, two chars are copied and 2 is returned; the next call
		// returns -1 to signal the end.
		int n = Math.min(len, text.length - pos);
		if (n <= 0)
			return -1;
		System.arraycopy(text, pos, buf, off, n);
		pos += n;
		return n;
	}

	public void close() throws IOException
	{
		// After close, length is 0 and read throws.
		text = null;
	}
}
