/*
 * Carries what a timed-text media reader needs in one place: the reader, the caption request, a
 * reader class name, the application instance, the base path, the media name and extension, and
 * the stream. Every field is public and mutable, and the constructor copies its arguments across
 * without checks, so any of them may be null.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

public class TimedTextMediaReaderContext
{
	public IMediaReader mediaReader;
	public TimedTextRequest captionRequest;
	public String randomAccessReaderClass;
	public IApplicationInstance appInstance;
	public String basePath;
	public String mediaName;
	public String mediaExtension;
	public IMediaStream stream;

	/**
	 * The caption request comes last here but is the second field declared, so mind the argument
	 * order when calling.
	 */
	public TimedTextMediaReaderContext(IMediaReader mediaReader, String randomAccessReaderClass, IApplicationInstance appInstance, String basePath, String mediaName, String mediaExtension, IMediaStream stream, TimedTextRequest captionRequest)
	{
		this.mediaReader = mediaReader;
		this.randomAccessReaderClass = randomAccessReaderClass;
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.stream = stream;
		this.captionRequest = captionRequest;
	}
}
