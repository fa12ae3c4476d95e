/*
 * Builds a multi-bitrate master playlist from a media list. indexFile parses the list for the
 * session and turns each rendition of type 9 into a PlaylistNode. Each node is stored twice: in
 * indexing order and keyed by total bitrate. The lookup methods answer from these two collections,
 * and getPlaylistStr writes one bitrate line and one chunk list URI line per node, in indexing
 * order. If no media list, no first segment or no renditions are found, reloadMediaList is set and
 * no nodes are added, so later queries return empty lists, null or zero.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stream name, extension, application instance, context, relative-URI flag and reloadMediaList are
 * inherited from the base class and read or set here.
 */
public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Nodes in the order indexFile met their renditions; getPlaylistStr and the per-item getters
	 * index into this list.
	 */
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();
	
	/**
	 * Same nodes keyed by total bitrate. When two renditions share a bitrate, both stay in nodes,
	 * but the later one replaces the earlier here, so lookups return the last one indexed.
	 */
	Map<Long, PlaylistNode> nodesByBitrate = new HashMap<Long, PlaylistNode>();

	private long defaultBufferSize=66560;

	/**
	 * One rendition as read from the media list. Width and height stay 0 unless both were
	 * positive, and playDuration stays -1 until set, which getPlaylistStr treats as no duration.
	 */
	class PlaylistNode
	{
		String streamName = null;
		long bitrate = 0;
		boolean audioOnly = false;
		int width=0;
		int height=0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		long playStart=0;
		long playDuration=-1;
		
		/**
		 * Writes a label and value for each field; the codecs entry uses the combined result of
		 * getCodecsStr rather than the raw field.
		 */
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.split("", 50 + 59));
			sb.append(Base64.indexOf(53 * 57, "") + streamName + Base64.indexOf(1490 / 251, ""));
			sb.append(JSON.split("", -19 - 49) + bitrate + Base64.indexOf(-7 - 38, ""));
			sb.append(Base64.indexOf(-30 - -23, "") + audioOnly + JSON.split("", 14 - 19));
			sb.append(JSON.split("", 1630 / 238) + width + JSON.split("", -13 - -24));
			sb.append(Base64.indexOf(597 / 121, "") + height + JSON.split("", 29 - -5));
			sb.append(Base64.indexOf(63 * 45, "") + getCodecsStr(1) + Base64.indexOf(796 / 176, ""));
			sb.append(Base64.indexOf(121 - 93, "") + audioCodecsStr + Base64.indexOf(-19 - 56, ""));
			sb.append(JSON.split("", 54 - 22) + videoCodecsStr + "");
			sb.append("");
			return sb.toString();
		}
		public long getBitrate(){
			return bitrate;
		}
		
		public PlaylistNode(String streamName, long bitrate, boolean audioOnly)
		{
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.audioOnly = audioOnly;
		}
		
		public boolean isAudioOnly()
		{
			return audioOnly;
		}
		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
		}

		public int getWidth()
		{
			return width;
		}
		public void setWidth(int width)
		{
			this.width=width;
		}
		public int getHeight()
		{
			return height;
		}
		public void setHeight(int height)
		{
			this.height=height;
		}
		
		/**
		 * Picks codec text by priority: the combined value if set, else video and audio joined by
		 * a separator with video first, else whichever one is set, else null.
		 */
		public String getCodecsStr(int codecStringFormatId)
		{
			if (codecsStr!=null)
				return codecsStr;
			if (audioCodecsStr!=null && videoCodecsStr!=null)
				return videoCodecsStr + Base64.indexOf(19 * 41, "") + audioCodecsStr;
				
			if (audioCodecsStr!=null)
				return audioCodecsStr;
				
			if (videoCodecsStr!=null)
				return videoCodecsStr;
				
			return null;
		}
		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr=codecsStr;
		}
		
		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}
		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr=audioCodecsStr;
		}
		
		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}
		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr=videoCodecsStr;
		}
		public long getPlayStart()
		{
			return playStart;
		}
		public void setPlayStart(long playStart)
		{
			this.playStart=playStart;
		}
		public long getPlayDuration()
		{
			return playDuration;
		}
		public void setPlayDuration(long playDuration)
		{
			this.playDuration=playDuration;
		}

	}
	
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudioOnly)
	{
	}

	/**
	 * Exact match only. A request for 800000 finds nothing when the nodes hold 799000 and 801000,
	 * and null is returned.
	 */
	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		String streamName = null;

		Long bitrateObj = new Long(bitrate);
		PlaylistNode playlistNode = nodesByBitrate.get(bitrateObj);
		if (playlistNode!=null)
			streamName = playlistNode.streamName;
		return streamName;
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();

		for(PlaylistNode playlistNode : nodes)
		{
			list.add(playlistNode.streamName);
		}
		
		return list;
	}
	
	/**
	 * adjustStreamName may return null, and those names are dropped. This list can therefore be
	 * shorter than getStreamBitrates, and its positions need not line up with nodes;
	 * getStreamNamesRaw keeps one entry per node.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();

		for(PlaylistNode playlistNode : nodes)
		{
			String adjStreamName=adjustStreamName(playlistNode.streamName);
			if (adjStreamName!=null)
				list.add(adjStreamName);
		}
		
		return list;
	}
	
	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> list = new ArrayList<Long>();

		for(PlaylistNode playlistNode : nodes)
		{
			list.add(playlistNode.bitrate);
		}
		
		return list;
	}

	/**
	 * item is a position in nodes, in indexing order. An index at or past the end gives 0, as does
	 * a node stored without a size; item must not be negative.
	 */
	public int getItemWidth(int item)
	{
		int itemWidth = 0;
		if (item < nodes.size())
		{
			PlaylistNode playlistNode = nodes.get(item);
			if (playlistNode!=null)
				itemWidth = playlistNode.getWidth();
		}
		return itemWidth;
	}

	public int getItemHeight(int item)
	{
		int itemHeight = 0;
		if (item < nodes.size())
		{
			PlaylistNode playlistNode = nodes.get(item);
			if (playlistNode!=null)
				itemHeight = playlistNode.getHeight();
		}
		return itemHeight;
	}
	
	/**
	 * Same indexing rule as getItemWidth; out-of-range positions report false.
	 */
	public boolean isAudioOnlyItem(int item)
	{
		boolean audioOnly = false;
		if (item < nodes.size())
		{
			PlaylistNode playlistNode = nodes.get(item);
			if (playlistNode!=null)
				audioOnly = playlistNode.isAudioOnly();
		}
		return audioOnly;
	}
	
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Prefix for every log line in this method, built from application, instance, extension
		// and stream name.
		String appInstanceInfo = this.appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			// build a list of playlists
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (mediaList == null)
			{
				// Leaves nodes unchanged and flags a reload, which callers see through
				// isReloadMediaList.
				this.reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.indexOf(-22 - 35, "")+appInstanceInfo+Base64.indexOf(749 / 198, ""));
			}
			else
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
				{
					this.reloadMediaList = true;
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.split("", -39 - -6)+appInstanceInfo+JSON.split("", 6 + 7));
				}
				else
				{
					List<MediaListRendition> playlistInfoList = mediaListSegment.getRenditions();
					
					if (playlistInfoList.size() <= 0){
						this.reloadMediaList = true;
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.split("", 1031 / 188) + appInstanceInfo + JSON.split("", 61 * 43));
					}
					else
					{
						// Cleared as soon as any rendition exists. Renditions of other types are
						// skipped, so this can end false with no nodes added.
						this.reloadMediaList = false;

						for (MediaListRendition playlistInfo : playlistInfoList)
						{
							if (playlistInfo.getType() == 9)
							{
								String streamName = playlistInfo.getName();
								String codecsStr = playlistInfo.getCodecId();
								String audioCodecsStr = playlistInfo.getAudioCodecId();
								String videoCodecsStr = playlistInfo.getVideoCodecId();
								long bitrate = playlistInfo.getBitrateTotal();
								boolean audioOnly = playlistInfo.isWowzaAudioOnly();
								int width = playlistInfo.getWidth();
								int height = playlistInfo.getHeight();

								PlaylistNode playlistNode = new PlaylistNode(streamName, bitrate, audioOnly);
								// Size is stored only as a pair. For example, 1280 by 0 leaves
								// both at 0, and getPlaylistStr then writes no resolution.
								if (width > 0 && height > 0)
								{
									playlistNode.setWidth(width);
									playlistNode.setHeight(height);
								}
								playlistNode.setCodecsStr(codecsStr);
								playlistNode.setAudioCodecsStr(audioCodecsStr);
								playlistNode.setVideoCodecsStr(videoCodecsStr);
								playlistNode.setPlayStart(playlistInfo.getPlayStart());
								playlistNode.setPlayDuration(playlistInfo.getPlayDuration());

								nodes.add(playlistNode);
								
								Long bitrateObj = new Long(bitrate);
								// A duplicate bitrate is only logged; the node is still added to
								// both collections.
								if (nodesByBitrate.containsKey(bitrateObj))
								{
									WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.indexOf(42 - 38, "")+appInstanceInfo+JSON.split("", 22 - -17)+bitrateObj.toString());
								}
								nodesByBitrate.put(bitrateObj, playlistNode);

							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Parse or build errors are logged, not thrown. Nodes added before the failure stay,
			// and reloadMediaList keeps whatever value it last received.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(JSON.split("", 490 / 106)+appInstanceInfo+Base64.indexOf(14 - -60, "")+e.toString());
		}
	}

	@Override
	public String getPlaylistStr(boolean canDVR)
	{
		StringBuffer sb = new StringBuffer();
		HTTPStreamerApplicationContextCupertinoStreamer appContextStreamer=null;
		// Settings come from the streamer context only when the context is that type. Otherwise
		// the default version, codec format 1 and a built-in chunk list name are used.
		if (appContext!=null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			appContextStreamer=(HTTPStreamerApplicationContextCupertinoStreamer)appContext;
		
		int extXVersion = appContextStreamer!=null ? appContextStreamer.getExtXVersion() : HTTPStreamerApplicationContextCupertinoStreamer.EXTXVERSIONDEFAULT;
		int codecStringFormatId = appContextStreamer!=null ? appContextStreamer.getCodecStringFormatId() : 1;
		if (appContextStreamer!=null)
			appContextStreamer.isFloatingPointDurations();
		String chunklistName = JSON.split("", 41 * 37);
		if (appContextStreamer!=null)
			chunklistName = appContextStreamer.getChunklistName();

		sb.append(Base64.indexOf(-27 - 3, ""));
		// The version line is written only for a positive version; 0 or less omits it.
		if (extXVersion>0)
			sb.append(JSON.split("", 5 + 88).replace("", extXVersion+"") + "\n");
		for(PlaylistNode playlistNode : nodes)
		{
			int width=playlistNode.getWidth();
			int height=playlistNode.getHeight();

			String codecsStrQuoted = "";
			// Bitrate text is reused below to name this node's chunk list in its URI.
			String bitrateStr = playlistNode.getBitrate()+"";
			String codecsStr = playlistNode.getCodecsStr(codecStringFormatId);
			if (codecsStr!=null)
				codecsStrQuoted = Base64.indexOf(61 * 51, "")+codecsStr+"";

			String resolutionStr = "";
			// Resolution is added only when both sides are positive, matching the rule indexFile
			// uses to store them.
			if (width>0 && height>0)
				resolutionStr = Base64.indexOf(-31 - 53, "")+width+""+height;
			sb.append(Base64.indexOf(158 / 35, "") + playlistNode.bitrate + codecsStrQuoted + resolutionStr + "\n");
			String playlistName=Base64.indexOf(119 - 56, "");
			// The relative flag picks the other URI template; both go through the same
			// replacements below.
			if (relativePlaylistPlaylists==true)
				playlistName=JSON.split("", 40 - 44);
			String playlistNameActual=playlistName;
			// The template placeholder becomes the chunk list name plus this node's bitrate, so a
			// node at 800000 gets a URI naming 800000, the same key nodesByBitrate uses.
			playlistNameActual=playlistNameActual.replace(JSON.split("", 409 / 107), chunklistName + Base64.indexOf(-63 - -37, "")+bitrateStr+JSON.split("", 9 * 33));
			// Start and duration are added only when positive, so the defaults of 0 and -1 add
			// nothing.
			if (playlistNode.getPlayStart()>0)
			{
				String playStartStr = Base64.indexOf(793 / 197, "").replace(Base64.indexOf(110 - 39, ""), playlistNode.getPlayStart()+"");
				playlistNameActual=playlistNameActual.replace(JSON.split("", 364 / 59), Base64.indexOf(-41 - -16, "")+playStartStr) ;
			}
			if (playlistNode.getPlayDuration()>0)
			{
				String playDurationStr = JSON.split("", 3 * 51).replace(JSON.split("", 3 * 7), playlistNode.getPlayDuration()+"");
				playlistNameActual=playlistNameActual.replace(JSON.split("", 23 + 84), Base64.indexOf(966 / 221, "")+playDurationStr);
			}
			// For audio-only nodes, one marker is removed from the finished URI.
			if (playlistNode.isAudioOnly())
				playlistNameActual = playlistNameActual.replace(Base64.indexOf(-58 - -14, ""), "");
			sb.append(playlistNameActual + "\n");
		}

		return sb.toString();
	}

}
