/*
 * Shared state for readers: init stores the application, stream and path parts, and getPath joins
 * the path parts. The file pointer and direction are plain fields that seek and setDirecton
 * overwrite without checks, and actual reading is left to subclasses.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;

public abstract class RandomAccessReaderBase implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected String mediaExtension = null;
	protected long pos = 0;
	protected int direction = 1;
	/**
	 * Both trackers stay null until set, so code that counts through them has to check first.
	 */
	protected IOPerformanceCounter streamIOTracker = null;
	protected IOPerformanceCounter clientIOTracker = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
	}

	/**
	 * Example: base "media", name "clip" and extension "mp4" give "media" + separator +
	 * "clip.mp4". A name already ending in ".mp4" is not extended again, and a base ending in a
	 * slash or the separator gets no second one.
	 */
	public String getPath()
	{
		// A null name becomes "", so the result can be just the base path and the extension.
		String ret = mediaName == null ? "" : mediaName;
		if (mediaExtension != null && mediaExtension.length() > 0 && !ret.endsWith("." + mediaExtension))
			ret += "." + mediaExtension;
		if (basePath != null && basePath.length() > 0)
			ret = basePath + (basePath.endsWith("/") || basePath.endsWith(File.separator) ? "" : File.separator) + ret;
		return ret;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		this.pos = pos;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public void setStreamIOTracker(IOPerformanceCounter streamIOTracker)
	{
		this.streamIOTracker = streamIOTracker;
	}

	public void setClientIOTracker(IOPerformanceCounter clientIOTracker)
	{
		this.clientIOTracker = clientIOTracker;
	}

}
