/*
 * Writes a chunk file. init keeps the file system and relative name, open resolves the absolute
 * path and opens the file, write passes bytes straight through, and close releases the stream.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a chunk's bytes to its file in the DVR file system.
 */
public class DvrChunkFileWriter implements IDvrChunkWriter
{
	protected IDvrFileSystem fileSystem;
	protected String writeTo;
	protected OutputStream out = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String writeTo)
	{
		this.fileSystem = fileSystem;
		this.writeTo = writeTo;
	}

	public void open() throws IOException
	{
		File file = new File(fileSystem.getAbsolutePath(writeTo));
		// Passing false truncates, so opening an existing chunk file replaces its contents.
		out = new FileOutputStream(file, false);
	}

	public void write(byte[] buf, int off, int len) throws IOException
	{
		// A write before open, or after close, throws IOException.
		if (out == null)
			throw new IOException("DvrChunkFileWriter: not open: " + writeTo);
		out.write(buf, off, len);
	}

	public void close() throws IOException
	{
		if (out != null)
			out.close();
		// Clearing the field makes a second close do nothing and makes later writes fail.
		out = null;
	}
}
