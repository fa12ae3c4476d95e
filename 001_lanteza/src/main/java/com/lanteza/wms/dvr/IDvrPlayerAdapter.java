/*
 * Declares the player-side hooks for DVR playback: choosing a stream version, building and
 * checking playlist requests, computing a bitrate for a track at a start time, and supplying
 * playlist alignment for an HTTP session.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;
import java.util.Map;

public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager dvrManager, String streamName);
	/**
	 * isPlaylistReady and getDvrPlaylistRequest each come in a single-store form and in a form
	 * over a list of stores.
	 */
	public boolean isPlaylistReady(IDvrStreamStore manifestIn, DvrPlaylistRequest playlistRequest);
	public boolean isPlaylistReady(List<IDvrStreamStore> streamStores, DvrPlaylistRequest playlistRequest);
	public int calcBitrate(IDvrStreamStore streamStore, int requestTrackId, long requestStartTime);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore manifest, Map<String, String> httpParameters);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> streamStores, Map<String, String> httpParameters);
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession);
}
