/*
 * Reads one timed text file for a stream. init supplies the application, stream, reader name, base
 * path and media name, while exists, open, isOpen and close manage the file and getTimedText
 * returns its representation.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

public interface ITimedTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderName, String basePath, String mediaName);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties props);
	public boolean exists();
	public void open();
	public void close();
	public boolean isOpen();
	public boolean hasValidContents();
	public String getPath();
	public String getMediaExtension();
	public TimedTextRepresentation getTimedText();
}
