package com.lanteza.wms.httpstreamer.model;

// a file served in a session: its name, size in bytes and length in seconds
public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private long fileSize = 0;
	private double fileLength = 0.0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
	}

	public String getFileName()
	{
		return fileName;
	}

	// the text after the last dot of the name, or an empty string
	public String getFileExt()
	{
		if (fileName == null)
			return "";
		int dot = fileName.lastIndexOf('.');
		// A dot before the last slash or colon belongs to a directory or prefix: "a.b/c" gives "".
		int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf(':'));
		if (dot < 0 || dot < slash)
			return "";
		// "clip.mp4" gives "mp4"; "clip." gives an empty string.
		return fileName.substring(dot + 1);
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}

	public String toString()
	{
		return "{HTTPStreamerFileInfo: " + fileName + " size:" + fileSize + " length:" + fileLength + "}";
	}
}
