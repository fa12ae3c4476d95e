/*
 * Declares a reader of one chunk held in an IDvrFileSystem. init gives it the application
 * instance, stream, file system and the name to read from, and open, read and close report I/O
 * failures as IOException.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrChunkReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String readFrom);
	public String getMediaName();
	public void open() throws IOException;
	public long length();
	public int read(byte[] buf, int off, int len) throws IOException;
	public void close() throws IOException;
}
