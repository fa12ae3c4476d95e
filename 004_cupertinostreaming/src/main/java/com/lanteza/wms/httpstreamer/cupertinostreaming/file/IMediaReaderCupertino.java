/*
 * Contract for a media reader that indexes a file into an IHTTPStreamerCupertinoIndex and then
 * fills a chunk for one index item, with an encryptor. close ends the reader.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

public interface IMediaReaderCupertino
{
	public void indexFile(IHTTPStreamerCupertinoIndex index);
	/**
	 * isAudioChunk selects an audio-only chunk, and the header and footer ID3Frames are passed
	 * alongside the chunk.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudioChunk, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter, ICupertinoEncryptor encryptor);
	public void close();
}
