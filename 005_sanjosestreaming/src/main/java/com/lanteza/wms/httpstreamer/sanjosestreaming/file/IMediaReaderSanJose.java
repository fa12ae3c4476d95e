/*
 * Adds two calls to the media reader, both taking the reader's index item: indexFile, and
 * fillChunk, which also takes one fragment's index item and the chunk to fill.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderSanJose extends IMediaReader
{
	public void indexFile(HTTPStreamerSanJoseIndexItem sanJoseIndexItem);
	public void fillChunk(HTTPStreamerSanJoseIndexItem sanJoseIndexItem, IHTTPStreamerSanJoseIndexItem sanJoseChunkIndexItem, LiveStreamPacketizerSanJoseChunk sanJoseChunk);
}
