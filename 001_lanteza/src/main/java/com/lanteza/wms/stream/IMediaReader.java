/*
 * Contract for a media reader. It opens a file by base path and name, exposes metadata, duration
 * and length, and moves through the media by rewind, seek or a saved stream position. Its write
 * methods send packets either to an output stream for a target stream or into a caller-supplied
 * packet list. Across calls they share a playlist cursor, write control, result holder, long array
 * and fast-play settings.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	public void setProperties(WMSProperties properties);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	/**
	 * init and open both take a base path and a media name.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName);
	public void open(String basePath, String mediaName);
	public void close();
	public boolean isOpen();
	public List getMetadata();
	public void rewind();
	/**
	 * Takes a timecode and int flags, and reports its outcome as a PlaylistSeekResult instead of a
	 * plain value.
	 */
	public PlaylistSeekResult seek(long seekTC, int flags);
	/**
	 * Lets a caller save a position and restore it later; the position object's isValid reports
	 * whether it holds a valid position.
	 */
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition);
	public void startPlayback();
	/**
	 * Takes the same arguments as the stream-writing writePackets below, and likewise returns an
	 * int.
	 */
	public int writeGeneratedKeyFrame(IMediaStream toStream, OutputStream os, AMFObj amfObj, AMFObj amfSendObj, AMFObj amfHeaderObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] bw, FastPlaySettings fastPlaySettings, boolean writeBufferShort);
	public int writePackets(IMediaStream toStream, OutputStream os, AMFObj amfObj, AMFObj amfSendObj, AMFObj amfHeaderObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] bw, FastPlaySettings fastPlaySettings, boolean writeBufferShort);
	/**
	 * Writes into the given packet list instead of an output stream, so it takes no target stream,
	 * AMF objects or buffer flag.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] bw, FastPlaySettings fastPlaySettings);
	/**
	 * bw is passed as an array, so any element the reader writes is visible to the caller after
	 * the call returns.
	 */
	public int sendZeroLengthPacket(int type, int tcSeek, boolean absoluteTimecode, IMediaStream toStream, OutputStream os, AMFObj amfSendObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] bw, boolean writeBufferShort);
	public long getDuration();
	public long getLength();
	public String getPath();
	public String getMediaExtension();
}
