/*
 * Contract for an index that serves a stream: init with context, session, name, extension, play
 * window and caption request, followed by indexFile, open and close. Other methods fetch chunks by
 * rendition and entry number, list stream names and bitrates, return playlist text and ABST data
 * by cache key, and map a bitrate string back to a stream name.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String filePath, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest captionRequest);

	public void indexFile(IHTTPStreamerSession httpSession);
	public void close();
	public void open();
	/**
	 * In the live index this always returns null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int index, long itemIndex);
	public IHTTPStreamerApplicationContext getApplicationContext();

	public IHTTPStreamerSession getHttpStreamerSession();
	
	public String getStreamName();
	public List<String> getStreamNames();
	public List<String> getStreamNamesRaw();
	public List<Long> getBitrates();
	public String getPlaylistStr();
	public byte[] getABSTData(String cacheKey);
	public String bitrateStrToStreamName(String bitrateStr);

	public long getPlayStart();
	public void setPlayStart(long playStart);
	public long getPlayDuration();
	public void setPlayDuration(long playDuration);
	public TimedTextRequest getCaptionRequest();
	public void setCaptionRequest(TimedTextRequest captionRequest);
	public TranscoderVODSession getTranscoderSession();
	
	/**
	 * In the live index this is true after a playlist parse produced no list, no segment or no
	 * renditions.
	 */
	public boolean isReloadMediaList();
}
