/*
 * Writes text to a file. init keeps the file system and name, setAppend chooses before open
 * whether to extend or replace the file, open creates a UTF-8 writer, and write and close go
 * through that writer.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes (or appends) manifest text, UTF-8, to a file in the DVR file system.
 */
public class DvrTextFileWriter implements IDvrTextWriter
{
	protected IDvrFileSystem fileSystem;
	protected String writeTo;
	/**
	 * Defaults to false, so open truncates the file.
	 */
	protected boolean append = false;
	protected Writer out = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String writeTo)
	{
		this.fileSystem = fileSystem;
		this.writeTo = writeTo;
	}

	public void setAppend(boolean append)
	{
		// Takes effect only at the next open.
		this.append = append;
	}

	public void open() throws IOException
	{
		out = new OutputStreamWriter(new FileOutputStream(fileSystem.getAbsolutePath(writeTo), append), "UTF-8");
	}

	public void write(String text) throws IOException
	{
		if (out == null)
			throw new IOException("DvrTextFileWriter: not open: " + writeTo);
		out.write(text);
	}

	public void close() throws IOException
	{
		if (out != null)
			out.close();
		// A second close does nothing, and a write after close throws IOException.
		out = null;
	}
}
