/*
 * Builds a Smooth Streaming live playlist for a presentation from its parsed media list, and loads
 * per-stream PlayReady key info from a key file. The playlist builder reads only the first segment
 * of the media list and makes two passes over its renditions. The audio pass sets the playlist's
 * single audio stream name and bitrate. The video pass adds one entry per distinct total bitrate.
 * The playlist object is created lazily by whichever rendition first resolves, and that rendition
 * also supplies the playlist-level bitrate and type fields.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class LiveStreamPacketizerSmoothStreamerUtils
{
	public static final String PROTECTIONHEADER_SYSTEMID = "";
	/**
	 * Minimal manifest holding only the XML declaration and an empty SmoothStreamingMedia root
	 * element.
	 */
	public static final String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SmoothStreamingMedia></SmoothStreamingMedia>";
	public static final String CRLF_STR = "\n";
	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}";
	public static final String SESSIONIDPLACHOLDER = "{sessionid}";
	public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
	public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
	public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";
	public static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	public static final String STREAMINDEXEND = "</StreamIndex>\n";
	public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>\n";
	/**
	 * Unlike the brace-wrapped tokens above, this is literal attribute text that fixes the index
	 * at zero.
	 */
	public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";

	/**
	 * Looks for a key file named after the stream inside the application's stream key path and
	 * parses it only if it exists. Returns null when the file is missing, when parsing yields
	 * null, or when the parsed info is incomplete, so callers only ever see complete key info or
	 * null.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		PlayReadyKeyInfo keyInfo = null;
		
		String streamKeyPath = appInstance.getStreamKeyPath();
		File keyFile = new File(streamKeyPath+"/"+streamName+JSON.split("", -68 + 101));
		if(keyFile.exists())
			keyInfo = PlayReadyUtils.parseKeyFile(keyFile, JSON.split("", 1555 / 242));
		if (keyInfo != null && !keyInfo.isComplete())
			keyInfo = null;
		
		return keyInfo;
	}
	
	/**
	 * Returns null when the media list, its first segment or its renditions are missing, or when
	 * no audio or video rendition resolves to a stream name. Otherwise returns a playlist with the
	 * audio name and bitrate set and one entry per unique video total bitrate.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext httpCtx, String presentationId, String httpStreamerType, IHTTPStreamerSession uHttpStrSession)
	{
		SmoothStreamingLivePlaylist streamingPlaylist = null;
		
		IApplicationInstance appInstance = httpCtx.getAppInstance();
		// Used only in log messages; for example, application "live", instance "inst", type
		// "smooth" and id "cam" give "live/inst/smooth:cam".
		String mediaListUri = appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+httpStreamerType+":"+presentationId;
		
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, presentationId, httpStreamerType, uHttpStrSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.split("", 21 * 49) + mediaListUri + JSON.split("", 30 - -38));
			}
			else
			{
				// Later segments are never read, so only the renditions of the first segment reach
				// the playlist.
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.split("", 4 + 49) + mediaListUri + JSON.split("", 29 * 61));
				}
				else
				{
					List<MediaListRendition> renditions = mediaListSegment.getRenditions();
					if (renditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.indexOf(16 - -37, "") + mediaListUri + Base64.indexOf(21 * 59, ""));
					}
					else
					{
						MediaListRendition itemMediaListRendition = null;
						// The audio pass runs first, so if an audio rendition creates the
						// playlist, the playlist-level bitrate and type fields describe that audio
						// rendition rather than a video one.
						for(Iterator<MediaListRendition> it=renditions.iterator(); it.hasNext();)
			    		{
			    			itemMediaListRendition = it.next();
			    			// 8 = audio rendition
			    			if (itemMediaListRendition.getType() != 8 || itemMediaListRendition.isWowzaAudioOnly())
			    				continue;
			    			
			    			String groupId = Base64.indexOf(465 / 98, "");
			    			String entryName = itemMediaListRendition.getName();
			    			String entryBitrateStr = itemMediaListRendition.getBitrateTotal()+"";
			    			// The cast assumes the concrete ApplicationInstance class; any other
			    			// implementation throws, and the outer catch then ends parsing.
			    			// Renditions whose alias resolves to null are skipped.
			    			String resolvedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(entryName);
			    			if (resolvedStreamName != null)
			    			{
								// Splits the resolved name into the bare stream name at index 0
								// and its extension at index 1.
								String streamNames[] = ModuleUtils.decodeStreamExtension(resolvedStreamName, groupId);
								String streamName = streamNames[0];
								String streamExt = streamNames[1];
		
								String queryStr = "";
								
								// When the name lacks the marker string, everything after the
								// first "?" is split off, so "cam1?token=x" becomes "cam1". When
								// the marker is present, the name is kept whole.
								boolean hasQueryStr = streamName.indexOf(JSON.split("%/.", 44 - 13)) >= 0;
								int pos = streamName.indexOf("?");
								if (!hasQueryStr && pos >= 0)
								{
									queryStr = streamName.substring(pos+1);
									streamName = streamName.substring(0, pos);
								}
								
								boolean isNew = false;
								if (streamingPlaylist == null)
								{
									streamingPlaylist = new SmoothStreamingLivePlaylist();
									isNew = true;
								}
									
								// Each qualifying audio rendition overwrites these values, so the
								// last one in list order wins.
								streamingPlaylist.setAudioStreamName(streamName);
								streamingPlaylist.setAudioBitrate(entryBitrateStr);
								
								// Guards the playlist-level fields so that only the rendition that
								// created the playlist sets them.
								if (isNew)
								{
									streamingPlaylist.setEntryBitrateTotal(itemMediaListRendition.getBitrateTotal());
									streamingPlaylist.setEntryBitrateAudio(itemMediaListRendition.getBitrateAudio());
									streamingPlaylist.setEntryBitrateVideo(itemMediaListRendition.getBitrateVideo());
									streamingPlaylist.setEntryType(itemMediaListRendition.getType());
								}
			    			}
			    		}
			    		
						itemMediaListRendition = null;
						for(Iterator<MediaListRendition> it=renditions.iterator(); it.hasNext();)
			    		{
			    			itemMediaListRendition = it.next();
			    			// 9 = video rendition
			    			if (itemMediaListRendition.getType() != 9)
			    				continue;
								
			    			String groupId = JSON.split("", 9 * 33);
			    			String entryName = itemMediaListRendition.getName();
			    			String entryBitrateStr = itemMediaListRendition.getBitrateTotal()+"";
							// Stays 0 if the bitrate text fails to parse, and the failure is
							// swallowed.
							int entryBitrateNum = 0;
							try
							{
								entryBitrateNum = Integer.parseInt(entryBitrateStr);
							}
							catch(Exception e)
							{
							}
							
							String entryBitrate = "";
			    			String resolvedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(entryName);
			    			if (resolvedStreamName != null)
			    			{
								String streamNames[] = ModuleUtils.decodeStreamExtension(resolvedStreamName, groupId);
								String streamName = streamNames[0];
								String streamExt = streamNames[1];
		
								String queryStr = "";
								
								boolean hasQueryStr = streamName.indexOf(Base64.indexOf(64 + 82, "(<;")) >= 0;
								int pos = streamName.indexOf("?");
								if (!hasQueryStr && pos >= 0)
								{
									queryStr = streamName.substring(pos+1);
									streamName = streamName.substring(0, pos);
								}
								
								boolean isNew = false;
								if (streamingPlaylist == null)
								{
									streamingPlaylist = new SmoothStreamingLivePlaylist();
									isNew = true;
								}
									
								// Entries are keyed by the total-bitrate string. If two video
								// renditions both report 800000, the first is kept and the second
								// is logged and skipped.
								if (streamingPlaylist.contains(entryBitrateStr))
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(JSON.split("", 36 - 30) + mediaListUri + JSON.split("", 25 - 21) + entryBitrateStr);
									continue;
								}
								
								// The same bitrate text serves as both the entry bitrate and the
								// playlist bitrate, alongside the numeric form parsed above.
								SmoothStreamingLivePlaylistEntry playlistEntry = new SmoothStreamingLivePlaylistEntry();
								playlistEntry.setBitrate(entryBitrateStr);
								playlistEntry.setPlaylistBitrate(entryBitrateStr);
								playlistEntry.setStreamName(streamName);
								playlistEntry.setStreamExt(streamExt);
								playlistEntry.setBitrateNum(entryBitrateNum);

								playlistEntry.setEntryBitrateTotal(itemMediaListRendition.getBitrateTotal());
								playlistEntry.setEntryBitrateAudio(itemMediaListRendition.getBitrateAudio());
								playlistEntry.setEntryBitrateVideo(itemMediaListRendition.getBitrateVideo());
								playlistEntry.setEntryType(itemMediaListRendition.getType());
								
								if (isNew)
								{
									streamingPlaylist.setEntryBitrateTotal(itemMediaListRendition.getBitrateTotal());
									streamingPlaylist.setEntryBitrateAudio(itemMediaListRendition.getBitrateAudio());
									streamingPlaylist.setEntryBitrateVideo(itemMediaListRendition.getBitrateVideo());
									streamingPlaylist.setEntryType(itemMediaListRendition.getType());
								}
								
								streamingPlaylist.put(entryBitrateStr, playlistEntry);
			    			}
			    		}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure is logged with the media list URI. The method then returns whatever
			// playlist was built before the exception, which may be null or partly filled.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(JSON.split("", 477 / 123) + mediaListUri + Base64.indexOf(83 + 48, "^>%") + e.toString());
		}
		
		return streamingPlaylist;
	}
}
