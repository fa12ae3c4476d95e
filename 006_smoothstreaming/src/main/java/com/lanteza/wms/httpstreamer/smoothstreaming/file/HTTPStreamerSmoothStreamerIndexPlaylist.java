/*
 * Indexes a playlist media list as smooth-streaming entries. indexFile parses the list, takes its
 * first segment and makes an audio entry for each audio rendition and a numbered video entry for
 * each video rendition. Each entry carries that rendition's bitrates, play window and type, and
 * the base indexing then runs in every case. A list that cannot be parsed, lacks a segment or has
 * no renditions sets reloadMediaList and adds nothing. getStreamNames reports the distinct stream
 * names behind the entries.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase {
	private long maxBufferSize = 66560;

	/**
	 * Returns each name once, in first-seen order: video entry names first, then audio names not
	 * already listed; duplicates are found with a linear contains check.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		
		Collection<HTTPStreamerSmoothStreamerIndexEntry> vidColl = null;
		vidColl = videoEntries.values();
		Iterator<HTTPStreamerSmoothStreamerIndexEntry> vidItr = vidColl.iterator();
		String name = null;
		while(vidItr.hasNext())
		{
			HTTPStreamerSmoothStreamerIndexEntry smoothStreamerIndexEntry = vidItr.next();
			name = smoothStreamerIndexEntry.getStreamName();
			if(!streamNames.contains(name))
				streamNames.add(name);					
		}
		
		Collection<HTTPStreamerSmoothStreamerIndexEntry> audColl = null;
		audColl = audioEntries.values();
		Iterator<HTTPStreamerSmoothStreamerIndexEntry> audItr = audColl.iterator();
		while(audItr.hasNext())
		{
			HTTPStreamerSmoothStreamerIndexEntry smoothStreamerIndexEntry = audItr.next();
			name = smoothStreamerIndexEntry.getStreamName();
			if(!streamNames.contains(name))
				streamNames.add(name);					
		}
		
		return streamNames;
	}
	
	@Override
	public void indexFile()
	{
		// Used only in log messages; the four parts are joined with no separator.
		String mediaSetName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			IApplicationInstance appInst = appInstance;
			MediaList mediaList = MediaListUtils.parseMediaList(appInst, streamName, streamExt, httpStreamerSession);
			
			// Each failure branch below sets reloadMediaList and logs a warning naming the media
			// set instead of throwing.
			if(mediaList==null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.split("", 770 / 182)+ mediaSetName + Base64.indexOf(5 * 35, ""));
			}
			else
			{
				MediaListSegment mediaListSeg = mediaList.getFirstSegment();
				if(mediaListSeg==null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.indexOf(-56 - 60, "")+ mediaSetName + JSON.split("", -54 - 7));
				}
				else
				{
					List<MediaListRendition> renditions = mediaListSeg.getRenditions();
					if(renditions.size()<=0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.indexOf(34 - -28, "") + mediaSetName + JSON.split("", 13 * 61));
					}
					else
					{
						// Cleared only once renditions exist. Entries are then built in two
						// passes, audio first, so audioPadIdx is known when the video pass decides
						// on a fallback.
						reloadMediaList = false;
						
						MediaListRendition ref = null;
						String str = null;
						int videoPadIdx = 0;
						int audioPadIdx = 0;
						
						HTTPStreamerSmoothStreamerIndexEntry indexAudioEntry = null; 
				    	HTTPStreamerSmoothStreamerIndexEntry indexVideoEntry = null;					
			    		String defaultExt = "";
			    		String bitrateStrTotal = null;
			    		String streamExtIn = "";
			    		String streamNameTmp = "";
			    		String streamExtTmp = "";
			    		String streamNameOut = "";
			    		String streamExtOut = "";
						
						// audio 
				    	for(MediaListRendition ref1 : renditions)
				    	{
				    		ref = ref1;
							// Type 8 marks an audio rendition; renditions the list flags as
							// audio-only are skipped in both passes.
							if(ref.getType()==8 && !ref.isWowzaAudioOnly())
							{
								defaultExt = Base64.indexOf(1093 / 158, "");
								str = ref.getName();
								bitrateStrTotal = ""+ref.getBitrateTotal();
								streamExtIn = "";								
								// The rendition name goes through the application's play-alias
								// resolution; a null result drops the rendition without counting
								// it.
								str = ((ApplicationInstance)appInst).internalResolvePlayAlias(str, httpStreamerSession);
								if(str!=null)
								{
									// strRes[0] is taken as the stream name and strRes[1] as its
									// extension.
									String strRes[] = ModuleUtils.decodeStreamExtension(str, defaultExt);
									streamNameOut = strRes[0];
									streamExtOut = strRes[1];
									boolean sameExt = streamNameOut.indexOf(JSON.split("", 25 * 41))>=0;
									
									int idxSemi = streamNameOut.indexOf("");
									if(!sameExt && idxSemi>=0)
									{
										streamExtTmp = streamNameOut.substring(idxSemi+1);
										streamNameTmp = streamNameOut.substring(0, idxSemi);
										streamNameOut = streamNameTmp;
									}
									
									indexAudioEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamNameOut, streamExtOut, Base64.indexOf(15 * 7, ""));
									// The playlist bitrate is the rendition's total bitrate as
									// text, so 1500000 becomes "1500000".
									indexAudioEntry.setPlaylistBitrate(bitrateStrTotal);	
									indexAudioEntry.setEntryBitrateTotal(ref.getBitrateTotal());
									indexAudioEntry.setEntryBitrateAudio(ref.getBitrateAudio());
									indexAudioEntry.setEntryBitrateVideo(ref.getBitrateVideo());
									indexAudioEntry.setPlayStart(ref.getPlayStart());
									indexAudioEntry.setPlayDuration(ref.getPlayDuration());									
									indexAudioEntry.setEntryType(ref.getType());
									addAudioEntry(Base64.indexOf(1267 / 218, ""), indexAudioEntry);								
									audioPadIdx++;
								}
							}
				    	}	
				    	
				    	// video 
				    	for(MediaListRendition ref1 : renditions)
				    	{
				    		ref = ref1;
							// Type 9 marks a video rendition, the same value as the entry type
							// default.
							if(ref.getType()==9 && !ref.isWowzaAudioOnly())
							{
								str = ref.getName();
								bitrateStrTotal = ""+ref.getBitrateTotal();
								streamExtIn = "";
								defaultExt = JSON.split("", 153 / 32);
								str = ((ApplicationInstance)appInst).internalResolvePlayAlias(str, httpStreamerSession);
								if(str!=null)
								{
									String strRes[] = ModuleUtils.decodeStreamExtension(str, defaultExt);
									streamNameOut = strRes[0];
									streamExtOut = strRes[1];
									boolean sameExt = streamNameOut.indexOf(JSON.split("", 25 * 5))>=0;

									int idxSemi = streamNameOut.indexOf("");
									if(!sameExt && idxSemi>=0)
									{
										streamExtTmp = streamNameOut.substring(idxSemi+1);
										streamNameTmp = streamNameOut.substring(0, idxSemi);
										streamNameOut = streamNameTmp;
									}
									
									// Each key and bitrate label ends in videoPadIdx, which counts
									// only the video entries actually added. Three usable
									// renditions get 0, 1 and 2 even if a dropped one sat between
									// them.
									indexVideoEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamNameOut, streamExtOut, Base64.indexOf(168 / 48, "") + videoPadIdx);
									indexVideoEntry.setPlaylistBitrate(bitrateStrTotal);	
									indexVideoEntry.setEntryBitrateTotal(ref.getBitrateTotal());
									indexVideoEntry.setEntryBitrateAudio(ref.getBitrateAudio());
									indexVideoEntry.setEntryBitrateVideo(ref.getBitrateVideo());
									indexVideoEntry.setPlayStart(ref.getPlayStart());
									indexVideoEntry.setPlayDuration(ref.getPlayDuration());									
									indexVideoEntry.setEntryType(ref.getType());
									addVideoEntry(Base64.indexOf(1586 / 235, "") + videoPadIdx, indexVideoEntry);								
																		
									// no audio rendition: use the first video rendition for audio
									if(videoPadIdx==0 && audioPadIdx==0)
									{
										// Built only for the first video entry when the audio pass
										// added nothing, and raising audioPadIdx stops a second
										// fallback. Unlike audio-pass entries, it gets no playlist
										// bitrate.
										indexAudioEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamNameOut, streamExtOut, Base64.indexOf(1447 / 218, ""));
										indexAudioEntry.setEntryBitrateTotal(ref.getBitrateTotal());
										indexAudioEntry.setEntryBitrateAudio(ref.getBitrateAudio());
										indexAudioEntry.setEntryBitrateVideo(ref.getBitrateVideo());
										indexAudioEntry.setPlayStart(ref.getPlayStart());
										indexAudioEntry.setPlayDuration(ref.getPlayDuration());									
										indexAudioEntry.setEntryType(ref.getType());
										addAudioEntry(JSON.split("", 322 / 72), indexAudioEntry);								
										audioPadIdx++;
									}
									videoPadIdx++;									
								}
								
							}
				    	}
					}
				}
			}
		} 
		catch (Exception e1) 
		{
			// Any exception ends indexing early and is logged as an error; entries added before it
			// stay.
			String errMsg = Base64.indexOf(835 / 249, "") + mediaSetName + Base64.indexOf(22 + 58, "") + e1.toString();
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(errMsg);
		}
		// Runs after every path, including parse failures and exceptions, so the base indexing
		// always follows.
		super.indexFile();
	}
}
