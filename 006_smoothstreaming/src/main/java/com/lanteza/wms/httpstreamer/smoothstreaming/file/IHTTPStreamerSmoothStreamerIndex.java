/*
 * The contract for a smooth-streaming index. The session class below builds one index per
 * index-parameter key, calls init, open and indexFile in that order before caching it, and calls
 * close when the session shuts down or when building fails.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	/**
	 * Takes the owning session, the application context, the file path, the parameter string the
	 * session uses as its cache key, and the start and end timecodes. The session calls this
	 * before open and indexFile.
	 */
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String strFileParam, String strIndexParams, long startTimeCode, long endTimeCode);

	public void indexFile();

	public void close();
	
	public void open();
	
	public String getTitleStr();

	public void setTitleStr(String titleStr);

	public PacketFragmentList getFragment(int bitrate, int fragmentType, long timecode, boolean queryInfo);
	
	public IHTTPStreamerSession getHttpStreamerSession();
	
	public String getStreamName();
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo();
	
	public PlayReadyEncryptor getPlayReadyEncryptorAudio();
	
	public PlayReadyEncryptor getPlayReadyEncryptorVideo();
	
	public long getIndexVideoStartTimecode();
	
	public void setIndexVideoStartTimecode(long timecode);
	
	public IHTTPStreamerApplicationContext getAppContext();
	
	/**
	 * When this is true and the session is an HTTP origin, the session drops this cached index and
	 * builds a new one on the next lookup.
	 */
	public boolean isReloadMediaList();

	public List<String> getStreamNames();

	public String getPlaylistStr();

}
